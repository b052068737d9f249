/*
 * Fills the activity's track-info fields from a loaded TrackInfo and the item's title and
 * description, then removes dialog 3 and opens dialog 2. All fields are assigned before
 * showDialog(2). clearTrackInfoItem comes first and clearTrackInfoTask comes last.
 */
package com.fenviren.teloletbuspariwisata;

final class Audio144580FileInfoListener implements TrackInfoListener {
    final Audio144580 audio;
    final AudioItem item;

    Audio144580FileInfoListener(Audio144580 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.audio.removeDialog(3);
        Audio144580.clearTrackInfoItem(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null result still leads to the dialog; artist, album and year become empty strings
        // instead of null.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio144580.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        Audio144580.clearTrackInfoTask(this.audio);
        this.audio.showDialog(2);
    }
}
