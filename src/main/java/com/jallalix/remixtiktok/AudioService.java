package com.jallalix.remixtiktok;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it, one track at a time, through a MediaPlayer. Screens bind
 * to it for its state and send it the play, pause, stop, previous and next actions; it answers
 * with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.jallalix.remixtiktok.audio.action.";
    private static final String BROADCAST_PREFIX = "com.jallalix.remixtiktok.broadcast.";
    private static final String EXTRA_PREFIX = "com.jallalix.remixtiktok.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, so the playlist managers' static calls reach it. Null while none runs.
     */
    private static volatile AudioService instance;

    /**
     * Reset to 0 by the screens whenever they hand over a playlist. An error stops playback, so
     * nothing retries.
     */
    public int retryCount;
    private boolean playFromCache;
    private MediaPlayer player;
    private Playlist playlist;
    // The item the player holds, null when stopped, and the id of the list it came from
    private AudioItem currentItem;
    private String currentPlaylistId;
    private PlaybackState state = PlaybackState.Stopped;
    // False from a track's load until the player has prepared it
    private boolean prepared;
    private LocalBroadcastManager broadcastManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int lastStartId;
    /**
     * A PLAY request for a playlist the service does not hold yet: the id and track index it waits
     * for until onPlaylistLoaded. A null id means none is pending.
     */
    private String pendingPlaylistId;
    private int pendingTrack = -1;

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The list only becomes the one that plays. Playback goes on until a play action arrives.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.state = state;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type != null && currentItem.type.isLiveStream();
    }

    /**
     * True once the player has prepared the current track, while it plays or is paused.
     */
    public boolean isTrackLoaded() {
        return prepared && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /**
     * Kept for the screens; tracks are always played from their own source.
     */
    public void setPlayFromCache(boolean playFromCache) {
        this.playFromCache = playFromCache;
    }

    /**
     * -1 when no track is loaded. A live stream reports what the player gives (-1 or 0).
     */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (isTrackLoaded() && !isStreaming()) {
            player.seekTo(millis);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
            sendLocalBroadcast(intent);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * Called by the playlist managers on a worker thread. A PLAY request waiting for this list
     * plays once it arrives.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    service.playPending(loaded);
                }
            });
        }
    }

    /**
     * Called by the playlist managers with the list they expanded. The service keeps the
     * reference it plays: the screen hands the expanded list over itself (PLAYLIST_EXPANDED).
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    private void playPending(Playlist loaded) {
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        int track = pendingTrack;
        pendingPlaylistId = null;
        pendingTrack = -1;
        setPlaylist(loaded);
        play(track);
    }

    /**
     * A PLAY that names a playlist the service does not hold (a download's auto-play) waits for
     * it: the carried load intent makes the manager load it, and onPlaylistLoaded plays it.
     */
    private void handlePlay(Intent intent) {
        int track = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        pendingPlaylistId = null;
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrack = track;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
                return;
            }
        }
        play(track);
    }

    /**
     * Without a valid index the current track plays, or the first one. The track already loaded
     * from this list resumes when paused (or prepares on, when paused before it was prepared) and
     * is left alone while it prepares or plays.
     */
    private void play(int track) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(track)) {
            track = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(track);
        if (item == null) {
            return;
        }
        if (!isStopped() && playlist.id.equals(currentPlaylistId) && AudioItem.areEqual(item, currentItem)) {
            playlist.setCurrentIndex(track);
            if (isPaused() && prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else if (isPaused()) {
                setState(PlaybackState.Preparing);
            }
            return;
        }
        playTrack(track);
    }

    // Loads the track into the player and prepares it; onPrepared starts it.
    private void playTrack(int track) {
        AudioItem item = playlist.getItem(track);
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(track);
        currentItem = item;
        currentPlaylistId = playlist.id;
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        prepared = false;
        setState(PlaybackState.Preparing);
        Intent trackChanged = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
        trackChanged.putExtra(EXTRA_TRACK_INDEX, track);
        sendLocalBroadcast(trackChanged);
        Intent textChanged = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        textChanged.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        sendLocalBroadcast(textChanged);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            onPlaybackError();
        }
    }

    // A track still preparing is paused too: onPrepared then leaves it for a later play.
    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            player.reset();
        }
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    // Stopped first, so the screen shows the message the ERROR broadcast carries.
    private void onPlaybackError() {
        String title = currentItem != null && currentItem.title != null ? currentItem.title : "";
        stop();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.audio_service_error_playing, title));
        sendLocalBroadcast(intent);
    }

    /**
     * The playlist follows the state. The notification shows while preparing or playing, stays
     * (no longer foreground) while paused and goes when stopped.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        sendLocalBroadcast(intent);
        switch (newState) {
        case Preparing:
        case Playing:
            startForeground(NOTIFICATION_ID, buildNotification().build());
            break;
        case Paused:
            stopForeground(false);
            break;
        case Stopped:
        default:
            stopForeground(true);
            // Stops only if no later start request came in; a bound screen keeps it alive.
            stopSelf(lastStartId);
            break;
        }
    }

    // Its content intent opens the screen whose list plays: the playlist id is its class name.
    private NotificationCompat.Builder buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (playlist != null && playlist.id != null) {
            Intent intent = new Intent();
            intent.setClassName(this, playlist.id);
            intent.putExtra("fromNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        return builder;
    }

    private void sendLocalBroadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (isPaused()) {
            return;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist picks the next track by its shuffle and repeat modes; -1 ends playback.
     */
    @Override
    public final void onCompletion(MediaPlayer mp) {
        int next = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (next == -1) {
            stop();
        } else {
            playTrack(next);
        }
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        onPlaybackError();
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            handlePlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            int previous = playlist != null ? playlist.previous() : -1;
            if (previous != -1) {
                playTrack(previous);
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                int next = playlist.next(Playlist.AdvanceReason.MANUAL);
                if (next == -1) {
                    stop();
                } else {
                    playTrack(next);
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        mainHandler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
