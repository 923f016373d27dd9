/*
 * Runnable that refills an Audio567738 screen's track-info fields from the item alone. It removes
 * dialog 3 and calls the owner's three dialog helpers, then takes title and description from the
 * item and blanks artist, album, year and the stream block. Last, it sets showingTrackInfo and
 * opens dialog 2.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio567738TrackInfoRunnable implements Runnable
{
	final Audio567738 owner;
	final AudioItem item;
	
	Audio567738TrackInfoRunnable(Audio567738 forwardRefToOuterInstance, AudioItem forwardRefToItem)
	{
		owner = forwardRefToOuterInstance;
		item = forwardRefToItem;
	}
	@Override
	public final void run() 
	{
		owner.removeDialog(3);
		owner.showTrackInfoDialog();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();

		// Show the dialog
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
