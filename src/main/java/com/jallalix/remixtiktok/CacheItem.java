package com.jallalix.remixtiktok;

/**
 * A copy of one cache map entry. cached is the entry's flag (the file is downloaded), fileName its
 * file's path.
 */
public class CacheItem {

  public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  public boolean cached;
  public String fileName = "";
  public CacheState state = CacheState.NONE;

  /**
   * The item of a key the map does not hold: not cached, no file, NONE.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
