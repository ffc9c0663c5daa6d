/*
 * Common AsyncTask type for track-info lookups, with no progress values, plus the callback
 * interface they report through.
 */
package com.brireno.carinsuranceclaim;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups, so the screen can hold and cancel any of them.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /**
     * ShoutcastMetadataTask calls both methods from onPostExecute, on the main thread, onStatus
     * before onTrackInfo.
     */
    interface Listener
    {
        void onTrackInfo(StreamMetadata metadata);

        void onStatus(String text, int code);
    }
}
