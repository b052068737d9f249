/*
 * Runnable that swaps Audio144574's GETTING_TRACK_INFO dialog for its SHOW_TRACK_INFO dialog,
 * filled only from the item's title and description. The pending item and task are cleared first,
 * and artist, album, year and stream text are blanked with the scroll reset, so no earlier track's
 * tags stay visible.
 */
package com.fenviren.teloletbuspariwisata;

final class Audio144574ShowBasicInfo implements Runnable {

	final Audio144574 parentActivity;
	final AudioItem audioItem;

	Audio144574ShowBasicInfo(Audio144574 parentActivity, AudioItem audioItem) {
		this.parentActivity = parentActivity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {

		// Hide and remove "Fetching Info" dialog
		parentActivity.removeDialog(Audio144574.GETTING_TRACK_INFO);

		// Clear last stream info
		Audio144574.clearTrackInfoItem(parentActivity);

		Audio144574.clearTrackInfoTask(parentActivity);

		parentActivity.trackInfoTitle = audioItem.title;
		parentActivity.trackInfoArtist = "";
		parentActivity.trackInfoAlbum = "";
		parentActivity.trackInfoYear = "";
		parentActivity.trackInfoShoutcast = "";
		parentActivity.trackInfoDescription = audioItem.description;

		// Update the views in the dialog
		Audio144574.resetTrackInfoScroll(parentActivity);

		parentActivity.showingTrackInfo = true;

		parentActivity.showDialog(Audio144574.SHOW_TRACK_INFO);
	}
}
