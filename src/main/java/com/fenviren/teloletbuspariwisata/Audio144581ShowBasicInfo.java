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
        Audio144581.access$5300(outer);
        Audio144581.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio144581.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
