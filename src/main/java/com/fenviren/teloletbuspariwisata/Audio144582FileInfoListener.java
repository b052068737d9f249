/*
 * Fills the activity's track-info fields from a loaded TrackInfo plus the item's title and
 * description. It then removes dialog 3 and opens dialog 2, after every field has been assigned.
 */
package com.fenviren.teloletbuspariwisata;

final class Audio144582FileInfoListener
        implements TrackInfoListener
{

    final Audio144582 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        audio.removeDialog(3);
        Audio144582.clearTrackInfoItem(audio);
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog; artist, album and year become empty strings
        // instead of null.
        if(info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio144582.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        // The task is cleared only after the fields are written and just before the dialog is
        // requested.
        Audio144582.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }

    Audio144582FileInfoListener(Audio144582 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
