/*
 * Runnable that opens Audio144576's track-info dialog 2 in place of fetching dialog 3, filled only
 * from the item's title and description, after it clears pending state and blanks all tags.
 */
package com.fenviren.teloletbuspariwisata;

final class Audio144576ShowBasicInfo implements Runnable
{
	final Audio144576 activity;
	final AudioItem item;

	Audio144576ShowBasicInfo(
		Audio144576 activity,
		AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio144576.clearTrackInfoItem(activity);
		Audio144576.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio144576.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
