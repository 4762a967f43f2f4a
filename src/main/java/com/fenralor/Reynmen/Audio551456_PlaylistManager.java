package com.fenralor.Reynmen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fenralor.Reynmen.Playlist.PlaylistExpander;
import com.fenralor.Reynmen.Playlist.PlaylistExpander.ExpanderState;
import com.fenralor.Reynmen.Playlist.PlaylistLoader;
import com.fenralor.Reynmen.Playlist.PlaylistLoader.LoaderState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlist data. Results are reported through local broadcasts and the current
 * {@link LoadStatus} is kept in shared preferences.
 */
public class Audio551456_PlaylistManager extends IntentService
{

	public static final String	EXTRA_STATUS				= "com.fenralor.Reynmen.PlaylistManager.extra.STATUS";
	public static final String	EXTRA_FILENAME				= "com.fenralor.Reynmen.PlaylistManager.extra.FILENAME";
	public static final String	EXTRA_PLAYLIST_ID			= "com.fenralor.Reynmen.PlaylistManager.extra.PLAYLIST_ID";

	static final String			EXTRA_MAX_AGE_MILLISECS		= "com.fenralor.Reynmen.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 86,400,000 ms, one day; the int product fits without overflow.
	 */
	static final long			DEFAULT_MAX_AGE_MILLISECS	= 24 * 60 * 60 * 1000;
	static final String			EXTRA_FILES_RES_ID			= "com.fenralor.Reynmen.PlaylistManager.extra.FILES_RES_ID";
	static final String			EXTRA_TITLES_RES_ID			= "com.fenralor.Reynmen.PlaylistManager.extra.TITLES_RES_ID";
	static final String			EXTRA_DESCRIPTIONS_RES_ID	= "com.fenralor.Reynmen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String			EXTRA_TRACK_TYPES_RES_ID	= "com.fenralor.Reynmen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String			EXTRA_SAVE_AFTER_EXPANDING	= "com.fenralor.Reynmen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * getActionPrefix is a method, not a field, so these initializers do not depend on field
	 * declaration order.
	 */
	private static final String	ACTION_LOAD					= getActionPrefix() + "action.LOAD";
	private static final String	ACTION_SAVE					= getActionPrefix() + "action.SAVE";

	private static final String	ACTION_CANCEL				= getActionPrefix() + "action.CANCEL";

	private static final String	BROADCAST_ERROR				= getActionPrefix() + "broadcast.ERROR";
	private static final String	BROADCAST_PLAYLIST_LOADED	= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String	BROADCAST_PLAYLIST_NOT_LOADED	= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	static final String			ACTION_EXPAND				= getActionPrefix() + "action.EXPAND";

	private static final String	BROADCAST_PLAYLIST_EXPANDED	= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	private static final String	BROADCAST_PLAYLIST_SAVED	= getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	// The action prefix without its trailing dot
	private static final String	SHARED_PREFS_NAME			= getActionPrefix().substring(0, getActionPrefix().length() - 1);
	private static final String	SHARED_PREFS_KEY			= "STATUS";
	private LocalBroadcastManager	broadcaster;

	/**
	 * These are written on the worker thread and read on the main thread in onStartCommand and
	 * onDestroy.
	 */
	private volatile PlaylistExpander	expander;
	private volatile PlaylistLoader		loader;
	private volatile boolean			cancelled;
	private volatile LoadStatus			status = LoadStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance within the process and is read through
	 * getCurrentPlaylist.
	 */
	private static Playlist		currentPlaylist;

	public Audio551456_PlaylistManager()
	{
		super("Audio551456_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio551456_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		// Zero disables the age check; without this extra onHandleIntent applies the 24 hour
		// default.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Loads the {@link Playlist} using the {@link PlaylistLoader} then converts the loader to a {@link Playlist} instance and returns it.
	 * 
	 * @param fileName
	 *            the name of the file to load
	 * @param maxAgeMillis
	 *            the maximum permissible age of the file in milliseconds. Older files, or files dated in the future, are reported as
	 *            stale; zero or less disables the check
	 * @return a new {@link Playlist} or null
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;

		this.loader = new PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				long then = System.currentTimeMillis();
				this.loader.load(this, fileName);
				// A cancelled or failed load returns normally rather than throwing; a cancelled
				// load leaves the status to be set by onHandleIntent.
				if (!this.loader.isCancelled() && !(this.loader.state == LoaderState.FAILED))
				{

					// The time is taken before load so age is measured from the start of loading.
					// For example, a file saved 25 hours earlier gives 90,000,000 ms, above the
					// default 86,400,000, so it is STALE and null is returned. A negative age
					// means the saved time is in the future.
					long millisSinceSaved = then - this.loader.savedTimeMillis;
					if (maxAgeMillis > 0
						&& ((millisSinceSaved < 0) || (millisSinceSaved > maxAgeMillis)))
					{
						setStatus(LoadStatus.STALE);
					}
					else
					{
						playlist = new Playlist(this.loader, this);
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (this.loader.state == LoaderState.FAILED)
				{
					setStatus(LoadStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns the most recently loaded or expanded {@link Playlist}.
	 * 
	 * @return the current {@link Playlist} or null if none has been loaded yet.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Checks the stored status in order to determine whether the service is currently saving or expanding.
	 * 
	 * @param context
	 *            a {@link ContextWrapper} from which to gather shared preferences
	 * @return true if {@link Audio551456_PlaylistManager} is saving or expanding
	 */
	static boolean isBusy(ContextWrapper context)
	{
		LoadStatus status = readStatus(context);
		return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
	}

	/**
	 * Checks the stored status in order to determine whether the service is currently loading or expanding.
	 * 
	 * @param context
	 *            a {@link ContextWrapper} from which to gather shared preferences
	 * @return true if {@link Audio551456_PlaylistManager} is loading or expanding
	 */
	static boolean isLoading(ContextWrapper context)
	{
		LoadStatus status = readStatus(context);
		return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
	}

	/**
	 * Checks the stored status in order to determine whether the service is currently expanding.
	 * 
	 * @param context
	 *            a {@link ContextWrapper} from which to gather shared preferences
	 * @return true if {@link Audio551456_PlaylistManager} is expanding
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == LoadStatus.EXPANDING);
	}

	/**
	 * Returns the prefix shared by the action and broadcast constants.
	 * 
	 * @return the action prefix, ending with a dot
	 */
	public static String getActionPrefix()
	{
		return "com.fenralor.Reynmen.Audio551456.PlaylistManager.";
	}

	/**
	 * Reads the last status stored in shared preferences by {@link Audio551456_PlaylistManager}.
	 * 
	 * @param context
	 *            a {@link ContextWrapper} from which to gather shared preferences
	 * 
	 * @return the stored status or, if none has been stored, {@link LoadStatus#UNKNOWN}
	 */
	static LoadStatus readStatus(ContextWrapper context)
	{
		LoadStatus status = LoadStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(SHARED_PREFS_KEY))
			{
				String loadStatusStr = prefs.getString(SHARED_PREFS_KEY, LoadStatus.UNKNOWN.name());
				// valueOf throws for a stored name that is not a LoadStatus constant, so renaming
				// constants breaks status already stored on the device.
				status = LoadStatus.valueOf(loadStatusStr);
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(LoadStatus.SAVING);
		this.loader = new PlaylistLoader(playlist);
		if (this.loader == null) return;
		try
		{
			DataOutputStream out = null;

			this.loader.state = LoaderState.RUNNING;
			try
			{
				out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
				// Completely refresh the output
				this.loader.write(out);

				this.loader.state = LoaderState.FINISHED;
			}
			catch (IOException e)
			{
				this.loader.state = LoaderState.FAILED;
				// Rethrown so the finally block closes the stream first and the outer catch then
				// reports ERROR_SAVING.
				throw e;
			}
			finally
			{
				// close runs even if flush throws; a flush or close failure also ends in
				// ERROR_SAVING although the state is already FINISHED.
				if (out != null)
				{
					try
					{
						out.flush();
					}
					finally
					{
						out.close();
					}
				}
			}

			// Reached only when write, flush and close all succeed.
			setStatus(LoadStatus.SAVED);
			broadcastLoadStatus(BROADCAST_PLAYLIST_SAVED, fileName, null);
			return;

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(LoadStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(SHARED_PREFS_KEY, status.name());
				// commit writes synchronously, so readStatus called from another component sees
				// the new status at once.
				editor.commit();
			}
		}
	}

	private void broadcastLoadStatus(String action, String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (fileName != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries this.status, so setStatus must be called before every broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
        // While saving, the loader is not marked cancelled, so a write in progress keeps its
        // state.
        if (status != LoadStatus.SAVING && loader != null && (loader.state == LoaderState.PENDING || loader.state == LoaderState.RUNNING))
        {
            loader.state = LoaderState.CANCELLED;
        }
		
		if (this.expander != null && (this.expander.state == ExpanderState.PENDING || this.expander.state == ExpanderState.RUNNING))
		{
			expander.cancel();
		}
		
		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			setStatus(LoadStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (fileName == null || "".equals(fileName))
			{
				setStatus(LoadStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			Playlist playlist;
			playlist = loadPlaylist(fileName, maxAgeMillis);

			// Cancellation takes precedence over a loaded playlist, so currentPlaylist is not
			// replaced after a cancel.
			if (this.cancelled
				|| ((this.loader != null && this.loader.isCancelled()))
				|| ((this.expander != null && this.expander.isCancelled())))
			{
				setStatus(LoadStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);

			}
			else if (playlist != null)
			{
				if (playlist != null)
				{
					currentPlaylist = playlist;

					broadcastLoadStatus(BROADCAST_PLAYLIST_LOADED, fileName, playlist.id);
				}
			}
			else
			{
				// The playlist was stale, missing or could not be read
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// This carries the status set in loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
				// so receivers can tell why nothing was loaded.
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
				this.broadcaster.sendBroadcast(notLoadedIntent);
			}

		}
		else // Expand action
		if (ACTION_EXPAND.equals(action))
		{

			setStatus(LoadStatus.EXPANDING);
			Playlist playlist = null;
			Playlist newPlaylist = null;
			// All four resource ids must be supplied; the default 0 is not a valid resource id.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty file name turns saving off; a null name does not, and savePlaylist then
			// reports ERROR_SAVING.
			final boolean saveAfterExpanding = ("".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
				false));
			// The playlist is read when the intent is handled, not when it was sent.
			playlist = currentPlaylist;
			// Expand the current playlist, make the result current and optionally save it
			if (playlist != null)
			{
				final String originalPlaylistId = playlist.id;
				Resources resources = getResources();

				if (cancelled)
				{
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);

				}
				else if (resources != null)
				{
					this.expander = new PlaylistExpander(playlist.id, playlist.name);
					if (this.expander != null)
					{
						String[] audioFiles = resources.getStringArray(filesResId);
						String[] audioTitles = resources.getStringArray(titlesResId);
						String[] audioDescriptions = resources.getStringArray(descriptionsResId);
						String[] audioTrackTypes = resources.getStringArray(trackTypesResId);
						// Fade settings and folder are copied so the expanded playlist keeps them.
						this.expander.fadeInVolume = playlist.fadeInVolume;
						this.expander.fadeOutTime = playlist.fadeOutTime;
						this.expander.fadeInTime = playlist.fadeInTime;
						this.expander.fadeOutVolume = playlist.fadeOutVolume;
						this.expander.folder = playlist.folder;
						newPlaylist = this.expander.expand(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
					}
				}

				// Checked before the result so a cancelled expansion is never made current.
				if (this.expander != null && this.expander.isCancelled())
				{
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
				else if (newPlaylist != null)
				{
					setStatus(LoadStatus.EXPANDED);

					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null)
					{
						currentPlaylist = newPlaylist;
						broadcastLoadStatus(BROADCAST_PLAYLIST_EXPANDED, null, newPlaylist.id);
					}

					// savePlaylist moves the status on from EXPANDED to SAVING and then SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(newPlaylist, fileName);
					}
				}
				else

				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			}
			else
			{
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, null); // no playlist to broadcast...
			}

		}
		else
		if (ACTION_SAVE.equals(action))
		{
			// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist or
			// file name.
			setStatus(LoadStatus.SAVING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, fileName);

		}
		else
		if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel is acted on here on the main thread, because onHandleIntent runs intents one
			// at a time and would only see this one after the current work ends. stopSelf() stops
			// the service even if other intents are still queued.
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
				{
					this.loader.state = LoaderState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still queued, so it later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
