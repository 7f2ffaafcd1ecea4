package com.calvolia.osmentalist.views;

import android.app.Activity;

/** Backs an effect the catalogue switches off (active = false): nothing launches it. */
public class BookTestActivity extends Activity {
}
