package com.jallalix.remixtiktok;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME from the app's private files into a new map, registers it with
 * AudioCacheService under that name and answers with LOADED, FILE_NOT_FOUND or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE. Requests are handled one at a time, in order. The file is kept.
 */
public class AudioCacheLoader extends Service {

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final AudioCacheSaver.Answers answers = new AudioCacheSaver.Answers(this);

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    answers.start(startId);
    final String filename = intent.getStringExtra("com.jallalix.remixtiktok.extra.FILENAME");
    final boolean merge = intent.getBooleanExtra("com.jallalix.remixtiktok.extra.MERGE_AND_DELETE", false);
    AudioCacheMap.FILE_EXECUTOR.execute(new Runnable() {
      @Override
      public void run() {
        AudioCacheMap map = null;
        String result;
        try {
          map = AudioCacheMap.load(AudioCacheLoader.this, filename);
          result = "LOADED";
        } catch (FileNotFoundException e) {
          result = "FILE_NOT_FOUND";
        } catch (Exception e) {
          result = "ERROR";
        }
        final AudioCacheMap loaded = map;
        // Registered on the main thread before LOADED goes out there: AudioCacheService looks the
        // map up by name
        if (loaded != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              AudioCacheService.putCacheMap(filename, loaded);
            }
          });
        }
        Intent resultIntent = new Intent("com.jallalix.remixtiktok.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.jallalix.remixtiktok.extra.FILENAME", filename);
        resultIntent.putExtra("com.jallalix.remixtiktok.extra.MERGE_AND_DELETE", merge);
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
