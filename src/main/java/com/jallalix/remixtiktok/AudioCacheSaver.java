package com.jallalix.remixtiktok;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map AudioCacheService registered under FILENAME to the app's private file of that
 * name, and answers with SAVED or ERROR. It is started with startForegroundService, so it enters
 * the foreground at once.
 */
public class AudioCacheSaver extends Service {

  // Not R.id.audio_download_notification, so stopForeground here leaves the download notification
  private static final int NOTIFICATION_ID = 58491;

  private final Answers answers = new Answers(this);

  /**
   * The requests of a service that does its file work on FILE_EXECUTOR: each answer is broadcast
   * on the main thread, and once all are answered the service leaves the foreground, if it entered
   * it, and stops. The saver, the loader and the updater share it.
   */
  static class Answers {
    private final Service service;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Requests not yet answered, and the last start id; only the main thread touches them
    private int pending;
    private int lastStartId;

    Answers(Service service) {
      this.service = service;
    }

    /**
     * Called first in onStartCommand.
     */
    void start(int startId) {
      pending++;
      lastStartId = startId;
    }

    /**
     * Called from the worker thread with the request's answer.
     */
    void answer(final Intent result) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          LocalBroadcastManager.getInstance(service).sendBroadcast(result);
          if (--pending == 0) {
            service.stopForeground(true);
            service.stopSelf(lastStartId);
          }
        }
      });
    }
  }

  /**
   * A quiet notification on the "audio_cache" channel, which is created here when missing, as
   * AudioCacheService creates it.
   */
  static Notification createNotification(Service service) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager.getNotificationChannel("audio_cache") == null) {
        NotificationChannel channel = new NotificationChannel("audio_cache",
            service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
      }
    }
    return new NotificationCompat.Builder(service, "audio_cache")
        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setOngoing(true)
        .setShowWhen(false)
        .build();
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    startForeground(NOTIFICATION_ID, createNotification(this));
    answers.start(startId);
    final String filename = intent.getStringExtra("com.jallalix.remixtiktok.extra.FILENAME");
    final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    AudioCacheMap.FILE_EXECUTOR.execute(new Runnable() {
      @Override
      public void run() {
        String result = "ERROR";
        if (map != null) {
          try {
            map.save(AudioCacheSaver.this, filename);
            result = "SAVED";
          } catch (Exception ignored) {}
        }
        Intent resultIntent = new Intent("com.jallalix.remixtiktok.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.jallalix.remixtiktok.extra.FILENAME", filename);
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
