package com.fentera.ringtonesmobilelegendnew;

/**
 * Fallback that opens dialog 2 with only the item's title and description.
 */
final class Audio567740$18
	implements Runnable
{
	Audio567740$18(Audio567740 audio567740, AudioItem audioitem)
	{
		activity = audio567740;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfoDialog();
		// Unlike Audio567740$17, the menu is refreshed before showingTrackInfo becomes true.
		activity.refreshTrackInfoControls();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.populateTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio567740 activity;
	private final AudioItem item;
}
