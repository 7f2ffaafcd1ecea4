/*
 * Keeps process-wide state for the app: onCreate stores the running Application in a static field
 * so getInstance and get can reach it from anywhere, it owns one ConfigData, and it stores the
 * signed-in user as JSON under one key in private shared preferences, read by getSavedUser and
 * written by saveLocalUser.
 */
package com.calvolia.osmentalist;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.calvolia.osmentalist.core.ConfigData;
import com.calvolia.osmentalist.models.User;

import org.json.JSONObject;

/**
 * The application: holds the app-wide config and the signed-in user kept on the device.
 */
public class OsMentalist extends Application {
    private static final String TAG = "GCSDEBUG";
    private static final String PREFS = "OsMentalist";
    private static final String KEY_USER = "user";

    private static OsMentalist instance;
    private final ConfigData configData = new ConfigData();

    @Override
    public void onCreate() {
        super.onCreate();
        // This is the only place instance is set, so getInstance returns null and get throws
        // NullPointerException if called before onCreate.
        instance = this;
    }

    public static OsMentalist getInstance() { return instance; }

    /** The application context, for code that has no context of its own. */
    public static Context get() { return instance.getApplicationContext(); }

    public ConfigData getConfigData() { return configData; }

    public String getProductLine() { return configData.getProductLine(); }

    /**
     * MODE_PRIVATE keeps the store to this app; the same named file is opened on every call.
     */
    private SharedPreferences prefs() { return getSharedPreferences(PREFS, MODE_PRIVATE); }

    /** The user kept on this device, or null when nobody is signed in. */
    public User getSavedUser() {
        String json = prefs().getString(KEY_USER, null);
        // Nothing stored means signed out.
        if (json == null) return null;
        try {
            return User.fromJson(new JSONObject(json));
        } catch (Exception e) {
            Log.w(TAG, "OsMentalist: saved user unreadable - " + e.getMessage());
            return null;
        }
    }

    public void saveLocalUser(User user) {
        // Passing null removes the key, so getSavedUser then returns null.
        if (user == null) prefs().edit().remove(KEY_USER).apply();
        else prefs().edit().putString(KEY_USER, user.toJson().toString()).apply();
    }
}
