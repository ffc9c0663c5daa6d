/*
 * Ends a failed track-info lookup on the given activity; it touches dialogs and shows a toast, so
 * it has to run on the main thread.
 */
package com.brireno.carinsuranceclaim;

import android.widget.Toast;

final class TrackInfoFailed implements Runnable
{
	final Audio532846 activity;

	TrackInfoFailed(Audio532846 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Dismisses the progress dialog and tells the user the track info could not be fetched; the
		// stored fields are left as they were.
		activity.removeDialog(Audio532846.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
