package com.zenbera.djjalandatarviralfullbass;

final class Audioplayer_1609832088_69c2178aae$17
	implements DialogCallback
{
	final Audioplayer_1609831280_d6e711ecfd this$0;
	final AudioItem val$item;

	Audioplayer_1609832088_69c2178aae$17(Audioplayer_1609831280_d6e711ecfd audioplayer_1609832088_69c2178aae, AudioItem audioitem)
	{
		this$0 = audioplayer_1609832088_69c2178aae;
		val$item = audioitem;
	}

	/**
	 * Closes dialog 3 and the fetching dialog, fills the details fields, then shows dialog 2,
	 * which reads them.
	 */
	@Override
	public final void onTrackDetails(TrackInfo trackdetails)
	{
		this$0.removeDialog(3);
		this$0.stopTrackInfoRequest();
		this$0.infoTitle = val$item.title;
		// Null details blank artist, album and genre rather than keeping earlier values.
		if(trackdetails != null)
		{
			this$0.infoArtist = trackdetails.artist;
			this$0.infoAlbum = trackdetails.album;
			this$0.infoGenre = trackdetails.genre;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		// The comment is always cleared. Title and url come from the item, not the fetched
		// details.
		this$0.infoComment = "";
		this$0.infoUrl = val$item.url;
		this$0.applyTrackInfo();
		this$0.trackInfoShown = true;
		this$0.refreshControls();
		this$0.showDialog(2);
	}
}
