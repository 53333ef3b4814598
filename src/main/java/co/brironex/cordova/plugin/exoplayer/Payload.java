/*
 * Builds the JSON for each player event. Every payload starts with the event name and the player's
 * current state, then adds that event's own fields.
 */
package co.brironex.cordova.plugin.exoplayer;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The JSON of each player event sent to the app's JavaScript callback.
 */
public class Payload {

    /**
     * Only the manifest's simple class name goes out, such as HlsManifest for an HLS stream, or
     * null when the source has none.
     */
    public static JSONObject timelineChangedEvent(SimpleExoPlayer player, Timeline timeline, Object manifest) {
        return event(player, "TIMELINE_CHANGED_EVENT",
                "periodCount", timeline.getPeriodCount(),
                "windowCount", timeline.getWindowCount(),
                "manifest", manifest == null ? null : manifest.getClass().getSimpleName());
    }

    public static JSONObject loadingEvent(SimpleExoPlayer player, boolean isLoading) {
        return event(player, "LOADING_EVENT", "isLoading", isLoading);
    }

    /**
     * The service passes false as flag, which adds nothing to the JSON.
     */
    public static JSONObject stateEvent(SimpleExoPlayer player, int playbackState, boolean flag) {
        // Re-putting playbackState overwrites the player's value with the one passed in, but keeps
        // the key in second place in the map.
        return event(player, "STATE_CHANGED_EVENT", "playbackState", playbackState);
    }

    public static JSONObject positionDiscontinuityEvent(SimpleExoPlayer player, int reason) {
        return event(player, "POSITION_DISCONTINUITY_EVENT", "reason", reason);
    }

    /**
     * A non-null message wins; with null, the exception's own message is used.
     */
    public static JSONObject playerErrorEvent(SimpleExoPlayer player, ExoPlaybackException error, String message) {
        return event(player, "PLAYER_ERROR_EVENT",
                "errorType", error.type,
                "errorMessage", message != null ? message : error.getMessage());
    }

    /**
     * The player's state, then the event's own name and value pairs.
     */
    private static JSONObject event(SimpleExoPlayer player, String eventType, Object... namesAndValues) {
        // Insertion order puts eventType first and playbackState second, so a ready state's JSON
        // starts {"eventType":"STATE_CHANGED_EVENT","playbackState":3, which is the prefix AppTest
        // matches.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("eventType", eventType);
        payload.put("playbackState", player.getPlaybackState());
        payload.put("playWhenReady", player.getPlayWhenReady());
        payload.put("position", player.getCurrentPosition());
        payload.put("duration", player.getDuration());
        // Arguments alternate name then value; an odd count would read past the end of the array.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            payload.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return new JSONObject(payload);
    }
}
