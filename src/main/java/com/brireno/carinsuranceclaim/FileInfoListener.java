/*
 * Takes the metadata of one track and shows it in the activity's track info dialog, replacing the
 * progress dialog that was up while the metadata loaded. It writes the activity's trackInfo fields
 * directly, then refreshes the views before the dialog opens.
 */
package com.brireno.carinsuranceclaim;

final class FileInfoListener implements TrackMetadataListener
{
    /**
     * The activity receives the values; the item supplies the title and description.
     */
    final Audio532846 activity;
    final AudioItem item;

    FileInfoListener(Audio532846 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // The fields are filled and the views updated before the track info dialog is shown, so it
        // opens with this track's values.
        activity.removeDialog(Audio532846.DIALOG_TRACK_INFO_PROGRESS);
        Audio532846.clearTrackInfo(activity);
        // Title and description always come from the item, so they show even when the metadata
        // read failed.
        activity.trackInfoTitle = item.title;

        // Null metadata yields empty strings rather than nulls for artist, album and year.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // The shoutcast field is always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        Audio532846.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio532846.hideLoadingIndicator(activity);

        activity.showDialog(Audio532846.DIALOG_TRACK_INFO);
    }
}
