/*
 * Declares per-track cache queries and updates (state, progress, flag, path) plus download
 * control, with a status listener that AudioCacheMap.setStatus notifies when an entry is created
 * or its state changes.
 */
package com.jallalix.remixtiktok;

import android.app.PendingIntent;

/**
 * The cache operations AudioCacheService offers its bound clients. Keys are the tracks' source
 * URIs.
 */
public interface AudioCacheManager {

  interface StatusListener {
    /**
     * AudioCacheMap calls this after storing the new state and outside its lock.
     */
    void onStatusChanged(String key, CacheItem.CacheState status);
  }

  void setCurrentFile(String filename);

  CacheItem getCacheItem(String key);

  boolean hasItem(String key);

  boolean isCached(String key);

  String getItemPath(String key);

  void setItemStatus(String key, CacheItem.CacheState state);

  void setItemProgress(String key, int progress);

  void setItemFlag(String key, boolean value);

  boolean queueDownload(String fromUri);

  boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

  void cancelDownload(String fromUri);

  boolean deleteCachedFile(String fromUri);
}
