package com.fentera.ringtonesmobilelegendnew;

final class Audio554709TrackInfoRunnable implements Runnable {
	final Audio554709 this$0;
	final AudioItem val$item;

	Audio554709TrackInfoRunnable(Audio554709 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void run()
	{
		// This path fills in only the title and description from the item and blanks every other
		// track field.
		this$0.removeDialog(3);
		this$0.clearTrackInfoDialog();
		// refreshTrackInfoControls runs before the fields are filled and before showingTrackInfo is set.
		this$0.refreshTrackInfoControls();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.populateTrackInfoFields();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
