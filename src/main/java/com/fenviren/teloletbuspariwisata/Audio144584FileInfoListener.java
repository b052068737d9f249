/*
 * Copies the item's title and description and any loaded artist, album and year into the
 * activity's fields. Every field is assigned before showDialog(2). Here the visible flag is
 * trackInfoShowing, not showingTrackInfo.
 */
package com.fenviren.teloletbuspariwisata;

// Hide the progress dialog and show the track info dialog, populated with loaded information.
final class Audio144584FileInfoListener implements TrackInfoListener {

    Audio144584FileInfoListener(Audio144584 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio144584.clearTrackInfoItem(audio);

        audio.trackInfoTitle  = item.title;
        // With a null TrackInfo the dialog is still shown, and artist, album and year are empty
        // strings rather than null.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum  = trackInfo.album;
            audio.trackInfoYear   = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum  = "";
            audio.trackInfoYear   = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio144584.resetTrackInfoScroll(audio);
        audio.trackInfoShowing = true;
        // The task is cleared only after all the fields are set.
        Audio144584.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }

    final Audio144584 audio;
    final AudioItem item;
}
