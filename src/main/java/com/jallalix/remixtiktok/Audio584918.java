/*
 * Drives an audio player screen: it lists a playlist in a RecyclerView, sends transport commands
 * to a bound AudioService as start-service intents, and mirrors the service's state in a seek bar,
 * time labels, a title and play/pause buttons. The playlist is either built straight from resource
 * arrays or, when it is expandable, loaded, expanded and saved by a playlist manager service that
 * reports back through local broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver
 * reacts only while the shown playlist is the one the service holds, which isPlayingPlaylist
 * checks. The service binding and all three receivers are set up in onStart and released in
 * onStop, so broadcast-driven UI updates arrive only while the activity is started. Per-track
 * context menu actions cover track info, setting a ringtone through a write-settings and storage
 * permission flow, sharing, and cache actions, while shuffle and repeat modes persist in shared
 * preferences.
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
 * The activity is its own click listener for every transport button and its own adapter listener
 * for row clicks and row context menus, so onClick, onTrackClick and onCreateTrackContextMenu all
 * receive events from views wired up in onCreate and refreshPlaylistView.
 */
@SuppressWarnings("deprecation")
public class Audio584918 extends AndromoActivity 
							implements View.OnClickListener, 
										PlaylistAdapter.ItemClickListener,
										PlaylistAdapter.ContextMenuListener
{

	/**
	 * Ids for the managed dialogs. showDialog builds each one once through onCreateDialog and
	 * reuses it, and onPrepareDialog refills it every time it is shown, until removeDialog
	 * discards it.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	private static boolean defaultEnabled = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable matches
	 * it against the "material" value.
	 */
	private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared by cacheConnection; cacheService itself keeps its last reference after a
	 * disconnect.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop, so a scan never outlives the started state.
	 */
	private CacheStatusTask cacheStatusTask;
	private View trackInfoView;
	/**
	 * Saved in onSaveInstanceState and read back in onCreate, so an open track-info dialog keeps
	 * its scroll position across recreation.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings feed the sections of the track-info dialog in onPrepareDialog; a null
	 * or empty value hides that section's heading, divider and text together.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched. It must be set before showDialog(DIALOG_PROGRESS),
	 * because preparing that dialog is what starts the fetch; it is saved as "GettingTrackInfo" so
	 * a recreated activity can resume.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata fetch, kept so cancelling the progress dialog and onDestroy can cancel it;
	 * showTrackInfo clears it when a result arrives.
	 */
	CancellableTask metadataTask;
	/**
	 * Last live-stream URL whose metadata fetch gave no result; isNewFailedUrl skips a new request
	 * for it. Declared volatile, so a write from any thread is seen by later reads.
	 */
	volatile String lastFailedUrl;
	/**
	 * True when the track list comes from the playlist manager rather than straight from
	 * resources; it decides whether onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshPlaylistView and the service connection start track 0 if allowed; onCreate
	 * resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true when a configuration-change instance is retained and reset in onPause.
	 */
	private boolean configurationChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item whose action view shows refresh progress; null when the menu is not built
	 * yet or has no refresh action.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh progress request made before the menu existed, so onCreateOptionsMenu can
	 * start the progress once refreshItem is available.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog should be shown; the dialog's OK and cancel clear it, and
	 * it is saved across recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheManager pendingFetch;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not looked up yet; onCreate resolves it once, and share text falls back to the app
	 * name from it.
	 */
	int appNameResId = -1;
	/**
	 * The pending request fields keep a ringtone request alive across the permission dialog, the
	 * system permission prompt and the write-settings screen; -1 in either means no request.
	 */
	private int pendingRequestType = -1;
	private int pendingPosition = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Default tint until applyTextColor replaces it from the toolbar theme or swatch.
	 */
	private int textColor = -536870913;
	private int indicatorColor = -536870913;
	/**
	 * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
	 * serviceBinding marks a bind call issued, so onStart never binds twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	/**
	 * Visibility the blink task applies on its next tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation read once in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
	 * reset after one use.
	 */
	private int autoPlayTrack = -1;

	// Toggles the current time view to make it blink while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies the pending visibility and then flips the flag, so ticks
			// alternate; starting with blinkVisible false, the first tick hides the time and the
			// second shows it again.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Builds the track-info and progress dialogs; the content is filled later in onPrepareDialog,
	 * not here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
    	switch(id) {
    	case DIALOG_TRACK_INFO:
    		LayoutInflater inflater = LayoutInflater.from(this);
    		// Kept in a field so onPrepareDialog and onSaveInstanceState can find the dialog's
    		// child views.
    		trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	  		
    		Dialog alertDialog = (new AlertDialog.Builder(this))
					  	.setTitle(R.string.track_info_dialog_title)
					  	.setView(trackInfoView)
					    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					    	// OK and cancel both clear showingTrackInfo, so the dialog is not
					    	// reopened after a later recreation.
					    	public void onClick(DialogInterface dialog, int whichButton) {
					    		showingTrackInfo = false;
					    	}
					    })
					    .setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}            	
					    }).create();     					    
	
			return alertDialog;
			
    	case DIALOG_PROGRESS:
    		final ProgressDialog progressDialog = new ProgressDialog(Audio584918.this);
    		progressDialog.setMessage(Audio584918.this.getString(R.string.getting_track_info));
    		progressDialog.setIndeterminate(true);
    		// Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
    		// showDialog builds a fresh one; it does nothing when no task is running.
    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			@Override
    			public void onCancel(DialogInterface dialog) {
    				if (metadataTask != null) {
    					metadataTask.cancel(true);
    					metadataTask = null;
    					pendingItem = null;
    					removeDialog(DIALOG_PROGRESS);
    				}
    			}    			
    		});
    		return progressDialog;
    		
    	default:
    		return super.onCreateDialog(id);
    	}
 	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

	   	// Refills the dialog on every show, so values set by showTrackInfo just before showDialog
	   	// appear.
	   	super.onPrepareDialog(id, dialog);
	   	
   		switch (id) {
   		case DIALOG_TRACK_INFO:
   			// Only fills the dialog while showingTrackInfo is set and the view was built;
   			// otherwise the dialog keeps its previous content.
   			if (showingTrackInfo && (trackInfoView != null)) {
   		  		TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
   		  		if (titleText != null) {
   			  		String title = trackInfoTitle;
   			  		// A missing title falls back to the track_has_no_title string rather than
   			  		// leaving the title blank.
   			  		if ((title == null) || (title.length() == 0)) {
   			  			title = getString(R.string.track_has_no_title);
   			  		}
   		  			titleText.setText(title);
   		  		}
   				
   		  		View heading = trackInfoView.findViewById(R.id.artist_heading);
   		  		View line = trackInfoView.findViewById(R.id.artist_line);
   		  		TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
   		  		// Each of the artist, album, year, shoutcast and description blocks below follows
   		  		// one rule: an empty value hides heading, divider line and text, and a present
   		  		// value shows all three with the text set.
   		  		String info = trackInfoArtist;
   		  		if ((info == null) || (info.length() == 0)) {
   		  			if (heading != null)
   		  				heading.setVisibility(View.GONE);
   		  			if (line != null)
   		  				line.setVisibility(View.GONE);
   		  			if (textView != null)
   		  				textView.setVisibility(View.GONE);
   		  		}
   		  		else {
   		  			if (heading != null)
   		  				heading.setVisibility(View.VISIBLE);
   		  			if (line != null)
   		  				line.setVisibility(View.VISIBLE);
   		  			if (textView != null) {
   		  				textView.setText(info);
   		  				textView.setVisibility(View.VISIBLE);
   		  			}
   		  		}

   		  		// Album section, same show-or-hide rule as artist.
   		  		heading = trackInfoView.findViewById(R.id.album_heading);
   		  		line = trackInfoView.findViewById(R.id.album_line);
   		  		textView = (TextView) trackInfoView.findViewById(R.id.album_text);
   		  		info = trackInfoAlbum;
   		  		if ((info == null) || (info.length() == 0)) {
   		  			if (heading != null)
   		  				heading.setVisibility(View.GONE);
   		  			if (line != null)
   		  				line.setVisibility(View.GONE);
   		  			if (textView != null)
   		  				textView.setVisibility(View.GONE);
   		  		}
   		  		else {
   		  			if (heading != null)
   		  				heading.setVisibility(View.VISIBLE);
   		  			if (line != null)
   		  				line.setVisibility(View.VISIBLE);
   		  			if (textView != null) {
   		  				textView.setText(info);
   		  				textView.setVisibility(View.VISIBLE);
   		  			}
   		  		}

   		  		// Year section; showTrackInfo always sets this to empty, so it is hidden for
   		  		// fetched results.
   		  		heading = trackInfoView.findViewById(R.id.year_heading);
   		  		line = trackInfoView.findViewById(R.id.year_line);
   		  		textView = (TextView) trackInfoView.findViewById(R.id.year_text);
   		  		info = trackInfoYear;
   		  		if ((info == null) || (info.length() == 0)) {
   		  			if (heading != null)
   		  				heading.setVisibility(View.GONE);
   		  			if (line != null)
   		  				line.setVisibility(View.GONE);
   		  			if (textView != null)
   		  				textView.setVisibility(View.GONE);
   		  		}
   		  		else {
   		  			if (heading != null)
   		  				heading.setVisibility(View.VISIBLE);
   		  			if (line != null)
   		  				line.setVisibility(View.VISIBLE);
   		  			if (textView != null) {
   		  				textView.setText(info);
   		  				textView.setVisibility(View.VISIBLE);
   		  			}
   		  		}

   		  		// Shoutcast section holds the listener statistics built in showTrackInfo; blank
   		  		// when the fetch gave no result.
   		  		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
   		  		line = trackInfoView.findViewById(R.id.shoutcast_line);
   		  		textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
   		  		info = trackInfoShoutcast;
   		  		if ((info == null) || (info.length() == 0)) {
   		  			if (heading != null)
   		  				heading.setVisibility(View.GONE);
   		  			if (line != null)
   		  				line.setVisibility(View.GONE);
   		  			if (textView != null)
   		  				textView.setVisibility(View.GONE);
   		  		}
   		  		else {
   		  			if (heading != null)
   		  				heading.setVisibility(View.VISIBLE);
   		  			if (line != null)
   		  				line.setVisibility(View.VISIBLE);
   		  			if (textView != null) {
   		  				textView.setText(info);
   		  				textView.setVisibility(View.VISIBLE);
   		  			}
   		  		}
   		  		
   		  		heading = trackInfoView.findViewById(R.id.description_heading);
   		  		line = trackInfoView.findViewById(R.id.description_line);
   		  		textView = (TextView) trackInfoView.findViewById(R.id.description_text);
   		  		// Description section; the scroll restore below sits inside its visible branch, so
   		  		// the saved scroll position is only applied when a description is shown.
   		  		info = trackInfoDescription;
   		  		if ((info == null) || (info.length() == 0)) {
   		  			if (heading != null)
   		  				heading.setVisibility(View.GONE);
   		  			if (line != null)
   		  				line.setVisibility(View.GONE);
   		  			if (textView != null)
   		  				textView.setVisibility(View.GONE);
   		  		}
   		  		else {
   		  			if (heading != null)
   		  				heading.setVisibility(View.VISIBLE);
   		  			if (line != null)
   		  				line.setVisibility(View.VISIBLE);
   		  			if (textView != null) {
   		  				textView.setText(info);
   		  				textView.setVisibility(View.VISIBLE);
   		  				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
   		  				if (scrollView != null) {
   		  					// Posted so scrollTo runs after the dialog content is laid out, when
   		  					// the scroll view knows its content height.
   		  					scrollView.post(new Runnable() {
   		  						@Override
								public void run() {
   		  	   	    				scrollView.scrollTo(0, trackInfoScrollY);
									}   		  					  		  						
   		  					});
   		  				}
   		  			}
   		  		}
   			}
 			break;
 			
   		case DIALOG_PROGRESS:
   			// Captured in a final local so the callbacks below still see this item after
   			// pendingItem is cleared.
   			final AudioItem audioItem = pendingItem;
    		if (audioItem != null) {
    			// Preparing the progress dialog starts the fetch: live streams, asset files and
    			// other items each use their own metadata task, and every path ends in
    			// showTrackInfo or in removing the dialog.
    			if (audioItem.type.isLiveStream()) {
    		   		// A live stream is only queried when its location differs from lastFailedUrl.
    		   		// Otherwise the info dialog opens at once with an empty result, and no network
    		   		// request is made.
    		   		if (isNewFailedUrl(audioItem.uri)) {
    		   			pendingItem = audioItem;
    		   			CancellableTaskCallbacks statusListener = new CancellableTaskCallbacks() {
    		   				@Override
    		   				public void onPreExecute() {
    		   				}
    		   				@Override
    		   				public void onPostExecute(Object result) {
    		   					// Any result that is not a ResultItem counts as no result.
    		   					ResultItem resultItem = (result instanceof ResultItem) ? (ResultItem) result : null;
    		   					// A null result records the stream URL, so isNewFailedUrl skips this stream next time.
    		   					if (resultItem == null) {
    		   						lastFailedUrl = audioItem.uri;
    		   					}
    		   					showTrackInfo(audioItem, resultItem);
    		   				}
    		   				@Override
    		   				public void onCancelled() {
    		   				}
    		   			};
    		   			// Stored in metadataTask before execute so a cancel of the progress dialog
    		   			// can stop it.
    		   			getMetadataTask streamMetadataTask = new getMetadataTask(statusListener);
    		   			metadataTask = streamMetadataTask;
    		   			streamMetadataTask.execute(new String[]{audioItem.uri});
    		   		}
    		   		else {
       		   			// Skips the network and shows the dialog at once with the shared empty
       		   			// result, so only the title and description appear.
       		   			showTrackInfo(audioItem, ResultItem.empty());
    		   		}
    			}
    			else {
	    			pendingItem = audioItem;  			
	    			CancellableTaskCallbacks resultListener = new CancellableTaskCallbacks() {
						@Override
						public void onPreExecute() {
						}
						@Override
						public void onPostExecute(Object result) {
							// Non-live items pass a non-ResultItem result on as null, which
							// showTrackInfo handles like an empty result.
							showTrackInfo(audioItem, (result instanceof ResultItem) ? (ResultItem) result : null);
						}
						@Override
						public void onCancelled() {
						}
					};
					
					// Bundled assets are read through a file descriptor; the playlist folder, when
					// set, prefixes the path, so folder "music" and uri "a.mp3" open
					// "music/a.mp3".
					if (audioItem.isAsset()) {
						getAssetMetadataTask assetMetadataTask = new getAssetMetadataTask(resultListener);
						metadataTask = assetMetadataTask;
						String path = audioItem.uri;
						try {
							String folder = playlist.folder;
							if ((folder != null) && (!"".equals(folder))) {
								path = folder + "/" + path;
							}
							// Throws IOException when the asset cannot be opened as a file
							// descriptor, which leads to the error path below.
							AssetFileDescriptor afd = getAssets().openFd(path);
							assetMetadataTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							
							// On failure the fetch state is cleared and the dialog removal and
							// error toast are posted to the UI thread; the message format receives
							// the item's uri.
							metadataTask = null;
		    	    		pendingItem = null;
		    	    	   	if (uiHandler != null) {
		    	    	   		uiHandler.post(new Runnable() {
		        	    	   		@Override
		        	    	   		public void run() {
		    		    	    		removeDialog(DIALOG_PROGRESS);
		    		    	    		String msgfmt = Audio584918.this.getString(R.string.metadata_error_status_unavailable);
		    		    	    		String loc = audioItem.uri;
		    			    	    	showToast(String.format(msgfmt, loc));
		        	    	   		}    	    	   			
		    	    	   		});
		    	    	   	}
						}
					}
					else {
						// Remaining items are queried through the shoutcast task by their uri.
						getShoutcastMetadataTask shoutcastMetadataTask = new getShoutcastMetadataTask(resultListener);
		    			metadataTask = shoutcastMetadataTask;
		    			shoutcastMetadataTask.execute(new String[]{audioItem.uri});
	    			}
    			}
    		}
    		else {
    	   		// No pending item, for example after a recreation with nothing to fetch, so the
    	   		// progress dialog is dropped; the removal is posted so it runs after this prepare
    	   		// call returns.
    	   		if (uiHandler != null) {
    		    	uiHandler.post(new Runnable() {
    		    		@Override
    		    		public void run() {
    		    			removeDialog(DIALOG_PROGRESS);
    		    		}    	    			
    		    	});
    	   		}    			
    		}
    		break;
    	}
   }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// With shareAsAction the share item is pinned to the toolbar with the share icon;
		// otherwise it is removed from the menu.
		if (shareAsAction) {
			
			// Set the Share menu item to always show as an action
	
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is only kept when the playlist can be refreshed; a refresh started
		// before the menu existed shows its progress now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				showRefreshProgress();
			}			
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	    boolean handled = false;
	    
	    switch (item.getItemId()) {
	    // Share text is built from the playing track when the service has one loaded, else from
	    // the playlist's current item, else from the app name.
	    case R.id.share:
	    {
		    String itemDescription = "";
		    
		    if ((audioService != null) && audioService.isTrackLoaded()) {
			    String title = audioService.getNowPlayingText();
			    // The placeholder no_track text is never shared as a title.
			    if ((title != null) && (title.length() > 0)
			    				&& (!title.equals(getString(R.string.no_track))))
			    {
					itemDescription = getString(R.string.listening_to, title);
			    }
			    
			    AudioItem audioItem = audioService.getCurrentItem();
				// For example, now-playing text "Song" with a shareable uri U gives the
				// listening_to text for "Song" followed by a space and U.
				if ((audioItem != null) && audioItem.hasShareableUri()) {
					if (itemDescription.length() > 0) {
						itemDescription += " ";
					}
				    itemDescription += audioItem.uri;
				}
		    }
		    
		    else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
		    	AudioItem audioItem = playlist.getCurrentItem();
		    	// buildTrackLabel already wraps its result in listening_to, or returns empty.
		    	itemDescription = buildTrackLabel(audioItem);
		    }
		    
	    	// Nothing to describe, so the share falls back to "listening to" with the app name.
	    	if (itemDescription.length() == 0) {
	    		itemDescription = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameResId));
	    	}
	    	
		    Intent shareIntent = new Intent(Intent.ACTION_SEND);
		    shareIntent.setType("text/plain");
		    shareIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
		    
		    startActivity(shareIntent);
		    
		    handled = true;
		    
		    break;
	    }
	    
	    // The shuffle cases leave handled false, so the item also goes to
	    // super.onOptionsItemSelected and its result is returned.
	    case R.id.shuffle_mode_off:
	    	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    	break;
	    	
	    case R.id.shuffle_mode_on:
	    	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	    	break;
	    	
	    // Repeat choices count as handled only when a playlist exists; otherwise the base class
	    // sees them.
	    case R.id.repeat_mode_off:
	    	if (playlist != null) {
	    		setRepeatMode(Playlist.RepeatMode.OFF, null);
	    		handled = true;
	    	}
	    	break;
	    	
	    case R.id.repeat_mode_single:
	    	if (playlist != null) {
	    		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    		handled = true;
	    	}
	    	break;
	    	
	    case R.id.repeat_mode_all:
	    	if (playlist != null) {
	    		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    		handled = true;
	    	}
	    	break;
	    	
	    case R.id.goto_current_track:
	    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    	handled = true;
	    	break;
	    	
	    // Saves the list position first, so refreshPlaylistView can scroll back to it once the
	    // expanded playlist arrives.
	    case R.id.refresh:
	    	savePlaybackState();
	    	expandPlaylist();

           	getEventName();
           	getActivityTitleForAnalytics();
           	
	    	handled = true;
	    	break;

	    // Stops through a service intent; nothing happens before the service is bound, but the
	    // item still counts as handled.
	    case R.id.stop:
	    	if (audioService != null) {
		    	Intent intent = new Intent(audioService.getStopAction(), null, Audio584918.this, audioService.getClass());
		    	Audio584918.this.startService(intent);
	    	}
	    	handled = true;
	    	break;
	    }
	    
	    // Unhandled items go to the base class, and its result is returned.
	    if (!handled) {
	        if (super.onOptionsItemSelected(item)) {
	        	return true;
	        }
	        return false;
	    }
	    
	    return true;
	}

	/**
	 * Marks the checked radio entries in the shuffle and repeat submenus from the stored modes
	 * each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Check the playback mode via menu items.
		
	    MenuItem itemParent = menu.findItem(R.id.shuffle_mode);
	    if (itemParent != null) {
		    SubMenu subMenu = itemParent.getSubMenu();
		    if (subMenu != null) {
			    
			    int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
			    
			    MenuItem item = subMenu.findItem(id);
			    	
			    if (item != null) {
			    	item.setChecked(true);
			    }
		    }
	    }
	    
	    itemParent = menu.findItem(R.id.repeat_mode);
	    if (itemParent != null) {
	    	SubMenu subMenu = itemParent.getSubMenu();
	    	if (subMenu != null) {
	    		
	    		// Anything other than ALL_TRACKS or ONE_TRACK checks the "off" entry.
	    		int id = R.id.repeat_mode_off;

	    		switch (getRepeatMode()) {
	    		case ALL_TRACKS:
	    			id = R.id.repeat_mode_all;
	    			break;
	    		case ONE_TRACK:
	    			id = R.id.repeat_mode_single;
	    			break;
	    		default:
	    			break;
	    		}
	    		    		
			    MenuItem item = subMenu.findItem(id);
			    	
			    if (item != null) {
			    	item.setChecked(true);
			    }
	    	}
	    }
	    
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
   		// Reloads the content ad into the same container used in onCreate.
   		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.matches(this, "material");
	}
	
	/**
	 * Hands the track at position to SetRingtoneService, which receives the item, the playlist
	 * folder and the sound type as extras; its outcome comes back as a broadcast to
	 * SetRingtoneReceiver. Each failed check shows its own toast instead.
	 */
	private void setTrackAsSound(int position, int ringtoneType) {

		String state = Environment.getExternalStorageState();
    	// Requires mounted external storage; any other storage state stops here with the
    	// no_external_storage message.
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
        	AudioItem audioItem = null;
        	if (playlist != null) {
        		if (playlist.isValidIndex(position)) {
        			audioItem = playlist.getItem(position);
        		}
        		if (audioItem != null) {    		    		
        			// Live streams cannot be used as sounds; the message names the sound type
        			// through getSoundTypeLabel.
        			if (!audioItem.type.isLiveStream()) {
        				// Ringtones need a phone radio. Notification and alarm sounds are
        				// allowed on any device.
        				if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
    	    				Intent intent = new Intent(this, SetRingtoneService.class);
    	    				intent.putExtra("com.jallalix.remixtiktok.SetRingtoneService.AUDIO_ITEM", audioItem);
    	    				intent.putExtra("com.jallalix.remixtiktok.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    	    				intent.putExtra("com.jallalix.remixtiktok.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    	            		startService(intent);
        				}
        				else {
        					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        				}
        			}
        			else {
        				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        			}
        		}
        		else {
    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        		}
        	}
        	else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
    	}
    	else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    	}
	}

	/**
	 * Only sound types RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have
	 * labels. Any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int ringtoneType) {
		int labelId;
		// The alarm type is checked before the switch; ringtone and notification are mapped inside
		// it.
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else {
			labelId = R.string.alarm_sound;
		}
		return getString(labelId);
	}

	/**
	 * The request type and position are stored before any asynchronous step, because the
	 * permission callback and activity result only get the request code. Request types 1, 2 and 3
	 * map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
	 */
	private void checkStoragePermission(int requestType, int position) {
		pendingRequestType = requestType;
		pendingPosition = position;
		// Without the grant, the permission is requested, with a rationale dialog first if the
		// system asks for one.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog's positive button asks using pendingRequestType as the request
			// code, the same value onRequestPermissionsResult maps back to a sound type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Audio584918.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
							return;
						}
						// The negative button shares this listener, so any answer other than
						// positive drops the pending request.
						pendingRequestType = -1;
						pendingPosition = -1;
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingPosition = -1;
					}
				});
				return;
			}
			// requestType doubles as the permission request code, so onRequestPermissionsResult
			// knows which sound type to set.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			return;
		}
		// Permission already granted: 1, 2 and 3 set the ringtone, notification and alarm sound
		// straight away.
		switch (requestType) {
		case 1:
			setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		// The request is finished, or unknown, so the pending fields are cleared.
		pendingRequestType = -1;
		pendingPosition = -1;
	}

	/**
	 * Shows an explanation, then opens the system write-settings screen for this package with
	 * request code 50; onActivityResult picks up from there and continues to the storage
	 * permission check.
	 */
	private void requestWriteSettings(int requestType, int position) {
		pendingRequestType = requestType;
		pendingPosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.jallalix.remixtiktok"));
					Audio584918.this.startActivityForResult(intent, 50);
					return;
				}
				pendingRequestType = -1;
				pendingPosition = -1;
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers back-press or touch-outside dismissal.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean canWriteSettings() {
		// Before Android M there is no runtime write-settings check, so it always counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhoneService() {
		// A missing telephony manager counts as having phone service; only a reported
		// PHONE_TYPE_NONE hides and blocks ringtones.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * For example, title "Song", artist "A", album "B", year "2001" gives "Song (A, B, 2001)".
	 * Without an artist, "Song (B, 2001)". With no details, just "Song". An item without a title
	 * uses its location. The result is wrapped in the listening_to string, unless it is empty.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String label = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// The details list joins only present parts with ", "; with only artist and year,
				// "Song (A, 2001)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (!hasAlbum) {
						if (hasYear) {
							details += year;
						}
					}
					else {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					}
					title = details + ")";
				}
				// A shareable uri is appended after a space, as in "Song (A) U".
				if (audioItem.hasShareableUri()) {
					label = ((title.length() > 0) ? title + " " : title) + audioItem.uri;
				}
				else {
					label = title;
				}
			}
			else {
				String location = audioItem.uri;
				if ((location != null) && (location.length() > 0)) {
					label = audioItem.uri;
				}
			}
		}
		return (label.length() > 0) ? getString(R.string.listening_to, label) : label;
	}

	private void showToast(String message) {
		// Null or empty messages are ignored; a single Toast is reused, so a new message replaces
		// the one showing rather than queueing behind it.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static String getEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * These static switches return fixed values; shouldPlayFromCache returning false is what the
	 * service receives through setPlayFromCache.
	 */
	private static boolean refreshEnabled() {
		return true;
	}

	private static boolean seekLoggingEnabled() {
		return false;
	}

	private static boolean nowPlayingEnabled() {
		return true;
	}

	private static boolean shouldPlayFromCache() {
		return false;
	}

	private boolean isCachedFileAvailable(String path) {
		// False when the cache service is not bound or the path is empty; otherwise the cache
		// service maps the name to a file path and the file must exist.
		return (cacheService != null) && (path != null) && (path.length() > 0)
				&& new File(cacheService.getFilePath(path)).exists();
	}
	
	/**
	 * Requests a fresh expansion: a new playlist template carrying the current modes is handed to
	 * the manager through its static setter, then the manager gets the resource array ids and the
	 * save file name. The result arrives as a PLAYLIST_EXPANDED broadcast, and refresh progress
	 * runs until then.
	 */
	private void expandPlaylist() {
		
		Intent intent = new Intent("com.jallalix.remixtiktok.Audio584918.PlaylistManager.action.EXPAND", null,
								   getApplicationContext(), Audio584918_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio584918/playlist_1023803_869516_584918";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.clientClassName = getClass().getName();
		
		// Set before startService, so the template is in place when the manager handles the
		// intent.
		Audio584918_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584918_track_files);	    	    
		intent.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584918_track_titles);
		intent.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584918_track_descriptions);
		intent.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584918_track_types);
		intent.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.FILENAME", "Audio584918_playlist.json");
		// Asks the manager to write the expanded playlist to the file straight away.
		intent.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		showRefreshProgress();
	}

	/**
	 * With the menu built, the refresh item's action view is expanded at once; otherwise the
	 * request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		boolean pending;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		else {
			pending = true;
		}
		startProgressWhenActionReady = pending;
	}

	/**
	 * Also clears any deferred request, so a later menu build does not start progress.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Runs after a playlist is loaded, expanded or built: the first call creates the adapter,
	 * later calls only swap its playlist, then the list scrolls back to the saved row and pending
	 * auto-play is applied.
	 */
	private void refreshPlaylistView() {
		
		// Refresh the playlist after loading or re-expanding it.

		if (recyclerView == null) {
			return;
		}
		
    	if (recyclerView.getAdapter() == null) {
    		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio584918));
    	}
    	else {
    		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    		if (adapter != null) {
    			adapter.setPlaylist(playlist);
    		}
    	}
    	
    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    	if (prefs != null) {
    		// listIndex is written by savePlaybackState; 0 when nothing was saved.
    		int index = prefs.getInt("listIndex", 0);
    		if (layoutManager != null) {
    			layoutManager.scrollToPosition(index);
    		}
    	}
    	
		if ((playlist != null) && (audioService != null)) {
	    	// An explicit autoPlayTrack wins over autoPlayPending. Playback starts only when the
	    	// service is stopped, or paused on another playlist, so running playback and a paused
	    	// track of this playlist are left alone.
	    	if (autoPlayTrack >= 0) {
	    		boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || ((audioService.isPaused() && !playingPlaylist))) {
		    		playTrack(autoPlayTrack);
		    	}
	    		// Reset whether or not it played, so the launch extra is used once.
	    		autoPlayTrack = -1;
	    	}
	    	else if (autoPlayPending) {
	    		boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || ((audioService.isPaused() && !playingPlaylist))) {
		    		playTrack(0);
		    	}	    		
	    	}
	    	else {
	    		return;
	    	}
	    	autoPlayPending = false;
		}
	}

	/**
	 * Gives the current playlist to the manager through its static setter, then asks it to save to
	 * the playlist file; the PLAYLIST_SAVED reply is ignored.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(Audio584918.this, Audio584918_PlaylistManager.class);
		intent.setAction("com.jallalix.remixtiktok.Audio584918.PlaylistManager.action.SAVE");
		intent.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.FILENAME", "Audio584918_playlist.json");
		
		Audio584918_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}
	
	/**
	 * Asks the manager to load the saved file, accepting it only within maxAgeMillis; the reply is
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers a fresh expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.jallalix.remixtiktok.Audio584918.PlaylistManager.action.LOAD", null, this,
				Audio584918_PlaylistManager.class);
		intent.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.FILENAME", "Audio584918_playlist.json");
		intent.putExtra("com.jallalix.remixtiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(intent);
	}

	// Brings a freshly loaded or expanded playlist in line with the one the service is playing.
	private void syncWithActivePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.checkConsistency();
				// When the service's playlist is not identical to the current one and also a
				// different playlist from the new one, the service keeps its own and nothing
				// changes.
				if (!activePlaylist.isIdentical(playlist)) {
					if (!activePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// If the active item's index has changed, update it for the new playlist

					int index = activePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areEqual(activePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem activeItem = audioService.getCurrentItem();
						if (activeItem != null) {
							index = newPlaylist.indexOf(activeItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(activeItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 leaves the new playlist's own current index untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state before the service
				// adopts it.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// A freshly adopted playlist starts with no retries counted.
			audioService.retryCount = 0;
		}
	}

	public void onClick(View view) {
		
		if (view == null) {
			return;
		}
		
		int id = view.getId();
		
		// Play first hands the shown playlist to the service, so the play action applies to it,
		// starting at the playlist's current index, or 0 without a playlist.
		if (id == R.id.play) {
	    	if (audioService != null) {
	    		
	    		audioService.setPlaylist(playlist);
	    		audioService.retryCount = 0;
	    		
		    	Intent intent = new Intent(audioService.getPlayAction(), null, Audio584918.this, audioService.getClass());
		    	int index = 0;
		    	if (playlist != null) {
		    		index = playlist.getCurrentIndex();
		    	}
		    	intent.putExtra("com.jallalix.remixtiktok.extra.TRACK_INDEX", index);
				intent.putExtra("com.jallalix.remixtiktok.extra.PLAYER_TYPE", 0);
		    	Audio584918.this.startService(intent);

	           	getEventName();
	           	getActivityTitleForAnalytics();
	    	}
		}
	    
		else if (id == R.id.pause) {
	    	if (audioService != null) {
		    	Intent intent = new Intent(audioService.getPauseAction(), null, Audio584918.this, audioService.getClass());
		    	Audio584918.this.startService(intent);
	    	}		
		}
	    
		else if (id == R.id.stop) {
	    	if (audioService != null) {
		    	Intent intent = new Intent(audioService.getStopAction(), null, Audio584918.this, audioService.getClass());
		    	Audio584918.this.startService(intent);
	    	}			
		}
	    
		else if (id == R.id.prev) {
	    	// While the service plays this playlist, previous and next go through the service;
	    	// otherwise only the local cursor moves and the rows redraw to show it.
	    	if (isPlayingPlaylist()) {
		    	Intent intent = new Intent(audioService.getPreviousAction(), null, Audio584918.this, audioService.getClass());
		    	Audio584918.this.startService(intent);
	    	}
	    	else {
		    	if (playlist != null) {
		    		playlist.previous();
			    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    	if (adapter != null) {
			    		adapter.notifyDataSetChanged();	    		
			    	}		    		
		    	}
		    	else {
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	}
	    	}
		}
	    
		else if (id == R.id.next) {
	    	if (isPlayingPlaylist()) {
		    	Intent intent = new Intent(audioService.getNextAction(), null, Audio584918.this, audioService.getClass());
		    	Audio584918.this.startService(intent);
	    	}
	    	else {
		    	if (playlist != null) {
		    		playlist.next(Playlist.AdvanceReason.MANUAL);
			    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    	if (adapter != null) {
			    		adapter.notifyDataSetChanged();	    		
			    	}		    		
		    	}
		    	else {
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	}
	    	}
		}
	    
		else if (id == R.id.indicator_shuffle) {
	    	// Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
	    	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    	if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
	    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    	}
	    	else {
	    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    	}
		}
	    
		else if (id == R.id.indicator_repeat) {
	    	Playlist.RepeatMode repeatMode = getRepeatMode();
	    	// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF.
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
	    }
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry stores the row position as its item id and the action as its group id: 6 is track
	 * info, 1 to 3 are ringtone, notification and alarm, matching the request types of
	 * checkStoragePermission, and 4 is share.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both the feature switch and a phone radio; the other sound
			// entries only need their switch.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position, so -1 marks an item not created here and goes to
		// the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// pendingItem must be set before showDialog, because onPrepareDialog reads it
					// to start the fetch.
					pendingItem = audioItem;
					showDialog(DIALOG_PROGRESS);
				}
			}
			return true;
		}

		switch (groupId) {
		// Sound entries need write-settings access first; without it the settings screen opens and
		// the storage check follows in onActivityResult.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					checkStoragePermission(1, position);
					return true;
				}
				requestWriteSettings(1, position);
				return true;
			}
			break;

		case 2:
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					checkStoragePermission(2, position);
					return true;
				}
				requestWriteSettings(2, position);
				return true;
			}
			break;

		case 3:
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					checkStoragePermission(3, position);
					return true;
				}
				requestWriteSettings(3, position);
				return true;
			}
			break;

		// Share uses the same label as the options menu, with the app-name fallback when the label
		// is empty.
		case 4:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String itemDescription = buildTrackLabel(audioItem);
						if (itemDescription.length() == 0) {
							itemDescription = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameResId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
			}
			break;

		// Downloads a remote, non-live track and plays it when done. The play intent, carrying the
		// track index, playlist id, manager prefix, title and a pending load intent, is wrapped in
		// a PendingIntent for the cache service; each PendingIntent gets its own request code from
		// RequestIdGenerator, so they stay distinct.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					int requestCode = RequestIdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.jallalix.remixtiktok.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.jallalix.remixtiktok.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.jallalix.remixtiktok.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.jallalix.remixtiktok.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.jallalix.remixtiktok.extra.PLAYLIST_MANAGER_PREFIX",
							Audio584918_PlaylistManager.getPrefix());
					if ((title != null) && !title.isEmpty()) {
						playIntent.putExtra("com.jallalix.remixtiktok.extra.TITLE", title);
					}
					Intent loadIntent = Audio584918_PlaylistManager.createLoadIntent(this, "Audio584918_playlist.json");
					playIntent.putExtra("com.jallalix.remixtiktok.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent != null) {
						// A bound cache service takes the download directly; otherwise a DOWNLOAD
						// intent with AUTOPLAY starts the cache service.
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, autoplayIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.jallalix.remixtiktok.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.jallalix.remixtiktok.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.jallalix.remixtiktok.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.jallalix.remixtiktok.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					// A null PendingIntent is reported as failing to start the audio service.
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;

		// Queues a download without auto-play, through the bound service or a DOWNLOAD intent with
		// AUTOPLAY false.
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.queueDownload(audioItem.uri);
						return true;
					}
					Intent downloadIntent = new Intent("com.jallalix.remixtiktok.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.jallalix.remixtiktok.extra.FROM_URI", audioItem.uri);
					downloadIntent.putExtra("com.jallalix.remixtiktok.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			break;

		case 13:
			// Cancelling needs a bound cache service; without one the case falls through to the
			// generic true.
			if ((playlist != null) && (cacheService != null)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;

		case 14:
		case 15:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		case 16:
			// Pause and stop from a row only act when that row is the service's current track of
			// this playlist, and turn off play-from-cache first.
			if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.retryCount = 0;
				audioService.setPlayFromCache(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				return true;
			}
			break;

		case 17:
			if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.retryCount = 0;
				audioService.setPlayFromCache(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return true;
			}
			break;

		case 18:
			// Restarts a track's progress: the service seeks to 0 when this row is playing, and
			// the cache entry's stored progress is reset either way when the cache service is
			// bound; rows redraw afterwards.
			if ((audioService != null) && (playlist != null)) {
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setPlayFromCache(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getTrackUri(position), 0);
					}
					changed = true;
				}
				else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getTrackUri(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;

		// Deletes the cached file through the bound service, or by a DELETE intent when none is
		// bound.
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);
						return true;
					}
					Intent deleteIntent = new Intent("com.jallalix.remixtiktok.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.jallalix.remixtiktok.extra.FROM_URI", audioItem.uri);
					startService(deleteIntent);
					return true;
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		// Every case that breaks out of the switch reports the item as handled, even when its
		// condition failed.
		return true;
	}
	
	private void playTrack(int position) {

		if (playlist != null) {
			// The cursor moves even if the service is not bound yet.
			playlist.setCurrentIndex(position);
		}
    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
    	
    	AudioItem audioItem = null;
    	if (adapter != null) {
    		// The item is read from the adapter, so nothing plays before refreshPlaylistView has
    		// set one up.
    		audioItem = ((PlaylistAdapter) adapter).getItem(position);
    	}
    	if (audioItem != null) {
    		if (audioService != null) {
	    		audioService.setPlaylist(playlist);
	    		audioService.retryCount = 0;
	    		audioService.setPlayFromCache(false);
	    		
	    		Intent intent = new Intent(audioService.getPlayAction(), null, Audio584918.this,
	    														audioService.getClass());

	    		intent.putExtra("com.jallalix.remixtiktok.extra.TRACK_INDEX", position);
	    		
	    		Audio584918.this.startService(intent);

	    		// Clearing the cached title view makes updatePlaybackUi look it up again and
	    		// refresh the title from the service.
	    		titleView = null;
	    		
	    		// When not yet bound, the play intent also binds; onServiceConnected then
	    		// refreshes the UI, otherwise it is refreshed here.
	    		if (!serviceBound) {
	    			serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	    		}
	    		else {
	    			updatePlaybackUi();
	    		}
    		}
    	}
	}

	/**
	 * Connection to the cache service: on connect it selects the shared cache file and merges this
	 * screen's cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder binder) {
	    	cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
	    	
	    	cacheBound = true;
	    	
	    	cacheService.setCurrentFile("audio_cache.dat");
	    	cacheService.loadAndMerge("Audio584918_cache.dat");
	    	shouldPlayFromCache();
	    }

	    public void onServiceDisconnected(ComponentName name) {
	    	cacheBound = false;
	    	pendingFetch = null;
	    	shouldPlayFromCache();
	    }
	};	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio584918_activity_title);

		// Inflates the transport controls into the stub; NO_ID lets the inflated view keep the id
		// from its own layout.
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

		// The list uses a vertical linear layout; the layout manager is kept for scroll save and
		// restore.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppNameProvider.getAppNameResId(this);
		}

		// trackInfoPending is true when the dialog was showing or a fetch was in progress; it
		// shortens the playlist load's max age below.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a metadata fetch was running when the activity went away.
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text shown before recreation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The launch intent may ask for a track to be played once the playlist is ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from its file, accepting a
		// copy up to 86400000 ms (24 hours) old, or with max age 0 while a track-info dialog is
		// pending; otherwise the playlist is built straight from the resource arrays.
		if (!Audio584918_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio584918_track_types,
					R.array.Audio584918_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio584918/playlist_1023803_869516_584918";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio584918_track_files,
						R.array.Audio584918_track_titles,
						R.array.Audio584918_track_descriptions,
						R.array.Audio584918_track_types);
				resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.clientClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio584918_track_types,
						R.array.Audio584918_track_files);
			}
			if (Audio584918_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys control the music stream on this screen.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}
		// -1 makes applyTextColor derive the colour from the toolbar theme.
		applyTextColor(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binds once per start using the START action; serviceBinding keeps a second onStart from
		// binding again while the first bind is in flight.
		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.jallalix.remixtiktok.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.jallalix.remixtiktok.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The three local receivers are registered only if not already held, and onStop
		// unregisters and nulls them, so each start registers them once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jallalix.remixtiktok.broadcast.STATE_CHANGED");
			filter.addAction("com.jallalix.remixtiktok.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jallalix.remixtiktok.broadcast.POSITION_CHANGED");
			filter.addAction("com.jallalix.remixtiktok.broadcast.TRACK_CHANGED");
			filter.addAction("com.jallalix.remixtiktok.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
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

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jallalix.remixtiktok.Audio584918.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jallalix.remixtiktok.Audio584918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jallalix.remixtiktok.Audio584918.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jallalix.remixtiktok.Audio584918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jallalix.remixtiktok.Audio584918.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs before the binding completes, so it works with whatever service reference is held;
		// onServiceConnected runs it again.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from the stop state, an expandable playlist is re-expanded if the manager reports
		// EXPANDED, or reloaded with a 24-hour max age if it reports SAVED.
		if (playlistExpandable) {
			AdManager.resetAdState();
			PlaylistStatus status = Audio584918_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and playback state while the activity can still be queried.
		savePlaybackState();
		configurationChanging = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop only when the manager is idle, so it does not overlap a
		// running save or expansion.
		if (playlistExpandable && !Audio584918_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Stops any running cache scan so it does not update rows after the stop.
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		// serviceBinding is reset as well, so onStart binds again on the next start. A bind still
		// in flight, or one whose service disconnected, is released too.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Drops cached views; they are looked up again on the next start, and a null seekBar also
		// ends progressUpdater's loop.
		titleView = null;
		seekBar = null;
		// Collapses any refresh progress and clears a deferred request.
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// Cancels an unfinished metadata fetch so its callback does not show a dialog on a
		// destroyed activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		// The blink timer's task holds this activity, so it stops with it.
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Flags a configuration change in progress; onPause clears it.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 comes from requestWriteSettings; once write access is granted, the pending
		// request continues to the storage permission check, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestType != -1) && (pendingPosition != -1)) {
					checkStoragePermission(pendingRequestType, pendingPosition);
				}
			}
			else {
				pendingRequestType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 come from checkStoragePermission. Code 3 becomes TYPE_ALARM. The
		// pending request is cleared whether or not it was granted.
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setTrackAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setTrackAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setTrackAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingPosition = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Overridden with an empty body, so the base class's handling is not run.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// -1 means the swatch has no background colour, and the controls keep their current
		// background.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		// A foreground of -1 makes applyTextColor fall back to the toolbar theme.
		applyTextColor(foregroundColor);
	}

	private void applyTextColor(int color) {
		// -1 asks for a contrast colour of the toolbar theme colour; if the theme attribute does
		// not resolve, textColor keeps its previous value.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getContrastColor(ThemeUtils.resolveThemeColor(this, toolbarTheme));
				textColor = color;
			}
		}
		else {
			textColor = color;
		}
		// Shuffle and repeat indicators use a secondary colour derived from the theme and the text
		// colour, so the indicators differ from the main buttons.
		indicatorColor = textColor;
		int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveThemeColor(this, toolbarTheme), textColor);
		}

		// Buttons are tinted through a colour filter and labels through their text colour.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(textColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(textColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(textColor);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio584918_activity_title);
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
		// Parent screens come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	// Saved only while a fetch is running; onCreate treats its presence as a fetch to resume.
    	if (pendingItem != null) {
    		outState.putParcelable("GettingTrackInfo", pendingItem);    		
    	}
    	
    	outState.putString("LastBad7Html", lastFailedUrl);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    	// The scroll position is read live from the open dialog, so rotation keeps the user's
    	// place.
    	if (showingTrackInfo && (trackInfoView != null)) {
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
    	
    	outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
    	outState.putString("StatusText", statusText);
    }

    /**
     * Brings the controls in line with the service: a bound service playing this playlist enables
     * the seek bar and fills times and title, anything else resets the controls to an idle state.
     */
    private void updatePlaybackUi() {
    	
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null) {
        	if ((audioService != null) && isPlayingPlaylist()) {

        		seekBar.setEnabled(true);
	    		    	
		    	boolean trackLoaded = audioService.isTrackLoaded();
		    	if (trackLoaded) {
		    		// The seek bar range equals the track length, so progress values are positions
		    		// in the same unit.
		    		seekBar.setMax(audioService.getDuration());
		    		// The title is refreshed from the service when the view was dropped, nothing
		    		// was shown yet, or only the no_track placeholder is shown.
		    		if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
			    		String title = audioService.getNowPlayingText();
			    		setTrackTitle(title);
		    		}
		    		String time = "0:00";
		    		// -1 means no position is known, which shows as "0:00".
		    		int position = audioService.getCurrentPosition();
		    		if (position != -1) {
		    			seekBar.setProgress(position);
		    			time = TimeFormatter.format(position);		    			
		    		}
			    	else {
			    		seekBar.setProgress(0);
			    	}
		    		setCurrentTime(time);
			    	
		    		time = "0:00";
		    		int trackLength = audioService.getDuration();
		    		if (trackLength != -1) {
		    			time = TimeFormatter.format(trackLength);		    			
		    		}
		    		setTotalTime(time);
		    		
		    		// Starts the progress loop only while playing; progressUpdater keeps
		    		// rescheduling itself every 1000 ms.
		    		if (audioService.isPlaying()) {
		    			seekBar.postDelayed(progressUpdater, 1000);
		    		}
		    	}
		    	else {
		    		seekBar.setProgress(0);
		    	}
		    	
		    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
	
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
	
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser)
					{
						// If the progress was changed by the user, update the service state.
						
						if (fromUser && (audioService != null)) {
					    	if (isPlayingPlaylist()) {
					    		audioService.seekTo(progress);
					    	}
					    	setCurrentTime(TimeFormatter.format(progress));
						}
					}
		    	});
		    	
		    	updatePlayButtons(audioService.isPlaying());
    		}
    		else {
    			
    			// The playlist is not active
    			
    			seekBar.setEnabled(false);
    			seekBar.setProgress(0);
    			
    			updatePlayButtons(false);
    			
    			setCurrentTime("0:00");
    			setTotalTime("0:00");
    			setTrackTitle(getString(R.string.no_track));
    			
    			stopBlinking();

    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		}
    	}    	
	}

	private void updatePlayButtons(boolean playing) {
		// The pause button shows only while playing this playlist; play and pause are never
		// visible together.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}
    
    private SharedPreferences getPrefs() {
    	// Modes live in this named preferences file, separate from the per-activity preferences
    	// used for the list position.
    	return getSharedPreferences("com.jallalix.remixtiktok.AudioActivity", Context.MODE_PRIVATE);
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode shuffleMode = null;
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
    		// Enum.valueOf throws IllegalArgumentException if the stored text names no constant;
    		// the default is SEQUENTIAL.
    		shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    	}
    	// Only when preferences are unavailable does the mode come from the playlist, then the
    	// service, then SEQUENTIAL.
    	if (shuffleMode == null) {
    		shuffleMode = (playlist != null) ? playlist.shuffleMode 
    										 : ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
    	}
    	return shuffleMode;
    }
    
    private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode repeatMode = null;
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
    		// Stored names follow the same rule; the default is OFF.
    		repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    	}
    	if (repeatMode == null) {
    		repeatMode = (playlist != null) ? playlist.repeatMode 
    										 : ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
    	}
    	return repeatMode;
    }
    
    /**
     * Applies the mode to the local playlist and to the service's playlist, then stores it and
     * toasts when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    	if (playlist != null) {
    		playlist.shuffleMode = shuffleMode;
    		
    		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}
    	
    	Playlist playlist = null;
    	if (audioService != null) {
    		playlist = audioService.getPlaylist();
    	}
    	if (playlist != null) {
    		playlist.shuffleMode = shuffleMode;
    		
    		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
    			// The service's list is reshuffled only when its order differs from the local one;
    			// when both refer to the same already-shuffled list, it is not shuffled a second
    			// time.
    			if ((this.playlist == null) || !playlist.hasSameOrder(this.playlist)) {
    				playlist.shuffle();
    			}
    		}
    	}
    	    		
    	updateShuffleIcon(shuffleMode);

    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
    		SharedPreferences.Editor ed = prefs.edit();
    		if (ed != null) {
    			ed.putString("PLAYLIST_MODE", shuffleMode.name());
    			// commit writes synchronously, so the next read of the mode sees the new value.
    			ed.commit();
    		}
    	}

    	if ((toastMessage != null) && (toastMessage.length() > 0)) {
    		showToast(toastMessage);
    	}    	
    }

    /**
     * Repeat mode goes to the service and the local playlist, then is stored and toasted like the
     * shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    	
    	if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = repeatMode;
    	}
    	
    	updateRepeatIcon(repeatMode);
    	
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
    		SharedPreferences.Editor ed = prefs.edit();
    		if (ed != null) {
    			ed.putString("REPEAT_MODE", repeatMode.name());
    			ed.commit();
    		}
    	}

    	if ((toastMessage != null) && (toastMessage.length() > 0)) {
    		showToast(toastMessage);
    	}    	
    }
    
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    	ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    	if (button != null) {
    		int color;
    		// Shuffle on keeps the current drawable and uses the text colour; sequential and any
    		// other value use the shuffle drawable with the indicator colour.
    		switch (shuffleMode) {	    		
	    	case SEQUENTIAL:
	    		button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    		color = indicatorColor;
	    		break;
	    	    	
	    	case SHUFFLE:
	    		color = textColor;
	    		break;
	    		
	    	default:
	    		button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    		color = indicatorColor;
	    		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	    		return;
	    	}
    		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);    	
    	}
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    	ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
    	if (icon != null) {
    		int color;
    		// ONE_TRACK swaps to the repeat-one drawable; the repeating modes end with the text
    		// colour and OFF with the indicator colour.
    		switch (repeatMode) {	    		
	    	case OFF:
	    		icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    		color = indicatorColor;
	    		break;
	    	
	    	case ALL_TRACKS:
	    		icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    		icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
	    		color = textColor;
	    		break;
	    		
	    	case ONE_TRACK:
	    		icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	    		color = textColor;
	    		break;
	    		
	    	default:
	    		icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    		color = indicatorColor;
	    		icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	    		return;
	    	}
	    	icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);    	
    	}
    }
	
	private boolean isPlayingPlaylist() {
    	// True only with a bound service whose playlist is the same playlist as the one shown;
    	// most controls and AudioServiceReceiver depend on it.
    	return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
	private void savePlaybackState() {
		
       	if (layoutManager != null) {
           	// The first fully visible row is saved; -1, when no row is fully visible, is stored as
           	// 0.
           	int index = layoutManager.findFirstCompletelyVisibleItemPosition();
           	
           	if (index == -1) {
           		index = 0;
           	}

           	SharedPreferences prefs = Audio584918.this.getPreferences(Context.MODE_PRIVATE);
       		if (prefs != null) {
       		
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
               		ed.putInt("listIndex", index);
               		
               		// Player state and current track are stored only when a playlist exists.
               		if (playlist != null) {
               			ed.putString("playerState", playlist.state.name());
               			ed.putInt("currentTrack", playlist.getCurrentIndex());
               		}

               		ed.commit();
                }
       		}
       	}
	}

	private void setCurrentTime(final String time) {
    	// View lookups are cached in fields and repeated only while the field is null.
    	if (currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(time);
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
	
	private void setTrackTitle(String title) {
		// statusText records every title set, so it is saved across recreation and checked before
		// overwriting.
		statusText = title;
    	if (titleView == null) {
    		titleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (titleView != null) {
    		titleView.setText(title);
    	}
	}

	/**
	 * A null URL never counts as new.
	 */
	private boolean isNewFailedUrl(String url) {
		return (url != null) && !url.equals(lastFailedUrl);
	}

	private void showTrackInfo(final AudioItem audioItem, final ResultItem resultItem) {
		
		// Clears the fetch state at once; the UI work is posted so it runs on the UI thread
		// whichever thread delivers the result.
		metadataTask = null;
		pendingItem = null;
	   	if (uiHandler != null) {
	   		uiHandler.post(new Runnable() {
    	   		@Override
     	   		public void run() {
    	   			removeDialog(DIALOG_PROGRESS);
	   			
    				// A null result or one that is, by reference, ResultItem.empty() shows only
    				// the item's title, with a blank shoutcast section.
    				if ((resultItem == null) || (resultItem == ResultItem.empty())) {
    		   			trackInfoTitle = audioItem.title;
    	   				trackInfoShoutcast = "";	   					
    				}
    				else {
    		   			String lsep = System.getProperty("line.separator");
    	   			    
    	   			    trackInfoTitle = audioItem.title;
    			    	// A song title is appended after a blank line, for example "Station" then
    			    	// two line breaks then "Song".
    			    	if (resultItem.getSongTitle().length() > 0) {
    			    		trackInfoTitle += lsep + lsep + resultItem.getSongTitle();
    			    	}

    	   				// Five lines: online or offline, current and unique listeners, peak,
    	   				// maximum and bitrate. Any non-zero status counts as online.
    	   				trackInfoShoutcast = getString(resultItem.status != 0
   								? R.string.metadata_status_online : R.string.metadata_status_offline) + lsep
    			    							+ getString(R.string.metadata_current_listeners, resultItem.currentListeners, resultItem.uniqueListeners) + lsep
    			    							+ getString(R.string.metadata_peak_listeners, resultItem.peakListeners) + lsep
    			    							+ getString(R.string.metadata_max_listeners, resultItem.maxListeners) + lsep
    			    							+ getString(R.string.metadata_bitrate, resultItem.bitrate);
    				}

    	   			// Artist, album and year are always blank here, so those sections stay hidden.
    	   			trackInfoArtist = "";
    				trackInfoAlbum = "";
    				trackInfoYear = "";
    				trackInfoDescription = audioItem.description;
    				
    				// The new dialog opens scrolled to the top.
    				trackInfoScrollY = 0;
    				
					showingTrackInfo = true;
	    			showDialog(DIALOG_TRACK_INFO);

    				isNewFailedUrl(audioItem.uri);
    			}	   			
	   		});
	   	}
	}
    
    /**
     * Updates the seek bar and time once a second while playing; it stops rescheduling when the
     * service is no longer playing or the seek bar has been dropped.
     */
    private Runnable progressUpdater = new Runnable() {
    	public void run() {
    		if (audioService != null) {
	    		if (seekBar != null) {
		    		int position = audioService.getCurrentPosition();
		    		if (position != -1) {
			    		seekBar.setProgress(position);
			    		setCurrentTime(TimeFormatter.format(position));
		    		}
		    		else {
		    			seekBar.setProgress(position);
		    			setCurrentTime("0:00");
		    		}
		    		
		    		if (audioService.isPlaying()) {
		    			seekBar.postDelayed(progressUpdater, 1000);
		    		}
		    		return;
	    		}
	    		seekLoggingEnabled();
    		}
    	}
    };
    
    private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service object, read directly here.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			
			updatePlaybackUi();
			seekLoggingEnabled();
			
	    	// A paused track of this playlist blinks its current time.
	    	if ((audioService != null) && isPlayingPlaylist()) {
	    		AudioService.PlaybackState playbackState = audioService.getState();
	    		if (playbackState == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
	    		}
	    	}
			
			if ((playlist != null) && (audioService != null)) {

				// Reconciles playlists: an empty service takes the shown playlist, and a service
				// already holding the same playlist makes the activity adopt the service's
				// instance, so both share one cursor. A different playlist in the service is left
				// alone.
				Playlist activePlaylist = audioService.getPlaylist();
				if ((activePlaylist == null) || (activePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setPlayFromCache(shouldPlayFromCache());
				}
				else if (playlist.isSamePlaylist(activePlaylist)) {
					playlist = activePlaylist;
					audioService.retryCount = 0;
					audioService.setPlayFromCache(shouldPlayFromCache());
					shouldPlayFromCache();
					
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(activePlaylist);
					}
				}
				shouldPlayFromCache();
			
		    	// Unlike refreshPlaylistView, auto-play here starts the track without checking the
		    	// service's state.
		    	if (autoPlayTrack >= 0) {
		    		playTrack(autoPlayTrack);
		    		autoPlayTrack = -1;
		    		autoPlayPending = false;
		    	}
		    	else if (autoPlayPending) {
		    		playTrack(0);
		    		autoPlayPending = false;
		    	}
			}

	    	// Icons follow the stored modes once the service is known.
	    	updateShuffleIcon(getShuffleMode());
	    	updateRepeatIcon(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	    
    private void stopBlinking() {
       	// Acts only when the time view is cached; it ends with the view visible, so a stop
       	// mid-blink never leaves it hidden.
       	if (blinker != null) {
       		TextView currentTime = currentTimeView;
       		if (currentTime != null) {
    			blinker.stop();
    			currentTime.setVisibility(View.VISIBLE);
    			
       		}
       	}    	
    }
    
    /**
     * Handles the manager's replies; loaded and expanded playlists replace the shown one, take the
     * stored modes, are synced with the service and redrawn.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ("com.jallalix.remixtiktok.Audio584918.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist is replaced; a service with no playlist also counts
				// as playing this one.
				boolean wasPlayingThisPlaylist = (audioService != null) &&
											(   (audioService.getPlaylist() == null) ||
												audioService.getPlaylist().isSamePlaylist(playlist));
		    	Playlist.RepeatMode repeatMode = getRepeatMode();
		    	Playlist.ShuffleMode shuffleMode = getShuffleMode();

		    	// The manager passes the playlist through its static holder, not through the
		    	// intent.
		    	Playlist newPlaylist = Audio584918_PlaylistManager.getCurrentPlaylist();
		    	if (newPlaylist != null) {
					playlist = newPlaylist;
					// Stored modes override whatever modes the loaded file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncWithActivePlaylist(playlist);
					
					refreshPlaylistView();
					
		    		updateShuffleIcon(getShuffleMode());
		    		updateRepeatIcon(getRepeatMode());
		    		
		    		// Saves right after loading, so the file reflects the synced state.
		    		savePlaylist();
		    		
		    		if (wasPlayingThisPlaylist) {
			    		audioService.setPlaylist(playlist);			    		
			    		audioService.retryCount = 0;
		    		}
		    		
		    		refreshEnabled();
		    		
			    	updatePlaybackUi();
			    	seekLoggingEnabled();
			    	
			    	// Re-applies blinking if the service is paused on this playlist.
			    	if ((audioService != null) && isPlayingPlaylist()) {
			    		AudioService.PlaybackState playbackState = audioService.getState();
			    		if (playbackState == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
			    		}
			    	}
			    	shouldPlayFromCache();
		    	}
		    		
			}
			else if ("com.jallalix.remixtiktok.Audio584918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				//
				// Re-expand the playlist
				//

				expandPlaylist();
			}
			else if ("com.jallalix.remixtiktok.Audio584918.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean wasPlayingThisPlaylist = (audioService != null) &&
											(   (audioService.getPlaylist() == null) ||
												audioService.getPlaylist().isSamePlaylist(playlist));
		    	Playlist.RepeatMode repeatMode = getRepeatMode();
		    	Playlist.ShuffleMode shuffleMode = getShuffleMode();

		    	Playlist newPlaylist = Audio584918_PlaylistManager.getCurrentPlaylist();
		    	if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithActivePlaylist(playlist);
					
					// Now update the view 
					
					refreshPlaylistView();
					
		    		updateShuffleIcon(getShuffleMode());
		    		updateRepeatIcon(getRepeatMode());

		    		if (wasPlayingThisPlaylist) {
			    		audioService.setPlaylist(playlist);
			    		audioService.retryCount = 0;
		    		}
		    		
		    		shouldPlayFromCache();
		    	}

				// Progress stops even when the manager delivered no playlist.
				hideRefreshProgress();
			}
			else if ("com.jallalix.remixtiktok.Audio584918.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing.
			}
			else if ("com.jallalix.remixtiktok.Audio584918.PlaylistManager.broadcast.ERROR".equals(action)) {
		    	String status = intent.getStringExtra("com.jallalix.remixtiktok.PlaylistManager.extra.STATUS");
		    	if (status != null) {
			    	// The STATUS extra must name a PlaylistStatus constant; only an expansion
			    	// error hides the refresh progress.
			    	PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
			    	switch (playlistStatus) {
			    	case ERROR_SAVING:

			    		break;
			    		
			    	case ERROR_LOADING:
 		    			break;
 		    			
			    	case ERROR_EXPANDING:
 		    			hideRefreshProgress();
 		    			break;

			    	default:
			    		break;
			    	}
		    	}
			}
		}    	
    }
    
    /**
     * Reacts to any cache broadcast by calling shouldPlayFromCache.
     */
    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			shouldPlayFromCache();
		}		
	}

    /**
     * Both outcomes of SetRingtoneService are matched but lead to no UI change.
     */
    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.jallalix.remixtiktok.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.jallalix.remixtiktok.SetRingtoneService.ERROR".equals(action)) {

			}
		}		
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			
			// Broadcasts about another playlist are ignored, so the controls only reflect this
			// playlist's playback.
			if (!isPlayingPlaylist()) {
				return;
			}
			
			if ("com.jallalix.remixtiktok.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must name a PlaybackState constant for the switch below.
				String state = intent.getStringExtra("com.jallalix.remixtiktok.extra.STATE");
				intent.getIntExtra("com.jallalix.remixtiktok.extra.PLAYER_TYPE", 0);
				
				switch (AudioService.PlaybackState.valueOf(state)) {
					
				// Preparing shows the new title, switches to the pause button and zeroes the
				// progress.
				case Preparing:
			    	if (audioService != null) {
			    		setTrackTitle(audioService.getNowPlayingText());
			    	}
		    		updatePlayButtons(true);
		    		stopBlinking();
		    		if (seekBar != null) {
		    			seekBar.setProgress(0);
		    		}
		    		setCurrentTime("0:00");
					break;
					
				case Playing:
					refreshEnabled();
					updatePlaybackUi();
		    		updatePlayButtons(true);
		    		stopBlinking();
					break;
					
				// Stopped re-finds the seek bar if needed, zeroes progress and clears a real title
				// to blank while leaving the no_track placeholder.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
		    		if (seekBar != null) {
		    			seekBar.setProgress(0);
		    		}
		    		setCurrentTime("0:00");
		    		updatePlayButtons(false);
		    		stopBlinking();
	    			if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
	    				setTrackTitle("");
	    			}
					break;
					
				// Paused starts the blink; the time stays at its last value.
				case Paused:
		    		updatePlayButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
					
				default:
					break;
			}
				
			// Every state change redraws the rows.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
				
			}
			else if ("com.jallalix.remixtiktok.broadcast.POSITION_CHANGED".equals(action)) {
			    if (seekBar != null) {
				    // Progress and label jump to the reported position; without a seek bar nothing
				    // is shown.
				    int seekPosition = intent.getIntExtra("com.jallalix.remixtiktok.extra.SEEK_POSITION", 0);
			    	seekBar.setProgress(seekPosition);
			    	setCurrentTime(TimeFormatter.format(seekPosition));
			    }
			    else {
			    	seekLoggingEnabled();
			    }
			}
		    else if ("com.jallalix.remixtiktok.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		    	nowPlayingEnabled();
				String text = intent.getStringExtra("com.jallalix.remixtiktok.extra.NOW_PLAYING_TEXT");
				// While stopped with a real title shown, incoming text is blanked; empty or
				// missing text becomes the no_track placeholder.
				if ((text != null) && (text.length() != 0)) {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				else {
					text = getString(R.string.no_track);
				}
		    	setTrackTitle(text);
		    }
			else if ("com.jallalix.remixtiktok.broadcast.TRACK_CHANGED".equals(action)) {

			}
		    else if ("com.jallalix.remixtiktok.broadcast.ERROR".equals(action)) {
		    	// Error messages replace the title text.
		    	String message = intent.getStringExtra("com.jallalix.remixtiktok.extra.ERROR_MESSAGE");
		    	if (message != null) {
		    		setTrackTitle(message);
		    	}
		    }
		}
	}

	// Reconciles the cache state of each playlist item with the files on disk and the player state.
	final class CacheStatusTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground dereferences it and reads the playlist and
		 * services through it.
		 */
		Audio584918 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if ((currentPlaylist != null) && (activity.cacheService != null)) {
				boolean cachingEnabled = CachePrefs.isCachingEnabled();
				boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the current item is
					// AudioItem.empty(), which isCurrent is compared against.
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String location = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.cacheService.hasItem(location)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(location);
								// An item marked downloaded is unmarked when caching is disabled
								// or its file is gone.
								if (cacheItem.cached) {
									if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(location, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(location, true);
									}
									else {
										activity.cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download enabled, queued items start downloading, but
								// only remote tracks that are not live streams.
								if (autoDownloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.queueDownload(audioItem.uri);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
										&& (!playingPlaylist || !isCurrent)) {
									activity.cacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track gets the live state, STREAMING or PLAYING while
							// playing and PAUSED when paused; any other player state leaves it
							// unchanged.
							if (playingPlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(location, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a bound audio service only the downloaded flags are reconciled,
					// using the same rules as above.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String location = audioItem.uri;
							if (activity.cacheService.hasItem(location)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(location);
								if (cacheItem.cached) {
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(location, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(location, true);
									}
									else {
										activity.cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The Boolean result is read by onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Redraws only when the scan changed something and was not cancelled.
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
