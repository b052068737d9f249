/*
 * Shows track info built from the AudioItem alone, with no loaded metadata. It clears the outer
 * Audio144577's pending item and task, blanks artist, album, year and shoutcast text, and resets
 * the scroll. It then replaces dialog 3 with dialog 2.
 */
package com.fenviren.teloletbuspariwisata;

final class Audio144577ShowBasicInfo implements Runnable {
	
	final Audio144577 outer;
	final AudioItem item;
	
	Audio144577ShowBasicInfo (Audio144577 audio144577, AudioItem item) {
		outer = audio144577;
		this.item = item;
	}
	
    @Override
    public final void run() {

        outer.removeDialog(3);
        Audio144577.clearTrackInfoItem(outer);
        Audio144577.clearTrackInfoTask(outer);

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio144577.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }
}
