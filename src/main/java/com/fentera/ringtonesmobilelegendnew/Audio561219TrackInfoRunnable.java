package com.fentera.ringtonesmobilelegendnew;

/**
 * Fallback that opens the track info dialog with only the item's title and description.
 */
final class Audio561219TrackInfoRunnable implements Runnable
{
	final Audio561219 audio;
	final AudioItem item;

	Audio561219TrackInfoRunnable(Audio561219 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		// Views are refreshed before the fields are filled, unlike Audio561219TrackInfoCallback, so they show the reset
		// state until refreshTrackInfoRows runs.
		this.audio.updateTrackInfoViews();
		// Artist, album, year and shoutcast are always blank here, so nothing from an earlier
		// track remains.
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfoRows();
		// The flag is set only after refreshTrackInfoRows, just before dialog 2 opens.
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
