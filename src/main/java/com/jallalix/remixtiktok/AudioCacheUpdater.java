package com.jallalix.remixtiktok;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.FileNotFoundException;

/**
 * Records a download that finished after its cache file stopped being the current one: entry KEY
 * of the cache file AUDIO_CACHE_FILENAME gets path PATH, its flag and DOWNLOADED, and the file is
 * saved. Answers with SAVED or ERROR, echoing the request's extras. It is started with
 * startForegroundService, so it enters the foreground at once.
 */
public class AudioCacheUpdater extends Service {

  // Not R.id.audio_download_notification, so stopForeground here leaves the download notification
  private static final int NOTIFICATION_ID = 58492;

  private final AudioCacheSaver.Answers answers = new AudioCacheSaver.Answers(this);

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
    answers.start(startId);
    final String filename = intent.getStringExtra("com.jallalix.remixtiktok.extra.AUDIO_CACHE_FILENAME");
    // The file's map may still be registered after a switch; a later save of it must hold the
    // update, so that map is changed rather than the file alone.
    final AudioCacheMap registered = AudioCacheService.getCacheMap(filename);
    AudioCacheMap.FILE_EXECUTOR.execute(new Runnable() {
      @Override
      public void run() {
        String result = "SAVED";
        try {
          AudioCacheMap map = registered;
          if (map == null) {
            try {
              map = AudioCacheMap.load(AudioCacheUpdater.this, filename);
            } catch (FileNotFoundException e) {
              map = new AudioCacheMap(null);
            }
          }
          String key = intent.getStringExtra("com.jallalix.remixtiktok.extra.KEY");
          map.setPath(key, intent.getStringExtra("com.jallalix.remixtiktok.extra.PATH"));
          map.setFlag(key, true);
          map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
          map.save(AudioCacheUpdater.this, filename);
        } catch (Exception e) {
          result = "ERROR";
        }
        Intent resultIntent = new Intent("com.jallalix.remixtiktok.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent.getExtras());
        answers.answer(resultIntent);
      }
    });
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(final Intent intent) {
    return null;
  }
}
