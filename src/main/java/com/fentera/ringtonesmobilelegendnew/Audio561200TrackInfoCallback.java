/*
 * Copies a track-info result for one item into the Audio561200 screen's track-info fields, then
 * shows dialog 2. Title and description always come from the item, artist, album and year come
 * from the result, and the Shoutcast field is always cleared.
 */
package com.fentera.ringtonesmobilelegendnew;

// Callback after getting track information.
final class Audio561200TrackInfoCallback implements TrackInfoCallback
{
	final Audio561200 audio;
	final AudioItem item; 
	Audio561200TrackInfoCallback(Audio561200 audio, AudioItem item)
	{
		this.audio=audio; this.item=item;
	}

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        audio.dismissLoading();
        audio.trackInfoTitle = item.title;
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = ""; 
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Every field is set before this call and showDialog(2), so both see this item's values.
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
