/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome to the app through local broadcasts. Each of these requests records a
 * PlaylistStatus both in a field and in a private preferences file, so other components can poll
 * it through getStatus and the static is... helpers. A successful load or expand hands the
 * playlist to AudioService and keeps it in a static field that later EXPAND and SAVE requests work
 * on, so a load or setCurrentPlaylist must come first. A CANCEL request is caught in
 * onStartCommand on the main thread, where it flags the running loader or expander and stops the
 * service.
 */
package com.jallalix.remixtiktok;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands queued intents to onHandleIntent one after another on a single worker
 * thread, so two requests never overlap; onStartCommand and the lifecycle callbacks run on the
 * main thread.
 */
public class Audio584918_PlaylistManager extends IntentService {
    /**
     * Loader used by the current load or save; volatile because the worker thread assigns it while
     * onStartCommand and onDestroy read it on the main thread to cancel it.
     */
    private volatile Playlist.Loader playlistStorage;
    /**
     * Expander built by the current expand request; read from the main thread for cancellation,
     * hence volatile.
     */
    private volatile Playlist.Expander playlistExpander;
    /**
     * Set by a CANCEL in onStartCommand; the worker checks it after a load returns and before an
     * expansion starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last value passed to setStatus; error and not-loaded broadcasts put
     * its name in their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives one service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers in the same process.
     */
    private static Playlist currentPlaylist;

    public Audio584918_PlaylistManager() {
        super("Audio584918_PlaylistManager");
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        Intent i = new Intent("com.jallalix.remixtiktok.Audio584918.PlaylistManager.action.LOAD", null, ctx,
                Audio584918_PlaylistManager.class);
        i.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 disables the age check in loadPlaylist, which applies only when
        // maxAgeMsecs > 0, so a file of any age is accepted; leaving the extra out would give the
        // one-day default instead.
        i.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. STALE,
     * NOT_FOUND and ERROR_LOADING (also for a file that is not a playlist) set the status here. A
     * cancelled load sets none; onHandleIntent reports it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
        Playlist playlist = null;
        // The loader is stored in the field so a CANCEL arriving on the main thread can mark it
        // cancelled while load() runs.
        if ((playlistStorage = new Playlist.Loader()) != null) {
            try {
                // Taken before load(), so the age is measured from the start of the load, not its
                // end.
                long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    long age = now - playlistStorage.lastModified;
                    // With the one-day default of 86,400,000 ms, a file modified 90,000,000 ms ago
                    // is STALE; a negative age, meaning lastModified is later than now, is also
                    // treated as STALE.
                    if (maxAgeMsecs > 0L && (age < 0L || age > maxAgeMsecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistStorage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist here, before onHandleIntent sends
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (playlistStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file setStatus writes; the result stays UNKNOWN when no
        // status has been stored yet.
        SharedPreferences prefs = ctx.getSharedPreferences("com.jallalix.remixtiktok.Audio584918.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", status.name());
            // A stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /**
     * Matches the start of the action, broadcast and preferences names, but not the extra keys,
     * which lack the Audio584918 segment.
     */
    public static String getPrefix() {
        return "com.jallalix.remixtiktok.Audio584918.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast; only a completed save gives SAVED and PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the write so that onDestroy leaves the loader alone while the
            // save runs.
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.Loader(pl);
            if (playlistStorage == null) return;
            try {
                playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.jallalix.remixtiktok.Audio584918.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                // fall through
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the status is on disk before any broadcast that follows
     * and before other components poll it.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        SharedPreferences prefs = getSharedPreferences("com.jallalix.remixtiktok.Audio584918.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", s.name());
                ed.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must call setStatus first; after
     * setStatus(CANCELLED_LOADING) the broadcast carries "CANCELLED_LOADING". A null filename or
     * id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.jallalix.remixtiktok.Audio584918.PlaylistManager.broadcast.ERROR");
        // LocalBroadcastManager matches intent filters, so receivers must list CATEGORY_DEFAULT in
        // their filters to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        // Status comes from preferences, so it may still show a state written by an earlier
        // service instance.
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager; onHandleIntent runs only after onCreate, so
        // it is set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a running or pending load is cancelled by setting
        // its state directly.
        if (status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isRunning() || playlistStorage.isPending())) {
            playlistStorage.state = Playlist.Loader.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.jallalix.remixtiktok.Audio584918.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.jallalix.remixtiktok.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
                // day.
                long maxAgeMsecs = intent.getLongExtra("com.jallalix.remixtiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
                    // Tested before the null check because a cancelled load returns null without
                    // setting a status; this makes it report CANCELLED_LOADING rather than
                    // PLAYLIST_NOT_LOADED.
                    if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction("com.jallalix.remixtiktok.Audio584918.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success, so a failed load
                            // keeps the previous one for EXPAND and SAVE.
                            currentPlaylist = playlist;
                            i.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else {
                        Intent i = new Intent();
                        i.setAction("com.jallalix.remixtiktok.Audio584918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        i.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            else if ("com.jallalix.remixtiktok.Audio584918.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist pl;
                setStatus(PlaylistStatus.EXPANDING);
                if ((pl = currentPlaylist) != null) {
                    // Each id defaults to 0, and getStringArray throws Resources.NotFoundException
                    // for an id that does not exist, so callers must supply all four.
                    int filesResId = intent.getIntExtra("com.jallalix.remixtiktok.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.jallalix.remixtiktok.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.jallalix.remixtiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.jallalix.remixtiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.jallalix.remixtiktok.PlaylistManager.extra.FILENAME");
                    Playlist playlist = null;
                    // A null filename passes this test, since !"".equals(null) is true, so the
                    // flag alone enables saving; savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra("com.jallalix.remixtiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Resources res;
                    // Tested before any arrays are read, so a CANCEL received earlier skips the
                    // expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    }
                    else if (pl == null || (res = getResources()) == null) {
                    }
                    else if ((playlistExpander = new Playlist.Expander(pl.id, pl.contents)) != null) {
                        String[] filesArray = res.getStringArray(filesResId);
                        String[] titlesArray = res.getStringArray(titlesResId);
                        String[] descriptionsArray = res.getStringArray(descriptionsResId);
                        String[] trackTypesArray = res.getStringArray(trackTypesResId);
                        // The expander starts from only id and contents, so the remaining metadata
                        // is copied from the source playlist.
                        playlistExpander.createdTime = pl.createdTime;
                        playlistExpander.version = pl.version;
                        playlistExpander.modifiedTime = pl.modifiedTime;
                        playlistExpander.loadTime = pl.loadTime;
                        playlist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                    }
                    // Catches a cancel that arrived while the expander was building.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast; a following save replaces
                        // EXPANDED with SAVING and then SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction("com.jallalix.remixtiktok.Audio584918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        // Reached when getResources() returned null or the expander produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pl.id);
                    }
                }
                else {
                    // There is no current playlist, so the error carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.jallalix.remixtiktok.Audio584918.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist from the last load or expand; with none set,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.jallalix.remixtiktok.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.jallalix.remixtiktok.Audio584918.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, even while the worker is busy in
        // onHandleIntent, which is why cancellation lives here.
        if (intent != null && "com.jallalix.remixtiktok.Audio584918.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistStorage != null) {
                playlistStorage.state = Playlist.Loader.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // super.onStartCommand still queues the CANCEL intent afterwards, and onHandleIntent
            // treats it as a no-op.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
