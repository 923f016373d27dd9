/*
 * Handles a track-info lookup result by filling the owner's fields from the item and the returned
 * TrackInfo, then showing dialog 2 in place of dialog 3.
 */
package com.fentera.ringtonesmobilelegendnew;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	final Audio554716 owner;
	final AudioItem item;
	
	TrackInfoDialogCallback(Audio554716 aOwner, AudioItem aItem) {
		owner = aOwner;
		item = aItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopProgressDialog();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoLabels();
		owner.showingTrackInfo = true;
		owner.saveSettings();
		owner.showDialog(2);
	}
}
