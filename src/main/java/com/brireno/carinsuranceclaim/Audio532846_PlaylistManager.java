/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, picking the work
 * from the intent's action. Progress is reported in two ways: a status kept both in a field and in
 * SharedPreferences, and local broadcasts. Static helpers let other components build load intents
 * and query the persisted status without reaching the service instance. The static currentPlaylist
 * is shared state. LOAD and EXPAND replace it, and SAVE writes it out. A CANCEL intent is caught
 * on the main thread in onStartCommand, where it sets a flag and cancels the active loader or
 * expander. The worker checks these after each long step.
 */
package com.brireno.carinsuranceclaim;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio532846_PlaylistManager extends IntentService
{
	/**
	 * The field is volatile because the main thread reads it in onDestroy while the worker thread
	 * writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.Storage loader;
	private volatile Playlist.Expander expander;
	/**
	 * Once a CANCEL sets this flag, it stays true for the life of this service instance.
	 */
	private volatile boolean cancelRequested;
	/**
	 * The field is static, so it outlives any one service instance.
	 */
	private static Playlist currentPlaylist;
	/**
	 * This is assigned in onCreate, which runs before any intent is handled and so before any
	 * broadcast.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio532846_PlaylistManager()
	{
		super("Audio532846_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio532846_PlaylistManager.class);
		intent.putExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the staleness check. Without this extra, a LOAD intent accepts a
		// file up to a day old.
		intent.putExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * The method reads the file through a Playlist.Storage and returns the playlist, or null. It
	 * sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING. A read that ends cancelled or
	 * FAILED returns null and leaves the status at LOADING. The storage is kept in the loader
	 * field so that a cancel on the main thread can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.Storage();

		if (loader != null)
		{
			PlaylistStatus errorStatus;

			try
			{
				// The time is taken before the read, so the time spent reading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.read(this, filename);

				if (!loader.isCancelled() && (loader.state != Playlist.Storage.State.FAILED))
				{
					// A timestamp in the future also counts as stale. For example, with a max age
					// of a day, a file 25 hours old gives STALE and a null playlist.
					if ((maxAgeInMillisecs > 0) && ((now - loader.timestamp < 0) || (now - loader.timestamp > maxAgeInMillisecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
					}
				}

				return playlist;
			}
			catch (FileNotFoundException e)
			{
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(errorStatus);
		}

		return playlist;
	}

	/**
	 * The persisted status lets other components check progress without the instance. A missing
	 * key gives UNKNOWN. Stored strings come only from setStatus's name(), so valueOf finds a
	 * matching constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.brireno.carinsuranceclaim.Audio532846.PlaylistManager", MODE_PRIVATE);

		if ((prefs != null) && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Action and broadcast names share this prefix.
	 */
	public static String getActionPrefix() {
		return "com.brireno.carinsuranceclaim.Audio532846.PlaylistManager" + ".";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename reports ERROR_SAVING. Otherwise the playlist is
	 * written to an app-private file, replacing any earlier contents, and PLAYLIST_SAVED is
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.Storage(playlist);

			if (loader != null)
			{
				try
				{
					DataOutputStream out = null;
					// While the status is SAVING, onDestroy leaves this RUNNING state alone, so a
					// save is not cancelled.
					loader.state = Playlist.Storage.State.RUNNING;

					try
					{
						out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
						loader.write(out);
						loader.state = Playlist.Storage.State.DONE;
					}
					catch (IOException e)
					{
						loader.state = Playlist.Storage.State.FAILED;
						// The exception is rethrown so the outer catch sets ERROR_SAVING once the
						// finally block has closed the stream.
						throw e;
					}
					finally
					{
						if (out != null)
						{
							try
							{
								// The nested finally makes close run even if flush throws.
								// Exceptions from either call reach the outer catch.
								out.flush();
							}
							finally
							{
								out.close();
							}
						}
					}

					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.FILENAME", filename);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus called right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.brireno.carinsuranceclaim.Audio532846.PlaylistManager", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			intent.putExtra(
					"com.brireno.carinsuranceclaim.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(
					"com.brireno.carinsuranceclaim.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here as well.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is not interrupted. A load that is idle or running is marked CANCELLED,
	 * and an active expander is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && ((loader.state == Playlist.Storage.State.IDLE) || (loader.state == Playlist.Storage.State.RUNNING)))
				loader.state = Playlist.Storage.State.CANCELLED;
		}

		if ((expander != null) && ((expander.state == Playlist.Expander.State.IDLE) || (expander.state == Playlist.Expander.State.RUNNING)))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.FILENAME");
				// The max age defaults to one day when the extra is absent.
				long maxAgeInMillisecs = intent.getLongExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

					// A cancel seen here wins over any playlist the load returned.
					boolean loaderCancelRequested = (loader != null) && (loader.isCancelled());
					boolean expanderCancelRequested = (expander != null) && (expander.isCancelled());

					if (cancelRequested || loaderCancelRequested || expanderCancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// currentPlaylist is set before AudioService is told, and before the
						// broadcast goes out.
						currentPlaylist = playlist;
						// Only a load that is not cancelled hands its playlist on.
						AudioService.onPlaylistLoaded(playlist);
						broadcastIntent.putExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING, or LOADING when the read failed.
						broadcastIntent.putExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				// The new playlist copies the current playlist's metadata and adds tracks from
				// four string-array resources named by id extras.
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist oldPlaylist = currentPlaylist;

				if (oldPlaylist != null)
				{
					playlistId = oldPlaylist.id;
					int filesResourceId = intent.getIntExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.FILENAME");
					// Saving requires the extra to be true and the filename not to be empty. A
					// null filename passes this check, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist newPlaylist;

					if (cancelRequested)
					{
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Expand errors carry the playlist id instead of a filename.
						broadcastError(null, oldPlaylist.id);
					}
					else if (oldPlaylist != null)
					{
						Resources resources = getResources();
						newPlaylist = null;

						if (resources != null)
						{
							expander = new Playlist.Expander(oldPlaylist.id, oldPlaylist.name);

							if (expander != null)
							{
								String[] filenames = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] extraTexts = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								expander.title = oldPlaylist.title;
								expander.author = oldPlaylist.author;
								expander.description = oldPlaylist.description;
								expander.artwork = oldPlaylist.artwork;
								newPlaylist = expander.addTracks(filenames, titles, extraTexts, trackTypes).build();
							}
						}
					}
					else
					{
						newPlaylist = null;
					}

					// An expander cancel is checked before the built result, so a playlist built
					// despite a cancel is dropped.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(newPlaylist);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only after AudioService has received the new
						// playlist.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);

						// The save runs on the same worker thread after the broadcast, so
						// receivers see PLAYLIST_EXPANDED before PLAYLIST_SAVED.
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, filename);
						}
					}
					else if (!cancelRequested)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				}
				else
				{
					// With no current playlist, the error carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.FILENAME");
				// SAVE writes whatever the static currentPlaylist holds at the time.
				savePlaylist(currentPlaylist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread as the intent arrives. CANCEL therefore takes effect at once,
	 * instead of waiting in the queue behind the work it cancels. The intent is still passed to
	 * super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelRequested = true;

				if (loader != null)
				{
					loader.state = Playlist.Storage.State.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// stopSelf leads to onDestroy, which cancels whatever loader or expander is still
				// idle or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
