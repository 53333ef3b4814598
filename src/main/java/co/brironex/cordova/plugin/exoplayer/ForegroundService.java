/*
 * A bound Android service that owns a media player, streams one URI through it, and posts a
 * media-style playback notification that keeps the service in the foreground. A caller binds,
 * takes the service from the binder, and calls create with a configuration. create builds the
 * player, picks a media source from the URI's inferred content type, and attaches the notification
 * manager. Player events become JSON payloads sent through whatever callbackContext holds when
 * they fire. playPause toggles on the paused flag, and close or onDestroy detach the notification
 * and release the player.
 */
package co.brironex.cordova.plugin.exoplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class ForegroundService extends Service {

    private static final String TAG = "ExoFgService";

    /**
     * Notification id that sleepWell cancels; the playback notification itself uses
     * PLAYBACK_NOTIFICATION_ID.
     */
    public static final int NOTIFICATION_ID = -574543956;
    /**
     * Settings key read by getIconResId, and also the resource name it falls back to when the
     * named icon is absent.
     */
    private static final String NOTIFICATION_ICON = "icon";
    /**
     * A single binder instance is handed to every client from onBind.
     */
    private final IBinder mBinder = new CordovaCallbackBinder();
    /**
     * Held only between keepAwake and sleepWell; null when not held, which sleepWell checks before
     * releasing.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Null until create runs and again after close; play and pause dereference it without a check,
     * so they rely on create having run.
     */
    public SimpleExoPlayer exoPlayer;
    /**
     * Records the last play/pause request made through this service rather than the player's own
     * state; close resets it to false.
     */
    public boolean paused;

    // To use when sending events to callback listeners
    public CallbackContext callbackContext;
    /**
     * Stored by CordovaCallbackBinder.setListener; nothing in this class reads it.
     */
    public Plugin.BoundServiceListener listener;

    /**
     * Shared by the channel created in create and by the notification manager, so both must keep
     * the same value.
     */
    public static final String PLAYBACK_CHANNEL_ID = "playback_channel";

    private PlayerNotificationManager playerNotificationManager;
    /**
     * Also used as the request code for the content PendingIntent.
     */
    public static final int PLAYBACK_NOTIFICATION_ID = 1;

    /**
     * When interacting with the service send it callbacks to use.
     */
    public class CordovaCallbackBinder extends Binder {
        /**
         * Returns the service object itself, so a bound client in the same process can call
         * create, playPause and close directly.
         */
        public ForegroundService getService() {
            return ForegroundService.this;
        }

        public void setListener(Plugin.BoundServiceListener listener) {
            ForegroundService.this.listener = listener;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Util.inferContentType picks the branch from the URI, e.g. a path ending in .m3u8 gives HLS
     * and one ending in .mpd gives DASH. All branches share one HTTP factory with 10-second
     * connect and read timeouts and cross-protocol redirects allowed. A type outside the four
     * cases leaves the result null.
     */
    private MediaSource getMediaSource(Uri uri, DefaultBandwidthMeter bandwidthMeter) {
        String userAgent = Util.getUserAgent(this, "ExoPlayerPlugin");
        Context context = getApplicationContext();
        DefaultHttpDataSource.Factory httpDataSourceFactory =  new DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setConnectTimeoutMs(10000)
            .setReadTimeoutMs(10000)
            .setAllowCrossProtocolRedirects(true);

        MediaItem mediaItem = MediaItem.fromUri(uri);
        int type = Util.inferContentType(uri);
        MediaSource mediaSource = null;

        switch (type) {
            case C.TYPE_DASH:
                DefaultDashChunkSource.Factory dashChunkSourceFactory = new DefaultDashChunkSource.Factory(httpDataSourceFactory);
                // DASH and SmoothStreaming load their manifest through a DefaultDataSourceFactory
                // wrapping the HTTP factory, while media chunks go through the chunk source
                // factory.
                DefaultDataSourceFactory manifestDataSourceFactory = new DefaultDataSourceFactory(context, null, httpDataSourceFactory);
                mediaSource = new DashMediaSource.Factory(dashChunkSourceFactory, manifestDataSourceFactory).createMediaSource(mediaItem);
                break;
            case C.TYPE_SS:
                DefaultSsChunkSource.Factory ssChunkSourceFactory = new DefaultSsChunkSource.Factory(httpDataSourceFactory);
                manifestDataSourceFactory = new DefaultDataSourceFactory(context, null, httpDataSourceFactory);
                mediaSource = new SsMediaSource.Factory(ssChunkSourceFactory, manifestDataSourceFactory).createMediaSource(mediaItem);
                break;
            case C.TYPE_HLS:
                mediaSource = new HlsMediaSource.Factory(httpDataSourceFactory).createMediaSource(mediaItem);
                break;
            // Anything not recognised as an adaptive format, such as a plain MP3 or MP4 URL, is
            // read progressively with the default container extractors.
            case C.TYPE_OTHER:
                mediaSource = new ProgressiveMediaSource.Factory(httpDataSourceFactory, new DefaultExtractorsFactory()).createMediaSource(mediaItem);
                break;
        }

        return mediaSource;
    }

    /**
     * LifeCycle Events
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Assigns fresh instances to exoPlayer and playerNotificationManager on every call; close is
     * what releases them.
     */
    public SimpleExoPlayer create(final Configuration config) {
        // 1. Create a default SimpleExoPlayer
        DefaultBandwidthMeter bandwidthMeter =  new DefaultBandwidthMeter.Builder(getApplicationContext()).build();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(getApplicationContext());
        // The player runs on the main looper, so its listener callbacks, and therefore the sends
        // to callbackContext, happen on the main thread.
        exoPlayer = new SimpleExoPlayer.Builder(getApplicationContext()).setLooper(getMainLooper()).build();
        // The listener is registered before prepare so the first state and timeline events reach
        // the callback.
        exoPlayer.addListener(playerEventListener);

        // 2. Prepare Media Source
        Uri uri = config.getUri();
        MediaSource mediaSource = getMediaSource(uri,bandwidthMeter);

        // 3. Attach media source to player
        exoPlayer.prepare(mediaSource);
        // Playback begins as soon as enough is buffered, which matches paused staying false.
        exoPlayer.setPlayWhenReady(true);

        // 4. Create playerNotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    PLAYBACK_CHANNEL_ID,
                    "Web Radio Player",
                    NotificationManager.IMPORTANCE_LOW
            );

            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // The manager posts and updates the media notification from the player's state, and its
        // listener ties the service's foreground status to that notification.
        playerNotificationManager =
                new PlayerNotificationManager.Builder(
                        this,
                        PLAYBACK_NOTIFICATION_ID,
                        PLAYBACK_CHANNEL_ID,
                        new PlayerNotificationManager.MediaDescriptionAdapter() {
                            @Override
                            public String getCurrentContentTitle(Player player) {
                                return config.getNotificationTitle();
                            }

                            @Override
                            public PendingIntent createCurrentContentIntent(Player player) {
                                // Tapping the notification reopens the app's launch activity, with
                                // CLEAR_TOP and SINGLE_TOP reusing an existing instance instead of
                                // stacking a new one. With no launch intent, null leaves the
                                // notification without a tap action.
                                Intent intent = getPackageManager()
                                        .getLaunchIntentForPackage(getPackageName());
                                if (intent != null) {
                                    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                        // From Android S a PendingIntent must declare its
                                        // mutability, so IMMUTABLE is added there.
                                        flags |= PendingIntent.FLAG_IMMUTABLE;
                                    }
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    return PendingIntent.getActivity(ForegroundService.this, PLAYBACK_NOTIFICATION_ID, intent, flags);
                                }
                                return null;
                            }

                            @Override
                            public String getCurrentContentText(Player player) {
                                return config.getNotificationDescription();
                            }

                            @Override
                            public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                                // Returning null without using the callback leaves the
                                // notification without a large icon.
                                return null;
                            }
                        }
                )
                        .setChannelDescriptionResourceId(getResources().getIdentifier(
                                "app_name",
                                "string",
                                getPackageName()
                        ))
                        .setNotificationListener(
                            new PlayerNotificationManager.NotificationListener() {

                                @Override
                                public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                                    PlayerNotificationManager.NotificationListener.super.onNotificationPosted(notificationId, notification, ongoing);
                                    // Each time the manager posts or updates the notification, the
                                    // same notification is used to keep the service in the
                                    // foreground, which keeps playback alive while the app is in
                                    // the background.
                                    startForeground(notificationId, notification);
                                }

                                @Override
                                public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                                    PlayerNotificationManager.NotificationListener.super.onNotificationCancelled(notificationId, dismissedByUser);
                                    // Removing the notification ends the started service; once no
                                    // client is bound either, onDestroy runs close.
                                    stopSelf();
                                }
                            }
                        )
                        .build();
                playerNotificationManager.setUseStopAction(true);

        // Together with the stop action, hiding previous/next and using zero increments removes
        // rewind and fast-forward, leaving play/pause and stop.
        playerNotificationManager.setUseNavigationActions(false);
        playerNotificationManager.setFastForwardIncrementMs(0);
        playerNotificationManager.setRewindIncrementMs(0);

        // Attaching the player is what leads the manager to post the first notification and so
        // trigger startForeground.
        playerNotificationManager.setPlayer(exoPlayer);
        return exoPlayer;
    }

    /**
     * The null check makes repeat calls, such as close followed by onDestroy, do nothing the
     * second time. Foreground and the notification are dropped before release so no notification
     * stays tied to a released player.
     */
    public void close() {
        paused = false;
        if (exoPlayer != null) {
            stopForeground(true);
            playerNotificationManager.setPlayer(null);
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    /**
     * Decides from the paused flag alone, so the result depends on which of play or pause ran last
     * through this service.
     */
    public void playPause () {
        if (paused) {
            play();
        } else {
            pause();
        }
    }

    private void play() {
        paused = false;
        exoPlayer.setPlayWhenReady(true);
    }

    private void pause() {
        paused = true;
        exoPlayer.setPlayWhenReady(false);
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }

    /**
     * A partial wake lock keeps the CPU running with the screen off; each call creates a new lock
     * and overwrites the field.
     */
    private void keepAwake() {
        // Acquire wake lock
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Exoplayer:BackgroundMode");
        wakeLock.acquire();
    }

    /**
     * Undoes keepAwake and also removes the foreground notification identified by NOTIFICATION_ID.
     */
    private void sleepWell() {
        stopForeground(true);
        getNotificationManager().cancel(NOTIFICATION_ID);

        // Release wake lock
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Looks up the icon named by the "icon" setting, defaulting to "icon", first as a mipmap then
     * as a drawable; 0 means none was found. Example: {"icon":"ic_play"} tries mipmap/ic_play,
     * mipmap/icon, drawable/ic_play and drawable/icon in turn.
     */
    private int getIconResId(JSONObject settings) {
        Context context     = getApplicationContext();
        Resources res       = context.getResources();
        String pkgName      = context.getPackageName();
        String iconName     = settings.optString(NOTIFICATION_ICON, NOTIFICATION_ICON);

        int resId = getIconResId(res, iconName, "mipmap", pkgName);

        if (resId == 0) {
            resId = getIconResId(res, iconName, "drawable", pkgName);
        }

        return resId;
    }

    /**
     * getIdentifier returns 0 for a missing resource, which triggers the fallback to the name
     * "icon" within the same resource type.
     */
    private int getIconResId(Resources res, String name, String type, String pkgName) {
        int resId = res.getIdentifier(name, type, pkgName);

        if (resId == 0) {
            resId = res.getIdentifier(NOTIFICATION_ICON, type, pkgName);
        }

        return resId;
    }

    /**
     * A six-digit hex such as "ff8800" parses to 0xff8800, and adding 0xff000000 sets full alpha
     * to give 0xffff8800. setColor is called by reflection; any exception, including a bad or
     * eight-digit string that parseInt cannot fit in an int, is printed and ignored.
     */
    private void setColor(Notification.Builder notification, JSONObject settings) {
        String hex = settings.optString("color", null);

        // Before Lollipop, or with no "color" setting, the builder is left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || hex == null)
            return;

        try {
            int aRGB = Integer.parseInt(hex, 16) + 0xff000000;

            Method setColor = notification.getClass().getMethod("setColor", int.class);
            setColor.invoke(notification, aRGB);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; a recreated
        // service has no player until create is called again.
        return START_STICKY;
    }

    /**
     * Each handler builds a payload with Payload from the current player and sends it through a
     * new CallbackResponse on the shared callbackContext.
     */
    private Player.EventListener playerEventListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            JSONObject payload = Payload.timelineChangedEvent(exoPlayer, timeline, manifest);
            CallbackResponse callbackResponse = new CallbackResponse(callbackContext);
            callbackResponse.send(PluginResult.Status.OK, payload, true);

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            JSONObject payload = Payload.loadingEvent(exoPlayer, isLoading);
            CallbackResponse callbackResponse = new CallbackResponse(callbackContext);
            callbackResponse.send(PluginResult.Status.OK, payload, true);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // On reaching idle the foreground notification is dropped and the manager detached;
            // the state event is still sent afterwards.
            if (playbackState == Player.STATE_IDLE) {
                stopForeground(true);
                playerNotificationManager.setPlayer(null);
            }

            JSONObject payload = Payload.stateEvent(exoPlayer, playbackState, false);
            CallbackResponse callbackResponse = new CallbackResponse(callbackContext);
            callbackResponse.send(PluginResult.Status.OK, payload, true);
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            JSONObject payload = Payload.playerErrorEvent(exoPlayer, error, null);
            CallbackResponse callbackResponse = new CallbackResponse(callbackContext);
            // Errors use ERROR status instead of OK, with null as the third argument to the
            // payload builder.
            callbackResponse.send(PluginResult.Status.ERROR, payload, true);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // Forwards the discontinuity reason code, such as a seek or a move to the next item,
            // with the player's state.
            JSONObject payload = Payload.positionDiscontinuityEvent(exoPlayer, reason);
            CallbackResponse callbackResponse = new CallbackResponse(callbackContext);
            callbackResponse.send(PluginResult.Status.OK, payload, true);
        }

        @Override
        public void onSeekProcessed() {
        }
    };
}
