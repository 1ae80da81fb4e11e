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
 * An {@link IntentService} subclass for managing playlists. 
 * It handles load, expand and save requests on a background thread.
 */
public 
class Audio584924_PlaylistManager extends IntentService 
{
	// Internal Actions
	// ============================================
	// Loads a Serialized playlist
	private static final String ACTION_LOAD 	= "com.jallalix.remixtiktok.Audio584924.PlaylistManager.action.LOAD";
	// Expands a Serialized playlist
	private static final String ACTION_EXPAND	= "com.jallalix.remixtiktok.Audio584924.PlaylistManager.action.EXPAND";
	// Saves a playlist
	private static final String ACTION_SAVE 	= "com.jallalix.remixtiktok.Audio584924.PlaylistManager.action.SAVE";
	// Cancels a Load or Expand Request
	private static final String ACTION_CANCEL	= "com.jallalix.remixtiktok.Audio584924.PlaylistManager.action.CANCEL";

	// Outgoing Broadcasts
	// ============================================
	// Play list Successfully loaded
	public static final String ACTION_PLAYLIST_LOADED 	= "com.jallalix.remixtiktok.Audio584924.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// Playlist Not Loaded
	public static final String ACTION_PLAYLIST_NOT_LOADED 	= "com.jallalix.remixtiktok.Audio584924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// Playlist Successfully expanded
	public static final String ACTION_PLAYLIST_EXPANDED	= "com.jallalix.remixtiktok.Audio584924.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// Playlist Successfully Saved
	public static final String ACTION_PLAYLIST_SAVED	= "com.jallalix.remixtiktok.Audio584924.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Expanding/Loading/Saving Status Communicated
	public static final String ACTION_ERROR 	= "com.jallalix.remixtiktok.Audio584924.PlaylistManager.broadcast.ERROR";

	// Extras
	// ============================================
	// Filename
	private static final String EXTRA_FILENAME = "com.jallalix.remixtiktok.PlaylistManager.extra.FILENAME";
	// Max Age in Milliseconds for loading this Playlist
	private static final String EXTRA_MAX_AGE = "com.jallalix.remixtiktok.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Resource id of the string array of files to Expand With
	private static final String EXTRA_FILES_RES_ID="com.jallalix.remixtiktok.PlaylistManager.extra.FILES_RES_ID";
	// Resource id of the string array of titles to Expand With
	private static final String EXTRA_TITLES_RES_ID="com.jallalix.remixtiktok.PlaylistManager.extra.TITLES_RES_ID";
	// Resource id of the string array of descriptions to Expand With
	private static final String EXTRA_DESCRIPTIONS_RES_ID="com.jallalix.remixtiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// Resource id of the string array of track types to Expand With
	private static final String EXTRA_TRACK_TYPES_RES_ID="com.jallalix.remixtiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Flag to Save the Playlist after Expanding
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jallalix.remixtiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Play list Status
	private static final String EXTRA_STATUS = "com.jallalix.remixtiktok.PlaylistManager.extra.STATUS";
	// Play List ID
	private static final String EXTRA_PLAYLIST_ID = "com.jallalix.remixtiktok.PlaylistManager.extra.PLAYLIST_ID";

	// Shared Preferences holding the App Wide Status
	private static final String PREFS_NAME = "com.jallalix.remixtiktok.Audio584924.PlaylistManager";

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile Playlist.Loader loader;
	/**
	 * Never cleared in this class, so once set it applies to every later request this instance
	 * handles.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.Expander builder;

	/**
	 * Static so it outlives the service instance; an expand works on whatever a prior load, expand
	 * or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist;

	private volatile PlaylistStatus status 	
		= PlaylistStatus.UNKNOWN;
	
	// Constructs a Load Intent
	static 
	Intent buildLoadIntent( 
		Context context 
		, String filepath 
	) 
	{
		Intent intent 
			= new Intent( 
		    ACTION_LOAD
		  , null
		  , context
		  , Audio584924_PlaylistManager.class 
		);
	    intent.putExtra( 
        EXTRA_FILENAME
      , filepath 
    ); 
	    // A max age of 0 turns off the staleness check in loadPlaylist, so intents built here
	    // never get the 24 hour default.
	    intent.putExtra( 
        EXTRA_MAX_AGE
      , 0L 
    );

	    return intent;
	}

	// Load Playlist 
	private 
	Playlist loadPlaylist( 
			final String filepath, final long maxAge 
	) 
	{
		Playlist rtnval 
			= null;
		
		loader 
			= new Playlist.Loader();
		
		if( loader != null) {
			try {
				// Current Time in Milliseconds
				long now = System.currentTimeMillis();	
				loader.load( this, filepath );
				
				// If the loader was cancelled or it failed return null
				if( 
						loader.isCancelled() 
						|| loader.hasFailed() 
				) {
					// A file that is not a playlist is an error; a cancel is reported by
					// onHandleIntent.
					if( loader.hasFailed() ) {
						setStatus( PlaylistStatus.ERROR_LOADING );
					}
					return rtnval;
				}

				// Calculate Age of Playlist 
				// basedon when saved
				long age 
					= now - loader.lastModified;

				// If maxAge is not positive then 
				// disregard it based on age
				if( 
					maxAge > 0 
					&& (
						age < 0 
						|| age > maxAge 
					) 
				) {
					// Returns null, so onHandleIntent sends NOT_LOADED with STALE in the status
					// extra.
					setStatus( PlaylistStatus.STALE );
					return rtnval;
				}

				// Otherwise get the Play list from the loader
				rtnval 
					= loader.getPlaylist( this );

				// None of the above apply. Status is fresh
				setStatus( PlaylistStatus.FRESH );
				
				// Runs before onHandleIntent updates currentPlaylist and sends PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded( rtnval );
				
			} catch (FileNotFoundException e) {
				// Must be caught before IOException, which it extends, or NOT_FOUND would never be
				// set.
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch (IOException e) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return rtnval;
	}
	
	// Reads Static Playlist status from Shared Prefs 
	static 
	PlaylistStatus readStatus(
			ContextWrapper act 
	) 
	{
		PlaylistStatus rtnval 
			= PlaylistStatus.UNKNOWN;
		
		
		SharedPreferences preferences 
			= act.getSharedPreferences( 
					PREFS_NAME, Context.MODE_PRIVATE 
			);
		
		if ( preferences != null ) {
			if ( !preferences.contains("STATUS") ) {
				return rtnval;
			}
			String serialized 
				= preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
			// Stored names must match a PlaylistStatus constant. valueOf throws on any other
			// string, so renaming a constant affects values already stored.
			rtnval 
				= PlaylistStatus.valueOf( serialized );
		}
		
		return rtnval;
	}

	// Prefix shared by this service's actions and broadcasts
	public static 
	String getActionPrefix() {
		return "com.jallalix.remixtiktok.Audio584924.PlaylistManager.";
	}
	
	// Setter For Current Playlist
	// Static 
	static 
	void setCurrentPlaylist( 
			Playlist list 
	) 
	{
		currentPlaylist 
			= list;
	}

	// Persist the playlist at filepath
	private 
	void savePlaylist( 
			final Playlist list
		, final String filepath
	) 
	{
		// If any of the parameters are null or empty report an error
		if ( 
			list == null 
			|| filepath == null 
			|| "".equals( filepath ) 
		) {
			setStatus( 
					PlaylistStatus.ERROR_SAVING 
			);
			broadcastError( 
				filepath
			  , null 
			);
			
			return;
		} 
		
		setStatus( 
				PlaylistStatus.SAVING 
		);
		loader 
			= new Playlist.Loader( list );

		if( loader == null ) {
			return;
		}
		
		try {
			loader.save( this, filepath ); 

			setStatus( 
					PlaylistStatus.SAVED 
			);

			// Otherwise Broadcast Playlist Saved
			Intent broadcast 
				= new Intent();
			
			broadcast.setAction( 
 			  ACTION_PLAYLIST_SAVED 
			); 
			broadcast.addCategory( 
					Intent.CATEGORY_DEFAULT 
			);
			broadcast.putExtra( 
			  EXTRA_FILENAME 
			, filepath 
			);
			
			broadcaster.sendBroadcast(broadcast);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus( 
					PlaylistStatus.ERROR_SAVING 
			);
			broadcastError( 
				filepath
			  , null 
			);
		}
		
	}

	// Sets the status field and stores it in the shared preferences
	private 
	void setStatus( 
			PlaylistStatus status 
	) 
	{
		this.status 
			= status;

		SharedPreferences preferences 
			= getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		
		if ( preferences == null ) {
			return;
		}
		// Serialize Status to Preferences 
		// for reading by activities
	    SharedPreferences.Editor editor = 
	    		preferences.edit();
	    if( editor == null) {
	    		return;
	    }
	    editor.putString( "STATUS", status.name() );
	    
	    // commit writes synchronously, so the status is stored before any broadcast that follows
	    // it.
	    editor.commit();
	}
	
	// Broadcast Bad State
	private 
	void broadcastError( 
			String filepath 
		, String playlistId
	) 
	{
		// Sends the current status field, so callers must call setStatus before this.
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra( 
		EXTRA_STATUS 
			, status.name() 
		);
		if ( filepath != null ) {
			broadcast.putExtra( 
			  EXTRA_FILENAME 
			, filepath 
			);
		}

		if ( playlistId != null ) {
			broadcast.putExtra( 
			  EXTRA_PLAYLIST_ID 
			, playlistId
			);
		}

		broadcaster.sendBroadcast(broadcast);		
	}

	// Getter for Static current Play list
	static 
	Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	
	// Up to Date Playlist is expanding ?
	static 
	boolean isExpanding(
			ContextWrapper act 
	) 
	{
		if ( readStatus( act ) == PlaylistStatus.EXPANDING ) {
			return true;
		} do { 
				return false; 
		} while ( false );
	}

	// Up to Date Playlist is loading
	static boolean isLoading(ContextWrapper act) {
		PlaylistStatus status 
			= readStatus( act );
		
		// EXPANDING also counts as loading.
		if (
				status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING 
		) {
			return true;
		} do { 
			return false; 
		} while ( false );
	}

	// Up to Date Playlist is saving
	static 
	boolean isBusySaving(
			ContextWrapper act 
	) 
	{
		PlaylistStatus status 
			= readStatus( act );
		// EXPANDING also counts as saving, since an expand can end in a save.
		if ( 
			status == PlaylistStatus.SAVING 
			|| status == PlaylistStatus.EXPANDING 
		) {
			return true;
		} do { return false; } while ( false );
	}

	/**
	 * The name is given to the worker thread.
	 */
	public Audio584924_PlaylistManager() {
		super("Audio584924_PlaylistManager");
	}

	@Override
	public 
	void onCreate() 
	{
		super.onCreate();
		broadcaster 
			= LocalBroadcastManager.getInstance( this );
		
	}
	
	// Cancels a load or expand that is still pending or running
	@Override
	public void onDestroy() {
		// A load is cancelled only when not saving, so a save in progress runs to the end.
		if( 
				status != PlaylistStatus.SAVING 
				&& loader != null 
				&& (
					loader.isPending() 
					|| loader.isRunning()
				) 
		) {
			loader.state 
				= Playlist.Loader.State.CANCELLED;
		}
		if ( 
			builder != null 
			&& ( 
					builder.isPending() 
					|| builder.isRunning() 
			) 
		){ 
			builder.cancel(); 
		}
		super.onDestroy();
	}

	/**
	 * 
	 * Service that runs in a background thread on a Loading/Expanding/Saving request
	 * 
	 */
	@Override
	protected 
	void onHandleIntent( 
			Intent intent 
	) 
	{
		String action 
			= null;
		if ( 
			intent != null 
		){
			action 
				= intent.getAction();
		} else {
			// A null intent ends the call without changing the status.
			return;
		}
		// Loading
		if ( 
			ACTION_LOAD.equals( action ) 
		) {
			setStatus( 
					PlaylistStatus.LOADING 
			);
			final String filepath 
				= intent.getStringExtra( 
					EXTRA_FILENAME 
				);
			// Default to a 24 hour cutoff 
			// before a local copy is considered warranting a refresh
			final long maxAge 
				= intent.getLongExtra( 
					EXTRA_MAX_AGE 
				  , 24 * 60 * 60 * 1000 
			);

			// If the filepath is null or no filepath supplied
			if ( 
				filepath == null 
				|| "".equals( filepath ) 
			) {
				setStatus( 
					PlaylistStatus.ERROR_LOADING 
				);

				// Report the error
				broadcastError( 
					filepath
				  , null 
				);
				return;
			}

			// Load the Play list
			final Playlist list
				= loadPlaylist( 
				  filepath
				, maxAge 
			);

			// If the request was cancelled report the cancellation
			if ( 
				cancelled 
				|| loader != null 
				&& loader.isCancelled()
				|| builder != null 
				&& builder.isCancelled() 
			) {
				setStatus( 
					PlaylistStatus.CANCELLED_LOADING 
				);

				broadcastError( 
					filepath 
					, null 
				);
				return;
			}

			// Default
			if ( list != null ) { 
			} 
			
			// Default
			else {
					// Otherwise Broadcast Playlist Not Loaded
						Intent broadcast 
							= new Intent();
								broadcast.setAction( 
 			  		ACTION_PLAYLIST_NOT_LOADED 
					);
						broadcast.addCategory( 
							Intent.CATEGORY_DEFAULT 
					);
						// Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra( 
							EXTRA_STATUS 
						, status.name() 
					);
							broadcast.putExtra( 
								EXTRA_FILENAME 
							, filepath 
					);
				broadcaster.sendBroadcast(broadcast);
				return;
			} 
			
			// List is Not Null
			if ( list != null ) {

				// Otherwise Broadcast Playlist Loaded
				Intent broadcast 
					= new Intent();
				broadcast.setAction( 
 			    ACTION_PLAYLIST_LOADED 
				);
				broadcast.addCategory( 
					Intent.CATEGORY_DEFAULT 
				);
				// Set before the broadcast is sent, so a receiver calling getCurrentPlaylist gets
				// this list.
				currentPlaylist 
					= list;
				broadcast.putExtra( 
					EXTRA_FILENAME 
				, filepath 
				);
				broadcast.putExtra( 
					EXTRA_PLAYLIST_ID 
				, list.id 
				);
				broadcaster.sendBroadcast(broadcast);
				return;
			}
		
		// Expand an Existing Playlist
		} 
		
		// Otherwise Expanding
		else if ( 
			ACTION_EXPAND.equals( action ) 
		) {
			Playlist expanded 
				= null;
			setStatus( 
				  PlaylistStatus.EXPANDING 
			);
			final Playlist expandee
				= currentPlaylist;

			if ( expandee != null ) {
				// Resource ids of the string arrays 
				// to expand the playlist with
				int filesRes
					= intent.getIntExtra( 
					EXTRA_FILES_RES_ID 
				, 0 
				);
				int titlesRes
					= intent.getIntExtra( 
		      EXTRA_TITLES_RES_ID 
				, 0 
				);
				int descriptionsRes 
					= intent.getIntExtra( 
					EXTRA_DESCRIPTIONS_RES_ID 
				, 0 
				);
				int trackTypesRes 
					= intent.getIntExtra( 
					EXTRA_TRACK_TYPES_RES_ID 
				, 0 
				);
					
				// Save after expanding
				final String filepath 
					= intent.getStringExtra( 
					EXTRA_FILENAME 
				);
				
				// An empty path turns saving off. A null path passes this check, and savePlaylist
				// then reports ERROR_SAVING.
				final boolean saveAfter 
					= !"".equals(filepath) 
							&& intent.getBooleanExtra( 
							EXTRA_SAVE_AFTER_EXPANDING 
							, false  
				);
				
				// Playlist cancelled??
				if ( cancelled ) {
					setStatus( 
						PlaylistStatus.CANCELLED_EXPANDING 
					);

					broadcastError( 
							null
						  , expandee.id 
					);
					return;
				} 
				
				// Otherwise build the expanded Playlist
				else if ( expandee != null ) {
					Resources resources 
						= getResources();
					if( resources != null) {
						// Stored in the field so that onStartCommand and onDestroy can cancel it
						// while addTracks runs.
						builder 
							= new Playlist.Expander( expandee.id, expandee.contents );
	
						if( builder != null ) {
							String files[] 
								= resources.getStringArray( filesRes );
							String titles[] 
								= resources.getStringArray( titlesRes );
							String descriptions[] 
								= resources.getStringArray( descriptionsRes );
							String trackTypes[] 
								= resources.getStringArray( trackTypesRes );

							builder.createdTime 
								= expandee.createdTime;
			
							builder.version 
								= expandee.version;
			
							builder.modifiedTime 
								= expandee.modifiedTime;
			
							builder.loadTime 
								= expandee.loadTime;
		
							expanded 							
								= builder
										.addTracks( files, titles, descriptions, trackTypes )
										.build();
						}
					} else {
						expanded 	
							= null; 
					}
				}
				
				// For cancellation 
				// scenario below
				if ( 
					builder != null 
					&& builder.isCancelled() 
				) {
					setStatus( 
						  PlaylistStatus.CANCELLED_EXPANDING 
					);
					broadcastError( 
							null 
						  , expandee.id 
					);
					return;
				}

				if( expanded != null ) {
					setStatus( 
 			    		PlaylistStatus.EXPANDED 
					);

					// notify the audio service
						AudioService.onPlaylistExpanded( 
 			    		expanded 
					);
					
					if ( expanded != null ) {

						// Otherwise Broadcast Playlist Expanded
						Intent broadcast 
							= new Intent();
						broadcast.setAction( 
							ACTION_PLAYLIST_EXPANDED 
						);
						broadcast.addCategory( 
								Intent.CATEGORY_DEFAULT 
						);
						// Replaced before the broadcast, so receivers read the expanded list.
						currentPlaylist 
							= expanded;
						broadcast.putExtra( 
						EXTRA_PLAYLIST_ID 
						, expanded.id
						);
						broadcaster.sendBroadcast(broadcast);
					}
					// Save the expanded Playlist if requested
					if ( saveAfter ){
						// Runs after the EXPANDED broadcast, so a failed save sends a separate
						// error broadcast after the expansion has already been reported.
						savePlaylist( 
							  expanded 
							  , filepath
						);
					}
				} 
				
				// Expansion failed
				else {
					setStatus( 
						PlaylistStatus.ERROR_EXPANDING 
					);
					broadcastError( 
							null 
						  , expandee.id 
					);
					return;
				}
				
			} 
			
			// Expandee Playlist is null
			// Abort Expansion and Broadcast Error
			else {
				setStatus( 
						PlaylistStatus.ERROR_EXPANDING 
				);
				broadcastError( 
					  null
					, null 
				);
				return;
			}
			
				// Otherwise, Saving Playlist
		} else if ( ACTION_SAVE.equals( action ) ) {
			// savePlaylist sets SAVING again, or sets ERROR_SAVING if the list or path is missing.
			setStatus( 
					PlaylistStatus.SAVING 
			);
			savePlaylist( 
				  currentPlaylist
				, intent.getStringExtra( EXTRA_FILENAME )
			);
			
			return;
			
		// Otherwise, Cancellation
		} else if ( 
			ACTION_CANCEL.equals( action ) 
		) {
			// Do Nothing
		}
	}

	// Intercept Cancel Request
	@Override
	public int onStartCommand(
			Intent intent 
		, int flags 
		, int startId
	) 
	{
		// Cancel is handled here, on the main thread, because onHandleIntent runs queued intents
		// one at a time and would only see it after the current load or expand ends. The flags set
		// here reach the worker through the volatile fields; the intent is still queued by super
		// and lands in the empty cancel branch.
		if(
			intent != null 
			&& ACTION_CANCEL.equals(intent.getAction())
		) {
			cancelled = true;
			if( loader != null) {
				loader.state 
					= Playlist.Loader.State.CANCELLED;
			}
			if( builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
