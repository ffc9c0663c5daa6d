/*
 * Describes one audio track and carries it between components as a Parcelable. Equality compares
 * URI, title, description and type, but not album, genre or year. The hash uses the URI alone, so
 * equal items share a hash. The URI helpers decide caching: only http or https FILE tracks count
 * as cacheable. getFileName gives the last path segment, which is used in cache file names and as
 * a fallback title.
 */
package com.brireno.carinsuranceclaim;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its type, named in the Audio532846_track_types array, decides how it is
 * played, cached, shared and looked up.
 */
public class AudioItem implements Parcelable
{
    public enum TrackType
    {
        ASSET, FILE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        /**
         * "asset", "file", "stream" or "playlist", as the track types array names them.
         */
        static TrackType fromName(String name)
        {
            if ("asset".equals(name))
                return ASSET;

            if ("stream".equals(name))
                return LIVE_STREAM;

            if ("playlist".equals(name))
                return PLAYLIST;

            // Anything not matched above, including null and "file", falls through to FILE.
            return FILE;
        }
    }

    /**
     * empty() hands out this one object, so callers must not change its public fields.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String genre;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public boolean isCacheable()
    {
        // Example: an http FILE track is cacheable, while an https LIVE_STREAM track or an ASSET
        // track is not.
        return hasLink() && (trackType == TrackType.FILE);
    }

    public boolean hasLink()
    {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset()
    {
        return trackType == TrackType.ASSET;
    }

    /**
     * Example: "http://host/a/b.mp3?x=1" gives "b.mp3".
     */
    public static String getFileName(String uri)
    {
        if (uri == null)
            return "";

        // The query is cut first so that a slash inside it cannot end the name. A URI with no
        // slash comes back whole.
        int end = uri.indexOf('?');

        String path = (end >= 0) ? uri.substring(0, end) : uri;

        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static boolean same(AudioItem a, AudioItem b)
    {
        return ObjectUtils.equal(a, b);
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof AudioItem))
            return false;

        AudioItem item = (AudioItem )other;

        return ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(title, item.title) &&
               ObjectUtils.equal(description, item.description) && (trackType == item.trackType);
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals: equal items have equal URIs and so equal hashes. Items that
        // differ only in title share a hash, which is allowed.
        return (uri == null) ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order here must match the read order in createFromParcel field for field.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(genre);
        out.writeString(year);
        // trackType must not be null here, or name() throws. It is read back with valueOf.
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Arguments are evaluated left to right, so the first three reads land in uri, title
            // and description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);

            item.album = in.readString();
            item.genre = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());

            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
