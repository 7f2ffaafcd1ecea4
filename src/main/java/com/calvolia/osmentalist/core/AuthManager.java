/*
 * Sends the signed-in user to the server named in ConfigData and offers a blocking JSON request
 * helper. updateUser starts a new thread per call, appends /user/update to the configured base URL
 * and posts the user's JSON through sendHttpRequest; only a parsed answer whose success field is
 * true counts as success. sendHttpRequest optionally writes a UTF-8 JSON body, reads the normal or
 * error stream, parses it and turns every failure into null. The class is a lazily created
 * singleton with no other state.
 */
package com.calvolia.osmentalist.core;

import android.content.Context;
import android.util.Log;

import com.calvolia.osmentalist.OsMentalist;
import com.calvolia.osmentalist.models.User;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Talks to the app's own API about the signed-in user. */
public class AuthManager {
    private static final String TAG = "GCSDEBUG";
    private static AuthManager instance;

    public interface UserCallback {
        void onResult(boolean success);
    }

    private AuthManager() {}

    /**
     * synchronized so two first callers cannot create two instances.
     */
    public static synchronized AuthManager getInstance(Context context) {
        if (instance == null) instance = new AuthManager();
        return instance;
    }

    /** Sends the user to the server off the main thread; callback may be null. */
    public void updateUser(User user, UserCallback callback) {
        // The callback runs on this background thread, not the main thread, so any UI work in it
        // has to be posted back.
        new Thread(() -> {
            JSONObject response = sendHttpRequest(
                    OsMentalist.getInstance().getConfigData().getServerBaseUrl() + "/user/update",
                    "POST", user.toJson());
            // A null response or a missing success field counts as failure.
            boolean ok = response != null && response.optBoolean("success");
            if (!ok) Log.w(TAG, "AuthManager: user update failed - " + response);
            if (callback != null) callback.onResult(ok);
        }, "UserUpdate").start();
    }

    /** A blocking JSON request; the parsed answer, or null on any failure. */
    public static JSONObject sendHttpRequest(String url, String method, JSONObject body) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            // Waits at most 10 s to connect and 15 s between reads, so the calling thread blocks
            // for a bounded time per stage.
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Accept", "application/json");
            // Without a body no output stream is opened.
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // Codes 400 and above are read from the error stream, so a JSON error body is still
            // parsed and returned instead of null.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            // getErrorStream can return null when the server sent no body.
            if (in == null) return null;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                // readLine drops the line breaks, which JSON parsing does not need.
                for (String line; (line = r.readLine()) != null; ) sb.append(line);
            }
            // A body that is not a JSON object throws here and ends up as null.
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            Log.w(TAG, "AuthManager: " + method + " " + url + " failed - " + e.getMessage());
            return null;
        } finally {
            // Runs on success and failure alike and releases the connection.
            if (c != null) c.disconnect();
        }
    }
}
