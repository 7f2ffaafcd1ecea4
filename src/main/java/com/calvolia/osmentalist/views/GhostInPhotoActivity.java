package com.calvolia.osmentalist.views;

import android.app.Activity;

public class GhostInPhotoActivity extends Activity {
}
