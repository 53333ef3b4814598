/*
 * Test helpers shared with AppTest. They reach Cordova's web view and the plug-in's private
 * service by reflection, call execute() from a separate thread, and advance Robolectric's main
 * looper in small steps. Because execute() only posts its work, each call needs runUntil before
 * its results can be checked.
 */
package com.elvezo.app.app5ccafc2e2b6d955e43703a42;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;

import co.brironex.cordova.plugin.exoplayer.ForegroundService;
import co.brironex.cordova.plugin.exoplayer.Plugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * The start: launches MainActivity under Robolectric as Android would, takes the ExoPlayer plug-in
 * from Cordova, and calls it as the app's JavaScript would. Run as
 * mvn -q test -Dtest=AppStart -Durl=URL [-Dtitle=T] [-Ddescription=D]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * The JavaScript side of a call: keeps every result Cordova would hand to its callback.
     */
    public static class JsCallback extends CallbackContext {
        /**
         * Copy-on-write, so tests can stream over the results while more are being added.
         */
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();

        public JsCallback() {
            // The web view is null; results never reach it because sendPluginResult is overridden
            // below.
            super("ExoPlayer", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }
    }

    public static CordovaPlugin launch() throws Exception {
        // setup() takes the activity through creation and resume, so Cordova has built its web
        // view and plug-in manager.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appView is not public, so it is read by reflection; getPlugin looks the plug-in up by
        // its config.xml feature name.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return ((CordovaWebView) appView.get(activity)).getPluginManager().getPlugin("ExoPlayer");
    }

    /**
     * Calls the plug-in off the main thread, as Cordova's bridge does.
     */
    public static boolean exec(CordovaPlugin plugin, String action, JSONArray args, CallbackContext callback) throws Exception {
        // Called from a foreign thread, runOnUiThread posts its work instead of running it at
        // once. get() waits only for execute's return value, not for that posted work.
        FutureTask<Boolean> call = new FutureTask<>(() -> plugin.execute(action, args, callback));
        new Thread(call).start();
        return call.get();
    }

    public static JSONArray options(String url, String title, String description) throws Exception {
        return new JSONArray().put(new JSONObject().put("url", url)
                .put("notificationTitle", title).put("notificationDescription", description));
    }

    /**
     * Runs the app's clock until done holds or ms of it have passed.
     */
    public static boolean runUntil(BooleanSupplier done, long ms) throws InterruptedException {
        // Each step moves the paused main looper 50 ms and sleeps 5 ms of real time, so the
        // player's threads and the HTTP server can progress; ms of 10000 gives at most 200 steps.
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        return done.getAsBoolean();
    }

    public static ForegroundService service(CordovaPlugin plugin) {
        // Null before the plug-in is bound to the service, or after the service disconnects.
        try {
            Field service = Plugin.class.getDeclaredField("service");
            service.setAccessible(true);
            return (ForegroundService) service.get(plugin);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(String call, JsCallback callback) {
        for (PluginResult result : callback.results) {
            // getStatus gives the ordinal, which is mapped back to the status name here.
            System.out.println(call + ": " + PluginResult.Status.values()[result.getStatus()]
                    + " keepCallback=" + result.getKeepCallback() + " " + result.getMessage());
        }
    }

    @Test
    public void start() throws Exception {
        CordovaPlugin plugin = launch();
        JsCallback events = new JsCallback();
        exec(plugin, "create", options(System.getProperty("url", ""),
                System.getProperty("title", "Radio"), System.getProperty("description", "Live")), events);
        // A never-true condition runs the full 10000 ms of clock, so events pile up before they
        // are printed.
        runUntil(() -> false, 10000);
        print("create", events);
        ForegroundService service = service(plugin);
        // Null if the service was never put in the foreground.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        if (notification != null) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("in the foreground: " + (notification != null && !shadowOf(service).isForegroundStopped()));
        // Each action gets its own callback and up to 1000 ms to answer.
        for (String action : new String[] {"playPause", "close"}) {
            JsCallback answer = new JsCallback();
            exec(plugin, action, new JSONArray(), answer);
            runUntil(() -> !answer.results.isEmpty(), 1000);
            print(action, answer);
        }
    }
}
