package com.jallalix.remixtiktok;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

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

  private final Handler handler = new Handler(Looper.getMainLooper());
  // Requests not yet answered, and the last start id; only the main thread touches them
  private int pending;
  private int lastStartId;

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
    pending++;
    lastStartId = startId;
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
        final String action = "com.jallalix.remixtiktok.AudioCacheUpdater.broadcast." + result;
        handler.post(new Runnable() {
          @Override
          public void run() {
            Intent resultIntent = new Intent(action);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtras(intent.getExtras());
            LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(resultIntent);
            if (--pending == 0) {
              stopForeground(true);
              stopSelf(lastStartId);
            }
          }
        });
      }
    });
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(final Intent intent) {
    return null;
  }
}
