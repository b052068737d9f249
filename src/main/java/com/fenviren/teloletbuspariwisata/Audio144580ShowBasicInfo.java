/*
 * Opens dialog 2 showing just the item's title and description, after removing dialog 3. Both
 * clear helpers run before any field is written.
 */
package com.fenviren.teloletbuspariwisata;

final class Audio144580ShowBasicInfo implements Runnable {
    final Audio144580 audio;
    final AudioItem item;

    Audio144580ShowBasicInfo(Audio144580 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio144580.clearTrackInfoItem(this.audio);
        Audio144580.clearTrackInfoTask(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so nothing from an earlier item carries
        // over.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio144580.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
