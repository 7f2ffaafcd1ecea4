/*
 * Wraps one PeekSmithDevice in a process-wide singleton that adds automatic reconnection, a
 * delayed disconnect when the app goes to the background, and memory of the last connected device
 * name. Device events first reach a private listener that updates the retry bookkeeping, then fan
 * out to every registered listener. A wanted flag, set by ensureConnected and cleared by
 * disconnect, gates both scheduling and running of retries. Retry and background-disconnect
 * runnables are posted on a main-looper Handler, and each later decision cancels whichever pending
 * runnable it overrides. Activity lifecycle callbacks count started activities and arm the
 * background disconnect when the count reaches zero, unless keep-alive is on.
 */
package com.calvolia.osmentalist.peek;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calvolia.osmentalist.views.SecretOutputs;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PeekManager {
    private static final String TAG = "GCSDEBUG";
    private static final String PREFS = "PeekManager";
    private static final String KEY_LAST_DEVICE = "lastDevice";

    /**
     * Retries wait 3 s each and stop after 3 in a row; the background disconnect fires 30 s after
     * the last activity stops.
     */
    private static final long RETRY_DELAY_MS = 3000;
    private static final int MAX_RETRIES = 3;
    private static final long BACKGROUND_GRACE_MS = 30_000;

    /**
     * Effect keys polled by anyEffectWantsPeek; if any one of them is enabled, the connection
     * counts as still in use.
     */
    private static final String[] EFFECTS = { "book", "deck", "calc" };

    private static PeekManager instance;

    /**
     * Synchronized so concurrent first calls build only one instance; the application context is
     * kept, so no activity is retained.
     */
    public static synchronized PeekManager get(Context context) {
        if (instance == null) {
            instance = new PeekManager(context.getApplicationContext());
        }
        return instance;
    }

    private final Context app;
    private final PeekSmithDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets a listener add or remove listeners from inside a callback without
     * breaking the loop that is dispatching it.
     */
    private final List<PeekDevice.Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * True between ensureConnected and disconnect; retries are scheduled and run only while it is
     * set.
     */
    private boolean wanted;
    /**
     * Consecutive failed attempts; reset on CONNECTED and by disconnect.
     */
    private int retries;
    private PeekDevice.State lastState = PeekDevice.State.DISCONNECTED;
    /**
     * Last state message from the device, shown by statusText while disconnected.
     */
    private String lastMessage;

    /**
     * Updates manager state before forwarding, so listeners already see the new lastMessage and
     * the retry count.
     */
    private final PeekDevice.Listener deviceListener = new PeekDevice.Listener() {
        @Override public void onStateChanged(PeekDevice.State state, String message) {
            PeekDevice.State previous = lastState;
            lastState = state;
            lastMessage = message;
            // A successful connection clears the retry count and stores the name so the next
            // connect can target the same device.
            if (state == PeekDevice.State.CONNECTED) {
                retries = 0;
                saveLastDeviceName(device.getDeviceName());
                device.vibrate(".");
            } else if (state == PeekDevice.State.DISCONNECTED && wanted && message != null &&
                    (previous == PeekDevice.State.CONNECTED
                            || previous == PeekDevice.State.CONNECTING)
                    && retries < MAX_RETRIES) {
                // A retry needs a reported reason and a drop from CONNECTED or CONNECTING; e.g.
                // three failures post retries 1, 2 and 3, and a fourth failure posts nothing.
                retries++;
                Log.d(TAG, "PeekManager: retry " + retries + " after: " + message);
                main.postDelayed(retryConnect, RETRY_DELAY_MS);
            }
            for (PeekDevice.Listener listener : listeners) listener.onStateChanged(state, message);
        }
        @Override public void onButton(PeekDevice.Button button, PeekDevice.ButtonAction action) {
            for (PeekDevice.Listener listener : listeners) listener.onButton(button, action);
        }
        @Override public void onTapped(int count) {
            for (PeekDevice.Listener listener : listeners) listener.onTapped(count);
        }
        @Override public void onBatteryChanged(int percent) {
            for (PeekDevice.Listener listener : listeners) listener.onBatteryChanged(percent);
        }
        @Override public void onVibrationFinished() {
            for (PeekDevice.Listener listener : listeners) listener.onVibrationFinished();
        }
    };

    /**
     * Checks again at run time, because disconnect or a connect started elsewhere may have
     * happened during the 3 s delay.
     */
    private final Runnable retryConnect = new Runnable() {
        @Override public void run() {
            if (wanted && device.getState() == PeekDevice.State.DISCONNECTED) {
                device.connect(lastDeviceName());
            }
        }
    };

    // While keep-alive is on the device stays connected no matter how many
    // activities start/stop.
    private volatile boolean keepAlive = false;
    /**
     * Counts activities between onStart and onStop; the counter starts at 1 and is clamped at zero
     * on stop.
     */
    private int startedActivities = 1;

    /**
     * Checks keepAlive again when it runs, since it may have been switched on after the runnable
     * was posted.
     */
    private final Runnable backgroundDisconnect = () -> {
        if (keepAlive) return;
        Log.d(TAG, "PeekManager: app in background, disconnecting");
        disconnect();
    };

    private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
        // Any activity coming to the foreground cancels a pending background disconnect.
        @Override public void onActivityStarted(Activity activity) {
            startedActivities++;
            main.removeCallbacks(backgroundDisconnect);
        }
        // The disconnect is only armed when the device is not already disconnected, so nothing is
        // posted for an idle device.
        @Override public void onActivityStopped(Activity activity) {
            startedActivities = Math.max(0, startedActivities - 1);
            if (startedActivities == 0 && !keepAlive
                    && device.getState() != PeekDevice.State.DISCONNECTED) {
                main.postDelayed(backgroundDisconnect, BACKGROUND_GRACE_MS);
            }
        }
        @Override public void onActivityCreated(Activity activity, Bundle state) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    };

    private PeekManager(Context application) {
        this.app = application;
        device = new PeekSmithDevice(application);
        device.setListener(deviceListener);
        // Lifecycle tracking needs an Application; with any other context the background
        // disconnect is never armed.
        if (application instanceof Application) {
            ((Application) application).registerActivityLifecycleCallbacks(lifecycle);
        }
    }

    public void addListener(PeekDevice.Listener listener) {
        // Null and duplicate listeners are ignored, so each listener gets every event once.
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(PeekDevice.Listener listener) {
        listeners.remove(listener);
    }

    /* ---------- Connection lifecycle ---------- */

    public static String[] requiredPermissions() {
        // Android 12 (API 31) and later use the Bluetooth scan and connect permissions; older
        // versions need fine location for scanning.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                new String[] {
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                } :
                new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
    }

    public boolean hasPermissions() {
        for (String permission : requiredPermissions()) {
            if (app.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public boolean isBluetoothOn() {
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Make sure permissions and Bluetooth are in place. Requests whatever is missing (activity
     * required) and connects once ready. Returns true when already good to go.
     */
    public boolean prepare(Activity activity, int requestCode) {
        // Only the first missing step is requested per call; the method connects only on a later
        // call that finds both permissions and Bluetooth in place.
        if (!hasPermissions()) {
            activity.requestPermissions(requiredPermissions(), requestCode);
            return false;
        }
        if (!isBluetoothOn()) {
            // Launching the enable-Bluetooth screen can throw, for example when no activity
            // handles it; the failure is logged and false is still returned.
            try {
                activity.startActivityForResult(
                        new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
            } catch (Exception e) {
                Log.d(TAG, "PeekManager: cannot request Bluetooth on: " + e.getMessage());
            }
            return false;
        }
        ensureConnected();
        return true;
    }

    /**
     * Idempotent: while the device is scanning, connecting or connected, only wanted is set and
     * any pending background disconnect is cancelled.
     */
    public void ensureConnected() {
        wanted = true;
        main.removeCallbacks(backgroundDisconnect);
        if (device.getState() == PeekDevice.State.DISCONNECTED) {
            // Drops a queued retry so it cannot start a second connect on top of this one.
            main.removeCallbacks(retryConnect);
            device.connect(lastDeviceName());
        }
    }

    /**
     * Drop the connection if no feature still wants it.
     */
    public void disconnectIfUnused() {
        if (!anyEffectWantsPeek()) disconnect();
    }

    public void disconnect() {
        // Clearing wanted first stops the DISCONNECTED callback this triggers from scheduling a
        // retry.
        wanted = false;
        retries = 0;
        main.removeCallbacks(retryConnect);
        main.removeCallbacks(backgroundDisconnect);
        device.disconnect();
    }

    /* ---------- Feature wants ---------- */

    public boolean wantedFor(String effect) {
        // Asks SecretOutputs whether the given effect has the PEEKSMITH output switched on.
        return SecretOutputs.isOn(app, effect, SecretOutputs.PEEKSMITH);
    }

    public boolean anyEffectWantsPeek() {
        for (String effect : EFFECTS) {
            if (wantedFor(effect)) return true;
        }
        return false;
    }

    /* ---------- State ---------- */

    public boolean isConnected() {
        return device.isConnected();
    }

    public PeekDevice.State getState() {
        return device.getState();
    }

    public String getDeviceName() {
        return device.getDeviceName();
    }

    public int getBatteryPercent() {
        return device.getBatteryPercent();
    }

    public String getFirmwareVersion() {
        return device.getFirmwareVersion();
    }

    /**
     * Builds a one-line status from the device's live state; e.g. connected with battery 80 gives
     * "Connected - <name>, 80%", and a negative battery value is left out.
     */
    public String statusText() {
        switch (device.getState()) {
            case SCANNING:
                return "Searching for PeekSmith / Bond...";
            case CONNECTING:
                return "Connecting...";
            case CONNECTED: {
                String status = "Connected - "
                        + (device.getDeviceName() != null ? device.getDeviceName() : "PeekSmith");
                int battery = device.getBatteryPercent();
                if (battery >= 0) status += ", " + battery + "%";
                return status;
            }
            default:
                // Every other state, including DISCONNECTED, lands here; a null lastMessage from
                // the latest state change gives "Not connected".
                if (lastMessage != null) return lastMessage + " - tap to retry";
                return "Not connected";
        }
    }

    /* ---------- Display ---------- */

    public void showText(String text) {
        device.showText(text);
    }

    public void clear() {
        device.clear();
    }

    public void vibrate(String pattern) {
        device.vibrate(pattern);
    }

    public void setBrightness(int level) {
        device.setBrightness(level);
    }

    /**
     * Shows a card by id; a two-character id starting with '1' gets 'A' in place of the '1'.
     */
    public void showCard(String card) {
        if (card == null) return;
        // The id is trimmed and upper-cased first, so " 1s " becomes "1S" and then "AS", while
        // "10H" has three characters and is passed on unchanged.
        String upper = card.trim().toUpperCase(Locale.US);
        String id = (upper.length() == 2 && upper.charAt(0) == '1')
                ? "A" + upper.charAt(1) : upper;
        device.showCard(id);
    }

    public void setKeepAlive(boolean keepAlive) {
        // Turning keep-alive on cancels a pending disconnect; turning it off does not re-arm one
        // until the next activity stop.
        this.keepAlive = keepAlive;
        if (keepAlive) main.removeCallbacks(backgroundDisconnect);
    }

    /* ---------- Device memory ---------- */

    private SharedPreferences prefs() {
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String lastDeviceName() {
        // Returns null when nothing is stored, and that null is then passed to connect.
        return prefs().getString(KEY_LAST_DEVICE, null);
    }

    private void saveLastDeviceName(String name) {
        // Null names are skipped so a known name is never overwritten with nothing.
        if (name != null) prefs().edit().putString(KEY_LAST_DEVICE, name).apply();
    }

    public void forgetDevice() {
        // Only the stored name is removed; a current connection is left open.
        prefs().edit().remove(KEY_LAST_DEVICE).apply();
    }
}
