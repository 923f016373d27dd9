package com.fentera.ringtonesmobilelegendnew;

final class Audio561149$18 implements Runnable
{
	final Audio561149 activity;
	final AudioItem item;

	Audio561149$18(Audio561149 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio561149.access$4500(activity);
		Audio561149.access$4700(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio561149.access$4300(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
