/*
 * Fallback for an Audio567742 screen when no tags can be read: the info dialog shows title and
 * description from the item, with every other field emptied.
 */
package com.fentera.ringtonesmobilelegendnew;

final class Audio567742TrackInfoRunnable implements Runnable
{
	final Audio567742 owner;
	final AudioItem item;
	
	Audio567742TrackInfoRunnable(Audio567742 a_owner, final AudioItem item)
	{
		owner = a_owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);	// progress dialog
		owner.clearTrackInfoDialog();
		// The scroll is reset before the fields are set, so the new info opens at the top.
		owner.refreshTrackInfoControls();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.populateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);	// track info dialog
	}
}
