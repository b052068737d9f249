/*
 * Opens dialog 2 with only the item's title and description after removing dialog 3. Both clear
 * helpers run before the fields are written.
 */
package com.fenviren.teloletbuspariwisata;

final class Audio144581ShowBasicInfo implements Runnable {

    final Audio144581 outer;
    final AudioItem item;

    Audio144581ShowBasicInfo(Audio144581 outer, AudioItem audioitem) {
        this.outer = outer;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio144581.clearTrackInfoItem(outer);
        Audio144581.clearTrackInfoTask(outer);
        outer.trackInfoTitle = item.title;
        // These are blanked so that values from a previous item are not left showing.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio144581.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
