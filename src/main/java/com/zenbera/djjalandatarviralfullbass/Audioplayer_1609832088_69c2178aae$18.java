package com.zenbera.djjalandatarviralfullbass;

final class Audioplayer_1609832088_69c2178aae$18
	implements Runnable
{
	final Audioplayer_1609832088_69c2178aae this$0;
	final AudioItem val$item;

	Audioplayer_1609832088_69c2178aae$18(Audioplayer_1609832088_69c2178aae audioplayer_1609832088_69c2178aae, AudioItem audioitem)
	{
		this$0 = audioplayer_1609832088_69c2178aae;
		val$item = audioitem;
	}

	/**
	 * Gives the same result as a null-details callback: dialog 2 shows only the item's title and
	 * description.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.dismissTrackFetchingDialog();
		this$0.initializeEmbeddedLyricsView();
		this$0.detailsTitle = val$item.title;
		// Blanks are written so no value from an earlier track remains.
		this$0.detailsArtist = "";
		this$0.detailsAlbum = "";
		this$0.detailsYear = "";
		this$0.detailsComment = "";
		this$0.detailsDescription = val$item.description;
		this$0.loadAlbumArt();
		this$0.detailsShown = true;
		this$0.showDialog(2);
	}
}
