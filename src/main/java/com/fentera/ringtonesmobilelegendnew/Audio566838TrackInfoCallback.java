/*
 * Applies a track-info result for one item to Audio566838. It closes dialog 3 and calls
 * restoreLastAudioItem. It sets title and description from the item, and artist, year and album
 * from the result, or empty strings when the result is null. It then updates the track info and
 * prepares and shows dialog 2.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio566838TrackInfoCallback implements TrackInfoCallback {

	final Audio566838 audio566838;
	final AudioItem audioItem;
	Audio566838TrackInfoCallback(Audio566838 ans, AudioItem ai) { audio566838 = ans; audioItem = ai; }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio566838.removeDialog(3);
		audio566838.restoreLastAudioItem();
		audio566838.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			audio566838.trackInfoArtist = trackInfo.artist;
			audio566838.trackInfoYear = trackInfo.year;
			audio566838.trackInfoAlbum = trackInfo.album;
		} else {
			audio566838.trackInfoArtist = "";
			audio566838.trackInfoYear = "";
			audio566838.trackInfoAlbum = "";
		}
		audio566838.trackInfoShoutcast = "";
		audio566838.trackInfoDescription = audioItem.description;
		audio566838.updateAudioTrackInfo();
		audio566838.showingTrackInfo = true;
		audio566838.prepareTrackInfoDialog();
		audio566838.showDialog(2);
	}

}
