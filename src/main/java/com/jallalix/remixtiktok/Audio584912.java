/*
 * Runs an audio playlist screen: it builds a Playlist from resource arrays or has
 * Audio584912_PlaylistManager load or expand one, lists it in a RecyclerView, and drives a bound
 * AudioService with play, pause, stop, next and previous intents. Results return as local
 * broadcasts: AudioServiceReceiver refreshes the seek bar, title and buttons, and
 * PlaylistManagerReceiver adopts a loaded or expanded playlist and hands it to the service.
 * onStart binds the service and registers the receivers; onStop saves an expandable playlist
 * unless a save is running, then unbinds and unregisters. Context menu entries set ringtones after
 * permission checks, share tracks, manage cached copies, or fetch track metadata for a dialog.
 */
package com.jallalix.remixtiktok;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity handles clicks on its own control buttons and also receives the playlist adapter's
 * track-click and context-menu callbacks; refreshList passes this activity into the adapter's
 * constructor when it creates the adapter.
 */
public class Audio584912 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Actions that loadPlaylist and savePlaylist send to Audio584912_PlaylistManager; results come
     * back through PlaylistManagerReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
     * PLAYLIST_SAVED broadcasts.
     */
    private static final String LOAD_PLAYLIST_ACTION = "com.jallalix.remixtiktok.Audio584912.PlaylistManager.action.LOAD";
    private static final String SAVE_PLAYLIST_ACTION = "com.jallalix.remixtiktok.Audio584912.PlaylistManager.action.SAVE";
    /**
     * Extra keys for the playlist manager intents: the file to read or write, and the oldest saved
     * copy a load may accept.
     */
    private static final String FILENAME_KEY = "com.jallalix.remixtiktok.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLIS_KEY = "com.jallalix.remixtiktok.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * One file name is shared by the load, save and expand intents and by the load intent built
     * for the download-and-play menu action, so all of them read and write the same saved
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio584912_playlist.json";
    /**
     * Name of the cache record that the cache service merges in when it connects.
     */
    private static final String CACHE_FILENAME = "Audio584912_cache.dat";
    /**
     * Preference key for the shuffle mode name; the repeat mode is stored under the literal
     * "REPEAT_MODE" in the same preference file.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved playlist up to one day old is accepted;
     * onCreate passes 0 instead when a track info dialog must be restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
    /**
     * Passed to applyTheme to mean "no swatch color known yet", which makes it derive the accent
     * from the toolbar theme instead.
     */
    private static final int COLOR_UNDEFINED = -1;
    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog: the finished track info
     * dialog and the progress dialog shown while metadata is fetched.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance; isParentReachable uses it to test whether the current theme
     * matches "material".
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and reset to null in onStop, so a start after a stop registers a fresh one and
     * repeated starts never register twice.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a running cache reconciliation does not keep reporting
     * into a stopped screen.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the info dialog shows: setTrackInfo fills them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation so the dialog can be rebuilt with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the track whose metadata is being fetched and pendingTask the task fetching
     * it; pendingItem is saved as a parcelable so a recreated activity knows to reopen the
     * progress dialog.
     */
    AudioItem pendingItem;
    CancellableTask pendingTask;
    /**
     * Set when a live stream's metadata request returns no ResultItem; isNewFailedUrl compares
     * against it so onPrepareDialog skips asking the same stream again and shows the info without
     * metadata.
     */
    volatile String lastFailedUrl;
    /**
     * True when the track resource arrays describe an expandable playlist; it makes the screen
     * load, expand and save the playlist through the manager instead of building it in place.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are available;
     * onServiceConnected and refreshList consume it.
     */
    private boolean playFirstPending;
    private boolean retainingConfig;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept so its action view can show progress while the playlist is
     * expanding; null when the menu has not been created or the refresh entry was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that progress should be shown but the menu item did not exist yet;
     * onCreateOptionsMenu shows it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; set for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK and cancel
     * handlers.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheManager dataLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name used in fallback share text; -1 until onCreate resolves it.
     */
    int shareAppId = -1;
    /**
     * A pending ringtone request survives the asynchronous permission steps in these two fields:
     * the code is 1 ringtone, 2 notification or 3 alarm, and the track is a playlist index; -1 in
     * either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneTrack = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so successive mode messages change the
     * text of the same toast object.
     */
    private Toast toast = null;
    /**
     * Start values for the accent and tint colors; applyTheme replaces both in onCreate and again
     * when the toolbar swatch is ready.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding marks a bindService call
     * already made, so onStart and playTrackAt do not bind twice while waiting for the connection.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches that decide which track context menu entries appear and whether their selections
     * are acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The visibility the next blink tick applies to the current time view.
     */
    private boolean blinkOn = false;
    /**
     * Created with no looper argument while the activity is constructed, so it posts to the main
     * thread; metadata results go through it before dialogs are touched.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no track should
     * start on its own, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the player service: on connect it reconciles this screen's playlist with the
     * one the service holds, then starts any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service in serviceRef; the value fetched from it may be null,
            // which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            isDebugLogging();
            // A paused session of this playlist makes the current time blink, the same as a Paused
            // state broadcast does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // If the service already holds a non-empty playlist that is the same as this one, this
            // screen adopts the service's object so the current index and state match playback; if
            // the service holds nothing, it receives this screen's playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setPlayFromCache(shouldPlayFromCache());
                        shouldPlayFromCache();
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayFromCache(shouldPlayFromCache());
                }
                shouldPlayFromCache();
                // An explicit autoplay track from the intent wins over playFirstPending; both
                // flags are cleared after one start so a reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service: on connect it selects the current cache file and merges in
     * this screen's saved cache record.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_FILENAME);
            shouldPlayFromCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache service also drops the data loader tied to it.
            dataLoader = null;
            shouldPlayFromCache();
        }
    };

    // Toggles the current time view while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // blinkOn starts false, so the first tick hides the time view and flips the flag to
            // true; the next tick shows it again, giving one on/off cycle per two ticks.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the player once per second while it plays: each run writes the position to the seek
     * bar and time label and schedules itself again only if the service still reports playing, so
     * a pause ends the loop until updateControls or a Playing broadcast restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report, so the label falls
                    // back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isDebugLogging();
            }
        }
    };

    /**
     * Builds share text for a track: the title followed by the non-empty parts among album, artist
     * and year in parentheses, then the track uri when it is shareable, all wrapped by the
     * listening_to string. With title "Intro", album "Live" and artist "Band" the core is "Intro
     * (Live, Band)". An item with no title uses its uri alone, and an empty result is returned
     * unwrapped so callers can fall back to the app name.
     */
    private String describeTrack(AudioItem trackItem) {
        String streamTitle = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // The uri is appended after a space only when the item reports a shareable uri.
                streamTitle = trackItem.hasShareableUri()
                        ? (title.length() > 0 ? title + " " : title) + trackItem.uri : title;
            } else {
                String trackUri = trackItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    streamTitle = trackItem.uri;
                }
            }
        }
        return streamTitle.length() > 0 ? getString(R.string.listening_to, streamTitle) : streamTitle;
    }

    /**
     * Second step of the ringtone flow: the request code and track are stored first so they
     * survive the asynchronous permission request. With storage access it calls setRingtone right
     * away and clears the pending fields; without it, it shows a rationale dialog or asks the
     * system directly, and onRequestPermissionsResult finishes the job.
     */
    private void handleStoragePermission(int requestCode, int track) {
        this.permissionRequestCode = requestCode;
        this.pendingRingtoneTrack = track;
        // A result other than PERMISSION_GRANTED means storage access is still missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The system reports that an explanation should be shown first; the request is made
            // only if the user accepts the confirm dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        // Declining or cancelling clears the pending request.
                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored code, not the method argument, is passed so the result
                            // arrives with the same code that onRequestPermissionsResult maps back
                            // to a sound type.
                            ActivityCompat.requestPermissions(Audio584912.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                            return;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingRingtoneTrack = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneTrack = -1;
                    }
                });
                return;
            }
            // The system's answer arrives in onRequestPermissionsResult with the same request
            // code.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            return;
        }
        // Codes match the context menu group ids: 1 ringtone, 2 notification sound, 3 alarm sound.
        switch (requestCode) {
        case 1:
            setRingtone(track, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setRingtone(track, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        this.permissionRequestCode = -1;
        this.pendingRingtoneTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * maxAge milliseconds; the outcome arrives as a PLAYLIST_LOADED broadcast, or as
     * PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver answers by expanding the playlist from
     * resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(LOAD_PLAYLIST_ACTION, null, this, Audio584912_PlaylistManager.class);
        loadIntent.putExtra(FILENAME_KEY, PLAYLIST_FILENAME);
        loadIntent.putExtra(MAX_AGE_MILLIS_KEY, maxAge);
        startService(loadIntent);
    }

    /**
     * Fills the info dialog fields from a track and optional stream metadata. Metadata other than
     * the object ResultItem.empty() returns adds the song title below the track title and a block
     * listing online status, listeners, peak and maximum listeners and bitrate; otherwise the
     * title stands alone and the block is empty. Artist, album and year are reset to empty each
     * time, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, ResultItem metadata) {
        String info;
        if (metadata != null && metadata != ResultItem.empty()) {
            String newline = System.getProperty("line.separator");
            // With track title "Radio" and song title "Tune" the dialog title becomes "Radio", a
            // blank line, then "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            info = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            info = "";
        }
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Final step of a metadata fetch, used by the task callbacks and by the paths that skip
     * fetching: it clears the pending item and task at once, so a later onSaveInstanceState no
     * longer records a fetch in progress, then on the main thread replaces the progress dialog
     * with the info dialog scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final ResultItem result) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it with the accent color; sequential and any
     * other mode reset the drawable and use the muted tint color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }
        switch (mode) {
        case SEQUENTIAL:
            shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
            break;
        case SHUFFLE:
            shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and the service's playlist, updates the
     * icon, stores the mode name and shows the optional message. Turning shuffle on reshuffles the
     * local playlist and then reshuffles the service's copy only when its order differs from the
     * local one, so a service sharing this playlist is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String shuffleModeText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local playlist there is nothing to compare with, so the service's
                // playlist is always reshuffled.
                boolean changePlaylist = playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true;
                if (changePlaylist) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                // commit writes synchronously, so the new mode is in the preferences before
                // getShuffleMode is next read, for example by onPrepareOptionsMenu.
                editor.commit();
            }
        }
        // The options menu passes null and so changes the mode silently; the indicator button
        // passes a message.
        if (shuffleModeText != null && shuffleModeText.length() > 0) {
            showToast(shuffleModeText);
        }
    }

    /**
     * Picks the repeat indicator image and color: repeat-one gets its own drawable, and both
     * repeat-one and repeat-all are tinted with the accent color, while off uses the plain
     * drawable with the muted tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }
        switch (mode) {
        case OFF:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
            break;
        case ONE_TRACK:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
        case ALL_TRACKS:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator, stores
     * the mode name under "REPEAT_MODE" and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String repeatModeText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (repeatModeText != null && repeatModeText.length() > 0) {
            showToast(repeatModeText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing by back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the argument is true and the service is on this playlist;
     * otherwise the play button shows. The buttons are found on first use and kept in their
     * fields.
     */
    private void updatePlayPauseButtons(boolean preparingForPlay) {
        boolean playing = preparingForPlay && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean shouldUpdateControls() {
        return true;
    }

    /**
     * A cached file counts as available only when the cache service is connected, the name is
     * non-empty, and the path the service builds for it exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null url that differs from the last failed one; while no request has
     * failed, every non-null url counts as new.
     */
    private boolean isNewFailedUrl(String newUrl) {
        return newUrl != null && !newUrl.equals(lastFailedUrl);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * First step of the ringtone flow on systems where changing sounds needs the write-settings
     * grant: it stores the pending request and, once the user agrees, opens the system screen for
     * this package with request code 50, which onActivityResult picks up to continue into
     * handleStoragePermission. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int track) {
        this.permissionRequestCode = requestCode;
        this.pendingRingtoneTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.jallalix.remixtiktok"));
                    startActivityForResult(intent, 50);
                    return;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    permissionRequestCode = -1;
                    pendingRingtoneTrack = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneTrack = -1;
            }
        });
    }

    // Keeps the service's current track when the loaded playlist replaces the one it is playing.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // A loaded playlist is handed to the service only when the service exists; when the
        // service holds a playlist that is not identical to this screen's and is not the same
        // playlist as the loaded one, the method returns and the service keeps playing what it
        // has.
        if (audioService != null && loadedPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkConsistency();
                if (!current.isIdentical(playlist)) {
                    if (!current.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is playing; otherwise the playing item is searched in the loaded playlist,
                    // first as an item and then by uri, so a reordered or rebuilt list still marks
                    // the right track.
                    int currentTrack = current.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.areEqual(current.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = loadedPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 from a failed search is not valid, so the loaded playlist
                    // then keeps its own current index.
                    if (loadedPlaylist.isValidIndex(currentTrack)) {
                        loadedPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The loaded playlist takes over the service's playback state before replacing the
                // service's playlist, so the list shows the same state.
                loadedPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static boolean isDebugLogging() {
        return false;
    }

    /**
     * Sets the accent and tint colors and applies them to the controls. With COLOR_UNDEFINED the
     * accent becomes the contrast color of the toolbar theme's color, or keeps its previous value
     * when the theme attribute is missing; any other value is used as the accent directly. The
     * tint is a secondary color derived from the theme color and the accent, or equals the accent
     * without a theme.
     */
    private void applyTheme(int toolbarSwatchColor) {
        if (toolbarSwatchColor == COLOR_UNDEFINED) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarSwatchColor = ThemeUtils.getContrastColor(ThemeUtils.resolveThemeColor(this, themeResId));
                this.accentColor = toolbarSwatchColor;
            }
        } else {
            this.accentColor = toolbarSwatchColor;
        }
        this.tintColor = this.accentColor;
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveThemeColor(this, themeResId),
                    this.accentColor);
        }
        // Playback buttons and the title and time texts take the accent color; the shuffle and
        // repeat indicators take the tint color, and updateShuffleIcon and updateRepeatIcon later
        // switch them to the accent when a mode is on.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * Hands a track to SetRingtoneService after checks made in this order: external storage must
     * be mounted, the index must give an item, the item must not be a live stream, and a ringtone
     * needs a device with a phone radio. Because storage is checked first, an unmounted card
     * reports the storage message even for a bad index.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The service receives the item, the playlist's folder and the RingtoneManager
                // type; its result comes back as a broadcast to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.jallalix.remixtiktok.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.jallalix.remixtiktok.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.jallalix.remixtiktok.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private static boolean shouldShowNowPlayingText() {
        return true;
    }

    /**
     * Starts playback of one track: the index is set on the local playlist first, and the item is
     * looked up through the adapter. Without an item or a service nothing else happens. Otherwise
     * the service receives this playlist with retries reset and cache playback off, and a play
     * intent carrying the index.
     */
    private void playTrackAt(int newIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(newIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(newIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setPlayFromCache(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jallalix.remixtiktok.extra.TRACK_INDEX", newIndex);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // When the service is not bound yet, the same play intent is used to bind; controls
            // are refreshed from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns false, so each setPlayFromCache(shouldPlayFromCache()) call passes false.
     */
    private static boolean shouldPlayFromCache() {
        return false;
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws, and setRingtone's
     * callers pass only the ringtone, notification and alarm constants.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText records the title even when the view is missing, so it is saved in
     * onSaveInstanceState and compared against the no_track text by the receivers.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Requests a rebuild of the playlist from the track resource arrays. A fresh playlist carrying
     * the name, the stored shuffle and repeat modes and this class name is handed to the manager
     * through its static setCurrentPlaylist before the intent starts; the manager is told to save
     * after expanding, so the PLAYLIST_EXPANDED handler does not save again. Refresh progress runs
     * until that broadcast or an ERROR_EXPANDING error.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.jallalix.remixtiktok.Audio584912.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio584912_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio584912/playlist_1023803_869516_584912";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.clientClassName = getClass().getName();
        Audio584912_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio584912_track_files);
        expandIntent.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio584912_track_titles);
        expandIntent.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio584912_track_descriptions);
        expandIntent.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio584912_track_types);
        expandIntent.putExtra(FILENAME_KEY, PLAYLIST_FILENAME);
        expandIntent.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshMenu();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping the playlist into
     * it afterwards, then restores the scroll position saved by savePosition in the activity's own
     * preferences.
     */
    private void refreshList() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio584912));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Pending autoplay starts only when the service is stopped, or paused on a different
        // playlist; && binds tighter than ||, so a service paused on this playlist is left alone.
        // The autoplay index is consumed either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither autoplay nor playFirstPending there is nothing to start, and
                // playFirstPending stays as it is.
                if (!playFirstPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes; the list position lives
     * separately in getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.jallalix.remixtiktok.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name is read with a default of OFF; the fallbacks to the playlist, the service
     * and OFF apply only when no preferences object is returned. Enum.valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible, as in an empty list)
     * saved as 0, plus the playlist's state name and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is connected and holds the same playlist as this screen; most
     * controls act on the service only then.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) apps write system settings without a user grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * PHONE_TYPE_NONE means no phone radio. A missing TelephonyManager is treated as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Shows the refresh progress now, or once the menu item exists.
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The seek bar is found on first use, since onStop clears the cached reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Clearing startProgressWhenReady stops onCreateOptionsMenu from restarting progress on a
     * later menu rebuild.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service. The seek bar is looked up
     * on each call because onStop clears it. When the service is not on this playlist, every
     * control is reset to a no-track state and the list is redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.isTrackLoaded()) {
                // The seek bar's range is the track duration, so progress and seek positions share
                // one unit with the service's position.
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when none is shown yet or it is the no_track
                // placeholder, so a newer now-playing text from a broadcast is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getCurrentPosition();
                String progressText;
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    progressText = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    progressText = "0:00";
                }
                setCurrentTime(progressText);

                int totalDuration = audioService.getDuration();
                // A duration of -1 shows "0:00".
                setTotalTime(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");

                // Restarts the once-per-second progress polling; it stops itself when playback
                // ends.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Seeks only for moves made by the user and only while the service plays this
            // playlist, so progress set by the code does not loop back into a seek.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(formatTime(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        // playlistView is assigned in onCreate, before onStart first calls this method.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The playlist is handed to the manager through its static setCurrentPlaylist before the save
     * intent starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(SAVE_PLAYLIST_ACTION, null, this, Audio584912_PlaylistManager.class);
        saveIntent.putExtra(FILENAME_KEY, PLAYLIST_FILENAME);
        Audio584912_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The view is made visible after stopping, so the time is not left hidden mid-blink.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the modes stored in preferences.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu: the group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track index, which
     * onContextItemSelected decodes. Only a valid index gets entries, and the ringtone entry also
     * needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                contextMenu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio584912_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent is reachable only under a theme matching "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.matches(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant is now present and a request is pending, the flow continues to the storage step;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneTrack != -1) {
                    handleStoragePermission(permissionRequestCode, pendingRingtoneTrack);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play sends the service this playlist and a play intent for
     * the current index, or 0 without a playlist. Previous and next go to the service when it is
     * on this playlist; otherwise they only move the local cursor and redraw the list. Shuffle
     * toggles and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        Intent intent;
        switch (v.getId()) {
        case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.jallalix.remixtiktok.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.jallalix.remixtiktok.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.prev:
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.next:
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.indicator_shuffle:
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
        case R.id.indicator_repeat:
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a message for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Dispatches track context menu choices; the item id is the track index and -1 goes to the
     * superclass. Groups 1 to 3 check the write-settings grant first, then storage. Group 4
     * shares, 11 downloads and then plays, 12 queues a download, 13 cancels one, 14 and 15 play,
     * 16 and 17 pause or stop the current track, 18 rewinds it, and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Info: the item becomes pending and the progress dialog opens; onPrepareDialog starts the
        // metadata fetch for it.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
        case 1:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    handleStoragePermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
            }
            return true;
        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    handleStoragePermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
            }
            return true;
        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    handleStoragePermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
            }
            return true;
        case 4:
            if (shareMenuEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String shareContent = describeTrack(audioItem);
                        // When describeTrack gives nothing, the share text names the app instead.
                        if (shareContent.length() == 0) {
                            shareContent = getString(R.string.listening_to, AppNameProvider.getAppName(this, shareAppId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            return true;
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // PendingIntent matching ignores extras and, with flags 0, returns an existing
                    // match unchanged, so a fresh request code per call keeps one track's play
                    // intent from standing in for another's.
                    int requestCode = RequestIdGenerator.next();
                    Playlist currentPlaylist = this.playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.jallalix.remixtiktok.audio.action.PLAY", null, this,
                            AudioService.class);
                    playIntent.putExtra("com.jallalix.remixtiktok.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.jallalix.remixtiktok.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.jallalix.remixtiktok.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.jallalix.remixtiktok.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio584912_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.jallalix.remixtiktok.extra.TITLE", title);
                    }
                    // The play intent also carries a PendingIntent that reloads the saved
                    // playlist, so the service can restore it when the download finishes and
                    // playback begins.
                    Intent loadIntent = Audio584912_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    playIntent.putExtra("com.jallalix.remixtiktok.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // Without a play PendingIntent the download is not started.
                    if (pendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A connected cache service downloads directly; otherwise a DOWNLOAD intent
                    // with the uri and autoplay target starts the cache service.
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, true, pendingIntent);
                    } else {
                        Intent cacheIntent = new Intent("com.jallalix.remixtiktok.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.jallalix.remixtiktok.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.jallalix.remixtiktok.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.jallalix.remixtiktok.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(cacheIntent);
                    }
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            return true;
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.queueDownload(audioItem.uri);
                        return true;
                    }
                    Intent cacheIntent = new Intent("com.jallalix.remixtiktok.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.jallalix.remixtiktok.extra.FROM_URI", audioItem.uri);
                    cacheIntent.putExtra("com.jallalix.remixtiktok.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
            }
            return true;
        case 13:
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            return true;
        case 14:
        case 15:
            playTrackAt(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            return true;
        case 16:
            // Pause and stop act only when this playlist is the service's and the chosen row is
            // its current track.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                audioService.retryCount = 0;
                audioService.setPlayFromCache(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return true;
        case 17:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                audioService.retryCount = 0;
                audioService.setPlayFromCache(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return true;
        case 18:
            // Rewind: on the current track the player seeks to 0 and the cached progress is reset;
            // on any other track only the cached progress is reset, which needs the cache service.
            // The list is redrawn only after a change.
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setPlayFromCache(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getTrackUri(position), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getTrackUri(position), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // A connected cache service deletes directly; otherwise a DELETE intent starts
                    // it.
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(audioItem.uri);
                        return true;
                    }
                    Intent cacheIntent = new Intent("com.jallalix.remixtiktok.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.jallalix.remixtiktok.extra.FROM_URI", audioItem.uri);
                    startService(cacheIntent);
                }
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio584912_activity_title);
        // The control buttons live in the stub's layout, so it is inflated before any of them are
        // looked up. An inflated id of NO_ID keeps the id from the stub's layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the list's size, so layout can skip remeasuring it.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (shareAppId == -1) {
            shareAppId = AppNameProvider.getAppNameResId(this);
        }
        boolean dialogPending;
        // dialogPending is true when the info dialog was visible or a fetch was under way; it
        // makes the playlist load ignore age so the dialog's track can still be found.
        if (savedInstanceState != null) {
            dialogPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = dialogPending;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                dialogPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            dialogPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A launch intent may ask for a track to start on its own; it is used once both the
            // list and the service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // When no load is running, an expandable playlist is loaded from its saved file, and a
        // fixed one is built straight from the resource arrays and shown at once. When a load is
        // already running, its broadcast supplies the playlist; a fresh start still works out
        // whether the playlist is expandable so the refresh entry appears.
        if (!Audio584912_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio584912_track_types,
                    R.array.Audio584912_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A pending track info dialog needs the saved playlist regardless of its age.
                loadPlaylist(!showingTrackInfo && !dialogPending ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio584912/playlist_1023803_869516_584912";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio584912_track_files,
                        R.array.Audio584912_track_titles, R.array.Audio584912_track_descriptions,
                        R.array.Audio584912_track_types);
                trackBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.clientClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio584912_track_types,
                        R.array.Audio584912_track_files);
            }
            // A running expansion shows refresh progress right away, or as soon as the menu
            // exists.
            if (Audio584912_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }
        // The volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // Rotation of the default display at creation.
            displayRotation = defaultDisplay.getRotation();
        }
        applyTheme(COLOR_UNDEFINED);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case TRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
        case GETTING_TRACK_INFO_DIALOG:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling stops the fetch and removes the dialog so the next request builds
                    // a fresh one; with no task running, cancelling changes nothing.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            });
            return progress;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled so it cannot post a dialog for a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        // The blink timer's task holds this activity, so it stops with it.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            savePosition();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.share:
            String shareText = "";
            // A loaded track in the service wins over the playlist's selection; the no_track
            // placeholder is never shared as a title.
            if (audioService != null && audioService.isTrackLoaded()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0
                        && !nowPlayingText.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeTrack(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppNameProvider.getAppName(this, shareAppId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty title shows the track_has_no_title text.
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting runs the scroll after the dialog's layout pass, so the saved
                            // offset is applied to measured content.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Live streams query their metadata unless the same uri failed last time; assets are
            // read from the APK through a file descriptor; other tracks use the remote metadata
            // task. Each path records its task in pendingTask so cancelling the dialog can stop
            // it.
            final AudioItem trackItem = this.pendingItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // Skip the metadata request for a stream whose last request failed.
                    if (isNewFailedUrl(trackItem.uri)) {
                        this.pendingItem = trackItem;
                        getMetadataCallbacks callbacks = new getMetadataCallbacks(trackItem);
                        getMetadataTask metadataTask = new getMetadataTask(callbacks);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[] { trackItem.uri });
                        return;
                    }
                    // A stream that failed before shows its info without metadata.
                    showTrackInfo(trackItem, ResultItem.empty());
                    return;
                }
                this.pendingItem = trackItem;
                getAssetMetadataCallbacks callbacks = new getAssetMetadataCallbacks(trackItem);
                if (trackItem.isAsset()) {
                    getAssetMetadataTask assetTask = new getAssetMetadataTask(callbacks);
                    pendingTask = assetTask;
                    try {
                        String uri = trackItem.uri;
                        String folder = playlist.folder;
                        // A non-empty folder is prefixed with a slash, so folder "tracks" and uri
                        // "a.mp3" open "tracks/a.mp3"; an empty or null folder opens the uri as
                        // is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(trackItem, ResultItem.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                getShoutcastMetadataTask remoteTask = new getShoutcastMetadataTask(callbacks);
                pendingTask = remoteTask;
                remoteTask.execute(new String[] { trackItem.uri });
                return;
            }
            // No pending track means there is nothing to fetch, so the progress dialog is removed.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    menuItem = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuItem = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem item = subMenu.findItem(menuItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(this.pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(this.pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(this.pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        this.permissionRequestCode = -1;
        this.pendingRingtoneTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetAdState();
            PlaylistStatus status = Audio584912_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.jallalix.remixtiktok.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jallalix.remixtiktok.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jallalix.remixtiktok.broadcast.STATE_CHANGED");
            filter.addAction("com.jallalix.remixtiktok.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jallalix.remixtiktok.broadcast.POSITION_CHANGED");
            filter.addAction("com.jallalix.remixtiktok.broadcast.TRACK_CHANGED");
            filter.addAction("com.jallalix.remixtiktok.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jallalix.remixtiktok.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jallalix.remixtiktok.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.jallalix.remixtiktok.Audio584912.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jallalix.remixtiktok.Audio584912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jallalix.remixtiktok.Audio584912.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jallalix.remixtiktok.Audio584912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jallalix.remixtiktok.Audio584912.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A fixed playlist is rebuilt from resources on each create, so only an expandable one
        // needs saving.
        if (playlistExpandable && !Audio584912_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background color, so the music controls keep their own background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Callbacks for a live stream's metadata fetch; a missing result records the uri as failed, so
     * onPrepareDialog will not query it again and shows the info without metadata.
     */
    private class getMetadataCallbacks implements CancellableTaskCallbacks {
        AudioItem item;

        public getMetadataCallbacks(AudioItem trackItem) {
            this.item = trackItem;
        }

        public void onPreExecute() {
        }

        public void onPostExecute(Object data) {
            ResultItem result = data instanceof ResultItem ? (ResultItem) data : null;
            if (result == null) {
                lastFailedUrl = item.uri;
            }
            showTrackInfo(item, result);
        }

        public void onCancelled() {
            // A cancelled fetch drops the pending state and removes the progress dialog without
            // showing info.
            pendingTask = null;
            pendingItem = null;
            removeDialog(GETTING_TRACK_INFO_DIALOG);
        }
    }

    /**
     * Callbacks for asset and remote metadata fetches; unlike live streams, a missing result is
     * not recorded as a failure.
     */
    private class getAssetMetadataCallbacks implements CancellableTaskCallbacks {
        AudioItem item;

        public getAssetMetadataCallbacks(AudioItem trackItem) {
            this.item = trackItem;
        }

        public void onPreExecute() {
        }

        public void onPostExecute(Object data) {
            ResultItem result = data instanceof ResultItem ? (ResultItem) data : null;
            showTrackInfo(item, result);
        }

        public void onCancelled() {
            pendingTask = null;
            pendingItem = null;
            removeDialog(GETTING_TRACK_INFO_DIALOG);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.jallalix.remixtiktok.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jallalix.remixtiktok.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces this screen's, takes
     * the stored modes, and goes to the service; a failed load starts an expansion; an expansion
     * error ends refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncWithAudioService = true;
            if ("com.jallalix.remixtiktok.Audio584912.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so it compares the service's playlist
                // with the old one: no service, or a service holding a different playlist, turns
                // the sync off, while a service holding none stays in sync.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    syncWithAudioService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio584912_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the saved playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Saved after loading so the file reflects the modes and index just applied.
                    savePlaylist();
                    if (syncWithAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    shouldUpdateControls();
                    updateControls();
                    isDebugLogging();
                    // A paused session of this playlist starts the time blink, as on connect.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                    shouldPlayFromCache();
                }
                return;
            }
            if ("com.jallalix.remixtiktok.Audio584912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same as the load branch but without saving, since the expand request already asked
            // the manager to save.
            if ("com.jallalix.remixtiktok.Audio584912.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    syncWithAudioService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio584912_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (syncWithAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    shouldPlayFromCache();
                }
                hideRefreshMenu();
                return;
            }
            if (!"com.jallalix.remixtiktok.Audio584912.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jallalix.remixtiktok.Audio584912.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus constant; only an expansion error changes the
                // screen, by ending refresh progress.
                String statusString = intent.getStringExtra("com.jallalix.remixtiktok.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshMenu();
                        return;
                    default:
                        return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            shouldPlayFromCache();
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays this playlist. State changes update
     * the title, buttons, progress and blink, then redraw the list; position changes move the seek
     * bar; now-playing text changes the title; errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.jallalix.remixtiktok.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.jallalix.remixtiktok.extra.STATE");
                intent.getIntExtra("com.jallalix.remixtiktok.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                // Preparing shows the pause button and resets progress before playback starts.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    // A stopped player blanks a real title but leaves the no_track placeholder in
                    // place.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Playing resyncs every control, which also restarts the progress polling.
                case Playing:
                    shouldUpdateControls();
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.jallalix.remixtiktok.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.jallalix.remixtiktok.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }
                isDebugLogging();
                return;
            }
            if ("com.jallalix.remixtiktok.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.jallalix.remixtiktok.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, a non-empty text is blanked unless the
                // title is already the placeholder.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.jallalix.remixtiktok.broadcast.TRACK_CHANGED".equals(action)
                    && "com.jallalix.remixtiktok.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.jallalix.remixtiktok.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; it must be assigned before
         * execute, since doInBackground reads it directly.
         */
        Audio584912 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.cacheService != null) {
                boolean cachingEnabled = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isPlayingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service is not on this playlist, a placeholder from
                    // AudioItem.empty() stands in for the current item.
                    AudioItem currentItem = isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String targetUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.cacheService.hasItem(targetUri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(targetUri);
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.cacheService.setItemFlag(targetUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(targetUri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(targetUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable non-stream tracks are
                                // queued again; playing or streaming records on tracks that are
                                // not the current one become STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isCurrentItem)) {
                                    owner.cacheService.setItemStatus(targetUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left unchanged when stopped.
                            if (isPlayingPlaylist && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                owner.cacheService.setItemStatus(targetUri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the cached flags are reconciled; playback states are
                    // left alone.
                    int trackCount = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String targetUri = item.uri;
                            if (owner.cacheService.hasItem(targetUri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(targetUri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemFlag(targetUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(targetUri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(targetUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedResult = (Boolean) result;
            if (!isCancelled() && changedResult && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
