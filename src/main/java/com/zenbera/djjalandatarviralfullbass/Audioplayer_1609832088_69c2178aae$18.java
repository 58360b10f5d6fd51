package com.zenbera.djjalandatarviralfullbass;

final class Audioplayer_1609832088_69c2178aae$18
	implements Runnable
{
	final Audioplayer_1609831280_d6e711ecfd activity;
	final AudioItem item;

	Audioplayer_1609832088_69c2178aae$18(Audioplayer_1609831280_d6e711ecfd activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Gives the same result as a null-details callback: dialog 2 shows only the item's title and
	 * url.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.stopTrackInfoRequest();
		activity.refreshControls();
		activity.infoTitle = item.title;
		// Blanks are written so no value from an earlier track remains.
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoUrl = item.url;
		activity.applyTrackInfo();
		activity.trackInfoShown = true;
		activity.showDialog(2);
	}
}
