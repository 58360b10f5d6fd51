package com.zenbera.djjalandatarviralfullbass;

final class Audioplayer_1609832088_69c2178aae$18
	implements Runnable
{
	final Audioplayer_1609831280_d6e711ecfd this$0;
	final AudioItem val$item;

	Audioplayer_1609832088_69c2178aae$18(Audioplayer_1609831280_d6e711ecfd audioplayer_1609832088_69c2178aae, AudioItem audioitem)
	{
		this$0 = audioplayer_1609832088_69c2178aae;
		val$item = audioitem;
	}

	/**
	 * Gives the same result as a null-details callback: dialog 2 shows only the item's title and
	 * url.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.stopTrackInfoRequest();
		this$0.refreshControls();
		this$0.infoTitle = val$item.title;
		// Blanks are written so no value from an earlier track remains.
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoUrl = val$item.url;
		this$0.applyTrackInfo();
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}
}
