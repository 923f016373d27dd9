/*
 * Fallback for an Audio567740 screen when no tags can be read: the info dialog gets title and
 * description from the item, and every other field is emptied so only those two rows show.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio567740TrackInfoRunnable
	implements Runnable
{
	Audio567740TrackInfoRunnable(Audio567740 audio567740, AudioItem audioitem)
	{
		activity = audio567740;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfoDialog();
		// Unlike Audio567740TrackInfoCallback, the menu is refreshed before showingTrackInfo becomes true.
		activity.refreshTrackInfoControls();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// If showingTrackInfo is still false here this writes nothing, and onPrepareDialog refills
		// the views once dialog 2 is shown.
		activity.populateTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio567740 activity;
	private final AudioItem item;
}
