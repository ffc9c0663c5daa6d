/*
 * Reads track tags in the background: doInBackground opens the URI with MediaMetadataRetriever,
 * read pulls artist, album and year, and onPostExecute hands the result, or null on any failure,
 * to the listener. read and release are static, so they work with any retriever.
 */
package com.brireno.carinsuranceclaim;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a local or remote audio file.
 */
final class MediaMetadataTask extends TrackInfoTask<String, TrackMetadata>
{
    private final TrackMetadataListener listener;

    MediaMetadataTask(TrackMetadataListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params)
    {
        // Only the first parameter is used; this line is outside the try, so calling with no
        // parameters throws ArrayIndexOutOfBoundsException.
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try
        {
            // HTTP and HTTPS URIs use the overload that takes request headers, here an empty map;
            // anything else is opened as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri);

            return read(retriever);
        }
        catch (Exception e)
        {
            // Any failure, including a null URI or an unreadable source, ends as a null result
            // rather than a thrown exception.
            return null;
        }
        finally
        {
            // Runs on both paths so the retriever's native resources are freed.
            release(retriever);
        }
    }

    // Not called when the task was cancelled.
    @Override
    protected void onPostExecute(TrackMetadata result)
    {
        listener.onMetadata(result);
    }

    /** Reads artist, album and year from a retriever whose data source is set. */
    static TrackMetadata read(MediaMetadataRetriever retriever)
    {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

        // Falls back to the album artist when the artist tag is missing or empty.
        if (TextUtils.isEmpty(artist))
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);

        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

        // A date such as "20080215T000000.000Z" gives the year "2008".
        if (TextUtils.isEmpty(year))
        {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);

            // The first four characters are kept only when all are digits; e.g. "2008-02-15" gives
            // "2008", while "Feb 2008" gives "".
            year = (date != null && date.length() >= 4 && TextUtils.isDigitsOnly(date.substring(0, 4)))
                    ? date.substring(0, 4) : "";
        }

        // The year is already never null, so the result holds no null field.
        return new TrackMetadata(artist != null ? artist : "", album != null ? album : "", year);
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            // release is declared to throw IOException; a failed release leaves nothing to undo
            // here.
            retriever.release();
        }
        catch (IOException e)
        {
            // Nothing left to do with it.
        }
    }
}
