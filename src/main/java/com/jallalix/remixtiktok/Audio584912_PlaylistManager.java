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
 * Intents are handled one at a time on a worker thread, while a CANCEL is seen at once in
 * onStartCommand on the main thread. The status is also kept in shared preferences, so the static
 * isLoading, isExpanding and isSaving checks can read it from any context.
 */
public class Audio584912_PlaylistManager extends IntentService
{
	public static final String ACTION_PREFIX = "com.jallalix.remixtiktok.Audio584912.PlaylistManager.";

	// name of the shared preferences that hold the last status
	private static final String PREFS_NAME = "com.jallalix.remixtiktok.Audio584912.PlaylistManager";

	// ACTION_LOAD:
	// load a playlist
	private static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	// ACTION_EXPAND:
	// expand the stored playlist
	// into the current playlist
	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	// ACTION_CANCEL:
	// cancel loading or expanding
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";
	// ACTION_SAVE:
	// save the current playlist
	private static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";

	
	// the extras use a prefix of their own
	private static final String EXTRA_PREFIX = "com.jallalix.remixtiktok.PlaylistManager.";
	public static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";	
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	
	public static final String EXTRA_STATUS =
		EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";
		
	
	private LocalBroadcastManager broadcasts;
	/**
	 * The volatile fields are shared between the worker thread and the main thread (onStartCommand,
	 * onDestroy).
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// currentPlaylist:
	// the most recently loaded or expanded playlist
	private static Playlist currentPlaylist;
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	/**
	 * Only ever set to true, by onStartCommand, so once set it stays set for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;	
	
	
	public Audio584912_PlaylistManager()
	{
		super("Audio584912_PlaylistManager");
	} // constructor

	
	// createLoadIntent:
	// builds an intent that loads the given file regardless of its age
	static Intent createLoadIntent(Context context, String filenameToLoad)
	{
		// create the intent
		Intent result = new Intent(Audio584912_PlaylistManager.ACTION_LOAD, null, context, Audio584912_PlaylistManager.class);
		// add the filename
		result.putExtra(Audio584912_PlaylistManager.EXTRA_FILENAME, filenameToLoad);
		// make sure any playlist gets loaded
		long ageThreshold = 0;
		// 0 turns off the age check, because loadPlaylist applies the threshold only when it is
		// above 0.
		result.putExtra(Audio584912_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, ageThreshold);
		// and return the completed intent
		return result;
	} // createLoadIntent
		
		
	// loadPlaylist:
	// loads the playlist stored in the given file,
	// unless it is older than maxAgeMillisecs
	private Playlist loadPlaylist(String filenameToLoad, long maxAgeMillisecs)
	{
		Playlist result = null;
		
		// load the local playlist	
		this.loader = new Playlist.Loader();
		if (this.loader != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from the start of the
				// load. FileNotFoundException is caught before IOException, its subclass, so a
				// missing file reports NOT_FOUND and not ERROR_LOADING.
				long now = System.currentTimeMillis();

				this.loader.load(this, filenameToLoad);
				// A cancelled load returns null without changing the status; the caller reports
				// it. A failed one sets ERROR_LOADING below.
				if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
				{
					long age = now - this.loader.lastModified;

					// Example: now 100000, lastModified 40000 gives age 60000, which is stale with
					// a maximum of 50000. A negative age, meaning a modified time after now, also
					// counts as stale.
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
					{
						// set the current status
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = this.loader.getPlaylist(this);

						// set the current status
						this.setStatus(PlaylistStatus.FRESH);

						// pass the loaded playlist on to the audio service
						AudioService.onPlaylistLoaded(result);
					} // not stale
				} // loaded
				else if (this.loader.hasFailed())
				{
					// the file is not a playlist
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				} // failed
			}
			catch (FileNotFoundException e)
			{
				// set the current status
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				
				// set the current status
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} // loader created
		
		// and return the completed playlist
		return result;
	} // loadPlaylist
	
	
	// getStatus
	// returns the last status stored in the shared preferences
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// valueOf throws on a string that is not a constant name. Only setStatus writes this key,
		// using name(), so renaming a constant breaks values stored earlier.
		SharedPreferences prefs = context.getSharedPreferences(Audio584912_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS")))
			result = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
			);
		return result;
	} // getStatus
	
	
	public static String getActionPrefix()
	{
		return Audio584912_PlaylistManager.ACTION_PREFIX;
	} // getActionPrefix
	
	
	/**
	 * Static, so the playlist is shared across service instances and outlives a stopped service in
	 * the same process.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio584912_PlaylistManager.currentPlaylist = playlist;
	} // setCurrentPlaylist
	
	
	private void savePlaylist(Playlist playlist, String filenameToSave)
	{
		Intent broadcast;

		// A null playlist or a null or empty filename goes to the else branch. That branch sets
		// ERROR_SAVING and sends an error broadcast that carries the filename as given.
		if ((playlist != null) && (filenameToSave != null) && (! "".equals(filenameToSave)))
		{
			// set the current status
			this.setStatus(PlaylistStatus.SAVING);
			
			// save the local playlist	
			this.loader = new Playlist.Loader(playlist);
			if (this.loader != null)
			{
				try
				{
					this.loader.save(this, filenameToSave);

					// if we get this far, the save was successful
					// set the current status
					this.setStatus(PlaylistStatus.SAVED);
					// send an appropriate broadcast
					broadcast = new Intent();
					broadcast.setAction(Audio584912_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Audio584912_PlaylistManager.EXTRA_FILENAME, filenameToSave);
					this.broadcasts.sendBroadcast(broadcast);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					// set the current status
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					// send an appropriate broadcast
					this.broadcastError(filenameToSave, null);
				} // IOException
			} // loader created
		} // ok
		else // invalid playlist or filename
		{
			// set the current status
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			// send an appropriate broadcast
			this.broadcastError(filenameToSave, null);
		} // null
	} // savePlaylist
	
	
	/**
	 * commit() writes before returning, so a getStatus call made right after this sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// set the class field
		this.status = newStatus;
		// remember the status
		SharedPreferences prefs = this.getSharedPreferences(Audio584912_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			} // editor ok
		} // prefs ok
	} // setStatus


	/**
	 * Sends the current status, so callers must call setStatus before this. The filename and
	 * playlist ID are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistID)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(Audio584912_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// include the status code in the broadcast
		broadcast.putExtra(Audio584912_PlaylistManager.EXTRA_STATUS, this.status.name());
		// include the filename (if any)
		if (fileName != null)
			broadcast.putExtra(Audio584912_PlaylistManager.EXTRA_FILENAME, fileName);
		// include the playlistID (if any)
		if (playlistID != null)
			broadcast.putExtra(Audio584912_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		this.broadcasts.sendBroadcast(broadcast);
	} // broadcastError
	
	
	static Playlist getCurrentPlaylist()
	{
		return Audio584912_PlaylistManager.currentPlaylist;
	} // getCurrentPlaylist
	
	
	static boolean isExpanding(ContextWrapper context)
	{
		return Audio584912_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	} // isExpanding
	
	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = Audio584912_PlaylistManager.getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	} // isLoading


	/**
	 * EXPANDING counts as saving too.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = Audio584912_PlaylistManager.getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	} // isSaving

	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Must be set before any intent is handled, because every handler path sends through it.
		this.broadcasts = LocalBroadcastManager.getInstance(this);
	} // onCreate
	
	
	@Override
	public void onDestroy()
	{
		// switch off the loader
		// as long as no save is in progress and the loader is still busy
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isRunning() || this.loader.isPending()))
			// switch off the loader
			this.loader.state = Playlist.Loader.State.CANCELLED;

		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))
		{
			this.expander.cancel();
		}
			

		super.onDestroy();
	} // onDestroy

	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audio584912_PlaylistManager.ACTION_LOAD.equals(action))
			{
				// set the current status
				this.setStatus(PlaylistStatus.LOADING);

				// get the name of the file to load
				String filename = intent.getStringExtra(Audio584912_PlaylistManager.EXTRA_FILENAME);
				// get the age threshold (one day by default)
				long maxAgeMillisecs = intent.getLongExtra(Audio584912_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// attempt to load the playlist
				Playlist loaded = null;
				// A null or empty filename never reaches the loader; it reports ERROR_LOADING
				// instead.
				if ((filename != null) && (! "".equals(filename)))
				{
					loaded = this.loadPlaylist(filename, maxAgeMillisecs);
					// next check if we were cancelled
					if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled()))
					{
						// set the current status
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);					
					}
					else // not cancelled
					{
						// and get the playlist
						if (loaded != null)
						{
							if (loaded != null)
							{										
								// inform anyone who cares
								Intent broadcast = new Intent();
								broadcast.setAction(Audio584912_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// keep track of the current playlist
								Audio584912_PlaylistManager.currentPlaylist = loaded;
								// include the filename in the broadcast
								broadcast.putExtra(Audio584912_PlaylistManager.EXTRA_FILENAME, filename);
								// include the playlist ID in the broadcast
								broadcast.putExtra(Audio584912_PlaylistManager.EXTRA_PLAYLIST_ID, loaded.id);								
								this.broadcasts.sendBroadcast(broadcast);					
							} // loaded != null
						}
						else
						{
							// report that nothing was loaded, along with the current status
							Intent broadcast = new Intent();
							// The status extra tells why nothing was loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.setAction(Audio584912_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(Audio584912_PlaylistManager.EXTRA_STATUS, this.status.name());
							broadcast.putExtra(Audio584912_PlaylistManager.EXTRA_FILENAME, filename);
							this.broadcasts.sendBroadcast(broadcast);
						} // loaded == null		
					} // !cancelled
				} // filename ok
				else // filename null
				{
					// set the current status
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} // filename null			
			} // ACTION_LOAD
			else if (Audio584912_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				Playlist opened = null;
				Playlist expanded = null;
				String playlistID = null;
				
				// set the current status
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// expand the stored playlist into the current playlist
				// get the current playlist
				opened = Audio584912_PlaylistManager.currentPlaylist;	
				// Expanding needs a playlist set earlier by a load or by setCurrentPlaylist.
				if (opened != null)
				{
					playlistID = opened.id;			
							
					// get the resource IDs
					int filesResID = intent.getIntExtra(Audio584912_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					// A missing resource extra reads as 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four IDs.
					int titlesResID = intent.getIntExtra(Audio584912_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descrsResID = intent.getIntExtra(Audio584912_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResID = intent.getIntExtra(Audio584912_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
		
					// find out whether we will be saving the expanded playlist afterwards
					String savePlaylistAs = intent.getStringExtra(Audio584912_PlaylistManager.EXTRA_FILENAME);
					// A missing filename passes this check, because "".equals(null) is false.
					// savePlaylist then reports ERROR_SAVING for it.
					boolean willSaveAfterwards = (
						(!"".equals(savePlaylistAs))
						&&
						intent.getBooleanExtra(Audio584912_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)
					);
		
					// check whether we were cancelled
					if (this.cancelled)
					{
						// set the current status
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, opened.id);
						return;
					}
					else if (opened != null) 
					{
						// get access to the resources
						Resources myResources = this.getResources();
						if (myResources != null)
						{
							// create the expanded playlist
							this.expander = new Playlist.Expander(opened.id, opened.contents);
							if (this.expander != null)
							{
								String[] listOfTrackFiles = myResources.getStringArray(filesResID);
								String[] listOfTrackTitles = myResources.getStringArray(titlesResID);
								String[] listOfTrackDescriptions = myResources.getStringArray(descrsResID);
								String[] listOfTrackTypes = myResources.getStringArray(typesResID);
				
								// carry the stored playlist's values over to the expander
								this.expander.createdTime = opened.createdTime;
								this.expander.version = opened.version;
								this.expander.modifiedTime = opened.modifiedTime;
								this.expander.loadTime = opened.loadTime;
								
								// populate the new playlist
								expanded = this.expander
									.addTracks(listOfTrackFiles, listOfTrackTitles, listOfTrackDescriptions, listOfTrackTypes)
									.build();
							}
						} // resources ok
					} // not cancelled
					
					// next check if we were cancelled
					if ((this.expander != null) && this.expander.isCancelled())
					{
						// set the current status
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistID);
					}
					else
					{
						if (expanded != null)
						{						
							// set the current status
							this.setStatus(PlaylistStatus.EXPANDED);
														
							// notify the audio service
							AudioService.onPlaylistExpanded(expanded);
							
							// inform anyone who cares
							if (expanded != null)
							{										
								Intent broadcast = new Intent();
								broadcast.setAction(Audio584912_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// keep track of the current playlist
								Audio584912_PlaylistManager.currentPlaylist = expanded;
								broadcast.putExtra(Audio584912_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);							
								this.broadcasts.sendBroadcast(broadcast);					
							} // expanded != null

							// Saving runs after the EXPANDED broadcast, moving the status on to
							// SAVING and then SAVED or ERROR_SAVING.
							if (willSaveAfterwards)
								this.savePlaylist(expanded, savePlaylistAs);									
						}
						else
						{
							// set the current status
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistID);
						} // expanded == null
					} // !cancelled				
				} // opened != null
				else // opened == null
				{
					// set the current status
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} // ACTION_EXPAND
			else if (Audio584912_PlaylistManager.ACTION_SAVE.equals(action))
			{
				// set the current status
				this.setStatus(PlaylistStatus.SAVING);
				// With no current playlist this reports ERROR_SAVING.
				this.savePlaylist(
					// which playlist to save?
					Audio584912_PlaylistManager.currentPlaylist,
					// and what name to save it as?
					intent.getStringExtra(Audio584912_PlaylistManager.EXTRA_FILENAME)
				);								
			} // ACTION_SAVE
			else if (Audio584912_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand()
			} // ACTION_CANCEL
		} // intent != null
	} // onHandleIntent

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// if we are being asked to cancel
		if ((intent != null) && Audio584912_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;
			// if the loader has been initialized
			if (this.loader != null)
			{
				// The loader state is set directly; the expander is stopped through cancel().
				this.loader.state = Playlist.Loader.State.CANCELLED;
			} // loader != null

			// if the expander has been initialized
			if (this.expander != null)
			{
				this.expander.cancel();
			} // expander != null

			// shutdown the service
			this.stopSelf();
		} // ACTION_CANCEL
		
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand


} // Audio584912_PlaylistManager
