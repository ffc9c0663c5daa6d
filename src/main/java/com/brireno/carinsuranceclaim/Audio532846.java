/*
 * Runs an audio playlist screen that lists tracks, drives playback through a bound AudioService
 * and tracks download state through a bound AudioCacheService. onStart binds both services and
 * registers local broadcast receivers. The receivers and the two ServiceConnection callbacks
 * update the seek bar, title, play/pause buttons and list rows, and onStop undoes all of this. The
 * playlist is either built at once from four parallel resource arrays or loaded and expanded by
 * Audio532846_PlaylistManager; the manager's results come back as broadcasts that replace the
 * playlist field and hand it to the service. Per-track context menu actions run the ringtone flow
 * (write-settings screen, then storage permission, then SetRingtoneService), a track-info lookup
 * shown through a progress dialog and an info dialog, and cache downloads or deletions, while
 * repeat and shuffle modes live in shared preferences and are copied onto both the local and the
 * service's playlist.
 */
package com.brireno.carinsuranceclaim;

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
import android.content.res.Resources;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import java.util.ArrayList;

/**
 * The activity is its own click listener for the music-control buttons, and it receives row taps
 * and row context-menu requests from the AudioListAdapter that refreshList creates with this as
 * both listeners.
 */
public class Audio532846 extends AndromoActivity                // A basic activity.
    implements View.OnClickListener,
               AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.OnCreateTrackMenuListener
{
    /**
     * Managed dialog ids for showDialog. Showing the progress dialog makes onPrepareDialog start
     * the metadata lookup, and DIALOG_TRACK_INFO displays the result once showTrackInfo or a
     * lookup listener has filled the trackInfo fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request code of the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume a pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Context menu group ids. Each item's id is the track position, so onContextItemSelected picks
     * the action by group and the track by id; the groups 11 to 19 handled there follow the same
     * scheme.
     */
    private static final int RINGTONE_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_MENU_GROUP_ID = 2;
    private static final int ALARM_MENU_GROUP_ID = 3;
    private static final int SHARE_MENU_GROUP_ID = 4;
    private static final int TRACK_MENU_GROUP_ID = 6;

    /**
     * Runs off the main thread after the cache service connects and returns a Boolean telling
     * whether any cache entry was changed; onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask               // Brings the audio cache states in line with the playlist.
    {
        /**
         * Must be assigned before execute, as cacheConnection does; the background work reaches
         * the playlist, both services and cacheFileExists through this reference.
         */
        Audio532846 activity;


        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean changed = false;
            
            
            // Without a playlist or a bound cache service there is nothing to compare, and false
            // is returned so no redraw follows.
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean externalStorage = false;                // If true, cached files can be checked.
                
                // Read-only media counts as available because this task only checks that cached
                // files exist on disk.
                String state = Environment.getExternalStorageState();
                
                if ((Environment.MEDIA_MOUNTED.equals(state)) || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)))
                   externalStorage = true;
    
                // Checked once per run; queued downloads are restarted below only when it is true.
                boolean netAvailable = NetworkChecker.isNetworkAvailable();
                
                // With the audio service bound, playback states are also written into the cache
                // entries; without it only file existence is reconciled, in the loop further down.
                if (activity.audioService != null)
                {
                    // When the service holds another list no row here can be its current track.
                    // AudioItem.empty() is used then, and sameTitle has no effect because both
                    // places that read it also require sameList.
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
    
                    AudioItem currentItem;

                    if (sameList)
                        currentItem = activity.audioService.getCurrentItem();
                    else currentItem = AudioItem.empty();
                
                    int listSize = activity.playlist.size();
                
                    // The loop also stops between items once onStop has cancelled the task.
                    for (int i = 0; (i < listSize) && !isCancelled(); ++i)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                    
                        if (playlistItem != null)
                        {
                            String sourceUri = playlistItem.uri;
                        
                            boolean sameTitle = false;
                        
                            // A row matches the current track when the file names that
                            // AudioItem.getFileName extracts from both URIs are equal ignoring
                            // case; the rest of the URI is not compared.
                            if ((currentItem != null) && (playlistItem.uri != null) && 
                                (currentItem.uri != null))
                            {
                                String nameCurrent = AudioItem.getFileName(playlistItem.uri);
                                String nameSelected = AudioItem.getFileName(currentItem.uri);
                            
                                sameTitle = nameCurrent.equalsIgnoreCase(nameSelected);
                            }
                        
                            // Only URIs the cache service already tracks are reconciled here;
                            // untracked ones get no entry from this task.
                            if (activity.audioCacheService.isAvailable(sourceUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);
                            
                                // An entry marked cached whose file is missing, or whose storage
                                // is not mounted, is unmarked and counts as a change.
                                if (cacheItem.cached)
                                {
                                    if (!(externalStorage && activity.cacheFileExists(cacheItem.filename)))
                                    {
                                        activity.audioCacheService.markItem(sourceUri, false);
                                        changed = true;
                                    }
                                }
                            
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                                {
                                    // A finished download not yet marked cached is marked when its
                                    // file exists and otherwise falls back to NONE; both outcomes
                                    // count as a change.
                                    if (externalStorage && activity.cacheFileExists(cacheItem.filename))
                                        activity.audioCacheService.markItem(sourceUri, true);
                                    else activity.audioCacheService.setItemStatus(sourceUri, CacheItem.State.NONE);
                                        
                                    changed = true;
                                }
                            
                                // The state is read from the CacheItem fetched above, before the
                                // markItem and setItemStatus calls made in this iteration.
                                CacheItem.State cacheState = cacheItem.state;
                            
                                // Queued downloads restart only with a network, and only for
                                // cacheable items that are not live streams.
                                if ((netAvailable) && (cacheState == CacheItem.State.QUEUED))
                                {
                                    if (playlistItem.isCacheable() && !playlistItem.trackType.isLiveStream()) 
                                        activity.audioCacheService.downloadItem(playlistItem.uri);
                                }
                            
                                else if (((cacheState == CacheItem.State.PLAYING) || (cacheState == CacheItem.State.STREAMING))
                                         && (!sameList || !sameTitle))    // If not current item.
                                {
                                    // A row still in PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED, so only the
                                    // current track keeps a playback state.
                                    activity.audioCacheService.setItemStatus(sourceUri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                        
                            // For the current track the entry follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // whatever the steps above set, and this part runs even for URIs the
                            // cache service does not track.
                            if (sameList && sameTitle) 
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(sourceUri, CacheItem.State.STREAMING);
                                    else activity.audioCacheService.setItemStatus(sourceUri, CacheItem.State.PLAYING);
                                
                                    changed = true;
                                }
                            
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(sourceUri, CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }

                else
                {
                    // Same file-existence checks as the branch above, without touching playback
                    // states.
                    int listSize = activity.playlist.size();

                    for (int i = 0; (i < listSize) && !isCancelled(); ++i)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null)
                        {
                            String sourceUri = playlistItem.uri;

                            if (activity.audioCacheService.isAvailable(sourceUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);

                                if (cacheItem.cached)
                                {
                                    // continue skips the changed flag, so an entry that is already
                                    // consistent does not trigger a redraw.
                                    if (externalStorage && activity.cacheFileExists(cacheItem.filename))
                                        continue;

                                    activity.audioCacheService.markItem(sourceUri, false);
                                }

                                else
                                {
                                    // Only DOWNLOADED entries need work here; every other uncached
                                    // state is left as it is.
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED)
                                        continue;

                                    if (externalStorage && activity.cacheFileExists(cacheItem.filename))
                                        activity.audioCacheService.markItem(sourceUri, true);
                                    else activity.audioCacheService.setItemStatus(sourceUri, CacheItem.State.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            
            // Autoboxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        
        @Override
        protected final void onPostExecute(Object val)
        {
            Boolean changed = (Boolean )val;
            
            // A cancelled task or a missing list view skips the redraw; a cancelled AsyncTask
            // normally reaches onCancelled instead of this method.
            if ((!isCancelled()) && (changed) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }


        @Override
        protected final void onCancelled()
        {
        }
    }
    
    /**
     * Registered with the LocalBroadcastManager in onStart and unregistered in onStop, so it only
     * runs while the activity is started. It turns audio service broadcasts into control and list
     * updates, and only for this screen's list.
     */
    public class AudioServiceReceiver
       extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // If the service isn't playing this playlist, there is nothing to update.
            
            if (!isPlayingThisPlaylist())
                return;
            
            if ("com.brireno.carinsuranceclaim.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.STATE");
                
                // The STATE extra must hold the name of a PlayerState constant, because valueOf
                // throws on any other string.
                switch (AudioService.PlayerState.valueOf(stateStr))
                {
                    // A new track is being prepared: its text is shown, the pause button appears
                    // if the service holds this list, and the position resets to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                    
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        break;

                    // onStop clears seekBar, so it is looked up again before use.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // The title is blanked unless it already shows the no-track text, so a
                        // stopped player never replaces that text with an empty one.
                        if ((statusText != null) && 
                            (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");

                        break;

                    // updateControls reads duration and position again and restarts the one-second
                    // progressUpdater, which stopped posting itself when playback stopped.
                    case Playing:
                        updateControls();

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;

                    // While paused, the current-time text blinks until a later state stops the
                    // blinker.
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();

                        break;

                    default:
                        break;
                }
                
                // Row icons depend on the player state, so every state change redraws the whole
                // list; recyclerView is set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            
            else if ("com.brireno.carinsuranceclaim.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are ignored while seekBar is cleared; a broadcast without the
                // extra reads as position 0.
                if (seekBar != null)
                {
                    final int seekPosition = intent.getIntExtra("com.brireno.carinsuranceclaim.extra.SEEK_POSITION", 0);
                    
                    seekBar.setProgress(seekPosition);
                    
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            
            else if ("com.brireno.carinsuranceclaim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the no-track string. A non-empty text gives way to an
                // empty title when the service is stopped and the title is not already the
                // no-track text, matching the Stopped case above.
                String newTrackTitle = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.NOW_PLAYING_TEXT");
                
                if ((newTrackTitle == null) || (newTrackTitle.length() == 0))
                    newTrackTitle = getString(R.string.no_track);
                
                else if (audioService != null)
                    if (audioService.getState() == AudioService.PlayerState.Stopped)
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            newTrackTitle = "";                       
                    
                setTrackTitle(newTrackTitle);
            }
            
            else if ("com.brireno.carinsuranceclaim.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            
            else if ("com.brireno.carinsuranceclaim.broadcast.ERROR".equals(action))
            {
                // The error text takes the title slot until the next title change; a broadcast
                // without the extra changes nothing.
                String errorMessage = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.ERROR_MESSAGE");
                
                if (errorMessage != null)
                    setTrackTitle(errorMessage);

            }
        }
    }
    
    public class AudioCacheServiceReceiver
       extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions and unregistered in onStop,
     * alongside the other two receivers.
     */
    public class SetRingtoneReceiver
       extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.brireno.carinsuranceclaim.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            
            else if ("com.brireno.carinsuranceclaim.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    
    /**
     * Receives the playlist manager's answers to loadPlaylist, expandPlaylist and savePlaylist; it
     * is registered and unregistered together with the other receivers.
     */
    public class PlaylistManagerReceiver
           extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.brireno.carinsuranceclaim.Audio532846.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Decided before the playlist field is replaced: the service should take the new
                // list only if it has none or holds the list being replaced, so a service playing
                // another screen's list is left alone.
                boolean serviceHasPlaylist = ((audioService != null) &&
                                              ((audioService.getPlaylist() == null) ||
                                               (audioService.getPlaylist().isSameAs(playlist))));

                // The loaded list gets the modes stored in preferences, so the user's last repeat
                // and shuffle choices win over whatever was saved with the list.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.PlaylistMode playlistMode = getShuffleMode();


                // The manager hands over the loaded list through a static field, not through the
                // intent; null means nothing usable arrived and the screen stays as it is.
                Playlist loadedPlaylist = Audio532846_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;

                    playlist.playlistMode = playlistMode;

                    // mergePlaylist gives the new list to the service while keeping the service's
                    // current track, when the service already holds a matching list.
                    mergePlaylist(playlist);

                    // refreshList swaps the adapter's list, scrolls to the saved row and may start
                    // a pending auto-play now that a list exists.
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());

                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list back through the manager so the file holds the modes
                    // just applied.
                    savePlaylist();

                    if (serviceHasPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        // The retry counter is zeroed each time the service receives a new list,
                        // as playTrack and onClick also do.
                        audioService.retryCount = 0;
                    }

                    // Runs after the handover so the controls reflect whether the service now
                    // holds this list.
                    updateControls();

                    // If the audio player is actually paused, restart the blinker.

                    if ((audioService != null) && (isPlayingThisPlaylist()) &&
                        (audioService.getState() == AudioService.PlayerState.Paused))
                        startBlinking();
                }
            }

            else if ("com.brireno.carinsuranceclaim.Audio532846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No saved list could be loaded, so it is rebuilt from the resource arrays through
                // the manager, which answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            }

            else if ("com.brireno.carinsuranceclaim.Audio532846.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same handover as for PLAYLIST_LOADED, without a save here because expandPlaylist
                // already asks the manager to save after expanding.
                boolean serviceHasPlaylist = ((audioService != null) &&
                                              ((audioService.getPlaylist() == null) ||
                                               (audioService.getPlaylist().isSameAs(playlist))));

                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.PlaylistMode playlistMode = getShuffleMode();

                Playlist loadedPlaylist = Audio532846_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;

                    playlist.playlistMode = playlistMode;

                    mergePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());

                    updateRepeatIndicator(getRepeatMode());

                    if (serviceHasPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner started by expandPlaylist stops even when no list came back.
                stopRefreshSpinner();
            }

            else if ("com.brireno.carinsuranceclaim.Audio532846.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }

            else if ("com.brireno.carinsuranceclaim.Audio532846.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                // When present, STATUS must name a PlaylistStatus constant, because valueOf throws
                // otherwise.
                String statusString = intent.getStringExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.STATUS");

                PlaylistStatus status = null;

                if (statusString != null)
                    status = PlaylistStatus.valueOf(statusString);

                if (status != null)
                {
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // Only expansion errors stop the spinner, since only expandPlaylist starts
                        // it; load and save errors leave the screen as it is.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Builds the text shared for a track: the title with album, genre and year in parentheses,
     * then the URI when the item has a link; an item without a title gives its URI instead.
     * Example: title "Song", album "A", no genre and year "1999" give "Song (A, 1999)" before the
     * listening_to format is applied.
     */
    private String describeItem(AudioItem audioItem)
    {
        String result = "";
        
        if (audioItem != null) 
        {
            if ((audioItem.title != null) && (audioItem.title.length() > 0))
            {
                String albumName = audioItem.album;
                String genre = audioItem.genre;
                String year = audioItem.year;
                
                boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
                boolean hasGenre = (genre != null) && (genre.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                
                // We want the title regardless. If it's all we have, use it.
                
                result = audioItem.title;

                // Parentheses are added only when at least one detail exists, so a title alone
                // gets no empty "()".
                String details = "";
                
                if (hasAlbum || hasGenre || hasYear)
                    details = "(";

                if (hasAlbum)
                {
                    details += albumName;
                    
                    if (hasGenre)
                        details += ", " + genre;
                    
                    if (hasYear)
                        details += ", " + year;
                }

                    // Album is not specified. Use genre and year.

                else 
                    {
                        // Example without an album: genre "Rock" and year "1999" give "(Rock,
                        // 1999)", while a year alone gives "(1999)" because the comma depends on
                        // hasGenre.
                        if (hasGenre)
                            details += genre;
                        
                        if (hasYear)
                            details += (hasGenre ? ", " : "") + year;
                    }

                if (hasAlbum || hasGenre || hasYear)
                    details += ")";

                if (details.length() > 0)
                    result += " " + details;

                // A linked item's URI follows the text after a space, so the shared text also
                // carries the track's address.
                if (audioItem.hasLink())
                    result = (result.length() > 0 ? result + " " : result) + audioItem.uri;
            }
            
            else 
            {
                // An item with neither title nor URI yields an empty string, which callers replace
                // with the activity title.
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
                    result = audioItem.uri;
            }
        }

        // Only a text goes through the listening_to format string; an empty one stays empty.
        if (result.length() > 0)
            result = getString(R.string.listening_to, result);
        
        return result;
    }

    /**
     * Looked up lazily by onCreate and updatePlayPauseButtons.
     */
    private ImageButton pauseButton;

    /**
     * Position of this class in the activity_000_classes array, computed once in onCreate and used
     * to get the activity title for the sharing fallback.
     */
    int activityIndex = -1;         // -1 means we haven't read it yet.
    
    /**
     * The refresh menu item; null until onCreateOptionsMenu runs and whenever refresh is not
     * offered, in which case the spinner methods only change progressActive.
     */
    private MenuItem refreshItem;
    
    private boolean progressActive;         // Set TRUE to cause refresh spinner to start in onCreateOptionsMenu.
    
    /**
     * Set in onCreate when the playlist is expandable and saved across recreation, because
     * onCreateOptionsMenu decides from it whether to keep the refresh item.
     */
    private boolean needRefresh;            // Set FALSE if no refresh icon is needed for this activity.
    
    /**
     * True while the track-info dialog is to be shown; its OK button and cancel clear it, and it
     * is saved so onCreate can tell that a track-info dialog is being restored.
     */
    boolean showingTrackInfo;
    
    private Playlist playlist;
    
    /**
     * The URI of the live stream whose status lookup failed last, compared by isChangedStreamUri.
     * It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastFailedStreamUri;
    
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    
    /**
     * True when the list comes from the playlist manager instead of fixed resources; it decides
     * whether onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * Cached view references; onStop clears seekBar and trackTitle so they are looked up again
     * after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView trackTitle;

    /**
     * Inflated once in onCreateDialog and filled by onPrepareDialog each time the dialog is shown.
     */
    private View trackInfoView;
    
    /**
     * Scroll offset of the info dialog's text; read from the view in onSaveInstanceState and
     * applied again by onPrepareDialog.
     */
    int trackInfoScrollY;
    
    /**
     * Text for the info dialog's rows, written by showTrackInfo, clearTrackInfo and the lookup
     * listeners and saved across recreation; a null or empty value hides its row.
     */
    String trackInfoTitle,
           trackInfoAlbum,
           trackInfoArtist,
           trackInfoYear,
           trackInfoShoutcast,
           trackInfoDescription;
    
    /**
     * The item whose info is being fetched; non-null while a lookup is pending, and saved as a
     * Parcelable so a recreated activity can run the lookup again.
     */
    AudioItem trackInfoItem;
    
    protected RecyclerView recyclerView;
    
    protected LinearLayoutManager layoutManager;

    /**
     * Each of these flags gates its entry in the track context menu and again the matching branch
     * in onContextItemSelected.
     */
    private boolean alarmEnabled = true;
    
    /**
     * When true, track 0 is played once the service and the playlist are both present; onCreate
     * clears it.
     */
    private boolean autoPlayPending;
    
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; consumed by
     * refreshList or onServiceConnected, whichever first finds both the service and the list.
     */
    private int autoPlayTrack = -1;
    
    private AudioCacheService audioCacheService;
    
    private boolean cacheBound;
    
    /**
     * Created anew on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    
    /**
     * Cleared when the cache service disconnects.
     */
    private Playlist.Storage pendingLoader;
    
    /**
     * Track index and request code of a ringtone request that waits for a permission, -1 meaning
     * none. They live in fields because the answer arrives later through a dialog,
     * onActivityResult or onRequestPermissionsResult.
     */
    private int pendingTrackIndex = -1;
    
    private int permissionRequestCode = -1;
    
    private int toolbarColor;
    
    /**
     * One Toast is reused, so a new mode message replaces the previous one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    
    /**
     * Start values only; applyThemeColors at the end of onCreate replaces both before the
     * indicators are tinted by mode.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    
    /**
     * Obtained from the binder in onServiceConnected; it stays set after a disconnect and is
     * cleared in onDestroy.
     */
    private AudioService audioService;

    /**
     * serviceBound turns true when the connection arrives. serviceBinding is true from bindService
     * until onStop, so onStart does not bind twice and onStop also unbinds a connection that has
     * not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    
    private boolean shareEnabled = true;
    
    private boolean shareAsAction = true;
    
    private boolean ringtoneEnabled = true;
    
    private boolean notificationEnabled = true;
    
    /**
     * Non-null exactly while registered: onStart creates and registers each one, onStop
     * unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    private static boolean enabledFlag = true;
    
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Visibility that the next blinker run gives the current-time text.
     */
    private boolean blinkVisible = false;

    /**
     * The last title passed to setTrackTitle, saved across recreation. Several checks compare it
     * with the no-track string to tell whether a real title is shown.
     */
    private String statusText;

    /**
     * The running metadata lookup; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    
    private LocalBroadcastManager localBroadcastManager;

    private ImageButton playButton;

    /**
     * Created with the activity on the main thread; lookup results are posted through it so the
     * dialog changes run there, after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Each run flips the current-time text between visible and invisible; startBlinking posts it,
     * and stopBlinking removes it and leaves the text visible.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrent != null)
            {
                if (blinkVisible)
                    timeCurrent.setVisibility(View.VISIBLE);
                else timeCurrent.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });
    
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    
    /**
     * Maps the ringtone, notification and alarm types to a label. Any other value throws, so
     * callers may pass only those three; request code 3 becomes TYPE_ALARM before it reaches here.
     */
    private String getRingtoneTypeName(int type)
    {
        String result = null;
        
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                
                result = getString(R.string.ringtone);
                
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                
                result = getString(R.string.notification_sound);

                break;
                
            case RingtoneManager.TYPE_ALARM:
                
                result = getString(R.string.alarm_sound);
                
                break;

            default:
                
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return result;
    }
    
    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
     * not a live stream and, for a ringtone, that the device has telephony; the first failed check
     * shows a toast and nothing starts. Read-only storage is refused here, unlike in
     * CacheSyncTask.
     */
    private void startSetRingtoneService(int position, int ringtoneType)
    {
        final String state = Environment.getExternalStorageState();
        
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem selectedItem = null;
                
                // getItem is only called for an index the list accepts, so a stale index from the
                // context menu ends in the could-not-get toast below.
                if (playlist.isValidIndex(position))
                    selectedItem = playlist.getItem(position);
                
                if (selectedItem != null)
                {
                    if (selectedItem.trackType.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    
                    else 
                        {
                            // Notification and alarm sounds may still be set without telephony;
                            // only the ringtone type needs a phone.
                            if (!hasTelephony() && 
                                (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                                    Toast.makeText(this, 
                                                   R.string.unable_to_set_ringtone_on_wifi, 
                                                   Toast.LENGTH_LONG).show();

                            // Start a service to download and set the ringtone
                            
                            else 
                                {
                                    // SetRingtoneService receives the item, the playlist folder
                                    // and the RingtoneManager type; it reports back through the
                                    // RINGTONE_SET and ERROR broadcasts.
                                    Intent intent = new Intent(this, SetRingtoneService.class);
                                    
                                    intent.putExtra("com.brireno.carinsuranceclaim.SetRingtoneService.AUDIO_ITEM", selectedItem);
                                    
                                    intent.putExtra("com.brireno.carinsuranceclaim.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                                    
                                    intent.putExtra("com.brireno.carinsuranceclaim.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                                    
                                    startService(intent);
                                }
                        }
                }
                
                else 
                    Toast.makeText(this, 
                            R.string.error_could_not_get_selected_item, 
                            Toast.LENGTH_LONG).show();
            }
            
            else Toast.makeText(this, 
                               R.string.error_no_playlist, 
                               Toast.LENGTH_LONG).show();
        }
        
        // The storage might have been removed in the meantime.
        
        else 
            Toast.makeText(this, 
                           getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 
                           Toast.LENGTH_LONG).show();
    }

    /**
     * Makes index current in the local list, hands the list to the service and starts the
     * service's play action for that index. If the service is not yet bound it binds, and the
     * connection then calls updateControls; otherwise updateControls runs at once.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        
        // The adapter is the AudioListAdapter created by refreshList; before one is set the lookup
        // finds nothing and no play request is sent.
        AudioListAdapter adapter = (AudioListAdapter )recyclerView.getAdapter();
        
        AudioItem item = null;
        
        if ((adapter != null) && (adapter.playlist != null))
            item = adapter.playlist.getItem(index);
        
        // Nothing is sent when the adapter has no list, the index has no item or no service is
        // held.
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            
            audioService.retryCount = 0;

            audioService.setAutoResume(false);
            
            // The intent uses the bound service's own play action and class, so it reaches that
            // running service together with the TRACK_INDEX extra.
            Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            svcIntent.putExtra("com.brireno.carinsuranceclaim.extra.TRACK_INDEX", index);
            
            startService(svcIntent);
            
            // Clearing trackTitle makes updateControls write the service's now-playing text even
            // if another title is shown; setTrackTitle looks the view up again.
            trackTitle = null;
            
            if (!serviceBound)
            {
                serviceBinding = true;
                
                bindService(svcIntent, serviceConnection, BIND_AUTO_CREATE);
            }
            
            else 
                updateControls();          // Calls setTrackTitle as well.
        }
    }
  
    /**
     * On connection the activity and the service settle on one playlist object, the controls and
     * indicators are refreshed, and a pending auto-play runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) 
        {
            audioService = (AudioService )
                    ((ServiceBinder )serviceBinder).service.get();

            serviceBound = true;
            
            updateControls();

            // If the audio player is actually paused, start the blinker.
            
            if ((audioService != null) && (isPlayingThisPlaylist()) &&
                (audioService.getState() == AudioService.PlayerState.Paused))
                startBlinking();
                    
            // Find out what the service is playing.

            if ((playlist != null) && (audioService != null))
            {
                Playlist currentPlaylist = audioService.getPlaylist();
            
                // A non-empty service list that matches ours replaces our object, so activity and
                // service share one list with one current index and shuffle order; a non-matching
                // one is left alone. An empty or missing service list is replaced by ours.
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0))
                {
                    if (playlist.isSameAs(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        
                        audioService.retryCount = 0;
                        
                        audioService.setAutoResume(false);
                        
                        AudioListAdapter adapter = (AudioListAdapter )recyclerView.getAdapter();
                        
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }
                
                else
                {    
                    audioService.setPlaylist(playlist);
                
                    audioService.retryCount = 0;
                    
                    audioService.setAutoResume(false);
                }
                
                // An explicit auto-play track takes precedence over the pending play of track 0,
                // and both requests are consumed here.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    
                    autoPlayPending = false;
                }

                else if (autoPlayPending)
                {
                    playTrack(0);
                    
                    autoPlayPending = false;
                }
            }
            
            // Indicators are set after the list is settled, since getShuffleMode and getRepeatMode
            // may fall back to the list or the service.
            updateShuffleIndicator(getShuffleMode());
            
            updateRepeatIndicator(getRepeatMode());
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) 
        {
            // Only the flag changes; audioService stays set until onDestroy.
            serviceBound = false;
        }
    };
    
 
  /**
   * On connection the cache service is pointed at this cache file, an older per-activity file is
   * merged in, and a CacheSyncTask brings the entries in line with the list.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() 
  {
      @Override
      public void onServiceConnected(ComponentName className, IBinder serviceBinder) 
      {
          final String cacheFileName = "audio_cache.dat";
          
          audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).service.get();

          cacheBound = true;
          
          if (cacheFileName.length() > 0)
          {
              // When the service already has a map for another file, that map is stored under the
              // old name and written out before switching, so its entries are kept; a service with
              // no current file name or no map simply switches.
              if (audioCacheService.cacheMap != null)
              {
                  if (!cacheFileName.equals(audioCacheService.currentFilename))
                  {
                      if ((audioCacheService.currentFilename == null) ||
                          (audioCacheService.currentFilename.length() <= 0))
                          
                          audioCacheService.setCurrentFile(cacheFileName, true);
                      
                      else 
                          {
                              AudioCacheService.putCacheMap(audioCacheService.currentFilename, audioCacheService.cacheMap);
                              
                              audioCacheService.saveToCache(audioCacheService.currentFilename);
                              
                              audioCacheService.setCurrentFile(cacheFileName, false);
                          }
                  }
              }
              
              else audioCacheService.setCurrentFile(cacheFileName, false);
          }

          // Now merge any old cache file of this activity.
          
          final String oldFilename = "Audio532846_cache.dat";

          if (oldFilename.length() > 0)
          {
              // Skipped once the service has marked the old file as not found, so the loader is
              // not started again on every connection.
              if (!AudioCacheService.isMarkedNotFound(audioCacheService, oldFilename))
              {
                  if (!oldFilename.equals(audioCacheService.currentFilename))
                  {
                      // The cache loader loads, merges and deletes the old file.

                      Intent loadIntent = new Intent(audioCacheService, AudioCacheLoader.class);

                      loadIntent.putExtra("com.brireno.carinsuranceclaim.extra.FILENAME", oldFilename);

                      loadIntent.putExtra("com.brireno.carinsuranceclaim.extra.MERGE_AND_DELETE", true);

                      audioCacheService.startService(loadIntent);
                  }
              }
          }

          // A new task is needed each time because an AsyncTask instance can execute only once;
          // onStop cancels it.
          cacheTask = new CacheSyncTask();

          cacheTask.activity = Audio532846.this;

          cacheTask.execute();
      }
      
      @Override
      public void onServiceDisconnected(ComponentName className) 
      {
          // Only the bound flag and the pending loader are reset; audioCacheService keeps its last
          // value.
          cacheBound = false;

          pendingLoader = null;
      }

  };
  
  /**
   * Updates the seek bar and time text every second. It posts itself again only while the service
   * is playing, so a pause or stop ends the loop until updateControls starts it again.
   */
  private Runnable progressUpdater = new Runnable() 
  {
      @Override
      public void run() 
      {
          if ((audioService != null) && (seekBar != null))
          {
              // A position of -1 means none is known, and the time text then shows "0:00".
              int seekPosition = audioService.getPosition();

              if (seekPosition != -1)
              {
                  seekBar.setProgress(seekPosition);

                  setCurrentTimeText(TimeFormatter.format(seekPosition));
              }   

              else 
                  {
                      seekBar.setProgress(seekPosition);

                      setCurrentTimeText("0:00");
                  }

              // If we're still playing, repeat progress runnable after a second.

              if (audioService.isPlaying())
              {
                  seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
              }
          }
      }
  };
    
    @Override
    public void onTrackSelected(int index)
    {
        // Negative indexes, such as an adapter's no-position value, are ignored.
        if (index < 0)
            return;

        playTrack(index);
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // Every item id is the track position so onContextItemSelected can find the track. The
        // info entry appears only for a real item and the ringtone entry only on devices with
        // telephony.
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(TRACK_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            }

            else menu.setHeaderTitle(R.string.audio_context_menu_title);
            
            // Ringtones need a phone.

            if (ringtoneEnabled)
            {
                if (hasTelephony())
                    menu.add(RINGTONE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationEnabled)
                menu.add(NOTIFICATION_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            
            if (alarmEnabled)
                menu.add(ALARM_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            
            if (shareEnabled)
                menu.add(SHARE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            
        }
    }
    
    /**
     * True only for a non-null URI that differs from lastFailedStreamUri. Null always gives false.
     */
    private boolean isChangedStreamUri(String uri)
    {
        boolean result = false;
        
        if (uri != null)
            result = !uri.equals(lastFailedStreamUri);

        return result;
    }
    
    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, which become
     * RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. The same codes come back
     * in onRequestPermissionsResult, which relies on the pending index stored here.
     */
    private void requestStoragePermission(final int requestCode, int trackIndex)
    {
        boolean needPermission = false;
        
        // Stored before anything else so the rationale dialog and onRequestPermissionsResult can
        // finish the request later with the same code and track.
        permissionRequestCode = requestCode;
        
        pendingTrackIndex = trackIndex;
        
        if ((ContextCompat.checkSelfPermission(this, 
                              Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
                                  PackageManager.PERMISSION_GRANTED))
                    needPermission = true;
        
        if (!needPermission)                                // If we have the permission. 
        {                                                   // Do it now.
            // With the permission already held the sound is set at once, and the pending values
            // are cleared afterwards.
            switch (requestCode)
            {
                case 1:

                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);

                    break;

                case 2:

                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);

                    break;

                case 3:

                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);

                    break;

                default:

                    break;
            }
            
            permissionRequestCode = -1;
            
            pendingTrackIndex = -1;
        }
        
        else 
        {
            // When a rationale is due, a confirm dialog comes first and its OK button asks the
            // system; otherwise the system is asked directly. Either way the answer arrives in
            // onRequestPermissionsResult with the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE))          
            {
                String message = getString(R.string.file_save_permission_request);  
                
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(
                            DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                // If yes, Request for permission now

                                ActivityCompat.requestPermissions(Audio532846.this,
                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                      permissionRequestCode);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                // If no, just dismiss it.

                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                
                                break;

                            default:

                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                
                                break;
                        }
                    }
                };
                
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                    
                };
                
                showConfirmDialog(message, listener, cancelListener);
            }

            else ActivityCompat.requestPermissions(
                    this, 
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                    requestCode);    
        }
    }

    /**
     * Called only when canWriteSettings is false, which happens on Android 6.0 and later. A
     * confirm dialog leads to the system screen for this app, and onActivityResult continues with
     * the storage permission afterwards; declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        
        pendingTrackIndex = trackIndex;
        
        String message = getString(R.string.write_settings_permission_request);  
        
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(
                    DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:

                        // If yes, Request for permission now

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's own package, so the screen opens on this
                        // app's setting.
                        intent.setData(Uri.parse("package:com.brireno.carinsuranceclaim"));
                        // onActivityResult ignores the result code for this request and calls
                        // canWriteSettings instead.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                        // If no, just dismiss it.

                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        
                        break;

                    default:

                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        
                        break;
                }
            }
        };
        
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
            
        };
        
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; back or an
     * outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener);
        
        builder.setNegativeButton(android.R.string.cancel, listener);

        builder.setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio532846_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Same array that onCreate searches to compute activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Parent navigation is offered only when the theme checker accepts this activity for
        // "material".
        return themeChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is pending, the
     * flow moves on to the storage permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                // Was there something pending?
                
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            
            else 
                {
                    permissionRequestCode = -1;
                    
                    pendingTrackIndex = -1;
                }
        }
        
        // Every result, this one included, also goes to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() 
    {
        super.onBackPressed();        
    }
    
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this activity's list to the service and plays the list's current
                    // index, taking the service over even when it was playing another list.
                    audioService.setPlaylist(playlist);
                    
                    audioService.retryCount = 0;
                                        
                    Intent svcIntent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());

                    int currentTrack = 0;

                    if (playlist != null)
                        currentTrack = playlist.getCurrentIndex();

                    svcIntent.putExtra("com.brireno.carinsuranceclaim.extra.TRACK_INDEX", currentTrack);

                    svcIntent.putExtra("com.brireno.carinsuranceclaim.extra.PLAYER_TYPE", 0);

                    startService(svcIntent);
                }
            }
            
            else if (id == R.id.pause)
            {
                // Pause and stop go to the service whichever list it is playing.
                if (audioService != null)
                {
                    Intent svcIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(svcIntent);
                }
            }
            
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent svcIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());

                    startService(svcIntent);
                }
            }
            
            else if (id == R.id.prev)
            {
                // With the service on this list the service moves to the previous track; otherwise
                // only the local list's current index moves and the rows are redrawn, without
                // playing anything.
                if (isPlayingThisPlaylist())
                {
                    Intent svcIntent = new Intent(
                            audioService.getPrevAction(), null, this, audioService.getClass());

                    startService(svcIntent);
                }
                
                else if (playlist != null)
                {
                    playlist.previous();
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent svcIntent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());

                    startService(svcIntent);
                }
                
                else if (playlist != null)
                {
                    // MANUAL marks this as a user step, in the same way as the service's next
                    // action.
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE, and the toast text says which one is now
                // active.
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                
                if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL)
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                
                else setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
             
                switch (repeatMode)
                {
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
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
        // Example: choosing the notification entry on row 4 arrives as group 2 and id 4, which
        // becomes requestStoragePermission(2, 4), or requestWriteSettingsPermission(2, 4) when
        // settings are not writable. An id of -1 goes straight to the base class.
        int id = item.getItemId();
        
        if (id != -1)
        {
            int groupId = item.getGroupId();
            
            switch (groupId)
            {
                case TRACK_MENU_GROUP_ID:
                    
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(id);
                        
                        if (selectedItem != null)
                        {
                            trackInfoItem = selectedItem;
                            
                            // Showing the progress dialog runs onPrepareDialog, which starts the
                            // lookup for trackInfoItem.
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    
                    break;
                    
                case RINGTONE_MENU_GROUP_ID:
                    
                    if (ringtoneEnabled)
                    {
                        // The write-settings step comes first when it is needed; the storage step
                        // then follows from onActivityResult.
                        if (canWriteSettings())
                            requestStoragePermission(1, id);
                        
                        else requestWriteSettingsPermission(1, id);
                    }
                    
                    break;
                    
                case NOTIFICATION_MENU_GROUP_ID:

                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(2, id);
                        
                        else requestWriteSettingsPermission(2, id);
                    }

                    break;
                    
                case ALARM_MENU_GROUP_ID:
                    
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(3, id);
                        
                        else requestWriteSettingsPermission(3, id);
                    }
                    
                    break;
                    
                case SHARE_MENU_GROUP_ID:
                    
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;
                        
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            
                            if (audioItem != null)
                            {
                                // describeItem already applies the listening_to format, so only
                                // the fallback is formatted here.
                                String trackTitle = describeItem(audioItem);

                                // If the track title is empty, use the activity title instead.

                                if (trackTitle.length() == 0)
                                    trackTitle = getString(
                                            R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            }

                            else Toast.makeText(this, 
                                           R.string.error_could_not_get_selected_item, 
                                           Toast.LENGTH_LONG).show();
                        }
                        
                        else Toast.makeText(this, 
                                       R.string.error_no_playlist, 
                                       Toast.LENGTH_LONG).show();
                        
                        if (sendIntent != null) 
                            startActivity(sendIntent);
                    }
                    
                    break;

                case 11:                        // Download, then play.

                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(id);
                        
                        if ((selectedItem != null) && selectedItem.isCacheable() && (!selectedItem.trackType.isLiveStream()))
                        {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so the platform does not return an earlier
                            // PendingIntent with old extras for an equal intent.
                            int autoPlayIntentRequestCode = RequestCodes.next();

                            String titleString = selectedItem.title;

                            Intent playIntent = new Intent(
                                    "com.brireno.carinsuranceclaim.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);

                            playIntent.putExtra("com.brireno.carinsuranceclaim.extra.TRACK_INDEX", id);

                            playIntent.putExtra("com.brireno.carinsuranceclaim.extra.PLAYER_TYPE", 0);

                            playIntent.putExtra("com.brireno.carinsuranceclaim.extra.PLAYLIST_ID", playlist.id);

                            playIntent.putExtra("com.brireno.carinsuranceclaim.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio532846_PlaylistManager.getActionPrefix());

                            // The title is attached only when the item has a non-empty one.
                            if ((titleString != null) && (!titleString.isEmpty()))
                                playIntent.putExtra("com.brireno.carinsuranceclaim.extra.TITLE", titleString);

                            // Lets the service load the playlist if it has to.

                            Intent loadIntent = Audio532846_PlaylistManager.createLoadIntent(
                                    this, 
                                    "Audio532846_playlist.json");

                            // Wrapped in a PendingIntent so another component can start the
                            // manager with this load request later.
                            playIntent.putExtra("com.brireno.carinsuranceclaim.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // Run when the download is complete.

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, 
                                    autoPlayIntentRequestCode,
                                    playIntent, 
                                    0);

                            if (autoPlayIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    // When the cache service is not bound, the same request
                                    // reaches it as a DOWNLOAD intent carrying the FROM_URI,
                                    // AUTOPLAY and AUTOPLAY_INTENT extras.
                                    audioCacheService.download(selectedItem.uri, false, 
                                                               true, autoPlayIntent);
                                }

                                else
                                    {
                                        Intent cacheIntent = new Intent(
                                                "com.brireno.carinsuranceclaim.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                        cacheIntent.putExtra("com.brireno.carinsuranceclaim.extra.FROM_URI", selectedItem.uri);

                                        cacheIntent.putExtra("com.brireno.carinsuranceclaim.extra.AUTOPLAY", true);

                                        cacheIntent.putExtra("com.brireno.carinsuranceclaim.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                        startService(cacheIntent);
                                    }
                            }

                            else Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    
                    break;

                case 12:                        // Download.

                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(id);

                        if ((selectedItem != null) && selectedItem.isCacheable() && (!selectedItem.trackType.isLiveStream()))
                        {
                            if (audioCacheService != null)
                            {
                                // A plain download with no follow-up play; the unbound path sends
                                // AUTOPLAY false.
                                audioCacheService.downloadItem(selectedItem.uri);
                            }

                            else
                                {
                                    Intent cacheIntent = new Intent(
                                            "com.brireno.carinsuranceclaim.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    cacheIntent.putExtra("com.brireno.carinsuranceclaim.extra.FROM_URI", selectedItem.uri);

                                    cacheIntent.putExtra("com.brireno.carinsuranceclaim.extra.AUTOPLAY", false);

                                    startService(cacheIntent);
                                }
                        }
                    }

                    break;

                case 13:                        // Cancel a queued or running download.

                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem selectedItem = playlist.getItem(id);

                        if (selectedItem != null)
                        {
                            String sourceUri = selectedItem.uri;

                            // Only entries still QUEUED or DOWNLOADING are cancelled;
                            // FileDownloader receives the URI, the time of the request and the
                            // current cache file name.
                            if ((audioCacheService.cacheMap != null) && (sourceUri != null) && (sourceUri.length() > 0))
                            {
                                CacheItem.State cacheState = audioCacheService.cacheMap.getState(sourceUri);

                                if ((cacheState == CacheItem.State.QUEUED) || (cacheState == CacheItem.State.DOWNLOADING))
                                {
                                    Intent cancelIntent = new Intent(
                                            "com.brireno.carinsuranceclaim.FileDownloader.action.CANCEL",
                                            null, audioCacheService.getApplicationContext(), FileDownloader.class);

                                    cancelIntent.putExtra("com.brireno.carinsuranceclaim.extra.FROM_URI", sourceUri);

                                    cancelIntent.putExtra("com.brireno.carinsuranceclaim.extra.TIMESTAMP",
                                            System.currentTimeMillis());

                                    cancelIntent.putExtra("com.brireno.carinsuranceclaim.extra.AUDIO_CACHE_FILENAME",
                                            audioCacheService.currentFilename);

                                    audioCacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }

                    break;

                case 14:                        // Play.
                case 15:

                    // Both groups play the chosen track through playTrack.
                    playTrack(id);

                    break;

                case 16:                        // Pause.

                    // Acts only when the service holds this list and the chosen row is its current
                    // track; any other row is ignored.
                    if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id))
                    {
                        audioService.retryCount = 0;

                        audioService.setAutoResume(false);

                        Intent svcIntent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(svcIntent);
                    }

                    break;

                case 17:                        // Stop.

                    if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id))
                    {
                        audioService.retryCount = 0;

                        audioService.setAutoResume(false);

                        Intent svcIntent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());

                        startService(svcIntent);
                    }

                    break;

                case 18:                        // Back to the start of the track.

                    // For the current track the service seeks to 0 and the saved progress is
                    // reset; for any other track only the saved progress is reset, which needs the
                    // cache service.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean changed = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id))
                        {
                            audioService.retryCount = 0;

                            audioService.setAutoResume(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getSource(id), 0);

                            changed = true;
                        }

                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getSource(id), 0);

                            changed = true;
                        }

                        // The rows are redrawn only when a progress value actually changed.
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;

                case 19:                        // Delete from the cache.
                    
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(id);
                        
                        if (selectedItem != null)
                        {
                            // When unbound, the deletion reaches the cache service as a DELETE
                            // intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(selectedItem.uri);
                            }

                            else
                                {
                                    Intent cacheIntent = new Intent("com.brireno.carinsuranceclaim.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra("com.brireno.carinsuranceclaim.extra.FROM_URI", selectedItem.uri);

                                    startService(cacheIntent);
                                }
                        }
                    }
                    
                    break;
                    
                default:
                    
                    return super.onContextItemSelected(item);
            }

            // Every handled group consumes the event.
            return true;
        }
        
        return super.onContextItemSelected(item);
    }
    

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters here: the controls and list view exist before saved state is applied, and
        // the playlist source is chosen last, because refreshList needs the recycler and its
        // layout manager.
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio532846_activity_title);

        
        // See if we have any music controls.
        
        ViewStub musicControls = findViewById(R.id.music_controls);
        
        // If there are music controls, inflate that layout.

        if (musicControls != null)
        {
            // The stub is inflated with the music_controls layout; NO_ID lets the inflated root
            // keep the id from its own layout.
            musicControls.setLayoutResource(R.layout.music_controls);
            
            musicControls.setInflatedId(View.NO_ID);
            
            View musicView = musicControls.inflate();
            
            if (musicView == null)
                 musicControls.setVisibility(View.GONE);
        }
        
        if (playButton == null)
            playButton = findViewById(R.id.play);
        
        if (playButton != null)
            playButton.setOnClickListener(this);
        
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        
        ImageButton nextButton = findViewById(R.id.next);
        
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);
        
        // Set up a reference to the RecyclerView.
        
        recyclerView = findViewById(R.id.recycler);
        
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);                      // Using vertical scrolling.

        recyclerView.setLayoutManager(layoutManager);
        
        // Example: with "Main" and "Audio532846" in the array, the package prefix plus each short
        // name is compared with this class's name and the match at position 1 is stored. With no
        // match the loop leaves i equal to the length, which becomes -1.
        if (activityIndex == -1)
        {
            String[] activities = getResources().getStringArray(R.array.activity_000_classes);
            String currentActivity = this.getClass().getName();
            String prefix = this.getPackageName() + ".";
            
            int i;
            
            for (i = 0; i < activities.length; ++i)
            {
                String shortName = activities[i];
                
                String fullName = prefix + shortName;
                
                if (currentActivity.equals(fullName))
                    break;
            }
            
            if (i == activities.length)
                i = -1;                                 // Not found.
            
            activityIndex = i;
        }
        
        boolean gettingTrackInfo = false;
        
        // These values exist only after a configuration change.
        
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            
            // A saved item means a lookup was running when the activity went away; together with
            // showingTrackInfo it marks this start as a track-info restore rather than a normal
            // startup.
            gettingTrackInfo = showingTrackInfo || (trackInfoItem != null);
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = 
                    savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            
            // Restores the shown title text before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);

            // The spinner state comes back as a flag because the menu item does not exist yet;
            // onCreateOptionsMenu starts the spinner.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            
            needRefresh =
                    savedInstanceState.getBoolean(
                            "NeedRefreshAction");
            
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }    
        
        Intent intent = getIntent();
        
        if (intent != null)
        {
            // A missing extra gives -1, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        
        autoPlayPending = false;
        
        // Don't change the display if the list is being loaded already.
        
        if (!Audio532846_PlaylistManager.isLoading(this))
        {
            // An expandable list is loaded by the manager with a maximum age of one day on a
            // normal startup and 0 when a track-info dialog is being restored; the answer arrives
            // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            playlistExpandable = Playlist.isExpandable(this);
                                    
            if (playlistExpandable)
            {
                needRefresh = true;
                
                long maxAge = 0L;
                
                if (!showingTrackInfo && !gettingTrackInfo)         // A normal startup.
                    maxAge = DateUtils.DAY_IN_MILLIS;
                
                loadPlaylist(maxAge);
            }
            
            else 
            {
                // A fixed list is built from the four parallel resource arrays with the stored
                // modes and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                
                builder.name = "Audio532846/playlist_973810_781143_532846";
                
                builder.source = Playlist.Builder.Source.RESOURCES;
                
                final Resources res = getResources();
         
                builder.setTracks(res.getStringArray(R.array.Audio532846_track_files), 
                          res.getStringArray(R.array.Audio532846_track_titles),
                          res.getStringArray(R.array.Audio532846_track_descriptions),
                          res.getStringArray(R.array.Audio532846_track_types));
                
                builder.type = Playlist.Type.AUTOMATIC; 
                
                builder.playlistMode = getShuffleMode();
                
                builder.repeatMode = getRepeatMode(); 
                
                builder.ownerClassName = this.getClass().getName();
                
                playlist = builder.build();
                
                refreshList();
            }
        }
        
        else 
        {
            // With a load already running the list will arrive by broadcast. A fresh start
            // computes the flags here while a restore keeps its saved ones, and a running
            // expansion gets its spinner back.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this);
            }

            if (Audio532846_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        
        
        // The volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Set up advert(s)
        
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager )getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Built once as a managed dialog; onPrepareDialog fills the rows each time it is
            // shown, and both OK and cancel clear showingTrackInfo.
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);

                return builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                            
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                            
                        })
                        .create();
            }
              
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog progress = new ProgressDialog(this);
                
                progress.setMessage(getString(R.string.getting_track_info));
                
                progress.setIndeterminate(true);
                
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() 
                {
                  @Override
                  public void onCancel(DialogInterface dialog) 
                  {
                      // Cancelling stops the running lookup, forgets its item and removes the
                      // managed dialog; a cancel after the lookup has ended finds infoTask null
                      // and does nothing.
                      if (infoTask != null)
                      {
                          infoTask.cancel(true);
                          
                          infoTask = null;
                          
                          trackInfoItem = null;
                          
                          removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                      }
                  }
                });
                
                return progress;
            }
    
            default:
                
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // Share becomes an always-visible action with its icon, or is removed entirely when
        // shareAsAction is off.
        if (shareAsAction)
        {
            MenuItem share = menu.findItem(R.id.share);
            
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        
        else menu.removeItem(R.id.share);
        
        // The refresh item is kept only when needRefresh is set, and a spinner requested earlier
        // starts now that the item exists.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            
            if (progressActive)
                startRefreshSpinner();          // Can't actually do this until the item exists.
        }
        
        else 
            {
                refreshItem = null;
                
                menu.removeItem(R.id.refresh);
            }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onDestroy()
    {
        // A running lookup is cancelled, and the references to it, its item and the service are
        // dropped.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            
            infoTask = null;
        }
        
        trackInfoItem = null;
        
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        
        // handled stays false for the two shuffle items, so they also reach the base class, whose
        // answer is returned.
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
               
               // Scrolls to the local list's current index only while the service holds this list
               // and has a current item.
               if (isPlayingThisPlaylist() && (audioService.getCurrentItem() != null) && (layoutManager != null))
                   layoutManager.scrollToPosition(playlist.getCurrentIndex());
               
               else Toast.makeText(this, 
                                   R.string.no_current_track,
                                   Toast.LENGTH_LONG).show();
               
               handled = true;
               
               break;
               
            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);

                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);

                break;

            case R.id.repeat_mode_off:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }

                break;

            case R.id.share:
                
                String trackTitle = "";
                
                // With a prepared track the share text is the now-playing text plus the track's
                // link. Otherwise the local list's current item is described, and an empty result
                // falls back to the activity title.
                if ((audioService != null) && (audioService.isPrepared()))
                {
                    String title = audioService.getNowPlayingText();
                    
                    if ((title != null) && (title.length() > 0) && 
                        (!title.equals(getString(R.string.no_track))))
                        trackTitle = getString(R.string.listening_to, title);
                    
                    AudioItem trackItem = audioService.getCurrentItem();
                    
                    boolean trackHasURI = (trackItem != null) && (trackItem.hasLink());
                    
                    if (trackHasURI)
                    {
                        if (trackTitle.length() > 0)
                            trackTitle += " ";
                        
                        trackTitle += trackItem.uri;
                    }
                }
                
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    trackTitle = describeItem(playlist.getCurrentItem());

                // If the track title is empty, use the activity title instead.

                if (trackTitle.length() == 0)
                    trackTitle = getString(
                            R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                
                sendIntent.setType("text/plain");
                    
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                
                startActivity(sendIntent);
                
                handled = true;
                
                break;

            case R.id.stop:

                // Stop playback.
                
                if (audioService != null)
                {
                    Intent svcIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());

                    startService(svcIntent);
                }
                
                handled = true;
                
                break;
            
            case R.id.refresh:
                
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // scroll back to it.
                saveListState();
                
                expandPlaylist();
                
                handled = true;
                
                break;
                
            default:
                
                break;
        }
        
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            
            return false;
        }
        
        return true;
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Saves scroll position, player state and current track to the activity's private
        // preferences.
        saveListState();
        
        configChanging = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_TRACK_INFO)
        {
            // Each of the five rows either shows its value or, when the value is empty, hides its
            // heading, line and text together; only the title row is always shown, with a fallback
            // text.
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                TextView controlTitle = trackInfoView.findViewById(R.id.title_text);

                if (controlTitle != null)
                {
                    if ((trackInfoTitle != null) &&
                        (trackInfoTitle.length() > 0))
                        controlTitle.setText(trackInfoTitle);

                    else controlTitle.setText(getString(R.string.track_has_no_title));
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView controlArtist = trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) &&
                    (trackInfoArtist.length() > 0))
                 {
                     if (artistHeader != null)
                         artistHeader.setVisibility(View.VISIBLE);
                     
                     if (artistLine != null)
                         artistLine.setVisibility(View.VISIBLE);
                     
                     if (controlArtist != null)
                     {
                         controlArtist.setText(trackInfoArtist);

                         controlArtist.setVisibility(View.VISIBLE);
                     }
                 }

                 else 
                     {
                         if (artistHeader != null)
                             artistHeader.setVisibility(View.GONE);
                         
                         if (artistLine != null)
                             artistLine.setVisibility(View.GONE);
                         
                         if (controlArtist != null)
                             controlArtist.setVisibility(View.GONE);
                     }
                 
                 View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                 View albumLine = trackInfoView.findViewById(R.id.album_line);
                 TextView controlAlbum = trackInfoView.findViewById(R.id.album_text);

                 if ((trackInfoAlbum != null) && 
                     (trackInfoAlbum.length() > 0))
                 {
                     if (albumHeader != null)
                         albumHeader.setVisibility(View.VISIBLE);
                     
                     if (albumLine != null)
                         albumLine.setVisibility(View.VISIBLE);
                     
                     if (controlAlbum != null)
                     {
                         controlAlbum.setText(trackInfoAlbum);

                         controlAlbum.setVisibility(View.VISIBLE);
                     }
                 }

                 else 
                     {
                         if (albumHeader != null)
                             albumHeader.setVisibility(View.GONE);
                         
                         if (albumLine != null)
                             albumLine.setVisibility(View.GONE);
                         
                         if (controlAlbum != null)
                             controlAlbum.setVisibility(View.GONE);
                     }
                 
                 View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                 View yearLine = trackInfoView.findViewById(R.id.year_line);
                 TextView controlYear = trackInfoView.findViewById(R.id.year_text);

                 if ((trackInfoYear != null) &&
                     (trackInfoYear.length() > 0))
                 {
                     if (yearHeader != null)
                         yearHeader.setVisibility(View.VISIBLE);
                     
                     if (yearLine != null)
                         yearLine.setVisibility(View.VISIBLE);
                     
                     if (controlYear != null)
                     {
                         controlYear.setText(trackInfoYear);

                         controlYear.setVisibility(View.VISIBLE);
                     }
                 }

                 else 
                     {
                         if (yearHeader != null)
                             yearHeader.setVisibility(View.GONE);
                         
                         if (yearLine != null)
                             yearLine.setVisibility(View.GONE);
                         
                         if (controlYear != null)
                             controlYear.setVisibility(View.GONE);
                     }
                 
                 View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                 View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                 TextView controlShoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
    
                 if ((trackInfoShoutcast != null) &&
                     (trackInfoShoutcast.length() > 0))
                 {
                     if (shoutcastHeader != null)
                         shoutcastHeader.setVisibility(View.VISIBLE);
                     
                     if (shoutcastLine != null)
                         shoutcastLine.setVisibility(View.VISIBLE);
                     
                     if (controlShoutcast != null)
                     {
                         controlShoutcast.setText(trackInfoShoutcast);

                         controlShoutcast.setVisibility(View.VISIBLE);
                     }
                 }

                 else 
                     {
                         if (shoutcastHeader != null)
                             shoutcastHeader.setVisibility(View.GONE);
                         
                         if (shoutcastLine != null)
                             shoutcastLine.setVisibility(View.GONE);
                         
                         if (controlShoutcast != null)
                             controlShoutcast.setVisibility(View.GONE);
                     }
                 
                 View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                 View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                 TextView controlDescription = trackInfoView.findViewById(R.id.description_text);

                 if ((trackInfoDescription != null) && 
                     (trackInfoDescription.length() > 0))
                 {
                     if (descriptionHeader != null)
                         descriptionHeader.setVisibility(View.VISIBLE);
                     
                     if (descriptionLine != null)
                         descriptionLine.setVisibility(View.VISIBLE);
                     
                     if (controlDescription != null)
                     {
                         controlDescription.setText(trackInfoDescription);

                         controlDescription.setVisibility(View.VISIBLE);
                         
                         // The scroll is posted so it runs after the dialog has laid out the new
                         // text.
                         final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                         
                         if (scrollView != null)
                             scrollView.post(new Runnable()
                             {
                                 @Override
                                 public void run() 
                                 {
                                     scrollView.scrollTo(0, trackInfoScrollY);
                                 }
                             });
                     }
                 }

                 else 
                     {
                         if (descriptionHeader != null)
                             descriptionHeader.setVisibility(View.GONE);
                         
                         if (descriptionLine != null)
                             descriptionLine.setVisibility(View.GONE);
                         
                         if (controlDescription != null)
                             controlDescription.setVisibility(View.GONE);
                     }
             }
        }

        else if (id == DIALOG_TRACK_INFO_PROGRESS)
        {
            // The item set by the context menu or restored in onCreate; when null there is nothing
            // to look up and the dialog is removed.
            final AudioItem selectedItem = trackInfoItem;
            
            if (selectedItem != null)
            {
                if (selectedItem.trackType.isLiveStream())                 // if it's a live stream.
                {
                    // A stream whose last lookup failed is not queried again, and its dialog shows
                    // empty metadata.
                    if (isChangedStreamUri(selectedItem.uri))
                    {
                        trackInfoItem = selectedItem;
                        
                        TrackInfoTask.Listener listener = new StreamInfoListener(this, selectedItem);
                        
                        // Load the metadata of the stream.
                        
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);                        
                            
                        infoTask = task;
                        
                        task.execute(selectedItem.uri);
                    }
                    
                    else showTrackInfo(selectedItem, StreamMetadata.empty());
                }
                
                else 
                {
                    trackInfoItem = selectedItem;
                    
                    TrackMetadataListener listener = new FileInfoListener(this, selectedItem);
                    
                    // Assets are read through a file descriptor from the asset manager, while
                    // other URIs go to MediaMetadataTask.
                    if (selectedItem.isAsset())                      // If it's an asset.
                    {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        
                        infoTask = task;
                        
                        try
                        {
                            String fileUri = selectedItem.uri;
                            
                            // Assets are looked up under the playlist folder when one is set.
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            // A recreated screen may still be loading its list; the manager holds it.
                            Playlist assetList = (playlist != null) ? playlist : Audio532846_PlaylistManager.getCurrentPlaylist();
                            String assetFolder = (assetList != null) ? assetList.folder : null;
                            
                            if ((assetFolder != null) && !"".equals(assetFolder))
                                fileUri = assetFolder + "/" + fileUri;
                            
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(fileUri);

                            task.execute(assetDescriptor);
                        } 
                        
                        catch (IOException ex)
                        {
                            // An asset that cannot be opened ends the lookup; TrackInfoFailed is
                            // posted so the dialog change runs after this prepare call returns.
                            ex.printStackTrace();
                            
                            infoTask = null;
                            
                            trackInfoItem = null;
                            
                            if (handler != null)
                                handler.post(new TrackInfoFailed(this));
                        }                        
                    }
                    
                    // An item without a URI has nothing to read.
                    else if ((selectedItem.uri == null) || (selectedItem.uri.length() == 0))
                    {
                        // Posted like the failure case, so the dialog change happens after
                        // onPrepareDialog returns.
                        if (handler != null)
                            handler.post(new TrackInfoWithoutMetadata(this, selectedItem));
                    }
                    
                    else 
                    {
                        MediaMetadataTask task = new MediaMetadataTask(listener);
                        
                        infoTask = task;
                        
                        task.execute(selectedItem.uri);
                    }
                }
            }
            
            else 
            {
                // Removing the dialog is posted because it is being prepared right now.
                if (handler != null)
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            
            if (shuffleMenu != null)
            {
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                int shuffleId = 
                        (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) ? 
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                
                MenuItem shuffleItem = shuffleMenu.findItem(shuffleId);
                
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }
        
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        
        if (repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                int repeatId = R.id.repeat_mode_off;
                
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        
                        repeatId = R.id.repeat_mode_single;
                        
                        break;
                        
                    case ALL_TRACKS:
                        
                        repeatId = R.id.repeat_mode_all;
                        
                        break;

                    default:

                        break;
                }
                
                MenuItem repeatItem = repeatMenu.findItem(repeatId);
                
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, 
                                           String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 map to the ringtone types, as in requestStoragePermission. The pending index
        // is cleared whatever the answer.
        switch (requestCode) 
        {
            case 1:
                
                // If request is cancelled, the result arrays are empty.
                
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                
                break;
                
            case 2:
                
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                
                break;
                
            case 3:
                
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                
                break;
                
            default:
                
                // Other request codes belong to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }
        
        // Cleared for every request code, including the base class's, whatever the answer was.
        permissionRequestCode = -1;
        
        pendingTrackIndex = -1;
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // On return, an expanded list is expanded again and a saved list is reloaded with a
        // one-day maximum age; other statuses leave the list as it is.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            
            PlaylistStatus playlistStatus = 
                    Audio532846_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();

            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
        
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() 
    {
        configChanging = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // The item is saved only while a lookup is pending, and onCreate treats its presence as a
        // track-info restore.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        
        outState.putString("LastBad7Html", lastFailedStreamUri);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);         

        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is saved.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null)
            {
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
            
        outState.putBoolean("StartProgressWhenActionReady", progressActive);

        outState.putBoolean("NeedRefreshAction", needRefresh);
        
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    private boolean canWriteSettings()
    {
        boolean result = true;

        // Before Android 6.0 writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = 
                Settings.System.canWrite(this);

        return result;
    }

    private boolean hasTelephony()
    {
        boolean result = true;
        
        TelephonyManager telephonyManager = (TelephonyManager )
                getSystemService(Context.TELEPHONY_SERVICE);
        
        // Only a telephony manager reporting PHONE_TYPE_NONE means no phone; a missing manager
        // counts as a phone.
        if ((telephonyManager != null) &&
            (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
            result = false;
        
        return result;
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Binds the audio service with the START action unless a binding is already bound or on
        // its way.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            
            Intent intent = new Intent("com.brireno.carinsuranceclaim.audio.action.START", null, this, AudioService.class);
            
            intent.putExtra("com.brireno.carinsuranceclaim.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Bound on every start because onStop unbinds it every time, which keeps the two calls
        // paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only if its field is null; onStop clears the fields after
        // unregistering.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.brireno.carinsuranceclaim.broadcast.STATE_CHANGED");

            filter.addAction("com.brireno.carinsuranceclaim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brireno.carinsuranceclaim.broadcast.POSITION_CHANGED");
            filter.addAction("com.brireno.carinsuranceclaim.broadcast.TRACK_CHANGED");
            filter.addAction("com.brireno.carinsuranceclaim.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
        }
        
        if (setRingtoneReceiver == null)
        {
            // Lets us know when a ringtone has been downloaded and set.
            
            IntentFilter filter = new IntentFilter("com.brireno.carinsuranceclaim.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brireno.carinsuranceclaim.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                                                    filter);
        }
        
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.brireno.carinsuranceclaim.Audio532846.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.brireno.carinsuranceclaim.Audio532846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brireno.carinsuranceclaim.Audio532846.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brireno.carinsuranceclaim.Audio532846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brireno.carinsuranceclaim.Audio532846.PlaylistManager.broadcast.ERROR");
            
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }
        
        // Runs before any connection arrives, so without a service the controls show the stopped,
        // no-track state until onServiceConnected updates them.
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        
        // Save the playlist unless the manager is busy with it.
        
        if (playlistExpandable && (!Audio532846_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();
        
        // The sync task is cancelled before the cache service it reads is unbound.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            
            cacheTask = null;
        }
        
        // A binding that has not connected yet is unbound too.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            
            serviceBound = false;
            
            serviceBinding = false;
        }

        // Unbinds without a flag check, matching the unconditional bind in onStart.
        unbindService(cacheConnection);

        cacheBound = false;
        
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }
        
        // Reset control variables
        
        trackTitle = null;
        
        // seekBar and trackTitle are cleared so the next start looks them up again; the spinner
        // stops because the receivers that would stop it are now unregistered.
        seekBar = null;
        
        stopRefreshSpinner();
    }
    
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        // -1 means no swatch color. The text color is passed on even then, and applyThemeColors
        // treats -1 as the theme's color.
        if (swatchColor != -1)
        {
            this.toolbarColor = swatchColor;

            LinearLayout musicPlayer = findViewById(R.id.music_controls);

            if (musicPlayer != null)
                musicPlayer.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * The named preferences file that keeps REPEAT_MODE and PLAYLIST_MODE across launches.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(
                "com.brireno.carinsuranceclaim.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins and defaults to OFF; valueOf throws on an unknown name. The list's or
     * service's mode is used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;
        
        SharedPreferences prefs = getPrefs();
        
        if (prefs != null)
        {
            String repeatName = prefs.getString(
                    "REPEAT_MODE", 
                    Playlist.RepeatMode.OFF.name());
            
            result = Playlist.RepeatMode.valueOf(repeatName);
        }
        
        if (result == null)
        {
            result = Playlist.RepeatMode.OFF;
            
            if (playlist != null)
                result = playlist.repeatMode;
            
            else if (audioService != null)
                result = audioService.getRepeatMode();
        }
        
        return result;
    }

    /**
     * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode result = null;
        
        SharedPreferences prefs = getPrefs();
        
        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", 
                    Playlist.PlaylistMode.SEQUENTIAL.name());
            
            result = Playlist.PlaylistMode.valueOf(modeName);
        }
        
        if (result == null)
        {
            result = Playlist.PlaylistMode.SEQUENTIAL;
            
            if (playlist != null)
                result = playlist.playlistMode;
            
            else if (audioService != null)
                result = audioService.getPlaylistMode();
        }
        
        return result;
    }

    /**
     * Applies the mode to the local list and to the service's list, updates the indicator, stores
     * the mode and shows the message. Shuffling the local list first lets the service copy its new
     * order.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            servicePlaylist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                boolean copied = false;

                // Use the same order as ours if the lists match.

                if ((playlist != null) && (playlist.shuffledItems != null) &&
                    ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0) ||
                     (playlist.shuffledItems.size() == servicePlaylist.items.size())))
                {
                    // A copy, so a later reshuffle of one list does not reorder the other.
                    servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);

                    copied = true;
                }

                if (!copied)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());

                // commit writes the preferences file before returning.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Sets the service's mode, then the local list's, updates the indicator, stores the mode and
     * shows the message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());

                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * SHUFFLE only retints the current drawable; the other cases also reset the drawable to the
     * shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:

                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;

                case SHUFFLE:

                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;

                default:

                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = findViewById(R.id.indicator_repeat);

        if (view != null)
        {
            // ONE_TRACK switches to the repeat-one icon, while OFF and ALL_TRACKS use the plain
            // repeat icon and differ only in tint.
            switch (mode)
            {
                case OFF:

                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;

                case ONE_TRACK:

                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;

                case ALL_TRACKS:

                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;

                default:

                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    // -1 takes the color from the toolbar theme.

    private void applyThemeColors(int color)
    {
        // The active color is the toolbar theme's text color or the given color. The inactive
        // color is the theme's disabled text color derived from it, or equals the active color
        // when no toolbar theme is set.
        if (color == -1)
        {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0)
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        }

        else activeColor = color;

        inactiveColor = activeColor;

        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0)
            inactiveColor = ThemeUtils.getDisabledTextColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);

        ImageView play = findViewById(R.id.play);

        if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = findViewById(R.id.pause);

        if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView title = findViewById(R.id.track_title);

        if (title != null)
            title.setTextColor(activeColor);

        TextView current = findViewById(R.id.time_current);

        if (current != null)
            current.setTextColor(activeColor);

        ImageView prev = findViewById(R.id.prev);

        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView next = findViewById(R.id.next);

        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start in the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator later retint them for their modes.
        ImageView shuffle = findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = findViewById(R.id.indicator_repeat);

        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView total = findViewById(R.id.time_total);

        if (total != null)
            total.setTextColor(activeColor);
    }

    /**
     * True whenever the service holds a list matching this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) &&
               (playlist != null) &&
               (playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean cacheFileExists(String filename)
    {
        // False without the cache service or a file name; otherwise the service's path for the
        // name is checked on disk.
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0) &&
               new File(audioCacheService.getCacheFilePath(filename)).exists();
    }

    // Hands the new playlist to the audio service, keeping its current track.

    private void mergePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new list; a service that has no list receives the
        // new one directly.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.checkState();

                // First compares the local list with the service's list field by field; when they
                // are equal, the new list is handed over as it is, with only the player state
                // copied.
                Playlist current = playlist;

                boolean same = true;

                if (current != servicePlaylist)
                {
                    if (current instanceof Playlist)
                    {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name) ||
                            !ObjectUtils.equal(servicePlaylist.id, current.id) ||
                            !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName) ||
                            !ObjectUtils.equal(servicePlaylist.folder, current.folder) ||
                            !ObjectUtils.equal(servicePlaylist.playlistMode, current.playlistMode) ||
                            !ObjectUtils.equal(servicePlaylist.type, current.type) ||
                            !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) ||
                            !ObjectUtils.equal(servicePlaylist.source, current.source) ||
                            !ObjectUtils.equal(servicePlaylist.items, current.items) ||
                            !ObjectUtils.equal(servicePlaylist.shuffledItems, current.shuffledItems))
                            same = false;
                    }

                    else same = false;
                }

                if (!same)
                {
                    // A service playing an unrelated list keeps it, and nothing is handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is kept and applied to the new list when it still points
                    // at the service's current item; otherwise that item is searched in the new
                    // list, first by equals and then by URI ignoring case. Example: the service
                    // plays "b.mp3", which the new list holds at position 5, so position 5 becomes
                    // current.
                    if ((index == -1) ||
                        !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        index = -1;

                        if (currentItem != null)
                        {
                            // Look for the same item first, then for the same source.

                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();

                                for (int n = 0; n < size; n++)
                                    if (currentItem.equals(newPlaylist.items.get(n)))
                                    {
                                        index = n;

                                        break;
                                    }
                            }

                            if ((index == -1) && (newPlaylist.items != null) && (currentItem.uri != null))
                            {
                                int size = newPlaylist.items.size();

                                for (int n = 0; n < size; n++)
                                    if (currentItem.uri.equalsIgnoreCase(newPlaylist.items.get(n).uri))
                                    {
                                        index = n;

                                        break;
                                    }
                            }
                        }
                    }

                    // An index that was not found, -1, or is out of range leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new list carries the service's current player state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);

            audioService.retryCount = 0;
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its list, then scrolls to
     * the saved row and runs any pending auto-play.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));

        else
        {
            AudioListAdapter adapter = (AudioListAdapter )recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences privatePreferences = getPreferences(MODE_PRIVATE);

        if (privatePreferences != null)
        {
            // The first fully visible row stored by saveListState, 0 when nothing was saved.
            int index = privatePreferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                // Auto-play starts only when the service is stopped, or paused on another list;
                // the request is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }

            else
            {
                // Without a pending auto-play nothing is consumed and the method returns here.
                if (!autoPlayPending)
                    return;

                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * Stores a list with only name, type, modes and owner in the manager, then asks the manager to
     * fill it from the four resource arrays, save it to the list file and broadcast
     * PLAYLIST_EXPANDED; the spinner runs until that broadcast or an expansion error.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.brireno.carinsuranceclaim.Audio532846.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio532846_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);

        builder.name = "Audio532846/playlist_973810_781143_532846";

        builder.type = Playlist.Type.AUTOMATIC;

        builder.playlistMode = getShuffleMode();

        builder.repeatMode = getRepeatMode();

        builder.ownerClassName = getClass().getName();

        Audio532846_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio532846_track_files);

        expandIntent.putExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio532846_track_titles);

        expandIntent.putExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio532846_track_descriptions);

        expandIntent.putExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio532846_track_types);

        expandIntent.putExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.FILENAME",
                "Audio532846_playlist.json");

        expandIntent.putExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshSpinner();
    }
    
    /**
     * Asks the manager to read the list file; maxAgeMilliseconds is passed as MAX_AGE_MILLISECS,
     * and the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent loadIntent = new Intent("com.brireno.carinsuranceclaim.Audio532846.PlaylistManager.action.LOAD", null, this, 
                                       Audio532846_PlaylistManager.class);
        
        loadIntent.putExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.FILENAME",
                "Audio532846_playlist.json");
        
        loadIntent.putExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                maxAgeMilliseconds);
        
        startService(loadIntent);
    }

    private void updateControls()
    {
        // Looked up on every call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        
        if (seekBar != null)
        {
            // When the service is absent or holds another list, the controls are reset to a
            // disabled bar, zero times and the no-track title.
            if ((audioService == null) || (!isPlayingThisPlaylist()))
            {
                seekBar.setEnabled(false);
                
                seekBar.setProgress(0);
                
                updatePlayPauseButtons(false);
                
                setCurrentTimeText("0:00");
        
                setTotalTimeText("0:00");                                    

                setTrackTitle(getString(R.string.no_track));
                
                stopBlinking();
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            
            else 
            {
                seekBar.setEnabled(true);
                
                // A prepared track sets the bar's maximum to its duration so positions from
                // getPosition map onto it directly; the one-second updater starts only while
                // playing.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    
                    // The title is replaced only when the view has not been looked up since
                    // playTrack or onStop cleared it, or when no real title is shown, so an error
                    // text from the receivers stays.
                    if ((trackTitle == null) ||
                        (statusText == null) ||
                        (statusText.equals(getString(R.string.no_track))))
                        setTrackTitle(audioService.getNowPlayingText());
                    
                    int seekPosition = audioService.getPosition();
                    
                    String timeStr = "0:00";
                    
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        
                        timeStr = TimeFormatter.format(seekPosition);
                    }
                    
                    else seekBar.setProgress(0);
                    
                    setCurrentTimeText(timeStr);

                    int duration = audioService.getDuration();

                    timeStr = "0:00";
                    
                    // A duration of -1 shows "0:00".
                    if (duration != -1)
                    {
                        timeStr = TimeFormatter.format(duration);
                    }
                    
                    setTotalTimeText(timeStr);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
                
                else 
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call. User drags seek only while this list plays,
                // but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            if ((fromUser) && (audioService != null))
                            {
                                // Set the audio service's seek position and show the new time.
                                
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                            
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                            
                        }
                    
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    
    private void startRefreshSpinner()
    {
        // With the item present the spinner starts at once; otherwise progressActive asks
        // onCreateOptionsMenu to start it.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            
            progressActive = false;
        }

        // Started in onCreateOptionsMenu once the item exists.

        else progressActive = true;
    }
    
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        
        progressActive = false;
    }
    
    private void savePlaylist()
    {
          Intent saveIntent = new Intent("com.brireno.carinsuranceclaim.Audio532846.PlaylistManager.action.SAVE", null, this, 
                                         Audio532846_PlaylistManager.class);
          
          saveIntent.putExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.FILENAME",
                  "Audio532846_playlist.json");
          
          // The manager takes the list to save from its static current playlist, so that is set
          // before the service starts.
          Audio532846_PlaylistManager.setCurrentPlaylist(playlist);
          
          startService(saveIntent);
    }
    
    private void saveListState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, for example while the list is empty, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
                index = 0;
            
            SharedPreferences privatePreferences = getPreferences(MODE_PRIVATE);
            
            if (privatePreferences != null)
            {
                SharedPreferences.Editor editor = privatePreferences.edit();
                
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    
                    if (playlist != null)
                    {
                        // Player state and current track are stored with the scroll position
                        // whenever a list exists.
                        editor.putString("playerState", playlist.playerState.name());
                        
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }
            }
        }
    }

    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // Created once with empty text; later calls only change the text and show it again.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);

                toast.show();
            }
        }
    }
    
    private void setCurrentTimeText(String newTimeText)
    {
        if (timeCurrent == null)
            timeCurrent = findViewById(R.id.time_current);
        
        if (timeCurrent != null)
            timeCurrent.setText(newTimeText);
    }

    private void setTotalTimeText(String newTimeText)
    {
        if (timeTotal == null)
            timeTotal = findViewById(R.id.time_total);
        
        if (timeTotal != null)
        {
            timeTotal.setText(newTimeText);
        }
    }
    
    private void setTrackTitle(String newTitle)
    {
        // statusText changes even when the view cannot be found, so the title still survives in
        // saved state.
        statusText = newTitle;
        
        if (trackTitle == null)
        {
            trackTitle = findViewById(R.id.track_title);
        }
        
        if (trackTitle != null)
            trackTitle.setText(newTitle);
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            // The running flag keeps a second call from posting the blinker again.
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);

                blinker.running = true;
            }
        }
    }

    private void stopBlinking()
    {
        // Does nothing until timeCurrent has been looked up; otherwise it removes the callback and
        // leaves the time visible.
        if ((blinker != null) && (timeCurrent != null))
        {
            blinker.handler.removeCallbacks(blinker.runnable);

            blinker.running = false;

            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when playing is requested and the service holds this list;
        // exactly one of the two buttons is visible afterwards.
        playing = (playing && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = findViewById(R.id.play);
        
        if (playButton != null)
            if (playing)
                playButton.setVisibility(View.GONE);

            else playButton.setVisibility(View.VISIBLE);
        
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        
        if (pauseButton != null)
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);

            else pauseButton.setVisibility(View.GONE);
    }
    
    /**
     * Clears the lookup state, then posts the dialog change to the handler: the progress dialog
     * goes, and the info dialog is filled and shown. Stream metadata adds a song title and a
     * status block; otherwise only the item's title and description appear.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata streamMetadata) 
    {
        infoTask = null;
        trackInfoItem = null;
        
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // Compared by reference with StreamMetadata.empty(), which onPrepareDialog
                    // passes when a failed stream is not queried again.
                    if ((streamMetadata == null) ||
                        (streamMetadata == StreamMetadata.empty()))
                    {
                        trackInfoTitle = item.title;
                        
                        trackInfoShoutcast = "";
                    }

                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        
                        trackInfoTitle = item.title;
                        
                        // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                        // line, then "Tune".
                        if (streamMetadata.getSongTitle().length() > 0)
                        {
                            // Show both titles, separated by a blank line.

                            trackInfoTitle += lineSeparator + lineSeparator +
                                    streamMetadata.getSongTitle();
                        }

                        // Status 0 selects the offline text and any other value the online text,
                        // followed by current listeners against the limit, peak, maximum and
                        // bitrate, one per line.
                        int codeId = streamMetadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online;

                        String status = getString(codeId);

                        String statusFormat = getString(R.string.metadata_current_listeners,
                                streamMetadata.currentListeners, streamMetadata.listenerLimit);

                        status += lineSeparator + statusFormat;

                        statusFormat = getString(R.string.metadata_peak_listeners, 
                                streamMetadata.peakListeners);

                        status += lineSeparator + statusFormat;

                        statusFormat = getString(R.string.metadata_max_listeners, 
                                streamMetadata.maxListeners);
                        
                        status += lineSeparator + statusFormat;

                        statusFormat = getString(R.string.metadata_bitrate,
                                streamMetadata.bitrate);

                        status += lineSeparator + statusFormat;

                        trackInfoShoutcast = status;
                    }
                    
                    // Stream lookups carry no artist, album or year, so those rows are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
    }

    /**
     * Static form of showTrackInfo for callers that hold only an activity reference.
     */
    static void showTrackInfo(Audio532846 activity, AudioItem item, StreamMetadata streamMetadata)
    {
        activity.showTrackInfo(item, streamMetadata);
    }

    /**
     * Empties the stored track info before a lookup's result is stored.
     */
    static void clearTrackInfo(Audio532846 activity)
    {
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
        activity.trackInfoScrollY = 0;
    }

    /**
     * A new track's info is shown from the top.
     */
    static void updateTrackInfoViews(Audio532846 activity)
    {
        View scrollView = (activity.trackInfoView != null) ? activity.trackInfoView.findViewById(R.id.scrollview) : null;

        if (scrollView != null)
            scrollView.scrollTo(0, 0);
    }

    /**
     * The lookup is over: its task and item are forgotten and its progress dialog goes.
     */
    static void hideLoadingIndicator(Audio532846 activity)
    {
        activity.infoTask = null;
        activity.trackInfoItem = null;
        activity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
    }
}
