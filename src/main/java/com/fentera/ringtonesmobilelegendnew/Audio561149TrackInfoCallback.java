/*
 * Opens the track-info dialog (id 2) for one item after its tag read. Dialog 3 is removed and the
 * fields cleared, then the item's title and description and the read artist, album and year are
 * set before populateTrackInfoFields runs.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio561149TrackInfoCallback implements TrackInfoCallback
{
	final Audio561149 activity;
	final AudioItem item;

	Audio561149TrackInfoCallback(Audio561149 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		activity.clearTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		// A null TrackInfo, which AssetMetadataTask gives when its read throws, leaves those three
		// fields empty but still shows the dialog.
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.populateTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.refreshTrackInfoControls();
		activity.showDialog(2);
	}
}
