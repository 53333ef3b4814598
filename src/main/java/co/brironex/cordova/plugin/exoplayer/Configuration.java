/*
 * Reads the stream url and the notification title and text from create()'s JSON options, each one
 * only when asked for.
 */
package co.brironex.cordova.plugin.exoplayer;

import android.net.Uri;

import org.json.JSONObject;

/**
 * The options the app's JavaScript passes to create().
 */
public class Configuration {

    private final JSONObject config;

    public Configuration(JSONObject config) {
        this.config = config;
    }

    public Uri getUri() {
        // A missing url key reads as empty text, and the tests expect that to end in a player
        // error event.
        return Uri.parse(config.optString("url"));
    }

    public String getNotificationTitle() {
        return config.optString("notificationTitle");
    }

    public String getNotificationDescription() {
        return config.optString("notificationDescription");
    }
}
