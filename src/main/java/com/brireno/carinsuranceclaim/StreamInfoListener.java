/*
 * Receives the results of a track-info lookup for one item and passes them to the activity:
 * metadata goes to showTrackInfo, and certain failures record the stream URI in
 * lastFailedStreamUri.
 */
package com.brireno.carinsuranceclaim;

final class StreamInfoListener implements TrackInfoTask.Listener
{
	final AudioItem item;
	final Audio532846 activity;

	StreamInfoListener(Audio532846 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(StreamMetadata trackInfo)
	{
		Audio532846.showTrackInfo(activity, item, trackInfo);
	}

	@Override
	public final void onStatus(String text, int code)
	{
		// Only status codes -3 and -1 keep the stream's URI in lastFailedStreamUri; all other codes
		// are ignored.
		if (code != -3 && code != -1)
		{
			return;
		}

		// -1 and -3 are the codes ShoutcastMetadataTask sets for a failed fetch and for a page it
		// could not parse.
		activity.lastFailedStreamUri = text;
	}
}
