package com.zenbera.djjalandatarviralfullbass;

final class Audioplayer_1609832088_69c2178aae$17
	implements DialogCallback
{
	final Audioplayer_1609831280_d6e711ecfd activity;
	final AudioItem item;

	Audioplayer_1609832088_69c2178aae$17(Audioplayer_1609831280_d6e711ecfd activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Closes dialog 3 and the fetching dialog, fills the details fields, then shows dialog 2,
	 * which reads them.
	 */
	@Override
	public final void onTrackDetails(TrackInfo trackdetails)
	{
		activity.removeDialog(3);
		activity.stopTrackInfoRequest();
		activity.infoTitle = item.title;
		// Null details blank artist, album and genre rather than keeping earlier values.
		if(trackdetails != null)
		{
			activity.infoArtist = trackdetails.artist;
			activity.infoAlbum = trackdetails.album;
			activity.infoGenre = trackdetails.genre;
		} else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		// The comment is always cleared. Title and url come from the item, not the fetched
		// details.
		activity.infoComment = "";
		activity.infoUrl = item.url;
		activity.applyTrackInfo();
		activity.trackInfoShown = true;
		activity.refreshControls();
		activity.showDialog(2);
	}
}
