package com.fentera.ringtonesmobilelegendnew;

final class Audio554709TrackInfoCallback implements TrackInfoCallback {
	final Audio554709 this$0;
	final AudioItem val$item;

	Audio554709TrackInfoCallback(Audio554709 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
		this$0.removeDialog(3);
		this$0.clearTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		// A null result blanks the fields, so values from an earlier track are not shown.
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path, even when track info was found.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.populateTrackInfoFields();
		// Here showingTrackInfo is set before refreshTrackInfoControls runs, whereas the Runnable path calls
		// refreshTrackInfoControls first.
		this$0.showingTrackInfo = true;
		this$0.refreshTrackInfoControls();
		this$0.showDialog(2);
	}
}
