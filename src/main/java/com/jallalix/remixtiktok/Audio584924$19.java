package com.jallalix.remixtiktok;

import android.widget.Toast;

final class Audio584924$19
implements Runnable {
   final Audio584924 activity;

   Audio584924$19(Audio584924 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // Dialog 3 is dismissed before the toast. Duration 1 is Toast.LENGTH_LONG.
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
