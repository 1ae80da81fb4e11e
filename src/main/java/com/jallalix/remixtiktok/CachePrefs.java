package com.jallalix.remixtiktok;

/**
 * This app's caching settings: caching on, auto-download off.
 */
public class CachePrefs {

  /**
   * Downloads and deletes of cached files are allowed.
   */
  public static boolean isEnabled() {
    return true;
  }

  /**
   * Cached files may be played; when false the sync tasks clear every cached flag.
   */
  public static boolean isCachingEnabled() {
    return true;
  }

  /**
   * When true the sync tasks start the downloads of QUEUED items again.
   */
  public static boolean isAutoDownloadEnabled() {
    return false;
  }
}
