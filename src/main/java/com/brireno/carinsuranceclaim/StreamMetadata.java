/*
 * Holds the listener counts, status and bitrate that the parser assigns field by field, plus a
 * song title that is set once in the constructor.
 */
package com.brireno.carinsuranceclaim;

/**
 * A live stream's SHOUTcast status.
 */
final class StreamMetadata
{
    /**
     * The counts are not final, so a write to this shared instance would be seen by every caller
     * of empty().
     */
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int listenerLimit;
    int bitrate;

    private final String songTitle;

    StreamMetadata(String songTitle)
    {
        this.songTitle = songTitle;
    }

    /** The shared instance that stands for "no status". */
    static StreamMetadata empty()
    {
        return EMPTY;
    }

    String getSongTitle()
    {
        return songTitle;
    }
}
