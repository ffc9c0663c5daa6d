/*
 * Shows the track info dialog for an item that has no tag or stream metadata, filling the
 * activity's track-info fields from the item alone, on the main thread since it touches dialogs.
 */
package com.brireno.carinsuranceclaim;

final class TrackInfoWithoutMetadata implements Runnable
{
    final Audio532846 activity;
    final AudioItem item;

    TrackInfoWithoutMetadata(Audio532846 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // This shows the track info dialog without metadata. Only title and description come from
        // the item; artist, album, year and shoutcast are left empty.
        activity.removeDialog(Audio532846.DIALOG_TRACK_INFO_PROGRESS);
        Audio532846.clearTrackInfo(activity);
        Audio532846.hideLoadingIndicator(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        // Title and description are copied from the item as they are, null included, while the
        // other four fields are always set to "".
        activity.trackInfoDescription = item.description;
        Audio532846.updateTrackInfoViews(activity);
        // The flag is set just before showDialog, after the progress dialog is gone and the views
        // have been updated.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio532846.DIALOG_TRACK_INFO);
    }
}
