/*
 * End-to-end Robolectric tests of the ExoPlayer plug-in. Before each test, a local HTTP server
 * serves a two-second silent WAV plus HLS, DASH and Smooth Streaming manifests, and the app is
 * launched. Tests call the plug-in through AppStart's helpers and advance the clock with runUntil,
 * because execute() only posts its work. Player events collect in one shared callback and are
 * matched by status and by the start of their JSON. After each test, the service is closed and the
 * server stopped.
 */
package com.elvezo.app.app5ccafc2e2b6d955e43703a42;

import static com.elvezo.app.app5ccafc2e2b6d955e43703a42.AppStart.exec;
import static com.elvezo.app.app5ccafc2e2b6d955e43703a42.AppStart.launch;
import static com.elvezo.app.app5ccafc2e2b6d955e43703a42.AppStart.options;
import static com.elvezo.app.app5ccafc2e2b6d955e43703a42.AppStart.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import co.brironex.cordova.plugin.exoplayer.ForegroundService;
import co.brironex.cordova.plugin.exoplayer.Payload;
import co.brironex.cordova.plugin.exoplayer.Plugin;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private HttpServer server;
    private String base;
    private CordovaPlugin plugin;
    /**
     * Shared by every create() in a test, so results pile up across calls unless they are cleared.
     */
    private final AppStart.JsCallback events = new AppStart.JsCallback();

    @Before
    public void serveAndLaunch() throws Exception {
        // Two seconds of 16-bit mono PCM at 8 kHz, silent.
        int size = 2 * 8000 * 2;
        // A 44-byte RIFF header, then zeroed samples. size is 2 s × 8000 samples/s × 2 bytes =
        // 32000, and the RIFF length is 36 + 32000. The fmt chunk is 16 bytes: PCM (1), one
        // channel, 8000 Hz, byte rate 16000, block align 2 and 16 bits.
        byte[] wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(size).array();
        // Port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/radio.wav", wav);
        // A finished HLS playlist whose single two-second segment is radio.wav, resolved against
        // the playlist's url.
        serve("/live.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nradio.wav\n#EXT-X-ENDLIST\n".getBytes());
        // a.mp4 is not served; the test that loads this manifest only waits for the parsed
        // DashManifest.
        serve("/live.mpd", ("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT2S\">"
                + "<Period><AdaptationSet mimeType=\"audio/mp4\"><Representation id=\"a\" bandwidth=\"64000\">"
                + "<BaseURL>a.mp4</BaseURL><SegmentBase indexRange=\"0-99\"/></Representation></AdaptationSet></Period></MPD>").getBytes());
        // Duration is in 100 ns units, so 20000000 is two seconds; the chunk urls are not served
        // either.
        serve("/live.ism/Manifest", ("<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"20000000\">"
                + "<StreamIndex Type=\"audio\" Url=\"q/{bitrate}/{start time}\" Chunks=\"1\"><QualityLevel Bitrate=\"64000\""
                + " FourCC=\"AACL\" SamplingRate=\"8000\" Channels=\"1\" CodecPrivateData=\"1588\"/><c d=\"20000000\"/>"
                + "</StreamIndex></SmoothStreamingMedia>").getBytes());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        plugin = launch();
    }

    /**
     * createContext matches by path prefix; paths matching no context, such as /missing.wav, get a
     * 404 from the server.
     */
    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            // The content length is sent first, so the client knows where the body ends.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @After
    public void closeAndStop() throws Exception {
        // Null when the service was never bound, as in tests that never call create().
        ForegroundService service = AppStart.service(plugin);
        if (service != null) {
            service.close();
        }
        server.stop(0);
    }

    /** Creates the player for url and runs the clock until its callback hears it is ready. */
    private ForegroundService play(String url) throws Exception {
        assertTrue(exec(plugin, "create", options(url, "Radio One", "Live from here"), events));
        // Waits for a STATE_CHANGED_EVENT whose playbackState is Player.STATE_READY, which relies
        // on playbackState directly following eventType in the JSON.
        assertTrue(runUntil(() -> arrived(PluginResult.Status.OK, "STATE_CHANGED_EVENT\",\"playbackState\":" + Player.STATE_READY), 10000));
        return AppStart.service(plugin);
    }

    private SimpleExoPlayer player() {
        ForegroundService service = AppStart.service(plugin);
        // exoPlayer is null once the service has been closed.
        return service == null ? null : service.exoPlayer;
    }

    /** Whether the callback got a result of that status whose JSON starts with that event. */
    private boolean arrived(PluginResult.Status status, String event) {
        // getStatus returns the ordinal. The prefix match works only because eventType is the
        // first key of every payload.
        return events.results.stream().anyMatch(result -> result.getStatus() == status.ordinal()
                && result.getMessage().startsWith("{\"eventType\":\"" + event));
    }

    private Notification notification(ForegroundService service) {
        // Looked up by the service's notification id; null once the notification has been
        // cancelled.
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(ForegroundService.PLAYBACK_NOTIFICATION_ID);
    }

    private void call(String action) throws Exception {
        AppStart.JsCallback answer = new AppStart.JsCallback();
        assertTrue(exec(plugin, action, new JSONArray(), answer));
        // A fresh callback is used for each call. execute() answers inside its posted work, so the
        // clock must run before the answer exists.
        assertTrue(runUntil(() -> !answer.results.isEmpty(), 1000));
        assertEquals(PluginResult.Status.OK.ordinal(), answer.results.get(0).getStatus());
    }

    @Test
    public void startHandsOutThePlugin() {
        assertTrue(plugin instanceof Plugin);
    }

    @Test
    public void createPlaysTheStreamAndSendsItsEvents() throws Exception {
        play(base + "/radio.wav");
        assertTrue(player().getPlayWhenReady());
        assertTrue(arrived(PluginResult.Status.OK, "TIMELINE_CHANGED_EVENT"));
        assertTrue(arrived(PluginResult.Status.OK, "LOADING_EVENT"));
        // Every event is sent with keepCallback set, so the JavaScript side keeps hearing later
        // events.
        assertTrue(events.results.stream().allMatch(PluginResult::getKeepCallback));
    }

    @Test
    public void createChoosesTheMediaSourceOfTheUrlType() throws Exception {
        String[] urls = {"/live.m3u8", "/live.mpd", "/live.ism/Manifest"};
        Class<?>[] manifests = {HlsManifest.class, DashManifest.class, SsManifest.class};
        // Each create() replaces the stream before it. A round passes once the player's current
        // manifest has the type expected for that url.
        for (int i = 0; i < urls.length; i++) {
            assertTrue(exec(plugin, "create", options(base + urls[i], "", ""), events));
            Class<?> manifest = manifests[i];
            assertTrue(urls[i], runUntil(() -> player() != null && manifest.isInstance(player().getCurrentManifest()), 10000));
        }
    }

    @Test
    public void playerErrorsArriveAsErrorResults() throws Exception {
        // First a path the server answers with 404, then an empty url. Clearing first stops the
        // earlier round's error from satisfying the wait.
        for (String url : new String[] {base + "/missing.wav", ""}) {
            events.results.clear();
            assertTrue(exec(plugin, "create", options(url, "", ""), events));
            assertTrue(url, runUntil(() -> arrived(PluginResult.Status.ERROR, "PLAYER_ERROR_EVENT"), 20000));
            // Errors arrive as ERROR results but still keep the callback registered.
            assertTrue(events.results.stream().allMatch(PluginResult::getKeepCallback));
        }
    }

    @Test
    public void errorPayloadCarriesTypeAndMessage() throws Exception {
        // A standalone player, not the service's, is enough because the payload only reads its
        // state.
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(RuntimeEnvironment.getApplication()).build();
        ExoPlaybackException error = ExoPlaybackException.createForSource(new IOException("refused"));
        JSONObject payload = Payload.playerErrorEvent(player, error, null);
        // createForSource gives TYPE_SOURCE, which is copied into errorType.
        assertEquals(ExoPlaybackException.TYPE_SOURCE, payload.getInt("errorType"));
        assertEquals(error.getMessage(), payload.getString("errorMessage"));
        // An explicit message replaces the exception's own.
        assertEquals("gone", Payload.playerErrorEvent(player, error, "gone").getString("errorMessage"));
        player.release();
    }

    @Test
    public void notificationShowsTheStreamAndPutsTheServiceInTheForeground() throws Exception {
        ForegroundService service = play(base + "/radio.wav");
        Notification notification = notification(service);
        assertEquals(ForegroundService.PLAYBACK_CHANNEL_ID, notification.getChannelId());
        // The channel must have low importance; it is looked up by the channel id the notification
        // carries.
        assertEquals(NotificationManager.IMPORTANCE_LOW, ((NotificationManager) service.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotificationChannel(notification.getChannelId()).getImportance());
        assertEquals("Radio One", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Live from here", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The same notification must be the one handed to the foreground call, and the foreground
        // must still be held.
        assertEquals(notification, shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());
        Set<String> actions = new HashSet<>();
        for (Notification.Action action : notification.actions) {
            // Each action's PendingIntent is unwrapped to the intent action it would fire.
            actions.add(shadowOf(action.actionIntent).getSavedIntent().getAction());
        }
        assertTrue(actions.contains("com.google.android.exoplayer.stop"));
        // Exactly two distinct actions, one of them stop.
        assertEquals(2, actions.size());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Masked so that only these two flags are compared: tapping brings back the running
        // MainActivity instead of stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                open.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // Immutability is checked only from API 31, where PendingIntents must declare it.
        assertTrue(Build.VERSION.SDK_INT < 31 || shadowOf(notification.contentIntent).isImmutable());
    }

    @Test
    public void playPauseTogglesPlayWhenReady() throws Exception {
        play(base + "/radio.wav");
        // Each playPause flips playWhenReady, from true after play() to false and back again.
        call("playPause");
        assertFalse(player().getPlayWhenReady());
        call("playPause");
        assertTrue(player().getPlayWhenReady());
    }

    @Test
    public void closeLeavesTheForegroundAndReleasesThePlayer() throws Exception {
        ForegroundService service = play(base + "/radio.wav");
        call("close");
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(service.exoPlayer);
        // A second close on the released player must still answer OK, and onDestroy after close
        // must not throw.
        call("close");
        service.onDestroy();
    }

    @Test
    public void stopActionStopsThePlayerAndTheService() throws Exception {
        ForegroundService service = play(base + "/radio.wav");
        for (Notification.Action action : notification(service).actions) {
            if ("com.google.android.exoplayer.stop".equals(shadowOf(action.actionIntent).getSavedIntent().getAction())) {
                // send() fires the stop intent as a tap on the notification would.
                action.actionIntent.send();
            }
        }
        assertTrue(runUntil(() -> shadowOf(service).isStoppedBySelf(), 2000));
        // The player is left idle rather than released, while the service has stopped itself and
        // dropped both the foreground and its notification.
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(notification(service));
    }

    @Test
    public void unknownActionIsInvalidAndLeavesThePlayer() throws Exception {
        play(base + "/radio.wav");
        SimpleExoPlayer player = player();
        AppStart.JsCallback answer = new AppStart.JsCallback();
        // execute() returns false for an unknown action before posting anything.
        assertFalse(exec(plugin, "rewind", new JSONArray(), answer));
        // 200 ms of clock shows that no answer follows, and no change to the player or the
        // foreground.
        runUntil(() -> false, 200);
        assertTrue(answer.results.isEmpty());
        assertEquals(player, player());
        assertTrue(player.getPlayWhenReady());
        assertFalse(shadowOf(AppStart.service(plugin)).isForegroundStopped());
    }
}
