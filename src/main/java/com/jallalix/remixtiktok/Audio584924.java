/*
 * Drives a playlist screen: it builds or loads a track list, shows it in a RecyclerView and
 * controls playback by sending intents to a bound AudioService. Loading, expanding and saving the
 * playlist go through Audio584924_PlaylistManager, whose results come back as local broadcasts
 * that replace the playlist field and then update the adapter and the service. Service broadcasts
 * drive the control bar: seek bar, times, title, play/pause buttons, and a blinking time while
 * paused. A per-track context menu sets ringtone, notification or alarm sounds after settings and
 * storage permission steps, shares text, shows track info fetched by background tasks, and manages
 * cached downloads.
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
 * The activity listens to its own control bar clicks and to PlaylistAdapter row clicks and context
 * menus. onStart binds the service and registers three receivers, and onStop undoes both, so
 * service and broadcast state is only live between those two calls.
 */
public class Audio584924 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Created in onCreate; refreshAdapter scrolls it to the saved row and savePlaybackState reads
     * the first fully visible row from it.
     */
    protected LinearLayoutManager layoutManager;
    // UI elements
    protected RecyclerView recyclerView;
    private static boolean sessionStarted = true;
    /**
     * Shared by all instances; isParentReachable asks it whether this activity matches "material".
     */
    private static AndromoActivity.ThemeChecker parentHelper = new AndromoActivity.ThemeChecker();
    // Constants
    private static final int REQUEST_FOR_RINGTONE = 1;
    /**
     * The three REQUEST_FOR_* codes double as permission request codes and as pendingRequestCode
     * values; onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification and alarm.
     */
    private static final int REQUEST_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_FOR_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request when it returns with the permission granted.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Managed dialog ids for showDialog; they are a separate id space from the permission codes,
     * so sharing the value 2 with REQUEST_FOR_NOTIFICATION_SOUND does not clash.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * -1 means not looked up yet; onCreate fills it once from AppNameProvider and both share paths
     * pass it back to get the app name for the fallback text.
     */
    int appNameResId = -1;
    // Track which permission operation is pending
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, remembers which sound request and playlist position wait
     * on a permission; both return to -1 when the request finishes, is refused or is cancelled,
     * and onActivityResult only resumes when both differ from -1.
     */
    private int pendingPosition = -1;
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // Other variables
    private Toast toast = null;
    /**
     * activeTint colors the play, pause, prev and next buttons, the title and time texts, and the
     * shuffle and repeat icons when their mode is on; inactiveTint colors those icons when off.
     * Both keep these starting values until applyThemeColors finds a toolbar theme or receives a
     * seed color.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * Holds the refresh menu item only when refreshNeeded was true as the menu was built; while it
     * is null, showRefreshAction defers the spinner through progressWhenReady.
     */
    private MenuItem refreshItem;
    // Service-related objects
    private AudioService audioService;
    /**
     * serviceBinding is set just before bindService and serviceBound in onServiceConnected;
     * onStart checks both so a second bind is not started while one is in flight, and onStop
     * unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set only by cacheConnection; while it is null, the download, queue and delete actions fall
     * back to starting AudioCacheService with intents, and cancel and progress reset are skipped.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheManager cacheHolder;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and are checked again in
     * onContextItemSelected; shareAsAction decides whether the toolbar share item is pinned or
     * removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Obtained in onCreate; the receivers are registered on it in onStart and removed in onStop,
     * so they only see broadcasts sent through LocalBroadcastManager inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // Blink timer, for blinking the current time TextView while playback is paused
    private boolean blinkVisible = false;
    /**
     * Each tick flips the elapsed-time view between visible and invisible; resetBlink stops the
     * timer and leaves the view visible, and it starts when the service reports a paused state for
     * this playlist.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            // Ticks before setCurrentTimeText has looked up the view do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Posts track info dialog updates to the UI thread
    private final Handler handler = new Handler();
    // List of tracks
    private Playlist playlist;
    private int initialRotation = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance during a configuration change and reset
     * to false in onPause.
     */
    private boolean configChanging;
    /**
     * True when the playlist comes from Audio584924_PlaylistManager rather than straight from
     * resource arrays; only then does onRestart reload or re-expand it and onStop save it.
     */
    private boolean playlistExpandable;
    // Index of track to play automatically as soon as service + adapter are ready
    private int autoPlayTrack = -1;
    // If this is true, we'll start playback as soon as service is ready
    private boolean resumePending;
    // If this is true, the menu shows a refresh action
    private boolean refreshNeeded;
    // If this is true, activity will start the progress spinner when menu is created, instead of a Refresh icon
    private boolean progressWhenReady;
    /**
     * These view references are looked up lazily; seekBar and titleView are cleared in onStop so
     * they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // This task's purpose is to iterate through the tracks in the playlist and change their cache state if necessary.
    private CacheSyncTask cacheSyncTask;
    // This is true if we're showing the track info dialog.
    boolean showingTrackInfo;
    // Track info that can be updated by AsyncTask to inform dialog's onPrepareDialog method of results
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Scroll offset of the track info dialog; onSaveInstanceState reads it from the live dialog,
     * onCreate restores it, and onPrepareDialog reapplies it when a description is shown.
     */
    int trackInfoScrollY;
    /**
     * Item whose info the progress dialog is fetching; onPrepareDialog reads it to start the
     * fetch, and a non-null value is saved so the fetch starts again after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    CancellableTask pendingTask;
    /**
     * Last live stream url whose metadata fetch gave no result; a live stream with the same url is
     * not queried again, and the value survives recreation through instance state.
     */
    volatile String lastFailedUrl;
    /**
     * Mirrors the last text given to setTrackTitle, including the no_track string; it is saved
     * with instance state and updateControls checks it before replacing the title.
     */
    private String statusText;

    /**
     * Builds the share text. Example: title "Song", album "Hits", artist "Band", year "1999" gives
     * "Song (Hits, Band, 1999)". Empty parts are left out along with their comma. A remote item's
     * uri is added after a space. An item with no title falls back to its uri alone, and an item
     * with neither, or a null item, yields an empty text.
     */
    private String describeNowPlaying(AudioItem item) {
        String title = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                title += " (";
                if (hasAlbum) {
                    title += album;
                    if (hasArtist) {
                        title += ", " + artist;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasArtist) {
                    title += artist;
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }
                title += ")";
            }
            if (item.hasShareableUri()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            title = item.uri;
        }
        // An empty result is returned unwrapped, so callers can test its length and substitute the
        // app name; otherwise the text fills the listening_to format string.
        return title.length() > 0 ? getString(R.string.listening_to, title) : title;
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, which row listeners can report for unbound rows, are ignored;
        // anything else goes to playTrackAt.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id picks the action in
     * onContextItemSelected: 6 for track info, 1 ringtone, 2 notification, 3 alarm, 4 share. A
     * missing playlist or invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        // A null item still gets a generic header and the sound and share entries, but no track
        // info entry.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs hasPhoneService, which is also true when no TelephonyManager is
        // available.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio584924_activity_title);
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
     * Holds only when the shared ThemeChecker matches this activity against "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.matches(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs a ringtone, notification or alarm request once WRITE_EXTERNAL_STORAGE is held;
     * otherwise it requests the permission, first explaining in a confirm dialog when the system
     * says a rationale should be shown, and leaves the rest to onRequestPermissionsResult.
     * Example: with the permission granted, requestCode 2 and position 5 call
     * setRingtoneOrSound(5, TYPE_NOTIFICATION) and clear the pending state at once.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        // requestCode is used three ways here: as the pending operation, as the switch key below
        // and as the permission request code. It must be one of the REQUEST_FOR_* values (1 to 3),
        // because onRequestPermissionsResult maps those codes back to a sound type.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // Check permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRequestCode when OK
                                        // is pressed, so it matches the request that opened the
                                        // dialog.
                                        ActivityCompat.requestPermissions(Audio584924.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Clear the pending operation
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                // Clear the pending operation
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case REQUEST_FOR_RINGTONE:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_FOR_NOTIFICATION_SOUND:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_FOR_ALARM_SOUND:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clear the pending operation
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks Audio584924_PlaylistManager to load the saved playlist file, passing maxAge under the
     * MAX_AGE_MILLISECS extra; onCreate passes 0 when track info is showing or pending and one day
     * otherwise, and onRestart passes one day. The result arrives in PlaylistManagerReceiver as
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.jallalix.remixtiktok.Audio584924.PlaylistManager.action.LOAD", null,
                this, Audio584924_PlaylistManager.class);
        intent.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.FILENAME", "Audio584924_playlist.json");
        intent.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds each managed dialog once per id; onPrepareDialog fills or starts it on every
     * showDialog, and removeDialog forces a new build on the next show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, which onPrepareDialog
                                // and onSaveInstanceState check before touching the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            }
            case GET_TRACK_INFO_DIALOG: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch, forgets the item so it is not saved,
                // and removes the dialog so the next showDialog builds a fresh one; with no task
                // pending nothing else happens.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dlg) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return pd;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Final step of each track info fetch: clears the pending task and item, then on the UI thread
     * swaps the spinner for the track info dialog. A real result puts its song title under the
     * item title after two line breaks and adds an online or offline status with listener and
     * bitrate lines; a null or empty result shows just the item title. Artist, album and year are
     * cleared in both cases.
     */
    private void onTrackInfoFetched(final AudioItem item, final ResultItem result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    String description = "";
                    // ResultItem.empty() is compared by reference, so only that value counts as no
                    // result here.
                    if (result != null && result != ResultItem.empty()) {
                        String eol = System.getProperty("line.separator");
                        Audio584924.this.trackTitle = result.getSongTitle().length() > 0 ? item.title + eol + eol + result.getSongTitle() : item.title;
                        StringBuilder sb = new StringBuilder();
                        // A status of 0 selects the offline string; any other value selects
                        // online.
                        sb.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol);
                        sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(eol);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(eol);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(eol);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));
                        description = sb.toString();
                    } else {
                        Audio584924.this.trackTitle = item.title;
                    }
                    Audio584924.this.trackShoutcast = description;
                    Audio584924.this.trackArtist = "";
                    Audio584924.this.trackAlbum = "";
                    Audio584924.this.trackYear = "";
                    Audio584924.this.trackDescription = item.description;
                    // Each new result opens the dialog scrolled to the top.
                    Audio584924.this.trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null url that differs from lastFailedUrl; a null url gives false.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Fills the track info dialog from the track* fields, or starts the metadata fetch when the
     * progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Does nothing unless the dialog was opened with showingTrackInfo set and its view
                // has been inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView textView;
                View heading;
                View view;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title falls back to track_has_no_title.
                    textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }
                // Each of the artist, album, year, status and description sections is shown only
                // when its string is non-empty; otherwise its heading, divider line and text are
                // hidden together.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                view = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                view = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                view = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                view = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                view = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out,
                        // restoring the offset saved before recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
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
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                return;
            }
            // Starts the fetch for pendingItem each time the spinner is shown: live streams query
            // the stream url unless it failed before, asset items open the file from the playlist
            // folder, and other items get a remote metadata task; every branch ends in
            // onTrackInfoFetched. With no pending item the spinner is removed.
            case GET_TRACK_INFO_DIALOG: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream url that already failed skips the query and goes straight to an
                        // empty result.
                        if (isNewFailedUrl(item.uri)) {
                            pendingItem = item;
                            CancellableTaskCallbacks callback = new CancellableTaskCallbacks() {
                                public final void onPreExecute() {
                                }

                                public final void onPostExecute(Object data) {
                                    ResultItem result = data instanceof ResultItem ? (ResultItem) data : null;
                                    // A null result records the stream url, so it is not queried
                                    // again.
                                    if (result == null) {
                                        lastFailedUrl = item.uri;
                                    }
                                    onTrackInfoFetched(item, result);
                                }

                                public final void onCancelled() {
                                }
                            };
                            // Stored in pendingTask so the cancel listener and onDestroy can stop
                            // it.
                            getMetadataTask streamMetadataTask = new getMetadataTask(callback);
                            pendingTask = streamMetadataTask;
                            streamMetadataTask.execute(item.uri);
                        } else {
                            onTrackInfoFetched(item, ResultItem.empty());
                        }
                    } else {
                        pendingItem = item;
                        CancellableTaskCallbacks callback = new CancellableTaskCallbacks() {
                            public final void onPreExecute() {
                            }

                            public final void onPostExecute(Object data) {
                                onTrackInfoFetched(item, data instanceof ResultItem ? (ResultItem) data : null);
                            }

                            public final void onCancelled() {
                            }
                        };

                        if (item.isAsset()) {
                            getAssetMetadataTask assetTask = new getAssetMetadataTask(callback);
                            pendingTask = assetTask;
                            try {
                                String path = item.uri;
                                // Example: folder "music" and uri "a.mp3" open the asset
                                // "music/a.mp3"; a null or empty folder uses the uri alone as the
                                // asset path.
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(afd);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            onTrackInfoFetched(item, ResultItem.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            getShoutcastMetadataTask metadataTask = new getShoutcastMetadataTask(callback);
                            pendingTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                    }
                } else {
                    // With nothing to fetch the spinner is removed in a posted step rather than
                    // while it is still being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public final void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                return;
            }
        }
    }

    /**
     * Final checks before handing an item to SetRingtoneService: mounted external storage, a
     * playlist, a valid position, not a live stream, and phone service for ringtones; each failure
     * shows a toast and stops. The service receives the item, the playlist folder and the
     * RingtoneManager type, and SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR
     * broadcasts.
     */
    private void setRingtoneOrSound(int position, int ringtoneType) {

        // Check if external storage is available
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem clickedItem = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
        if (clickedItem != null) {
            if (clickedItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.jallalix.remixtiktok.SetRingtoneService.AUDIO_ITEM", clickedItem);
            ringtoneIntent.putExtra("com.jallalix.remixtiktok.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            ringtoneIntent.putExtra("com.jallalix.remixtiktok.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(ringtoneIntent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for the failure toasts; any other value
     * throws IllegalArgumentException, so callers pass only the three types used here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String description;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                description = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                description = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                description = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return description;
    }

    // Event name reported for this screen
    private static String getEventName() {
        // Lower-casing "Audio" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Treats the device as having phone service when TelephonyManager is unavailable or reports
     * any phone type other than PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * SHUFFLE only switches the tint to activeTint and keeps the current drawable; SEQUENTIAL and
     * any other mode reset the drawable and use inactiveTint. A missing button means nothing
     * happens.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and to the service's playlist, saves it
     * under PLAYLIST_MODE, updates the icon and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When turning shuffle on, the service playlist is shuffled only if there is no
                // activity playlist or its order differs from the freshly shuffled activity
                // playlist; the two can be one object after onServiceConnected.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor se = sp.edit();
            if (se != null) {
                se.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes before returning, so loadShuffleMode called right after sees the
                // new mode.
                se.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in
     * activeTint; OFF and any other value show the plain drawable in inactiveTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told through setRepeatMode, the activity playlist field is set directly, and
     * the mode is saved under REPEAT_MODE for loadRepeatMode to read back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor se = sp.edit();
            if (se != null) {
                se.putString("REPEAT_MODE", repeatMode.name());
                se.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * On return from the write-settings screen, a granted permission continues the pending request
     * to the storage permission step; a refusal drops the pending request. Other request codes
     * only reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control bar clicks. Play hands the activity playlist to the service and starts it at the
     * playlist's current index, or 0 without a playlist; pause and stop only send their actions.
     * Prev and next go through the service while it plays this playlist, otherwise they move the
     * activity playlist's selection and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // retryCount is reset before each explicit play, as in the other play paths.
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.jallalix.remixtiktok.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jallalix.remixtiktok.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                }
                break;
            case R.id.indicator_shuffle: {
                // Toggles between SEQUENTIAL and SHUFFLE based on the mode stored in preferences,
                // not on the playlist field.
                Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any running metadata fetch and clears its item, so nothing is left for
        // onSaveInstanceState to store.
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position given in onCreateTrackContextMenu, and the group
        // id selects the action. An id of -1 is left to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Each sound entry checks canWriteSettings first: with the permission it moves on to
            // the storage permission step, without it the confirm dialog can send the user to
            // system settings. The item is reported handled even when the entry is disabled.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_FOR_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_FOR_RINGTONE, index);
                    }
                }
                return true;
            }
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_FOR_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_FOR_NOTIFICATION_SOUND, index);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_FOR_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_FOR_ALARM_SOUND, index);
                    }
                }
                return true;

            // Shares describeNowPlaying of the clicked row as plain text, falling back to
            // listening_to with the app name when that text is empty; without a playlist or item
            // an error toast is shown instead.
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    String textToShare = "";
                    int errMessageId = 0;
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(index);
                        if (clickedItem != null) {
                            textToShare = describeNowPlaying(clickedItem);
                            if (textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        } else {
                            errMessageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errMessageId = R.string.error_no_playlist;
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    } else {
                        Toast.makeText(this, errMessageId, Toast.LENGTH_LONG).show();
                    }
                }
                return true;

            // Stores the item and opens the spinner; onPrepareDialog then starts the fetch for it.
            case 6: {
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(index);
                    if (clickedItem != null) {
                        clickedItem.type.isLiveStream();
                        pendingItem = clickedItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            }
            // Groups 14 and 15 both play the row and then leave the switch, which returns true
            // below.
            case 14:
            case 15: {
                playTrackAt(index);
                break;
            }
            // Pause applies only when the service is playing this playlist and the row is its
            // current track; other rows are ignored.
            case 16: {
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playingPlaylist = playlist.isSamePlaylist(servicePlaylist);
                    boolean playingSelected = playingPlaylist && playlist.isCurrentIndex(index);
                    if (playingSelected) {
                        audioService.retryCount = 0;
                        audioService.setPlayFromCache(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }

            // Stop follows the same rule as pause: only the service's current track of this
            // playlist can be stopped from its row.
            case 17: {
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playingPlaylist = playlist.isSamePlaylist(servicePlaylist);
                    boolean playingSelected = playingPlaylist && playlist.isCurrentIndex(index);
                    if (playingSelected) {
                        audioService.retryCount = 0;
                        audioService.setPlayFromCache(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }
            // For the current track, rewinds the service to 0 and resets the cached progress of
            // the row's uri; for other rows only the cached progress is reset, and only with a
            // bound cache service. The list is redrawn when anything changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playingPlaylist = playlist.isSamePlaylist(servicePlaylist);
                    boolean playingSelected = playingPlaylist && playlist.isCurrentIndex(index);
                    boolean changed = false;
                    if (playingSelected) {
                        audioService.retryCount = 0;
                        audioService.setPlayFromCache(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getTrackUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getTrackUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        // Update display
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Download-and-play applies to downloadable items that are not live streams. It builds
            // a PLAY intent for the row carrying the playlist id, manager prefix, title and a
            // PendingIntent that reloads the playlist, wraps it as a PendingIntent and hands it to
            // the cache service as the autoplay intent.
            case 11: {
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(index);
                    if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
                        // Download the track into the cache, then start playing it
                        int serviceRequestId = RequestIdGenerator.next();
                        // Each PendingIntent gets its own request id from RequestIdGenerator, so
                        // the reload intent and the autoplay intent are kept apart.
                        Playlist currentPlaylist = playlist;
                        String songTitle = clickedItem.title;
                        Intent playIntent = new Intent("com.jallalix.remixtiktok.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.jallalix.remixtiktok.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.jallalix.remixtiktok.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.jallalix.remixtiktok.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.jallalix.remixtiktok.extra.PLAYLIST_MANAGER_PREFIX", Audio584924_PlaylistManager.getActionPrefix());
                        if (songTitle != null && !songTitle.isEmpty()) {
                            playIntent.putExtra("com.jallalix.remixtiktok.extra.TITLE", songTitle);
                        }
                        // The reload intent targets the same playlist file that loadPlaylist and
                        // savePlaylist use.
                        Intent loadIntent = Audio584924_PlaylistManager.buildLoadIntent(
                                this, "Audio584924_playlist.json");
                        playIntent.putExtra("com.jallalix.remixtiktok.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestIdGenerator.next(),
                                        loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(
                                this, serviceRequestId, playIntent, 0);
                        // A null autoplay PendingIntent ends with a toast saying the audio service
                        // could not be started.
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(clickedItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent startCacheIntent = new Intent(
                                        "com.jallalix.remixtiktok.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startCacheIntent.putExtra("com.jallalix.remixtiktok.extra.FROM_URI", clickedItem.uri);
                                startCacheIntent.putExtra("com.jallalix.remixtiktok.extra.AUTOPLAY", true);
                                startCacheIntent.putExtra("com.jallalix.remixtiktok.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(startCacheIntent);
                            }
                            // break leaves the switch and reaches the return true below.
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }

            // Queue download: the bound cache service queues the uri; without it, a DOWNLOAD
            // intent with AUTOPLAY false starts the cache service.
            case 12:
                if (playlist != null) {
                    final AudioItem clickedItem = playlist.getItem(index);
                    if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(clickedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.jallalix.remixtiktok.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.jallalix.remixtiktok.extra.FROM_URI", clickedItem.uri);
                            cacheIntent.putExtra("com.jallalix.remixtiktok.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;

            // Cancelling a download needs the bound cache service; without it the entry does
            // nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem clickedItem = playlist.getItem(index);
                    if (clickedItem != null) {
                        cacheService.cancelDownload(clickedItem.uri);
                    }
                }
                return true;

            // Removes the row's cached file through the bound service, or through a DELETE intent
            // when the service is not bound.
            case 19:
                if (playlist != null) {
                    final AudioItem clickedItem = playlist.getItem(index);
                    if (clickedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(clickedItem.uri);
                        } else {
                            Intent deleteCacheIntent = new Intent("com.jallalix.remixtiktok.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteCacheIntent.putExtra("com.jallalix.remixtiktok.extra.FROM_URI", clickedItem.uri);
                            startService(deleteCacheIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Sets up the control bar, listeners and list, restores dialog and status state, then either
     * asks the playlist manager for the expandable playlist or builds the playlist from resource
     * arrays at once. Service binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio584924_activity_title);

        // Initialize music control bar
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated root keep the id given in R.layout.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation yields no view the stub is hidden.
            if (inflated == null) {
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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Shuffle and repeat buttons
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Set up the recycler
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameProvider.getAppNameResId(this);
        }
        boolean trackInfoPending = false;

        // Restores the dialog fields; a saved pendingItem marks a track info fetch to resume,
        // which also makes the playlist load below use a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Repaints the saved status text before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These menu flags are restored only when there is saved state; a fresh start
            // recomputes them below.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launcherIntent = getIntent();
        if (launcherIntent != null) {
            // AutoPlayTrack names a row to play once both service and playlist are ready; -1 means
            // none.
            autoPlayTrack = launcherIntent.getIntExtra("AutoPlayTrack", -1);
            launcherIntent.getBooleanExtra("fromNotification", false);
        }
        resumePending = false;

        // While the manager is already loading, no new load starts; the flags are recomputed only
        // on a fresh start, and the spinner shows if an expansion is running.
        if (!Audio584924_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio584924_track_types, R.array.Audio584924_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a fresh start with no track info showing or pending passes 86400000 ms,
                // one day; otherwise 0 is passed.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built at once from four resource arrays with the
                // saved shuffle and repeat modes and installed in the list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio584924/playlist_1023803_869516_584924";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio584924_track_files,
                        R.array.Audio584924_track_titles,
                        R.array.Audio584924_track_descriptions,
                        R.array.Audio584924_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.clientClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // Show the refresh action while the playlist is being expanded
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this, R.array.Audio584924_track_types, R.array.Audio584924_track_files);
                playlistExpandable = refreshNeeded;
            }
            if (Audio584924_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // Initialize theme override colors
        applyThemeColors(-1);
    }

    /**
     * Share is pinned to the toolbar with an icon when shareAsAction is set, else removed. The
     * refresh item is kept only when refreshNeeded, and a spinner requested earlier through
     * progressWhenReady starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into contentAdLayout after the superclass step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Items handled here return true. Unhandled items go to the superclass, including the two
     * shuffle items after they change the mode and the repeat items when there is no playlist;
     * false results only if the superclass declines too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Saves the list scroll and playback state, then starts an expansion, which also shows
            // the spinner.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Prefers the service's now-playing text when a track is loaded, ignoring the no_track
            // text, and appends the playing item's uri when it is shareable. Without a loaded
            // track it describes the playlist's current item. Example: now-playing "Song" with
            // shareable uri U gives listening_to("Song"), a space, then U.
            case R.id.share: {
                String textToShare = "";
                String title = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if ((playingItem != null) && playingItem.hasShareableUri()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    textToShare = describeNowPlaying(playlist.getCurrentItem());
                }
                // Empty text from both sources falls back to listening_to with the app name, so
                // the share intent always carries text.
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to,
                            AppNameProvider.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(sendIntent);
                break;
            }
            default:
                handled = false;
        }
        if (handled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the list scroll and playback state on every pause and clears configChanging.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Checks the shuffle and repeat submenu items matching the stored modes each time the menu is
     * shown; the OFF repeat item is the default choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null) {
            SubMenu subMenu = mode.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode currentMode = loadShuffleMode();
                mode = subMenu.findItem(currentMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        mode = menu.findItem(R.id.repeat_mode);
        if (mode != null) {
            SubMenu subMenu = mode.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentMode = loadRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }

                mode = subMenu.findItem(resId);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage permission result for a pending sound request: codes 1 to 3 map to ringtone,
     * notification and alarm and use pendingPosition, while a denial or empty result does nothing.
     * Other codes go to the superclass. The pending request is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_FOR_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_FOR_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_FOR_ALARM_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Clear the pending operation
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * For an expandable playlist, resets ad state and follows the manager's stored status:
     * EXPANDED starts a new expansion, SAVED a load with a one-day max age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetAdState();

            PlaylistStatus plStatus = Audio584924_PlaylistManager.readStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (plStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * The framework calls this only when the activity is recreated for a configuration change, so
     * configChanging marks that case.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending fetch item, last failed url, dialog fields and
     * scroll, menu flags and status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog is showing; without the key, onCreate
        // reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START action unless already bound or binding, registers the
     * service, ringtone and playlist receivers if not yet registered, and refreshes the controls.
     * Each null check pairs with onStop, which unregisters the receivers and sets them back to
     * null.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent connectIntent = new Intent("com.jallalix.remixtiktok.audio.action.START",
                    null, this, AudioService.class);
            connectIntent.putExtra("com.jallalix.remixtiktok.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; audioConnection finishes the setup
            // once it connects.
            bindService(connectIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The service receiver handles state, now-playing text, position, track change and error
        // broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.jallalix.remixtiktok.broadcast.STATE_CHANGED");
            filter2.addAction("com.jallalix.remixtiktok.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter2.addAction("com.jallalix.remixtiktok.broadcast.POSITION_CHANGED");
            filter2.addAction("com.jallalix.remixtiktok.broadcast.TRACK_CHANGED");
            filter2.addAction("com.jallalix.remixtiktok.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter2);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jallalix.remixtiktok.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jallalix.remixtiktok.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter plfilter = new IntentFilter("com.jallalix.remixtiktok.Audio584924.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plfilter.addAction("com.jallalix.remixtiktok.Audio584924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plfilter.addAction("com.jallalix.remixtiktok.Audio584924.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plfilter.addAction("com.jallalix.remixtiktok.Audio584924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plfilter.addAction("com.jallalix.remixtiktok.Audio584924.PlaylistManager.broadcast.ERROR");
            plfilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, plfilter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync
     * task, unbinds and unregisters what onStart set up, drops view references and collapses the
     * refresh action.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio584924_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in progress, which is why serviceBinding is checked
        // too.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes updateControls and setTrackTitle look the views up again after a
        // restart.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A background color of -1 leaves the control bar background unchanged; the text color becomes
     * the seed color for applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int textColor) {
        if (toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.jallalix.remixtiktok.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode name, defaulting to SEQUENTIAL; the playlist's mode, then the
     * service's, then SEQUENTIAL are used only when no preferences object is available.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            String modeName = sp.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // A stored name that is not a ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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
     * Reads the stored repeat mode name, defaulting to OFF, with the same fallback order and the
     * same valueOf rule as loadShuffleMode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            String modeName = sp.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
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
     * Installs the playlist in the list, creating the adapter on first use, and scrolls to the
     * saved listIndex. Once playlist and service both exist it handles autoplay: the requested row
     * plays if the service is stopped, or paused on another playlist, and the request is dropped
     * even if nothing played. Without an autoplay row, resumePending plays row 0 under the same
     * rule.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio584924));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position
        SharedPreferences storedState = getPreferences(Context.MODE_PRIVATE);
        if (storedState != null) {
            // listIndex is written by savePlaybackState; 0 is used when it is absent.
            int listIndex = storedState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a service, autoPlayTrack and resumePending stay set so onServiceConnected can
        // act on them.
        if ((playlist == null) || (audioService == null)) {
            return;
        }
        if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!resumePending) {
                return;
            }
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(0);
            }
        }
        resumePending = false;
    }

    /**
     * Writes to this activity's own preferences the first fully visible row, the playlist state
     * name and its current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as when no row is fully visible, is stored as 0.
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }

            SharedPreferences storedState = getPreferences(Context.MODE_PRIVATE);
            if (storedState != null) {
                SharedPreferences.Editor editor = storedState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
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
     * True only when the service exists and Playlist.isSamePlaylist counts its playlist as this
     * activity's; most control updates and all service broadcasts are gated on it.
     */
    private boolean isPlayingPlaylist() {
        if (audioService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reuses one Toast so each new message replaces the previous text; null or empty messages are
     * skipped.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on older versions write settings access is
     * granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the pending request, then asks for confirmation; OK opens the system write-settings
     * screen, whose return reaches onActivityResult with REQUEST_WRITE_SETTINGS. Cancel or
     * dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch settings activity
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri selects this app's package on the write-settings
                                // screen.
                                intent.setData(Uri.parse("package:com.jallalix.remixtiktok"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear the pending operation
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Clear the pending operation
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * The same click listener serves both OK and Cancel, so callers switch on the button id.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * With seedColor -1 the active tint becomes the contrast color of the toolbar theme's color,
     * or stays unchanged when no toolbar_theme attribute resolves; any other seed becomes the
     * active tint directly.
     */
    private void applyThemeColors(int seedColor) {
        int toolbarTheme;
        if (seedColor == -1) {
            // Derive the tint from the toolbar theme, if there is one
            toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                seedColor = ThemeUtils.getContrastColor(ThemeUtils.resolveThemeColor(this, toolbarTheme));
                activeTint = seedColor;
            }
        } else {
            activeTint = seedColor;
        }

        // The inactive tint starts equal to the active one and, with a toolbar theme, becomes that
        // theme's secondary color relative to the active tint; shuffle and repeat icons start
        // inactive here.
        inactiveTint = activeTint;
        if ((toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme)) != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveThemeColor(this, toolbarTheme), activeTint);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }
    }

    /**
     * Resyncs the control bar with the service. With no service, or one playing another playlist,
     * it resets to zero times and the no_track title. Otherwise the seek bar max is the track
     * duration and its progress the current position, with -1 shown as 0:00, and a playing track
     * starts the progressUpdater loop. The seek listener is replaced on every call.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null titleView means it was dropped in onStop or playTrackAt, so the title
                    // is taken from the service; it is also refreshed when no title or only
                    // no_track is shown.
                    if (titleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    position = audioService.getDuration();
                    timeText = (position != -1) ? TimeFormatter.format(position) : "0:00";
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        // The first update runs after one second; progressUpdater then reposts
                        // itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Register a listener to respond to user touches on the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is playing; the time
                        // text follows the thumb whenever the service exists.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Pause is shown and play hidden only when playing is requested and the service plays this
     * playlist; otherwise play is shown and pause hidden. Buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only once currentTimeView has been looked up; the view ends visible so stopping
     * mid-blink does not leave it hidden.
     */
    private void resetBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the view up on first use and caches it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is set even when no view is found, so saved state and updateControls still see
     * the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Marks the row current in the activity playlist, then, if the adapter has an item there and a
     * service reference exists, gives the service this playlist and starts a PLAY intent for the
     * index. titleView is dropped so the next updateControls reads a fresh title. When
     * serviceBound is false, as after onServiceDisconnected, the same intent is used to bind
     * again; otherwise the controls update now.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((item == null) || (audioService == null)) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setPlayFromCache(false);
        Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        playIntent.putExtra("com.jallalix.remixtiktok.extra.TRACK_INDEX", trackIndex);
        startService(playIntent);

        titleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }

    /**
     * Seeds the manager with a playlist built here with the name, saved modes and client class but
     * no tracks added, then starts an EXPAND carrying the four resource array ids, the file name
     * and SAVE_AFTER_EXPANDING. The result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner
     * starts now or once the menu is built.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jallalix.remixtiktok.Audio584924.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio584924_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio584924/playlist_1023803_869516_584924";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.clientClassName = getClass().getName();
        // The playlist travels through the manager's static current playlist rather than the
        // intent.
        Audio584924_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584924_track_files);
        intent.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584924_track_titles);
        intent.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584924_track_descriptions);
        intent.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584924_track_types);
        intent.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.FILENAME", "Audio584924_playlist.json");
        intent.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise progressWhenReady
     * asks onCreateOptionsMenu to do it.
     */
    private void showRefreshAction() {
        progressWhenReady = refreshItem == null;
        if (!progressWhenReady) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Collapsing and clearing progressWhenReady together keep a later menu build from restarting
     * the spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Starts a SAVE of the activity playlist to the shared playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jallalix.remixtiktok.Audio584924.PlaylistManager.action.SAVE",
                null, this, Audio584924_PlaylistManager.class);
        intent.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.FILENAME", "Audio584924_playlist.json");
        // The playlist itself is handed over through the manager's static current playlist; the
        // intent carries only the file name.
        Audio584924_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping its current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkConsistency();
            // When the service holds something other than this activity's playlist, the new
            // playlist is handed over only if isSamePlaylist matches it; otherwise the service
            // keeps its own.
            if (!servicePlaylist.isIdentical(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's current index is reused when it still points at the service's
                // current item; otherwise that item is looked up in the new playlist by equality,
                // then by uri, and an invalid result leaves the new playlist's index as it was.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        index = newPlaylist.indexOf(current);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(current.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The playback state is copied whenever the service had a playlist, including when it
            // was identical to the activity's.
            newPlaylist.state = audioService.getState();
        }
        // Also reached when the service had no playlist, which hands the new one over directly.
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * Turns service broadcasts into control bar updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore broadcasts unless the service is playing this playlist
            if (!isPlayingPlaylist())
                return;

            if ("com.jallalix.remixtiktok.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.jallalix.remixtiktok.extra.STATE");
                intent.getIntExtra("com.jallalix.remixtiktok.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is null or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // zeroes the time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Stopped zeroes the seek bar and time, shows play, and blanks the title
                    // unless it is already the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.jallalix.remixtiktok.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored until updateControls has found the seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.jallalix.remixtiktok.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.jallalix.remixtiktok.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.jallalix.remixtiktok.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    // While the service is stopped a new non-empty text blanks the title instead,
                    // unless no_track is currently shown.
                    if ((audioService != null) &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
                return;
            } else if ("com.jallalix.remixtiktok.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.jallalix.remixtiktok.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing one leaves it as is.
                String errorMessage = intent.getStringExtra("com.jallalix.remixtiktok.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService.
     */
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
     * Applies playlist manager results. LOADED and EXPANDED replace the activity playlist with the
     * manager's current playlist, reapply the stored modes, sync the service and redraw.
     * NOT_LOADED falls back to expanding, and an ERROR broadcast with ERROR_EXPANDING status stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.jallalix.remixtiktok.Audio584924.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced: true when the service exists and has
                // no playlist or the same one; in that case the service gets the new playlist
                // afterwards.
                boolean wasPlayingPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio584924_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // A loaded playlist is saved back at once; the expanded branch does not save
                    // here, as expandPlaylist already set SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.jallalix.remixtiktok.Audio584924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.jallalix.remixtiktok.Audio584924.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();

                Playlist expandedPlaylist = Audio584924_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops after an expansion result even when the manager returned no
                // playlist.
                hideRefreshAction();
            } else if ("com.jallalix.remixtiktok.Audio584924.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.jallalix.remixtiktok.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant;
                    // loading and saving errors change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Connection to AudioService, used both by onStart and by playTrackAt when rebinding.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateControls();

            // If playback of this playlist is paused, blink the elapsed time
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by the activity's; a matching
                // one replaces the activity's instead, so both refer to one object and the adapter
                // shows it.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayFromCache(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;

                    audioService.retryCount = 0;
                    audioService.setPlayFromCache(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Then a pending autoplay row or resume request plays and its flag is cleared;
                // these wait here when refreshAdapter ran before the service was bound.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrackAt(0);
                    resumePending = false;
                }
            }

            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        // Only serviceBound is cleared; audioService keeps its last value, and playTrackAt rebinds
        // when it sees serviceBound false.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect it keeps the cache service, sets its current file to audio_cache.dat and calls
     * loadAndMerge with this screen's cache file; disconnect clears cacheBound and cacheHolder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio584924_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Runs about once a second while the service plays: each run updates the seek bar and elapsed
     * time and reposts itself only while still playing, so a pause ends the loop. It stops when
     * the seek bar was dropped in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reconciles each playlist item's cache entry with the files on disk and the service. Entries
     * flagged cached lose the flag when caching is off or the file is gone; DOWNLOADED entries
     * become cached if the file exists, else NONE. With a service it also re-queues QUEUED items
     * when auto download is on, marks stale PLAYING or STREAMING entries STOPPED, and gives the
     * service's current track a STREAMING, PLAYING or PAUSED status. The result says whether the
     * list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground dereferences it without a check and reads the
         * activity's fields from the worker thread.
         */
        Audio584924 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refresh = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both preferences are read once per run, so a change during the loop takes effect
                // on the next run.
                boolean cachingEnabled = CachePrefs.isCachingEnabled();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Cancellation is checked between items, so a cancel from onStop ends the
                        // loop at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        boolean isServiceTrack = item.isSameAs(serviceItem);
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            boolean cached = cacheItem.cached;

                            if (cached) {
                                // hasFile is false whenever caching is disabled, even if the file
                                // exists, which clears the cached flag.
                                boolean hasFile = (cachingEnabled && activity.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!hasFile) {
                                    activity.cacheService.setItemFlag(url, false);
                                    refresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile = (cachingEnabled && activity.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (hasFile) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                refresh = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Auto download re-queues only downloadable items that are not live
                            // streams.
                            if (autoDownloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) &&
                                    (!playingPlaylist || !isServiceTrack)) {
                                // A track shown as playing or streaming is reset unless it is the
                                // service's current track of this playlist.
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                refresh = true;
                            }
                        }
                        // Runs even for items without a cache entry, so the current track is given
                        // a status there too; a stopped service leaves it unchanged.
                        if (playingPlaylist && isServiceTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                refresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                refresh = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; items without a cache entry are
                    // skipped.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (!activity.cacheService.hasItem(url)) {
                            continue;
                        }
                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                        if (cacheItem.cached) {
                            boolean hasFile = (cachingEnabled && (activity.cacheService != null)) &&
                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                    (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                            if (!hasFile) {
                                activity.cacheService.setItemFlag(url, false);
                                refresh = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean hasFile = (cachingEnabled && (activity.cacheService != null)) &&
                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                    (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                            if (hasFile) {
                                activity.cacheService.setItemFlag(url, true);
                            } else {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            refresh = true;
                        }
                    }
                }
            }
            return refresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            // Redraws only when an entry changed, the task was not cancelled and the list still
            // exists.
            if (!isCancelled() && refresh && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
