/*
 * Models a user as an email plus an ordered set of feature ids, with a JSON round trip: toJson
 * writes both, and fromJson reads them back, granting each feature in turn.
 */
package com.calvolia.osmentalist.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

/** The signed-in user: an email and the product features bought. */
public class User {
    private final String email;
    /**
     * LinkedHashSet ignores duplicate grants and keeps grant order, so toJson lists features in
     * the order they were added.
     */
    private final Set<String> features = new LinkedHashSet<>();

    public User(String email) {
        this.email = email;
    }

    public String getEmail() { return email; }

    public boolean hasFeature(String id) { return features.contains(id); }

    public void grantFeature(String id) { features.add(id); }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("email", email);
            json.put("features", new JSONArray(features));
        } catch (JSONException ignored) { }
        return json;
    }

    public static User fromJson(JSONObject json) {
        // A missing email becomes an empty string rather than null.
        User user = new User(json.optString("email"));
        JSONArray features = json.optJSONArray("features");
        // A missing features array leaves the user with no features, and the loop stops at the
        // array's end.
        for (int i = 0; features != null && i < features.length(); i++)
            user.grantFeature(features.optString(i));
        return user;
    }
}
