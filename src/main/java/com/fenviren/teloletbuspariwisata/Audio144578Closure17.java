package com.fenviren.teloletbuspariwisata;

final class Audio144578Closure17 implements TrackInfoListener {
   final Audio144578 this$0;
   final AudioItem val$a;

   Audio144578Closure17(Audio144578 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$a = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      Audio144578.access$5300(this.this$0);
      this.this$0.trackTitle = this.val$a.title;
      if(info != null) {
         this.this$0.trackArtist = info.artist;
         this.this$0.trackAlbum = info.album;
         this.this$0.trackGenre = info.genre;
      } else {
         this.this$0.trackArtist = "";
         this.this$0.trackAlbum = "";
         this.this$0.trackGenre = "";
      }

      this.this$0.trackNotes = "";
      this.this$0.trackPath = this.val$a.path;
      Audio144578.access$5100(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio144578.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
