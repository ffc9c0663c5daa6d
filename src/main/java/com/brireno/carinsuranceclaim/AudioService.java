/*
 * Plays one playlist at a time and publishes every change as a local broadcast under PREFIX. PLAY
 * either resumes a paused track, starts a track, or, for a playlist the service does not hold,
 * parks the request and fires the playlist's load intent. The playlist manager then calls
 * onPlaylistLoaded, which finishes the request on the main thread. Each play() builds a fresh
 * MediaPlayer and prepares it asynchronously; onPrepared starts it, onCompletion asks the playlist
 * for the next index, and onError retries before giving up.
 */
package com.brireno.carinsuranceclaim;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. It is started with the play, pause, stop,
 * previous and next actions and bound by the screen, and tells of its state through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
        AudioManager.OnAudioFocusChangeListener
{
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.brireno.carinsuranceclaim.";
    private static final int MAX_RETRIES = 3;
    /**
     * A main-looper handler, so the static callbacks touch service fields on the same thread as
     * the lifecycle methods.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate. It is cleared in onDestroy only if it still points to that instance, so a
     * late destroy of an old instance does not clear a newer one.
     */
    private static AudioService runningService;

    /**
     * How many times the current track has been tried again after an error.
     */
    int retryCount;

    /**
     * Set when playing and focus is lost briefly; the next focus gain consumes it.
     */
    private boolean autoResume;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Mirrored into playlist.playerState by setState, so it should change only through setState.
     */
    private PlayerState state = PlayerState.Stopped;
    private LocalBroadcastManager broadcaster;

    /**
     * A PLAY intent for a playlist that this service does not hold waits here while the playlist
     * is loaded through its load intent.
     */
    private String pendingPlaylistId;
    /**
     * -1 means the playlist's current track, as in play().
     */
    private int pendingTrackIndex = -1;
    /**
     * Kept so that a cancelled load intent can drop the parked request.
     */
    private PendingIntent pendingLoadIntent;

    /**
     * The playlist manager loaded a playlist: a play request waiting for it goes on now.
     */
    static void onPlaylistLoaded(final Playlist playlist)
    {
        // The work is posted rather than run at once, so callers on any thread are handled on the
        // main thread later.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = runningService;

                // Only a playlist whose id matches the parked request is taken. Other loads, and
                // loads with no running service, are ignored.
                if ((service != null) && (playlist != null) && (service.pendingPlaylistId != null) && service.pendingPlaylistId.equals(playlist.id))
                {
                    // Cleared before playing, so a second load of the same playlist does not
                    // restart the track.
                    service.pendingPlaylistId = null;
                    service.playlist = playlist;
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * The playlist manager expanded a playlist: a play request waiting for it plays the expanded
     * list.
     */
    static void onPlaylistExpanded(final Playlist playlist)
    {
        // Handled exactly like a load: the expanded list replaces the held one if its id is still
        // pending.
        onPlaylistLoaded(playlist);
    }

    public String getPlayAction()
    {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction()
    {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction()
    {
        return PREFIX + "audio.action.STOP";
    }

    public String getPrevAction()
    {
        return PREFIX + "audio.action.PREV";
    }

    public String getNextAction()
    {
        return PREFIX + "audio.action.NEXT";
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /**
     * When true, playback that a short loss of audio focus paused starts again once the focus comes
     * back.
     */
    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public PlayerState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlayerState.Stopped;
    }

    public boolean isPrepared()
    {
        // Stopped and Preparing are excluded: after stop the player has been released, and before
        // onPrepared it cannot report a position or duration.
        return (state == PlayerState.Playing) || (state == PlayerState.Paused);
    }

    public boolean isStreaming()
    {
        // A paused live stream does not count as streaming.
        return isPlaying() && (currentItem != null) && currentItem.trackType.isLiveStream();
    }

    /**
     * The position in milliseconds, or -1 before the track is prepared.
     */
    public int getPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        if (isPrepared())
            player.seekTo(position);
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // Without a playlist, OFF is reported and setRepeatMode does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.PlaylistMode getPlaylistMode()
    {
        return (playlist != null) ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * The current track's title while one is loaded or playing, else "".
     */
    public String getNowPlayingText()
    {
        if ((currentItem == null) || (state == PlayerState.Stopped))
            return "";

        // Example: an empty title with URI ".../song.mp3?x=1" gives "song.mp3".
        return ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : AudioItem.getFileName(currentItem.uri);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        // Registered for the static callbacks; a newer instance replaces an older one.
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null) ? intent.getAction() : null;

        // PLAY takes one of three paths. A request naming another playlist is parked. A paused
        // service given index -1 or the current index resumes where it stopped. Anything else
        // starts the track at the index afresh. Example: paused on track 2, PLAY with index 2
        // resumes, while index 4 starts track 4.
        if (getPlayAction().equals(action))
        {
            // A missing index extra gives -1, meaning the playlist's current track.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");

            // A play request for another playlist waits until the load intent has brought it.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id)))
            {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingLoadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
                sendLoadIntent();
            }

            else if ((state == PlayerState.Paused) && (playlist != null) && ((index == -1) || playlist.isCurrent(index)))
                resume();

            else play(index);
        }

        else if (getPauseAction().equals(action))
            pause();

        else if (getStopAction().equals(action))
            stop();

        else if (getPrevAction().equals(action) && (playlist != null))
            play(playlist.previous());

        else if (getNextAction().equals(action) && (playlist != null))
            play(playlist.next(Playlist.AdvanceType.MANUAL));

        // With NOT_STICKY the system does not restart the service after its process is killed; a
        // new start intent is needed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Releasing the player also gives up audio focus before the instance goes away.
        releasePlayer();

        if (runningService == this)
            runningService = null;

        super.onDestroy();
    }

    private void sendLoadIntent()
    {
        if (pendingLoadIntent != null)
            try
            {
                // The load's result arrives later through onPlaylistLoaded, not here.
                pendingLoadIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                // A cancelled load intent can never bring the playlist, so the parked request is
                // dropped.
                pendingPlaylistId = null;
            }
    }

    /**
     * Loads track index of the playlist (its current track for -1) and starts it once prepared.
     */
    private void play(int index)
    {
        if (playlist == null)
            return;

        if (index == -1)
            index = Math.max(playlist.getCurrentIndex(), 0);

        AudioItem item = playlist.getItem(index);

        if (item == null)
        {
            // When the playlist has no item at the index, playback and the service stop.
            stop();

            return;
        }

        // The index is made current before loading, so a retry in onError replays the same track
        // through getCurrentIndex.
        playlist.setCurrentIndex(index);
        // Releasing first also abandons audio focus; resume requests it again once the new track
        // is prepared.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);

        try
        {
            if (item.isAsset())
            {
                // Asset tracks are looked up under the playlist's folder when it has one. For
                // example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
                String path = ((playlist.folder != null) && (playlist.folder.length() > 0)) ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);

                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The descriptor can be closed once setDataSource returns, because the player
                // keeps its own handle to the file.
                descriptor.close();
            }

            else player.setDataSource(getCachedPath(item));

            // The state and TRACK_CHANGED go out before prepareAsync, so listeners see Preparing
            // while the track loads; Playing follows from onPrepared.
            setState(PlayerState.Preparing);
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            broadcastNowPlayingText();
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // A failure to open the source goes through the same retry path as a player error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * The file of a cacheable track that the screen's cache map ("audio_cache.dat") holds as cached
     * and that still exists; else the track's URI.
     */
    private String getCachedPath(AudioItem item)
    {
        AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");

        // Only cacheable tracks consult the map. A cached entry whose file was deleted falls back
        // to streaming the URI.
        if (item.isCacheable() && (map != null) && map.isCached(item.uri))
        {
            String path = map.getPath(item.uri);

            if (new File(path).exists())
                return path;
        }

        return item.uri;
    }

    private void resume()
    {
        // Used both by onPrepared and to resume from a pause. Focus is requested each time, with
        // this service as the focus listener.
        AudioManager audioManager = (AudioManager )getSystemService(Context.AUDIO_SERVICE);

        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlayerState.Playing);
    }

    private void pause()
    {
        // A pause in any other state, such as Preparing, is ignored.
        if (state == PlayerState.Playing)
        {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();

        // The Stopped state and the cleared text are broadcast only on a real change, so a
        // repeated STOP sends nothing.
        if (state != PlayerState.Stopped)
        {
            setState(PlayerState.Stopped);
            broadcastNowPlayingText();
        }

        // Called even when the service is already stopped; a bound screen keeps the service alive
        // until it unbinds.
        stopSelf();
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            // Set to null so later calls see no player. Abandoning focus ends onAudioFocusChange
            // calls to this service.
            player = null;
            ((AudioManager )getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        resume();
    }

    /**
     * The playlist decides what follows: the next track, the same one again, or nothing.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // A result of -1 from the playlist, or having no playlist, ends playback.
        int next = (playlist != null) ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;

        if (next == -1)
            stop();

        else play(next);
    }

    /**
     * The track is tried again up to MAX_RETRIES times; then playback stops with an ERROR
     * broadcast.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        if ((retryCount < MAX_RETRIES) && (playlist != null))
        {
            // Example: starting from retryCount 0, a track that keeps failing is loaded four times
            // in all, the first try plus three retries, before the ERROR broadcast.
            retryCount++;
            play(playlist.getCurrentIndex());

            // Returning true tells MediaPlayer the error was handled, so it does not also call
            // onCompletion.
            return true;
        }

        // Read before the release. A null title appears in the formatted message as "null".
        String title = (currentItem != null) ? currentItem.title : "";

        releasePlayer();
        setState(PlayerState.Stopped);

        Intent intent = new Intent(PREFIX + "broadcast.ERROR");

        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play_track, title));
        broadcast(intent);

        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer)
    {
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");

        // getPosition gives -1 if the player is no longer prepared by the time this runs.
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", getPosition());
        broadcast(intent);
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
        {
            // Resumes only when autoResume is set and playback is paused; the flag is cleared
            // either way.
            if (autoResume && isPaused())
                resume();

            autoResume = false;
        }

        else if (isPlaying())
        {
            pause();
            // AUDIOFOCUS_LOSS is a lasting loss and leaves playback paused. Every other loss,
            // including the duck-able one, pauses as well but sets autoResume, so the next gain
            // resumes playback.
            autoResume = (focusChange != AudioManager.AUDIOFOCUS_LOSS);
        }
    }

    private void setState(PlayerState newState)
    {
        state = newState;

        // Copied to the playlist so that holders of the playlist can read the state without the
        // service.
        if (playlist != null)
            playlist.playerState = newState;

        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");

        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcastNowPlayingText()
    {
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");

        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast carries CATEGORY_DEFAULT, the same as the cache services' broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }
}
