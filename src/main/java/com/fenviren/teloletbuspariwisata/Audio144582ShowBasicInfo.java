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
        Audio144582.access$5300(audio);
        Audio144582.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio144582.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio144582ShowBasicInfo(Audio144582 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
