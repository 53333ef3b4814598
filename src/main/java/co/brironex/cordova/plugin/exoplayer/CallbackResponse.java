/*
 * Wraps one Cordova callback so a caller can send a status, a JSON payload and the keep-callback
 * flag in a single call; each send builds a new PluginResult.
 */
package co.brironex.cordova.plugin.exoplayer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class CallbackResponse {

    private final CallbackContext callbackContext;

    public CallbackResponse(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    /**
     * The status decides whether the JavaScript side's success or error handler receives the
     * payload.
     */
    public void send(PluginResult.Status status, JSONObject payload, boolean keepCallback) {
        PluginResult result = new PluginResult(status, payload);
        // keepCallback true leaves the JavaScript callback registered for the events that follow.
        result.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(result);
    }
}
