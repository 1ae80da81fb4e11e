package com.jallalix.remixtiktok;

final class Audio584924$17
implements InfoListener {
   final Audio584924 activity;
   final AudioItem audioItem;

   Audio584924$17(Audio584924 activity, AudioItem audioItem) {
      this.activity = activity;
      this.audioItem = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      Audio584924.access$5300(this.activity);
      this.activity.trackTitle = this.audioItem.title;
      // With no info, artist, album and year become empty strings rather than null.
      if(info != null) {
         this.activity.trackArtist = info.artist;
         this.activity.trackAlbum = info.album;
         this.activity.trackYear = info.year;
      } else {
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
         this.activity.trackYear = "";
      }

      this.activity.trackShoutcast = "";
      this.activity.trackDescription = this.audioItem.description;
      Audio584924.access$5100(this.activity);
      // Set before showDialog(2) so the dialog is built while track info is flagged as showing.
      this.activity.showingTrackInfo = true;
      Audio584924.access$5500(this.activity);
      this.activity.showDialog(2);
   }
}
