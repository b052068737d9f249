/*
 * Opens dialog 2 showing only the item's title and description after removing dialog 3. Unlike the
 * file-info listener, both clear helpers run here before any field is written.
 */
package com.fenviren.teloletbuspariwisata;

final class Audio144578ShowBasicInfo implements Runnable {
   final Audio144578 activity;
   final AudioItem item;

   Audio144578ShowBasicInfo(Audio144578 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio144578.clearTrackInfoItem(this.activity);
      Audio144578.clearTrackInfoTask(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // Artist, album, year and shoutcast are blanked so that values left from an earlier item are
      // not shown.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio144578.resetTrackInfoScroll(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
