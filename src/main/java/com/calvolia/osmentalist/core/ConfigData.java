/*
 * Holds the server address and product line as fixed values, plus a JSON object of other settings
 * read through getters that take a default. fromJson() unwraps a "data" object when one is
 * present, so either a full response envelope or the bare settings object can be passed in.
 */
package com.calvolia.osmentalist.core;

import org.json.JSONObject;

/**
 * Represents dynamic configuration data for the application.
 */
public class ConfigData {

  public static final String SERVER_BASE_URL          = "http://203.0.113.10:56123"; 
  public static final String PRODUCT_LINE             = "OsMentalist";

  /**
   * Never null: it starts empty, and fromJson() replaces it only with a non-null object.
   */
  private JSONObject raw;

  public ConfigData() {
    this.raw = new JSONObject();
  }

  // Not read from the config JSON: the server comes from the "osmentalist.server" setting (a
  // system property), else the address above
  public String getServerBaseUrl() { return System.getProperty("osmentalist.server", SERVER_BASE_URL); }
  public String getProductLine()   { return PRODUCT_LINE; }

  // ─── Generic access ─────────────────────────────────────────────────────────

  public String getString(String key, String def) {
    // A missing key returns the default; as with getInt and getBoolean, org.json converts values
    // of another type where it can and otherwise returns the default.
    return raw.optString(key, def);
  }

  public int getInt(String key, int def) {
    return raw.optInt(key, def);
  }

  public boolean getBoolean(String key, boolean def) {
    return raw.optBoolean(key, def);
  }

  // ─── Serialization ──────────────────────────────────────────────────────────

  public String toJsonString() {
    return raw.toString();
  }

  /**
   * A null argument gives an empty config; example: {"data":{"a":1}} and {"a":1} both make
   * getInt("a", 0) return 1.
   */
  public static ConfigData fromJson(JSONObject json) {
    ConfigData cd = new ConfigData();
    if (json != null) {
      JSONObject data = json.optJSONObject("data");
      cd.raw = (data != null) ? data : json;
    }
    return cd;
  }
}
