/*
 * Runnable that reports a failed track-info request by removing dialog 3 and showing a long toast,
 * leaving the info fields and trackInfoShown unchanged.
 */
package com.zenbera.djjalandatarviralfullbass;

import android.widget.Toast;

final class Audioplayer_1609832088_69c2178aae$19
	implements Runnable
{
	final Audioplayer_1609831280_d6e711ecfd activity;

	Audioplayer_1609832088_69c2178aae$19(Audioplayer_1609831280_d6e711ecfd activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Dialog 3 is removed before the failure is reported.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
