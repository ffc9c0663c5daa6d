/*
 * Reads an asset's audio tags in doInBackground and passes the result to the listener in
 * onPostExecute. Any failure while reading gives null.
 */
package com.brireno.carinsuranceclaim;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets; closes the descriptor when done.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata>
{
    private final TrackMetadataListener listener;

    AssetMetadataTask(TrackMetadataListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params)
    {
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try
        {
            // The start offset and length are needed because an asset descriptor points into the
            // packed app file, not at a file of its own.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());

            return MediaMetadataTask.read(retriever);
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            // The finally block runs on success and on failure alike, so the retriever and the
            // descriptor are freed whatever read returns or throws.
            MediaMetadataTask.release(retriever);

            try
            {
                descriptor.close();
            }
            catch (IOException e)
            {
                // Already unusable.
            }
        }
    }

    // Not called when the task was cancelled.
    @Override
    protected void onPostExecute(TrackMetadata result)
    {
        listener.onMetadata(result);
    }
}
