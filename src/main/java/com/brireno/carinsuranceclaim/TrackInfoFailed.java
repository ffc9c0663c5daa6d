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
		// Dismisses dialog 3 and tells the user the track info could not be fetched; the stored
		// fields are left as they were.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
