// Stand-in for androidx.appcompat's AppCompatActivity, which no reachable registry serves:
// a plain Activity, which is all the screens here use of it.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Unlike AndroidX's class, it adds nothing to Activity: no support action bar.
 */
public class AppCompatActivity extends Activity {
}
