/*
 * Static helpers that read the screen's size class and its shorter side from the context's
 * resources.
 */
package com.zenbera.djjalandatarviralfullbass;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class ScreenUtils {
	private ScreenUtils() {
	}

	static boolean isLargeScreen(Context context) {
		// Only the size bits of screenLayout count; LARGE and the larger XLARGE class both pass
		// the check below.
		final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The screen's width in portrait, in pixels: its shorter side.
	 */
	static int getScreenWidth(Context context) {
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Taking the smaller side gives the same width in either orientation.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
