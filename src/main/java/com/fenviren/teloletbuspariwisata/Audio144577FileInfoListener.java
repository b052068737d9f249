/*
 * Receives the result of a track metadata load for one AudioItem and copies it into the outer
 * Audio144577's track-info fields, then swaps dialog 3 for dialog 2. The title and description
 * come from the item, while artist, album and year come from the loaded TrackInfo.
 */
package com.fenviren.teloletbuspariwisata;

final class Audio144577FileInfoListener implements TrackInfoListener {
	final Audio144577 outer;
	final AudioItem item;
	
	Audio144577FileInfoListener (Audio144577 audio144577, AudioItem item) {
		outer = audio144577;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        // Clears the pending item and task on the outer object first, so the load counts as
        // finished.
        Audio144577.clearTrackInfoItem(outer);

        outer.trackInfoTitle = item.title;

        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
        	// A null result still shows the dialog, with the three metadata fields blank.
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio144577.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        Audio144577.clearTrackInfoTask(outer);
        outer.showDialog(2);
	}
}
