/*
 * Callback that receives a file's tags once they have been read.
 */
package com.brireno.carinsuranceclaim;

interface TrackMetadataListener
{
    /** Null when nothing could be read. */
    void onMetadata(TrackMetadata metadata);
}
