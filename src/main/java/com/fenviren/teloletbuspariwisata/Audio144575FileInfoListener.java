/*
 * Receives file tag results for Audio144575. It closes fetching dialog 3 and stores the item's
 * title and description together with the tags. It then clears the pending item and task, resets
 * the scroll and opens track-info dialog 2.
 */
package com.fenviren.teloletbuspariwisata;

final class Audio144575FileInfoListener implements TrackInfoListener {
    final Audio144575 audio;
    final AudioItem item;

    Audio144575FileInfoListener(Audio144575 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        audio.removeDialog(3);
        Audio144575.clearTrackInfoItem(audio);
        audio.trackInfoTitle = item.title;
        // A null result, as the asset task returns when reading fails, leaves artist, album and
        // year as empty strings rather than null.
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio144575.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio144575.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }
}
