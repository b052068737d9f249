/*
 * Runnable that replaces the fetching dialog (id 3) on Audio144573 with the track-info dialog (id
 * 2), filled only from the item's own title and description. It first clears the pending item and
 * task, blanks artist, album, year and the stream text, and resets the dialog's scroll position.
 */
package com.fenviren.teloletbuspariwisata;

final class Audio144573ShowBasicInfo implements Runnable {

	final Audio144573 parentActivity;
	final AudioItem audioItem;

	Audio144573ShowBasicInfo(Audio144573 parentActivity, AudioItem audioItem) {
		this.parentActivity = parentActivity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {

		// Hide and remove "Fetching Info" dialog
		parentActivity.removeDialog(3);

		// Clear last stream info
		Audio144573.clearTrackInfoItem(parentActivity);

		Audio144573.clearTrackInfoTask(parentActivity);

		parentActivity.trackInfoTitle = audioItem.title;
		parentActivity.trackInfoArtist = "";
		parentActivity.trackInfoAlbum = "";
		parentActivity.trackInfoYear = "";
		parentActivity.trackInfoShoutcast = "";
		parentActivity.trackInfoDescription = audioItem.description;

		// Update the views in the dialog
		Audio144573.resetTrackInfoScroll(parentActivity);

		parentActivity.showingTrackInfo = true;

		parentActivity.showDialog(2);
	}
}
