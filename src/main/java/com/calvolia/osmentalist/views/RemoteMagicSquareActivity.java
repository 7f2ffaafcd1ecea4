package com.calvolia.osmentalist.views;

import android.app.Activity;

public class RemoteMagicSquareActivity extends Activity {
    public static final String CALCULATOR_PAGE = "/data/mental/calculator.html";

    protected String screenTitle() { return "Magic Square"; }
    protected String theme() { return "square"; }
    protected String pagePath() { return CALCULATOR_PAGE; }
}
