package com.calvolia.osmentalist.views;

import android.app.Activity;

public class InvisibleDeckActivity extends Activity {
}
