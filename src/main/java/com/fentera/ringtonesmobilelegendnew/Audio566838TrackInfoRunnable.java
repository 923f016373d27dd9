/*
 * Shows Audio566838's track-info dialog for one item without a fetched result. After closing
 * dialog 3 and calling restoreLastAudioItem, it fills title and description from the item and
 * clears artist, year, album and Shoutcast. It then updates the track info and opens dialog 2.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio566838TrackInfoRunnable implements Runnable {

	final Audio566838 audio566838;
	final AudioItem audioItem;
	Audio566838TrackInfoRunnable(Audio566838 ans, AudioItem ai) { audio566838 = ans; audioItem = ai; }

	@Override
	public final void run() {
		audio566838.removeDialog(3);
		audio566838.restoreLastAudioItem();
		// Here the dialog is prepared before the fields are set, the reverse of Audio566838TrackInfoCallback.
		audio566838.prepareTrackInfoDialog();
		audio566838.trackInfoTitle = audioItem.title;
		audio566838.trackInfoArtist = "";
		audio566838.trackInfoYear = "";
		audio566838.trackInfoAlbum = "";
		audio566838.trackInfoShoutcast = "";
		audio566838.trackInfoDescription = audioItem.description;
		audio566838.updateAudioTrackInfo();
		audio566838.showingTrackInfo = true;
		audio566838.showDialog(2);
	}


}
