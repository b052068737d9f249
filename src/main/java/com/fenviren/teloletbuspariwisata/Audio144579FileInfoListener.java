/*
 * Fills the activity's track-info fields from a loaded TrackInfo and the item's title and
 * description. It then removes DIALOG_GETTING_TRACK_INFO and opens DIALOG_TRACK_INFO, and every
 * field is set before the dialog is requested.
 */
package com.fenviren.teloletbuspariwisata;

final class Audio144579FileInfoListener implements TrackInfoListener {

	private final AudioItem item;

	private final Audio144579 activity;

	Audio144579FileInfoListener(final Audio144579 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		activity.removeDialog(Audio144579.DIALOG_GETTING_TRACK_INFO);
		Audio144579.clearTrackInfoItem(activity);
		activity.trackInfoTitle = item.title;
		// With no TrackInfo the dialog still opens, and artist, album and year are empty strings
		// rather than null.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio144579.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		// The task is cleared only after all fields are written, just before the dialog is shown.
		Audio144579.clearTrackInfoTask(activity);
		activity.showDialog(Audio144579.DIALOG_TRACK_INFO);
	}
}
