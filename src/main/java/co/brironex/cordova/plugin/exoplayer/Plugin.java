package co.brironex.cordova.plugin.exoplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The "ExoPlayer" feature of config.xml: hands the app's JavaScript calls to ForegroundService.
 */
public class Plugin extends CordovaPlugin {

    public interface BoundServiceListener {
    }

    private ForegroundService service;
    // What the last create() call asked for, played once the service is bound.
    private Configuration configuration;
    private CallbackContext createCallbackContext;

    private final Connection connection = new Connection();

    /**
     * Binds the plug-in to the service and listens to it.
     */
    private class Connection implements ServiceConnection, BoundServiceListener {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the one ForegroundService hands out, so this cast holds only for that
            // service.
            ForegroundService.CordovaCallbackBinder callbackBinder = (ForegroundService.CordovaCallbackBinder) binder;
            service = callbackBinder.getService();
            callbackBinder.setListener(this);
            // Binding completes asynchronously, so the configuration stored by create() is played
            // here rather than in create().
            play();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the service's process goes away, not on unbind.
            service = null;
        }
    }

    @Override
    public boolean execute(final String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // A create call without an options object throws JSONException here, before anything is
        // posted.
        final Configuration config = action.equals("create") ? new Configuration(args.getJSONObject(0)) : null;
        if (config == null && !action.equals("playPause") && !action.equals("close")) {
            // false makes Cordova report an unknown action. No callback result is sent and the
            // player is left alone.
            return false;
        }
        // Cordova calls from its bridge thread; the service and its player live on the main looper.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (config != null) {
                    create(config, callbackContext);
                } else {
                    if (action.equals("playPause")) {
                        service.playPause();
                    } else {
                        service.close();
                    }
                    // Sent on the main thread only after the service call has returned.
                    callbackContext.success();
                }
            }
        });
        return true;
    }

    private void create(Configuration config, CallbackContext callbackContext) {
        configuration = config;
        createCallbackContext = callbackContext;
        // Started as well as bound, so that playback outlives the activity.
        Activity activity = cordova.getActivity();
        Intent intent = new Intent(activity, ForegroundService.class);
        activity.startService(intent);
        // service stays null until onServiceConnected has run, so the first create binds and plays
        // later.
        if (service == null) {
            activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } else {
            play();
        }
    }

    /**
     * Plays the last configuration in place of any stream playing; every event goes to its call's callback.
     */
    private void play() {
        // Closing first leaves only one stream playing when the new configuration starts.
        service.close();
        // Assigned before create() so that events raised while creating already have this call's
        // callback.
        service.callbackContext = createCallbackContext;
        service.create(configuration);
    }
}
