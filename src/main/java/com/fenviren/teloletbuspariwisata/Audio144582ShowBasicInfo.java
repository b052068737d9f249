/*
 * Opens dialog 2 with just the item's title and description after removing dialog 3. Both clear
 * helpers run before any field is written.
 */
package com.fenviren.teloletbuspariwisata;

final class Audio144582ShowBasicInfo
        implements Runnable
{

    final Audio144582 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio144582.clearTrackInfoItem(audio);
        Audio144582.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier item do not
        // remain.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio144582.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio144582ShowBasicInfo(Audio144582 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
