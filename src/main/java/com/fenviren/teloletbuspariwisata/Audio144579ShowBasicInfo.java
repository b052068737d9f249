/*
 * Opens DIALOG_TRACK_INFO with only the item's title and description after removing
 * DIALOG_GETTING_TRACK_INFO. Both clear helpers run before any field is written.
 */
package com.fenviren.teloletbuspariwisata;

final class Audio144579ShowBasicInfo implements Runnable {

	private final AudioItem item;

	private final Audio144579 activity;

	Audio144579ShowBasicInfo(final Audio144579 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio144579.DIALOG_GETTING_TRACK_INFO);
		Audio144579.clearTrackInfoItem(activity);
		Audio144579.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		// These are blanked so that artist, album, year and shoutcast values from a previous item
		// do not remain.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio144579.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio144579.DIALOG_TRACK_INFO);
	}
}
