/*
 * Removes dialog 3 first. Both clear helpers run before any field is written, and trackInfoShowing
 * is set before dialog 2 is requested.
 */
package com.fenviren.teloletbuspariwisata;

// Show the track info dialog with only the item's own title and description.
final class Audio144584ShowBasicInfo implements Runnable {

    Audio144584ShowBasicInfo(Audio144584 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio144584.clearTrackInfoItem(audio);
        Audio144584.clearTrackInfoTask(audio);

        audio.trackInfoTitle       = item.title;
        // Blanking these keeps artist, album, year and shoutcast from a previous item out of the
        // dialog.
        audio.trackInfoArtist      = "";
        audio.trackInfoAlbum       = "";
        audio.trackInfoYear        = "";
        audio.trackInfoShoutcast   = "";
        audio.trackInfoDescription = item.description;
        Audio144584.resetTrackInfoScroll(audio);
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }

    final Audio144584 audio;
    final AudioItem item;
}
