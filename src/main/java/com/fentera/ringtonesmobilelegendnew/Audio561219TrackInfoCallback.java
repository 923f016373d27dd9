/*
 * Applies a track-info result for one item to the Audio561219 screen. It closes dialog 3 and
 * resets the track info. Title and description are then set from the item, and artist, album and
 * year from the result, or empty when it is null. Rows and views are refreshed and dialog 2 is
 * shown.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio561219TrackInfoCallback implements TrackInfoCallback
{
	final Audio561219 audio;
	final AudioItem item;

	Audio561219TrackInfoCallback(Audio561219 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		if ( trackInfo != null )
		{
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfoRows();
		this.audio.showingTrackInfo = true;
		this.audio.updateTrackInfoViews();
		this.audio.showDialog(2);
	}
}
