/*
 * Fills the owner's track-info fields from the item alone, blanking artist, album, year and
 * Shoutcast text, then closes dialog 3 and the progress dialog and shows dialog 2.
 */
package com.fentera.ringtonesmobilelegendnew;

final class ShowBasicTrackInfoRunnable implements Runnable {
	final Audio554716 owner;
	final AudioItem item;
	
	ShowBasicTrackInfoRunnable(Audio554716 aOwner, AudioItem aItem) {
		owner = aOwner;
		item = aItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopProgressDialog();
		// Settings are saved before the fields change here, while TrackInfoDialogCallback saves
		// after setting showingTrackInfo.
		owner.saveSettings();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoLabels();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
