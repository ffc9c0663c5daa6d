/*
 * Immutable holder for the artist, album and year read from a file, delivered through
 * TrackMetadataListener.onMetadata.
 */
package com.brireno.carinsuranceclaim;

/**
 * A file's tags; each is "" when unknown.
 */
final class TrackMetadata
{
    final String artist;
    final String album;
    final String year;

    TrackMetadata(String artist, String album, String year)
    {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
