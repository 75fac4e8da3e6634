/*
 * Holds app-wide settings from the /settings endpoint: two flags, tab and menu lists, and a
 * translation table wrapped in I18n. The constructor fills the fields from a first Api.get call,
 * then asks for a fresh copy with the HTTP cache ignored. It requests another fresh copy whenever
 * the resource seed stage finishes. Each refresh that returns data replaces every field and
 * triggers SERVICES_SETTINGS_DATA_CHANGED. I18n.format swaps %{a.b} placeholders for values found
 * by walking nested translation objects, then applies String.format to the result.
 */
package com.jallafen.android.common.services;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Settings implements Messenger.Observer {
  public final static String SERVICES_SETTINGS_DATA_CHANGED = "services::settings::data::changed";

  private final static String TAG = "Settings";

  /**
   * Defaults in force until data arrives: both flags false, empty lists and an empty translation
   * table.
   */
  private Boolean trainerMode = false;
  private Boolean allowRegistration = false;
  private List<String> tabs = (List<String>) (List) new JSONArray();
  private List<JSONObject> menu = (List<JSONObject>) (List) new JSONArray();
  private I18n i18n = new I18n(new JSONObject());

  private static Settings instance;

  public static synchronized Settings getInstance() {
    if (instance == null) {
      instance = new Settings();
      Log.i(TAG, "Settings");
    }
    return instance;
  }

  public Settings() {
    Messenger.getInstance().register(Resource.SERVICES_RESOURCE_SEED_FINISHED, this);

    String url = Application.getInstance().getString(R.string.api_base_url) + "/settings";
    // Passes false so the initial fill triggers no message. Only later refreshes announce a
    // change.
    updateSettings((JSONObject) Api.getInstance().get(url, null), false);
    refresh();
  }

  @Override
  public void handleMessage(String message, Map<String, ?> param) {
    if (message.equals(Resource.SERVICES_RESOURCE_SEED_FINISHED)) {
      refresh();
    }
  }

  public void refresh() {
    String url = Application.getInstance().getString(R.string.api_base_url) + "/settings";
    Api.getInstance().get(url, null, Api.HTTPCachePolicy.Ignore, new Api.ApiResolvedCallback() {
      public void onResolved(Throwable error, Api.ApiResponse response) {
        // A failed request leaves the current values untouched.
        if (response != null) {
          updateSettings((JSONObject) response.getJson(), true);
        }
      }
    });
  }

  public Boolean getTrainerMode() {
    return trainerMode;
  }

  public Boolean getAllowRegistration() {
    return allowRegistration;
  }

  public List<String> getTabs() {
    return tabs;
  }

  public List<JSONObject> getMenu() {
    return menu;
  }

  public I18n getI18n() {
    return i18n;
  }

  private void updateSettings(JSONObject data, Boolean sendMessage) {
    if (data == null) return;

    // fastjson's getBooleanValue reads a missing key as false.
    allowRegistration = data.getBooleanValue("allow_registration");
    trainerMode = data.getBooleanValue("trainer_mode");
    tabs = (List<String>) (List) data.getJSONArray("tabs");
    menu = (List<JSONObject>) (List) data.getJSONArray("menu");
    i18n = new I18n(data.getJSONObject("i18n"));

    if (sendMessage) {
      Messenger.getInstance().trigger(SERVICES_SETTINGS_DATA_CHANGED);
    }
  }

  /**
   * Splits the path on dots and descends through nested JSONObjects. It returns the first String
   * met, or "" if the path breaks or ends on a non-string. Example: {"a":{"b":"Hi"}} gives "Hi"
   * for "a.b" and also for "a.b.c", but "" for "a" or "x".
   */
  private String valueForKeyPath(JSONObject data, String path) {
    String value = "";
    String[] parts = path.split("\\.");

    for (int i = 0; i < parts.length; i++) {
      String key = parts[i];
      if (data == null) {
        break;
      }

      if (data.get(key) instanceof String) {
        value = (String) data.get(key);
        break;
      }

      if (data.get(key) instanceof JSONObject) {
        data = (JSONObject) data.get(key);
      } else {
        break;
      }
    }

    return value;
  }

  public class I18n {
    JSONObject data;

    public I18n(JSONObject data) {
      this.data = data;
    }

    /**
     * Example: "%{a.b} %d" with a.b set to "Count:" and an argument of 3 gives "Count: 3".
     * Placeholders are replaced before String.format runs, so a % inside a translated value is
     * treated as a format specifier.
     */
    public String format(String text, Object... args) {
      Pattern pattern = Pattern.compile("%\\{([^}]+)\\}");
      Matcher matcher = pattern.matcher(text);

      while (matcher.find()) {
        String match = matcher.group(0);
        String key = matcher.group(1);
        // String.replace substitutes every occurrence of this placeholder at once. The matcher
        // still scans the original text, so any repeats it finds later just replace nothing.
        text = text.replace(match, valueForKeyPath(data, key));
      }

      return String.format(text, args);
    }
  }
}
