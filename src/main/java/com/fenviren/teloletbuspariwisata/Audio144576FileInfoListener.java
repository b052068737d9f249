/*
 * Receives file tag results for Audio144576 and replaces fetching dialog 3 with track-info dialog
 * 2. Title and description come from the item, and artist, album and year from the result.
 */
package com.fenviren.teloletbuspariwisata;

final class Audio144576FileInfoListener implements TrackInfoListener
{
	final Audio144576 activity;
	final AudioItem item;

	Audio144576FileInfoListener(
		Audio144576 activity,
		AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		Audio144576.clearTrackInfoItem(activity);
		activity.trackInfoTitle = item.title;
		
		// A null result, such as the one returned after a failed read, leaves artist, album and
		// year as empty strings. Each dialog row therefore checks only for an empty value.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio144576.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio144576.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}
}
