package com.welvaren.lagurepvblikoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.welvaren.lagurepvblikoffline.Playlist.PlaylistExpander;
import com.welvaren.lagurepvblikoffline.Playlist.PlaylistLoader;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio546448_PlaylistManager is a subclass of {@link IntentService}. Its job is to manage the shared
 * Playlist object used by {@link AudioService}.<br/><br/>
 * It can Load playlist data from a file, Expand the data in the Playlist object into a complete
 * Playlist object using string array resources, and Save the expanded Playlist to a file.<br/><br/>
 * Use
 * {@link #createLoadIntent(Context, String) createLoadIntent()} with {@link Context#startService(Intent)}
 * to start loading playlist data.
 */
public class Audio546448_PlaylistManager extends IntentService
{
	/**
	 * NAME is both the SharedPreferences file holding STATUS and the base of every action string.
	 * Changing it loses the stored status and changes the actions receivers match on.
	 */
	private static final String NAME = "com.welvaren.lagurepvblikoffline.Audio546448.PlaylistManager";
	/**
	 * Every extra key is this prefix plus a fixed suffix, and senders and receivers must use the
	 * same keys.
	 */
	private static final String EXTRA_PREFIX = "com.welvaren.lagurepvblikoffline.PlaylistManager.extra.";

	/**
	 * These fields are written on the worker thread in onHandleIntent and changed from the main
	 * thread in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Assigned in onCreate, and every broadcast goes through its sendBroadcast().
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * The singleton Playlist object.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * The required zero-argument constructor.
	 */
	public Audio546448_PlaylistManager()
	{
		super("Audio546448_PlaylistManager"); // Used only for debugging.
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Creates a new Intent object with Action URI Audio546448.PlaylistManager.action.LOAD that
	 * loads the playlist from the given file. The maximum age is set to 0, so a playlist of
	 * any age is accepted.
	 * @param context The context for the Intent.
	 * @param filename The filename from which to load persisted playlist data.
	 * @return A new Intent object with Action URI Audio546448.PlaylistManager.action.LOAD in the current Context.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio546448_PlaylistManager.class);
		i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		// A max age of 0 turns the staleness check off. The default used when this extra is absent
		// is one day.
		i.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	/**
	 * Loads persisted playlist data into a new Playlist object.
	 * @param filename The filename from which to load persisted playlist data.
	 * @param maxAgeMilliseconds The maximum good age of the physical playlist; 0 or less accepts any age.
	 * @return The loaded playlist, or null if it is too old, missing, unreadable or loading was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		// Kept in a field so CANCEL and onDestroy can mark it cancelled while load() runs.
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// For a cancelled or failed load, null is returned and the status is left as it
				// was.
				if (!playlistLoader.isCancelled() && (playlistLoader.state != PlaylistLoader.State.FAILED))
				{
					// A timestamp in the future gives a negative elapsed time and is treated as
					// stale. For example, max 86400000 and a save 90000000 ms ago gives STALE.
					long elapsedTime = now - playlistLoader.timestamp;
					if (maxAgeMilliseconds > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = new Playlist(playlistLoader, this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here, but sharedPlaylist is only set by the caller
					// after its cancellation check.
					AudioService.playlistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file gets its own status, separate from read errors, so receivers can
				// tell them apart via STATUS.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gets the current status of the playlist.
	 * @param context The context on which the status of loading or saving the playlist is to be obtained.
	 * @return The current status of the playlist.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences dataStore = context.getSharedPreferences(NAME, MODE_PRIVATE);
		if (dataStore != null && dataStore.contains("STATUS"))
			status = PlaylistStatus.valueOf(dataStore.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Gets the prefix string used to identify Actions in Broadcast Intents sent by
	 * Audio546448_PlaylistManager.
	 * @return The prefix string used for Actions in Broadcast Intents sent by Audio546448_PlaylistManager.
	 */
	public static String getActionPrefix()
	{
		return NAME + ".";
	}
	
	/**
	 * Sets the singleton Playlist object.
	 * @param playlist The singleton Playlist instance.
	 */
	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}
	
	/**
	 * Saves the given Playlist object to an external file whose filename is the given filename.
	 * @param playlist The Playlist object to be saved.
	 * @param filename The filename of the external file to save into.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		DataOutputStream out;
		// When the playlist or filename is null or empty, nothing is written; the status becomes
		// ERROR_SAVING and an error is broadcast.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;
		try
		{
			playlistLoader.state = PlaylistLoader.State.RUNNING;
			out = null;
			try
			{
				// openFileOutput in MODE_PRIVATE replaces any existing file of that name in the
				// app's private files.
				out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
				playlistLoader.save(out);
				playlistLoader.state = PlaylistLoader.State.FINISHED;
			}
			catch (IOException e)
			{
				playlistLoader.state = PlaylistLoader.State.FAILED;
				// The exception is rethrown so the outer catch sets ERROR_SAVING and broadcasts;
				// finally still flushes and closes.
				throw e;
			}
			finally
			{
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
			// SAVED and PLAYLIST_SAVED are only reached after the stream is closed without error.
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
			broadcaster.sendBroadcast(broadcastIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the current playlist status.
	 * @param status The new playlist status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The in-memory copy feeds the STATUS extra in broadcasts, and the persisted copy feeds
		// getStatus. commit() writes synchronously.
		this.status = status;
		final SharedPreferences dataStore = getSharedPreferences(NAME,	MODE_PRIVATE);
		if (dataStore != null)
		{
			SharedPreferences.Editor prefsEditor = dataStore.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Sends an error Status broadcast to any registered BroadcastReceiver.
	 * @param filename The filename of the playlist that the operation was on.
	 * @param playlistID The playlist's id.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers set the status before calling this.
		broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		if (playlistID != null)
			broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistID);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Gets the singleton Playlist instance that Audio546448_PlaylistManager manages.
	 * @return The single Playlist instance managed by this class.
	 */
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}
	
	/**
	 * These checks read the persisted status, so they work without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status != null && status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status != null && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status != null && (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left running; only a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.state == PlaylistLoader.State.PENDING
				|| playlistLoader.state == PlaylistLoader.State.RUNNING))
			{
				playlistLoader.state = PlaylistLoader.State.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.state == PlaylistExpander.State.PENDING
			|| playlistExpander.state == PlaylistExpander.State.RUNNING))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles Intents sent by {@link Context#startService(Intent service)}.
	 * Intents with Action Url Audio546448.PlaylistManager.action.LOAD are processed by
	 * {@link #loadPlaylist(String, long)}; Intents with Action Url
	 * Audio546448.PlaylistManager.action.EXPAND expand the shared playlist from string array resources;
	 * and Intents with Action Url Audio546448.PlaylistManager.action.SAVE are processed by
	 * {@link #savePlaylist(Playlist, String)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		final String action = intent.getAction();
		// Actions are matched on the full string, and any other action is ignored. CANCEL does its
		// work in onStartCommand.
		if ((getActionPrefix() + "action.LOAD").equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			// Max age:
			final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
			// Checked after the load returns, so a cancel that arrives mid-load discards the
			// loaded playlist.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
				|| (playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (loadedPlaylist != null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared playlist is replaced only when a load succeeds.
				sharedPlaylist = loadedPlaylist;
				broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
				broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", loadedPlaylist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			else
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// STATUS tells receivers the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
				broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		}
		else if ((getActionPrefix() + "action.EXPAND").equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = sharedPlaylist;
			Playlist expandedPlaylist = null;
			if (playlist != null)
			{
				String playlistID = playlist.id;
				final int rawFilesResourceID = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
				final int titlesResourceID = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
				final int descriptionsResourceID = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResourceID = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
				final String fileToSaveTo = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = ((!"".equals(fileToSaveTo)) ? intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false) : false);
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else
				{
					Resources resources = getResources();
					if (resources != null)
					{
						playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null)
						{
							String[] rawFilenames = resources.getStringArray(rawFilesResourceID);
							String[] titles = resources.getStringArray(titlesResourceID);
							String[] descriptions = resources.getStringArray(descriptionsResourceID);
							String[] trackTypes = resources.getStringArray(trackTypesResourceID);
							// Attributes, options, flags and extras carry over from the current
							// shared playlist.
							playlistExpander.attributes = playlist.attributes;
							playlistExpander.options = playlist.options;
							playlistExpander.flags = playlist.flags;
							playlistExpander.extras = playlist.extras;
							expandedPlaylist = playlistExpander.expand(rawFilenames, titles, descriptions, trackTypes).toPlaylist();
						}
					}
				}
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is handed the expanded playlist, and sharedPlaylist is swapped
					// just after.
					AudioService.playlistExpanded(expandedPlaylist);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sharedPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
					// The save runs after the EXPANDED broadcast and moves the status on to SAVING
					// and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, fileToSaveTo);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ((getActionPrefix() + "action.SAVE").equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
		}
		else if ((getActionPrefix() + "action.CANCEL").equals(action))
			;
	}
	
	/**
	 * IntentService runs queued intents one at a time on its worker, so CANCEL is acted on here on
	 * the main thread instead of waiting in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// The CANCEL intent still goes to super and is queued, but onHandleIntent does
				// nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
