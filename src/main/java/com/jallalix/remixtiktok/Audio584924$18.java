package com.jallalix.remixtiktok;

final class Audio584924$18
implements Runnable {
   final Audio584924 activity;
   final AudioItem audioItem;

   Audio584924$18(Audio584924 activity, AudioItem audioItem) {
      this.activity = activity;
      this.audioItem = audioItem;
   }

   /**
    * Same end state as the null-info path of Audio584924$17: only title and description are kept
    * and the other fields are emptied.
    */
   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio584924.access$5300(this.activity);
      Audio584924.access$5500(this.activity);
      this.activity.trackTitle = this.audioItem.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
      this.activity.trackShoutcast = "";
      this.activity.trackDescription = this.audioItem.description;
      Audio584924.access$5100(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
