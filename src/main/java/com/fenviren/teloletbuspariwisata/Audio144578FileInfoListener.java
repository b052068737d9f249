/*
 * Fills the activity's track-info fields from a loaded TrackInfo plus the item's own title and
 * description, then removes dialog 3 and opens dialog 2. Every field is assigned before
 * showDialog(2) is called. clearTrackInfoItem runs first, and clearTrackInfoTask runs only after
 * the fields are set.
 */
package com.fenviren.teloletbuspariwisata;

final class Audio144578FileInfoListener implements TrackInfoListener {
   final Audio144578 activity;
   final AudioItem item;

   Audio144578FileInfoListener(Audio144578 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo info) {
      this.activity.removeDialog(3);
      Audio144578.clearTrackInfoItem(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // A null result still opens the dialog; artist, album and year become empty strings instead
      // of null.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio144578.resetTrackInfoScroll(this.activity);
      this.activity.showingTrackInfo = true;
      Audio144578.clearTrackInfoTask(this.activity);
      this.activity.showDialog(2);
   }
}
