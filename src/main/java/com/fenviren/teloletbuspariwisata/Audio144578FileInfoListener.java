package com.fenviren.teloletbuspariwisata;

final class Audio144578FileInfoListener implements TrackInfoListener {
   final Audio144578 this$0;
   final AudioItem val$a;

   Audio144578FileInfoListener(Audio144578 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$a = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo info) {
      this.this$0.removeDialog(3);
      Audio144578.clearTrackInfoItem(this.this$0);
      this.this$0.trackInfoTitle = this.val$a.title;
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$a.description;
      Audio144578.resetTrackInfoScroll(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio144578.clearTrackInfoTask(this.this$0);
      this.this$0.showDialog(2);
   }
}
