/*
 * Adapts a TrackListener to the activity. Each track-info callback is paired with the item
 * captured at construction, so onTrackLoaded knows which entry the info belongs to, while status
 * callbacks only update failedInfoUrl.
 */
package com.zenbera.djjalandatarviralfullbass;

final class Audioplayer_1609832088_69c2178aae$16
	implements TrackListener
{
	final Audioplayer_1609831280_d6e711ecfd activity;
	final AudioItem item;

	Audioplayer_1609832088_69c2178aae$16(Audioplayer_1609831280_d6e711ecfd activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.onTrackLoaded(item, trackinfo);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Only codes -3 and -1 are recorded in failedInfoUrl; all other messages are dropped.
		if(i == -3 || i == -1)
			activity.failedInfoUrl = s;
	}
}
