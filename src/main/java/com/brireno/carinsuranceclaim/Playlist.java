/*
 * Holds an ordered list of tracks and a current index, and moves through them with next and
 * previous in stored order or in a shuffled index order. Builder makes a playlist from parallel
 * resource arrays, Expander does the same while fetching M3U files for PLAYLIST entries, and
 * Storage turns a playlist into JSON and reads it back for the Storage constructor. currentIndex
 * is -1 for an empty list and otherwise starts at a valid index. checkState fails on any thread
 * but the main one.
 */
package com.brireno.carinsuranceclaim;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, a repeat mode and a play order. The screen and AudioService
 * share one instance when they hold the same list (isSameAs).
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL is a skip asked for by the user; AUTOMATIC follows the end of a track.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public enum Type { AUTOMATIC }

    /**
     * Identity compared by isSameAs; Builder sets it equal to name.
     */
    String id;
    String name;
    String title;
    String author;
    String description;
    String artwork;
    String folder;
    String ownerClassName;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    Type type = Type.AUTOMATIC;
    Builder.Source source = Builder.Source.RESOURCES;
    List<AudioItem> items = new ArrayList<>();
    /**
     * The play order in SHUFFLE mode, as indexes into items.
     */
    List<Integer> shuffledItems;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current track; setCurrentIndex, next and previous never set it out of range.
     */
    private int currentIndex = -1;

    private Playlist(String id, String name, List<AudioItem> items)
    {
        this.id = id;
        this.name = name;
        // The asset folder is the part of the name before its last slash.
        this.folder = ((name != null) && (name.lastIndexOf('/') > 0)) ? name.substring(0, name.lastIndexOf('/')) : null;
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Rebuilds the playlist that the storage has read.
     */
    public Playlist(Storage storage, Context context) throws IOException
    {
        // storage must already hold JSON, from read or from the Storage(Playlist) constructor; the
        // list starts empty, so currentIndex is -1 until the tracks are read.
        this(storage.json.optString("id"), storage.json.optString("name"), new ArrayList<AudioItem>());

        try
        {
            JSONObject json = storage.json;
            title = json.optString("title");
            author = json.optString("author");
            description = json.optString("description");
            artwork = json.optString("artwork");
            ownerClassName = json.optString("ownerClassName");
            // getString and valueOf throw for a missing or unknown mode; both become the
            // IOException below.
            playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray tracks = json.getJSONArray("tracks");

            for (int i = 0; i < tracks.length(); i++)
            {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                        track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
                item.album = track.optString("album");
                item.genre = track.optString("genre");
                item.year = track.optString("year");
                items.add(item);
            }

            // Clamped into range: a saved index of 7 with 5 tracks becomes 4, a negative one
            // becomes 0, and a missing one reads as 0.
            currentIndex = items.isEmpty() ? -1 : Math.max(0, Math.min(json.optInt("currentIndex"), items.size() - 1));
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException("Bad playlist file", e);
        }
    }

    /**
     * True when the app's track list has an entry that is fetched and expanded into tracks.
     */
    public static boolean isExpandable(Context context)
    {
        // One PLAYLIST name in the resource array is enough to return true.
        for (String type : context.getResources().getStringArray(R.array.Audio532846_track_types))
            if (AudioItem.TrackType.fromName(type) == AudioItem.TrackType.PLAYLIST)
                return true;

        return false;
    }

    /**
     * Playlists shared with AudioService are changed on the main thread only.
     */
    public static void checkState()
    {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Playlists are changed on the main thread only");
    }

    public boolean isSameAs(Playlist other)
    {
        // Playlists match by id alone, two null ids included; names, tracks and modes are not
        // compared.
        return (other != null) && ObjectUtils.equal(id, other.id);
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The cache key of track index.
     */
    public String getSource(int index)
    {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // Out-of-range indexes, -1 included, are ignored and leave the current track unchanged.
        if (isValidIndex(index))
            currentIndex = index;
    }

    public boolean isCurrent(int index)
    {
        // -1 never counts as current, even when the list is empty and currentIndex is -1.
        return (index != -1) && (index == currentIndex);
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * Makes a fresh random permutation of 0..size-1 on each call; e.g. 3 tracks may give [2, 0,
     * 1].
     */
    public void shuffle()
    {
        shuffledItems = new ArrayList<>();

        for (int i = 0; i < items.size(); i++)
            shuffledItems.add(i);

        Collections.shuffle(shuffledItems);
    }

    private List<Integer> order()
    {
        // A permutation whose size no longer matches items is rebuilt, so adding or removing a
        // track reshuffles the whole order.
        if ((playlistMode == PlaylistMode.SHUFFLE) && ((shuffledItems == null) || (shuffledItems.size() != items.size())))
            shuffle();

        if (playlistMode == PlaylistMode.SHUFFLE)
            return shuffledItems;

        // In SEQUENTIAL mode the order is built anew on each call as 0..size-1.
        List<Integer> sequence = new ArrayList<>();

        for (int i = 0; i < items.size(); i++)
            sequence.add(i);

        return sequence;
    }

    /**
     * Moves to the next track in play order and returns its index. At the end of the list a manual
     * skip and ALL_TRACKS wrap to the start; a track that ends with repeat OFF gives -1 and leaves
     * the current index. ONE_TRACK repeats the track when it ends.
     */
    public int next(AdvanceType advanceType)
    {
        if (items.isEmpty())
            return -1;

        // ONE_TRACK holds only when a track ends by itself; a manual skip still moves on.
        if ((advanceType == AdvanceType.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
            return currentIndex;

        List<Integer> order = order();
        // indexOf gives -1 when currentIndex is -1 or not in the order, so the position becomes 0
        // and play starts at the first track in play order.
        int position = order.indexOf(currentIndex) + 1;

        // E.g. 3 tracks in SEQUENTIAL mode with current 2: position 3 is past the end, so
        // AUTOMATIC with OFF returns -1, and any other case wraps to index 0.
        if (position >= order.size())
        {
            if ((advanceType == AdvanceType.AUTOMATIC) && (repeatMode == RepeatMode.OFF))
                return -1;

            position = 0;
        }

        currentIndex = order.get(position);

        return currentIndex;
    }

    /**
     * Moves to the previous track in play order, wrapping to the last one.
     */
    public int previous()
    {
        if (items.isEmpty())
            return -1;

        List<Integer> order = order();
        // At the first position, or with current -1, the position goes negative and wraps to the
        // last entry; e.g. current 0 of 3 in sequence gives 2.
        int position = order.indexOf(currentIndex) - 1;

        currentIndex = order.get((position < 0) ? order.size() - 1 : position);

        return currentIndex;
    }

    /**
     * files sets the count, so extra entries in the other arrays are ignored; missing titles and
     * descriptions become "", and a missing type is passed to fromName as "".
     */
    private static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] types)
    {
        List<AudioItem> result = new ArrayList<>();

        for (int i = 0; i < files.length; i++)
            result.add(new AudioItem(files[i], (i < titles.length) ? titles[i] : "",
                    (i < descriptions.length) ? descriptions[i] : "",
                    AudioItem.TrackType.fromName((i < types.length) ? types[i] : "")));

        return result;
    }

    public static class Builder
    {
        public enum Source { RESOURCES }

        String name;
        Source source = Source.RESOURCES;
        Type type = Type.AUTOMATIC;
        PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        private List<AudioItem> items = new ArrayList<>();

        /**
         * The context is not used.
         */
        public Builder(Context context)
        {
        }

        /**
         * The four arrays are parallel: entry i of each describes track i.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            items = tracks(files, titles, descriptions, types);

            return this;
        }

        public Playlist build()
        {
            // The name doubles as id, so two builders with equal names give playlists that
            // isSameAs treats as the same; title, author, description and artwork stay null.
            Playlist playlist = new Playlist(name, name, items);

            playlist.source = source;
            playlist.type = type;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;

            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON, with the time it was written.
     */
    public static class Storage
    {
        public enum State { IDLE, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so a state set from another thread, such as CANCELLED, is seen by the running
         * read loop.
         */
        volatile State state = State.IDLE;
        /**
         * Write time in milliseconds, set by write and restored by read from the saved JSON.
         */
        long timestamp;
        /**
         * Null until read succeeds or the Storage(Playlist) constructor fills it; write and the
         * Playlist(Storage) constructor both need it.
         */
        private JSONObject json;

        public Storage()
        {
        }

        public Storage(Playlist playlist)
        {
            try
            {
                JSONArray tracks = new JSONArray();

                for (AudioItem item : playlist.items)
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("genre", item.genre).put("year", item.year).put("type", item.trackType.name()));

                json = new JSONObject().put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
                        .put("author", playlist.author).put("description", playlist.description)
                        .put("artwork", playlist.artwork).put("ownerClassName", playlist.ownerClassName)
                        .put("playlistMode", playlist.playlistMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
            }
            catch (JSONException e)
            {
                throw new IllegalArgumentException(e);
            }
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException
        {
            try
            {
                // The timestamp goes into the JSON itself so that read can restore it; each write
                // replaces the previous value.
                timestamp = System.currentTimeMillis();
                // Writes bare UTF-8 bytes with no length or terminator, so read can parse only a
                // file holding this object alone.
                out.write(json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it can't be
         * read or parsed.
         */
        public void read(Context context, String filename) throws IOException
        {
            // Ends as DONE on success or FAILED on any error; when cancelled mid-read it stays
            // CANCELLED and json and timestamp keep their earlier values.
            state = State.RUNNING;

            try (InputStream in = context.openFileInput(filename))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];

                // Stops at end of file or when state becomes CANCELLED, checked after each 8 KB
                // read and before that chunk is kept.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); )
                    bytes.write(buffer, 0, n);

                if (isCancelled())
                    return;

                // Decoded only after all bytes are in, so a multi-byte character split across two
                // buffers still decodes correctly.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp throws JSONException here and ends as FAILED.
                timestamp = json.getLong("timestamp");
                state = State.DONE;
            }
            catch (JSONException e)
            {
                state = State.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
            catch (IOException e)
            {
                state = State.FAILED;
                throw e;
            }
        }
    }

    /**
     * Builds a playlist from the track arrays, replacing each PLAYLIST entry with the tracks of the
     * M3U file that it names.
     */
    public static class Expander
    {
        public enum State { IDLE, RUNNING, DONE, FAILED, CANCELLED }

        volatile State state = State.IDLE;
        String title;
        String author;
        String description;
        String artwork;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();

        public Expander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public void cancel()
        {
            state = State.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Only the first call moves IDLE to RUNNING; once FAILED, CANCELLED or DONE, further
            // calls add nothing.
            if (state == State.IDLE)
                state = State.RUNNING;

            for (AudioItem entry : tracks(files, titles, descriptions, types))
            {
                // Checked before each entry, so a cancel from another thread stops before the next
                // fetch.
                if (state != State.RUNNING)
                    break;

                if (entry.trackType != AudioItem.TrackType.PLAYLIST)
                    items.add(entry);

                else
                    try
                    {
                        // Fetched tracks take the place of their PLAYLIST entry, keeping array
                        // order; e.g. [a, list(x, y), b] gives [a, x, y, b].
                        items.addAll(fetch(entry));
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        // FAILED replaces only RUNNING, so a cancel that came during the fetch
                        // stays CANCELLED.
                        if (state == State.RUNNING)
                            state = State.FAILED;
                    }
            }

            return this;
        }

        /**
         * Null when the expansion failed or was cancelled.
         */
        public Playlist build()
        {
            // IDLE is accepted, so an expander with no addTracks call builds an empty playlist.
            if ((state != State.RUNNING) && (state != State.IDLE))
                return null;

            // A second build then returns null, since DONE is neither RUNNING nor IDLE.
            state = State.DONE;

            // The playlist is given this expander's own items list.
            Playlist playlist = new Playlist(id, name, items);

            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;

            return playlist;
        }

        /**
         * Reads an M3U file: "#EXTINF:seconds,Title" names the track on the next line, other "#"
         * lines are skipped, and relative paths are resolved against the file's URL.
         */
        private List<AudioItem> fetch(AudioItem entry) throws IOException
        {
            List<AudioItem> result = new ArrayList<>();
            URL url = new URL(entry.uri);
            HttpURLConnection connection = (HttpURLConnection )url.openConnection();

            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            try
            {
                // Any status of 400 or more fails the whole entry; lower codes go on to read the
                // body.
                if (connection.getResponseCode() >= 400)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.uri);

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String trackTitle = null;

                // The loop also ends when state leaves RUNNING, so a cancel stops mid-file and
                // returns the tracks found so far.
                for (String line; ((line = reader.readLine()) != null) && (state == State.RUNNING); )
                {
                    line = line.trim();

                    // The title is the text after the first comma; e.g. "#EXTINF:215,Song A" gives
                    // "Song A" for the next path line.
                    if (line.startsWith("#EXTINF:") && (line.indexOf(',') > 0))
                        trackTitle = line.substring(line.indexOf(',') + 1).trim();

                    else if ((line.length() > 0) && !line.startsWith("#"))
                    {
                        // A relative line such as "b.mp3" resolves into the directory of the M3U
                        // file; absolute URLs are kept as they are.
                        String uri = new URL(url, line).toString();

                        // Without a preceding EXTINF line the title comes from
                        // AudioItem.getFileName; every track takes the entry's description and
                        // becomes a FILE.
                        result.add(new AudioItem(uri, (trackTitle != null) ? trackTitle : AudioItem.getFileName(uri),
                                entry.description, AudioItem.TrackType.FILE));

                        // Reset so an EXTINF title applies to one track only.
                        trackTitle = null;
                    }
                }
            }
            finally
            {
                connection.disconnect();
            }

            return result;
        }
    }
}
