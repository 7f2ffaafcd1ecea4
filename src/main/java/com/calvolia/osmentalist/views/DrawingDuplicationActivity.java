package com.calvolia.osmentalist.views;

import android.app.Activity;

public class DrawingDuplicationActivity extends Activity {
}
