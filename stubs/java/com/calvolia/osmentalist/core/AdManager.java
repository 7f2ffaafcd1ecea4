// Stand-in for the ad service: no ad is ever shown. showInterstitial hands straight on to its
// callback, so a screen that closes through an interstitial closes at once.
package com.calvolia.osmentalist.core;

import android.app.Activity;

public final class AdManager {
    private static final AdManager INSTANCE = new AdManager();

    private AdManager() {}

    public static AdManager getInstance() { return INSTANCE; }

    public void showInterstitial(Activity activity, Runnable onClosed) {
        if (onClosed != null) onClosed.run();
    }
}
