package com.zenbera.djjalandatarviralfullbass;

final class Audioplayer_1609832088_69c2178aae$17
	implements DialogCallback
{
	final Audioplayer_1609832088_69c2178aae this$0;
	final AudioItem val$item;

	Audioplayer_1609832088_69c2178aae$17(Audioplayer_1609832088_69c2178aae audioplayer_1609832088_69c2178aae, AudioItem audioitem)
	{
		this$0 = audioplayer_1609832088_69c2178aae;
		val$item = audioitem;
	}

	/**
	 * Closes dialog 3 and the fetching dialog, fills the details fields, then shows dialog 2,
	 * which reads them.
	 */
	@Override
	public final void onTrackDetails(TrackDetails trackdetails)
	{
		this$0.removeDialog(3);
		this$0.dismissTrackFetchingDialog();
		this$0.detailsTitle = val$item.title;
		// Null details blank artist, album and year rather than keeping earlier values.
		if(trackdetails != null)
		{
			this$0.detailsArtist = trackdetails.artist;
			this$0.detailsAlbum = trackdetails.album;
			this$0.detailsYear = trackdetails.year;
		} else
		{
			this$0.detailsArtist = "";
			this$0.detailsAlbum = "";
			this$0.detailsYear = "";
		}
		// The comment is always cleared. Title and description come from the item, not the fetched
		// details.
		this$0.detailsComment = "";
		this$0.detailsDescription = val$item.description;
		this$0.loadAlbumArt();
		this$0.detailsShown = true;
		this$0.initializeEmbeddedLyricsView();
		this$0.showDialog(2);
	}
}
