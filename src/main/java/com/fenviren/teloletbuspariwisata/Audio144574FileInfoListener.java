package com.fenviren.teloletbuspariwisata;

final class Audio144574FileInfoListener implements TrackInfoListener {

	final Audio144574 parentActivity;
	final AudioItem audioItem;

	Audio144574FileInfoListener(Audio144574 parentActivity, AudioItem audioItem) {
		this.parentActivity = parentActivity;
		this.audioItem = audioItem;
	}

	// Called when we have received the track info.
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {

		// Hide and remove "Fetching Info" dialog
		parentActivity.removeDialog(Audio144574.GETTING_TRACK_INFO);

		// Clear last stream info
		Audio144574.clearTrackInfoItem(parentActivity);

		// Title comes from audioItem
		parentActivity.trackInfoTitle = audioItem.title;

		if (trackInfo != null) {
			parentActivity.trackInfoArtist = trackInfo.artist;
			parentActivity.trackInfoAlbum = trackInfo.album;
			parentActivity.trackInfoYear = trackInfo.year;
		} else {
			parentActivity.trackInfoArtist = "";
			parentActivity.trackInfoAlbum = "";
			parentActivity.trackInfoYear = "";
		}

		parentActivity.trackInfoShoutcast = "";
		parentActivity.trackInfoDescription = audioItem.description;

		// Update the views in the dialog
		Audio144574.resetTrackInfoScroll(parentActivity);

		parentActivity.showingTrackInfo = true;

		Audio144574.clearTrackInfoTask(parentActivity);
		parentActivity.showDialog(Audio144574.SHOW_TRACK_INFO);
	}
}
