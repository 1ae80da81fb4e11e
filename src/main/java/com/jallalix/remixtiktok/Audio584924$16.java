package com.jallalix.remixtiktok;

final class Audio584924$16
implements Callbacks.Callback {
   final Audio584924 activity;
   final AudioItem audioItem;

   Audio584924$16(Audio584924 activity, AudioItem audioItem) {
      this.activity = activity;
      this.audioItem = audioItem;
   }

   @Override
   public final void onPlaylistResult(ResultItem item) {
      Audio584924.access$3300(this.activity, this.audioItem, item);
   }

   @Override
   public final void onResultError(String resultId, int errorCode) {
      // Only -3 and -1 record the failed id. Their fall-through into -2 and default does nothing
      // further.
      switch(errorCode) {
      case -3:
      case -1:
         this.activity.lastFailedUrl = resultId;
      case -2:
      default:
      }
   }
}
