/*
 * Copies a loaded TrackInfo and the item's title and description into the activity's track-info
 * fields, then replaces dialog 3 with dialog 2. The fields are all set before showDialog(2).
 * clearTrackInfoItem runs first and clearTrackInfoTask runs last.
 */
package com.fenviren.teloletbuspariwisata;

final class Audio144581FileInfoListener implements TrackInfoListener {

    final Audio144581 outer;
    final AudioItem item;

    Audio144581FileInfoListener(Audio144581 outer, AudioItem audioItem) {
        this.outer = outer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio144581.clearTrackInfoItem(outer);
        outer.trackInfoTitle = item.title;
        
        // When no TrackInfo arrives, the dialog still opens, and artist, album and year are empty
        // strings rather than null.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio144581.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        Audio144581.clearTrackInfoTask(outer);
        outer.showDialog(2);
    }
}
