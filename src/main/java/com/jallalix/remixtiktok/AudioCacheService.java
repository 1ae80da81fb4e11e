/*
 * Keeps an in-memory map from source URIs to cached audio files for one current cache file, starts
 * downloads for it and saves and restores that map through separate saver and loader services.
 * Results come back as local broadcasts, which four inner receivers turn into item status changes,
 * re-broadcasts under AudioCache actions and bookkeeping. Maps are also held per filename in a
 * static map, so a save or load can refer to a map by name alone. A count of active downloads
 * keeps the service in the foreground; when it drops to zero, the map is saved if it changed and
 * the foreground notification is removed. onCreate must run before any broadcast is handled,
 * because it sets the broadcast manager and registers the receivers.
 */
package com.jallalix.remixtiktok;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {

  /**
   * Name of the cache file whose map is in cacheMap; it stays empty until the first
   * setCurrentFile, and every download is tagged with it when it starts.
   */
  private String currentFile = "";
  // When a save finishes, loading of this file starts if it is set
  private String pendingFile = "";
  /**
   * File whose save is in flight; it blocks a second save of the same file and is compared with
   * saver broadcasts, then reset to "" when the save ends in any way.
   */
  private String savingFile;
  /**
   * File whose direct load is in flight; it blocks a second load of the same file and is compared
   * with loader broadcasts for non-merge loads.
   */
  private String loadingFile;
  /**
   * Time of the last confirmed save. hasPendingChanges compares it with lastChangeTime: a change
   * at 1000 and a save at 900 count as unsaved.
   */
  private long lastSaveTime;
  /**
   * Stamped by each status change and by each loaded or merged map.
   */
  private long lastChangeTime;
  /**
   * URIs whose downloads are being tracked. It is set back to null once it empties, so every
   * reader checks for null first.
   */
  private Set<String> pendingDownloads;
  /**
   * Incremented on each download started, and clamped at 0 when decremented.
   */
  private int activeDownloads;
  /**
   * Each receiver is created and registered once in onCreate and is unregistered and nulled in
   * onDestroy.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Created lazily and reused, so each progress update rewrites the same notification rather than
   * making a new one.
   */
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  /**
   * Outside listener; statusListener calls it after its own broadcast, when it is set.
   */
  private AudioCacheManager.StatusListener listener;
  /**
   * Turns a deletion done by the map into a DELETED broadcast, or an ERROR broadcast carrying the
   * path when the delete failed.
   */
  private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
    @Override
    public void onFileDeleted(final String key, final String path, final boolean success) {
      if (success) {
        broadcastDeleted(key, path);
      } else {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };
  /**
   * Shared by all service instances and keyed by cache filename; putCacheMap creates it on first
   * use. It is a ConcurrentHashMap, so puts and gets from several threads need no extra locking.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  /**
   * Set in onCreate; every broadcast helper depends on it.
   */
  LocalBroadcastManager localBroadcastManager;
  /**
   * Built when the service is constructed; onCreate replaces it only when it is null or
   * AudioCacheMap.EMPTY.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

  /**
   * Attached to each map that becomes current. It stamps lastChangeTime so that the next
   * saveCurrentCache sees unsaved changes, then broadcasts STATUS_CHANGE with the state's enum
   * name.
   */
  private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.jallalix.remixtiktok.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.jallalix.remixtiktok.extra.STATUS", status.name());
            intent.putExtra("com.jallalix.remixtiktok.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

  /**
   * Handles the five FileDownloader broadcasts. An event is acted on only when its download was
   * tagged with the current file or the current map already has the URI, so events for unrelated
   * maps don't create entries here.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      String cacheFilename = intent.getStringExtra("com.jallalix.remixtiktok.extra.AUDIO_CACHE_FILENAME");
      // The tag is the currentFile value captured when the download started; a mismatch means the
      // current file was switched while the download ran.
      boolean isCurrentFile = cacheFilename != null && cacheFilename.equals(currentFile);
      if ("com.jallalix.remixtiktok.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String key = intent.getStringExtra("com.jallalix.remixtiktok.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (isCurrentFile || cacheMap.hasItem(key)) {
            String path = intent.getStringExtra("com.jallalix.remixtiktok.extra.TO_PATH");
            // The download is recorded as pending even if this service did not start it, so its
            // later completion is counted.
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
            addPendingDownload(key);
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.jallalix.remixtiktok.AudioCache.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra("com.jallalix.remixtiktok.extra.FROM_URI", key);
            downloadingIntent.putExtra("com.jallalix.remixtiktok.extra.TO_PATH", path);
            localBroadcastManager.sendBroadcast(downloadingIntent);
          }
        }
      }
      if ("com.jallalix.remixtiktok.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String key = intent.getStringExtra("com.jallalix.remixtiktok.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (isCurrentFile || cacheMap.hasItem(key)) {
            String path = intent.getStringExtra("com.jallalix.remixtiktok.extra.TO_PATH");
            // The flag marks the item as cached before the status change is broadcast, so
            // listeners reacting to DOWNLOADED already see it as cached.
            cacheMap.setFlag(key, true);
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The autoplay intent is fired only now that the file is on disk; a cancelled
            // PendingIntent is ignored.
            if (intent.getBooleanExtra("com.jallalix.remixtiktok.extra.AUTOPLAY", false)) {
              PendingIntent pending = intent.getParcelableExtra("com.jallalix.remixtiktok.extra.AUTOPLAY_INTENT");
              if (pending != null) {
                try {
                  pending.send();
                } catch (PendingIntent.CanceledException ignored) {}
              }
            }
            // Worked out before the key is removed below; after removal isDownloadPending would
            // return false and the count would not drop.
            boolean isPending = isCurrentFile || isDownloadPending(key);
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            broadcastDownloaded(key, path);
            // With two active downloads the count goes 2 to 1 on the first completion and 1 to 0
            // on the second, which saves the map if it changed and removes the notification; the
            // clamp stops it going negative.
            if (isPending) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrentCache();
                stopForeground(true);
              }
            }
          }
          // When the download was tagged with another file, an AudioCacheUpdater SET_DOWNLOADED
          // request records it in that file's saved cache. This runs even when the current map
          // also matched the key above.
          if (!isCurrentFile) {
            String toPath = intent.getStringExtra("com.jallalix.remixtiktok.extra.TO_PATH");
            if (cacheFilename != null && cacheFilename.length() > 0
                && key != null && key.length() > 0
                && toPath != null && toPath.length() > 0) {
              Intent save_intent = new Intent("com.jallalix.remixtiktok.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                  getApplicationContext(), AudioCacheUpdater.class);
              // The downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied so the
              // updater request carries them too; the three puts below then override the named
              // keys.
              if (intent != null) save_intent.putExtras(intent.getExtras());
              save_intent.putExtra("com.jallalix.remixtiktok.extra.AUDIO_CACHE_FILENAME", cacheFilename);
              save_intent.putExtra("com.jallalix.remixtiktok.extra.KEY", key);
              save_intent.putExtra("com.jallalix.remixtiktok.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, save_intent);
            }
          }
        }
      }
      if ("com.jallalix.remixtiktok.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String url = intent.getStringExtra("com.jallalix.remixtiktok.extra.FROM_URI");
        if (url != null && url.length() > 0) {
          if (isCurrentFile || cacheMap.hasItem(url)) {
            // Both sizes default to 0 when missing and are cast to int for the progress bar.
            long bytesRead = intent.getLongExtra("com.jallalix.remixtiktok.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.jallalix.remixtiktok.extra.TOTAL_BYTES", 0);
            String filename = intent.getStringExtra("com.jallalix.remixtiktok.extra.TO_PATH");
            // Only the last path segment is shown: "/data/files/song.mp3" becomes "song.mp3",
            // "C:\music\b.mp3" becomes "b.mp3", a bare "song" stays as it is, and a null path
            // shows as "".
            if (filename != null) {
              // Prefer the last '/', fall back to the last '\'
              int separator = filename.lastIndexOf('/');
              if (separator < 0) {
                separator = filename.lastIndexOf('\\');
              }
              if (separator >= 0) {
                filename = filename.substring(separator + 1);
              }
            } else {
              filename = "";
            }
            Notification notification = getNotificationBuilder()
                .setContentText(filename)
                .setProgress((int)totalBytes, (int)bytesRead, false)
                .build();
            // Uses the same id as startForeground in download, so it updates the foreground
            // notification in place.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }
      // Same pending and count bookkeeping as DOWNLOADED, but with no flag change, no autoplay and
      // no re-broadcast.
      if ("com.jallalix.remixtiktok.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String url = intent.getStringExtra("com.jallalix.remixtiktok.extra.FROM_URI");
        if (url != null && url.length() > 0) {
          if (isCurrentFile || cacheMap.hasItem(url)) {
            cacheMap.setStatus(url, CacheItem.CacheState.CANCELLED);
            if (isCurrentFile || isDownloadPending(url)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(url);
                if (pendingDownloads.isEmpty()) pendingDownloads = null;
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrentCache();
                stopForeground(true);
              }
            }
          }
        }
      }
      // The item gets the ERROR state; the error is re-broadcast with the downloader's message
      // when there is one, else through broadcastError with an empty FILE extra.
      if ("com.jallalix.remixtiktok.FileDownloader.broadcast.ERROR".equals(action)) {
        String url = intent.getStringExtra("com.jallalix.remixtiktok.extra.FROM_URI");
        if (url != null && url.length() > 0) {
          if (isCurrentFile || cacheMap.hasItem(url)) {
            cacheMap.setStatus(url, CacheItem.CacheState.ERROR);
            String message = intent.getStringExtra("com.jallalix.remixtiktok.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
              Intent errorIntent = new Intent();
              errorIntent.setAction("com.jallalix.remixtiktok.AudioCache.broadcast.ERROR");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // This broadcast carries the message text in the FILE extra.
              errorIntent.putExtra("com.jallalix.remixtiktok.extra.FILE", message);
              localBroadcastManager.sendBroadcast(errorIntent);
            } else {
              broadcastError();
            }
            // The error ends the download, so the pending entry and the count are updated just as
            // for a cancel.
            if (isCurrentFile || isDownloadPending(url)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(url);
                if (pendingDownloads.isEmpty()) pendingDownloads = null;
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrentCache();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheSaver outcomes for the file in savingFile only; broadcasts for any other
   * filename are dropped. Every outcome clears savingFile and then starts a load that was queued
   * in pendingFile.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.jallalix.remixtiktok.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.jallalix.remixtiktok.extra.FILENAME");
        if (key != null && key.equals(savingFile)) {
          // Stamping the save time makes hasPendingChanges false until the next status change.
          lastSaveTime = System.currentTimeMillis();
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.jallalix.remixtiktok.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.jallalix.remixtiktok.extra.FILENAME", key);
          localBroadcastManager.sendBroadcast(savedIntent);
          savingFile = "";
          // pendingFile is cleared after startLoading, so a load queued behind the save starts
          // only once.
          if (pendingFile != null && pendingFile.length() > 0) {
            startLoading(pendingFile);
            pendingFile = "";
          }
        }
      }
      if ("com.jallalix.remixtiktok.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.jallalix.remixtiktok.extra.FILENAME");
        if (key != null && key.equals(savingFile)) {
          broadcastCancelled(key);
          savingFile = "";
          if (pendingFile != null && pendingFile.length() > 0) {
            startLoading(pendingFile);
            pendingFile = "";
          }
        }
      }
      if ("com.jallalix.remixtiktok.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.jallalix.remixtiktok.extra.FILENAME");
        if (key != null && key.equals(savingFile)) {
          broadcastError();
          savingFile = "";
          if (pendingFile != null && pendingFile.length() > 0) {
            startLoading(pendingFile);
            pendingFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheLoader outcomes. A LOADED broadcast is either a merge load started by
   * loadAndMerge or a direct load of the current file; failures of merge loads are not reported.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.jallalix.remixtiktok.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String key = intent.getStringExtra("com.jallalix.remixtiktok.extra.FILENAME");
        if (key != null && key.length() > 0) {
          // A merge load folds another cache file into the current map and then removes that file.
          boolean isMergeAndDelete = intent.getBooleanExtra("com.jallalix.remixtiktok.extra.MERGE_AND_DELETE", false);
          if (isMergeAndDelete) {
            boolean success = false;
            // Merging the current file into itself is skipped, and then nothing is broadcast.
            if (key != null && key.length() > 0 && !key.equals(currentFile)) {
              // The loaded map is looked up by its filename in the static cache maps; when none is
              // there, nothing is merged, deleted or broadcast.
              AudioCacheMap map = getCacheMap(key);
              if (map != null) {
                if (map != null) {
                  map.mapListener = mapListener;
                  map.statusListener = statusListener;
                  // The current map's entries are merged into the loaded map, which then becomes
                  // current and is registered under currentFile, so the merged content is saved
                  // under the current file's name.
                  if (map != cacheMap && cacheMap != null) {
                    map.merge(cacheMap);
                  }
                  cacheMap = map;
                  AudioCacheService.putCacheMap(currentFile, cacheMap);
                }
                // The merged source file is looked up in the app's private files folder and
                // deleted in the background; a failed delete is not reported.
                File file = getFileStreamPath(key);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                  new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteFinished(boolean isDeleted) {
                    }
                  }).execute(path);
                }
                // Marking the key as not found stops loadAndMerge from requesting this file again,
                // and its entry leaves the static cache maps.
                markNotFound(AudioCacheService.this, key);
                if (key != null && key.length() > 0 && cacheMaps != null) {
                  cacheMaps.remove(key);
                }
                success = true;
              }
            }
            if (success) {
              // The merged content counts as unsaved, so the next saveCurrentCache writes it.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(key);
            }
          } else if (key.equals(currentFile)) {
            // As a background switch, listeners are attached to the map registered under the key,
            // and the previous map's entries are merged in when it is a different object.
            switchToFile(key, true);
            if (key.equals(pendingFile)) pendingFile = "";
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(key);
            loadingFile = "";
          }
        }
      }
      // Only the load that is in flight is reported as cancelled.
      if ("com.jallalix.remixtiktok.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.jallalix.remixtiktok.extra.FILENAME");
        if (key != null && key.equals(loadingFile)) {
          broadcastCancelled(key);
          loadingFile = "";
        }
      }
      if ("com.jallalix.remixtiktok.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String key = intent.getStringExtra("com.jallalix.remixtiktok.extra.FILENAME");
        boolean isMergeAndDelete = intent.getBooleanExtra("com.jallalix.remixtiktok.extra.MERGE_AND_DELETE", false);
        if (isMergeAndDelete) {
          // If we actually want to load a file directly, it will be loaded if found;
          // so only remember which files were not found when they are part of merging,
          // which will be retried for every loading operation otherwise
          markNotFound(AudioCacheService.this, key);
        } else if (key != null && key.equals(loadingFile)) {
          // A direct load whose file is missing is reported as a plain error.
          broadcastError();
          loadingFile = "";
        }
      }
      // Errors from merge loads are dropped; only a direct load in flight is reported.
      if ("com.jallalix.remixtiktok.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.jallalix.remixtiktok.extra.FILENAME");
        boolean isMergeAndDelete = intent.getBooleanExtra("com.jallalix.remixtiktok.extra.MERGE_AND_DELETE", false);
        if (!isMergeAndDelete && key != null && key.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      }
    }
  }

  /**
   * Handles outcomes of the SET_DOWNLOADED requests sent for downloads tagged with a file other
   * than the current one, finishing their pending and count bookkeeping.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.jallalix.remixtiktok.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.jallalix.remixtiktok.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.jallalix.remixtiktok.extra.PATH");
          // The autoplay intent, when present, is fired once the download has been recorded in the
          // other file's cache.
          if (intent.getBooleanExtra("com.jallalix.remixtiktok.extra.AUTOPLAY", false)) {
            PendingIntent pending = intent.getParcelableExtra("com.jallalix.remixtiktok.extra.AUTOPLAY_INTENT");
            if (pending != null) {
              try {
                pending.send();
              } catch (PendingIntent.CanceledException ignored) {}
            }
          }
          // isDownloadPending is true only when pendingDownloads is non-null, so the removal below
          // needs no null check.
          boolean isPending = isDownloadPending(key);
          if (isPending) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
          }
          // DOWNLOADED is re-broadcast even when the key was not pending; only the count update
          // depends on isPending.
          broadcastDownloaded(key, path);
          if (isPending) {
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      }
      // A cancelled or failed update still ends a pending download, so the count drops just as for
      // a successful one.
      if ("com.jallalix.remixtiktok.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.jallalix.remixtiktok.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isDownloadPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      }
      if ("com.jallalix.remixtiktok.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.jallalix.remixtiktok.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isDownloadPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Registers a map under a filename, creating the static map on first use; a null map removes the
   * entry and an empty or null filename is ignored.
   */
  public static void putCacheMap(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null) {
        if (map != null) {
          cacheMaps.put(filename, map);
        } else {
          cacheMaps.remove(filename);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty filename, before the first registration, or when nothing is
   * registered under the name.
   */
  public static AudioCacheMap getCacheMap(String filename) {
    AudioCacheMap map = null;
    if (filename != null && filename.length() > 0 && cacheMaps != null) {
      map = cacheMaps.get(filename);
    }
    return map;
  }

  /**
   * Tells listeners that the map for this filename is loaded or merged and current.
   */
  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.jallalix.remixtiktok.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jallalix.remixtiktok.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.jallalix.remixtiktok.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jallalix.remixtiktok.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Generic error with an empty FILE extra and no ERROR_MESSAGE extra.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.jallalix.remixtiktok.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jallalix.remixtiktok.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Error tied to one item, with a readable message in ERROR_MESSAGE and the item key in FILE.
   */
  final void broadcastErrorMessage(String filename, String message) {
    Intent intent = new Intent();
    intent.setAction("com.jallalix.remixtiktok.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jallalix.remixtiktok.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.jallalix.remixtiktok.extra.FILE", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Reports a finished download as its source URI and its cached path.
   */
  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.jallalix.remixtiktok.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jallalix.remixtiktok.extra.FROM_URI", fromUri);
    intent.putExtra("com.jallalix.remixtiktok.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.jallalix.remixtiktok.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jallalix.remixtiktok.extra.FROM_URI", fromUri);
    intent.putExtra("com.jallalix.remixtiktok.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Starts a save of the current map only when a status change came after the last confirmed save.
   */
  private void saveCurrentCache() {
    if (hasPendingChanges()) {
      startSaving(currentFile, cacheMap);
    }
  }

  /**
   * Records in the "AudioCacheService" preferences, under "notfound_" plus the key, that a cache
   * file is missing or already merged; apply writes it in the background, and loadAndMerge reads
   * it.
   */
  private static void markNotFound(final Context context, final String key) {
    if (key != null && key.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_"+key, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * The intent carries only the filename, so the map is registered in the static cache maps first
   * for the saver to fetch by name. A second save of a file already being saved is skipped until
   * that save ends.
   */
  private void startSaving(final String filename, final AudioCacheMap map) {
    if (filename != null && filename.length() > 0 && map != null
        && !filename.equals(savingFile)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      AudioCacheService.putCacheMap(filename, map);
      intent.putExtra("com.jallalix.remixtiktok.extra.FILENAME", filename);
      savingFile = filename;
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * A second load of the file already loading is skipped; a load started here also takes the place
   * of the same file queued in pendingFile.
   */
  final void startLoading(final String filename) {
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.jallalix.remixtiktok.extra.FILENAME", filename);
      loadingFile = filename;
      startService(intent);
      if (filename.equals(pendingFile)) {
        pendingFile = "";
      }
    }
  }

  /**
   * Same file: nothing happens. First file: the current map is kept and registered under the new
   * name, then loaded, so items added before any file was set carry over. Otherwise the old map is
   * registered and saved under the old name, and a fresh map is used for the new one; switching
   * from "a" to "b" saves "a" and starts loading "b".
   */
  @Override
  public final void setCurrentFile(final String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                AudioCacheService.putCacheMap(currentFile, cacheMap);
                saveCache(currentFile);
            }
            switchToFile(filename, false);
        }
  }

  /**
   * After onDestroy cacheMap is null, and then an empty item is returned instead of a lookup.
   */
  @Override
  public final CacheItem getCacheItem(String key) {
    CacheItem result;
    if (cacheMap != null) {
      result = cacheMap.getItem(key);
    } else {
      result = CacheItem.empty();
    }
    return result;
  }

  /**
   * Each of these item accessors answers from the current map only, and returns false, "" or does
   * nothing when there is no map.
   */
  @Override
  public final boolean hasItem(String key) {
    boolean result = false;
    if (cacheMap != null) {
      result = cacheMap.hasItem(key);
    }
    return result;
  }

  @Override
  public final boolean isCached(String key) {
    boolean result = false;
    if (cacheMap != null) {
      result = cacheMap.isCached(key);
    }
    return result;
  }

  @Override
  public final String getItemPath(String key) {
    String result = "";
    if (cacheMap != null) {
      result = cacheMap.getPath(key);
    }
    return result;
  }

  /**
   * A name resolves inside the cache map's directory; an absolute path is returned as it is.
   */
  public final String getFilePath(String fileName) {
    return new File(fileName).isAbsolute() ? fileName
        : new File(AudioCacheMap.getDirectory(), fileName).getPath();
  }

  @Override
  public final void setItemStatus(String key, CacheItem.CacheState state) {
    if (cacheMap != null) {
      cacheMap.setStatus(key, state);
    }
  }

  @Override
  public final void setItemProgress(String key, int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(key, progress);
    }
  }

  @Override
  public final void setItemFlag(String key, boolean value) {
    if (cacheMap != null) {
      cacheMap.setFlag(key, value);
    }
  }

  /**
   * An unknown file gets a fresh empty map, registered at once, and a load is started; in the
   * background the current map stands in for it, so its entries are merged into the loaded map. A
   * known map gets this service's listeners attached again and replaces the current one.
   */
  private void switchToFile(final String filename, final boolean isBackground) {
    // Maps already registered under the filename, for example by an earlier switch or save, are
    // reused rather than loaded again.
    AudioCacheMap cache = getCacheMap(filename);
    if (cache == null) {
      // In the background an existing map is kept and only registered under the new name, so its
      // entries carry over.
      if (!isBackground || cacheMap == null) {
        cacheMap = new AudioCacheMap(mapListener);
      }
      cacheMap.statusListener = statusListener;
      AudioCacheService.putCacheMap(filename, cacheMap);
      startLoading(filename);
    } else {
      cache.mapListener = mapListener;
      cache.statusListener = statusListener;
      if (isBackground && cacheMap != null && cache != cacheMap) {
        cache.merge(cacheMap);
      }
      cacheMap = cache;
    }
    // currentFile changes only after the map is chosen, so receivers never see the new name paired
    // with the old map.
    currentFile = filename;
  }

  /**
   * Both times start at 0, so nothing counts as changed until the first status change.
   */
  private boolean hasPendingChanges() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * The "audio_cache" channel is created in onCreate on Android O and later; only-alert-once keeps
   * progress updates silent, and ongoing keeps the notification from being swiped away.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Saves whatever map is current under the given name, even when that name differs from
   * currentFile.
   */
  private void saveCache(String filename) {
    startSaving(filename, cacheMap);
  }

  /**
   * ArraySet holds each key once, so repeated DOWNLOADING broadcasts for one URI leave a single
   * entry.
   */
  private void addPendingDownload(String key) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(key);
  }

  final boolean isDownloadPending(String key) {
    return pendingDownloads != null && key != null && pendingDownloads.contains(key);
  }

  /**
   * Plain download with no overwrite and no autoplay.
   */
  @Override
  public final boolean queueDownload(String fromUri) {
    return download(fromUri, false, false, null);
  }

  /**
   * Returns true when the URI is already pending, already cached with its file on disk, or a new
   * download was started. It returns false with no map, a null or empty URI, or when
   * CachePrefs.isEnabled() is false and the item is not served from cache.
   */
  @Override
  public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    boolean result = false;
    if (isDownloadPending(fromUri)) {
        result = true;
    } else {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // An item marked cached whose file is gone from disk falls through and is downloaded
            // again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String file = cacheMap.getPath(fromUri);
                if (new File(file).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.jallalix.remixtiktok.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("com.jallalix.remixtiktok.extra.FROM_URI", fromUri);
                    cachedIntent.putExtra("com.jallalix.remixtiktok.extra.TO_PATH", file);
                    localBroadcastManager.sendBroadcast(cachedIntent);
                    result = true;
                }
            }
            // Building the notification and counting come first, so the service is in the
            // foreground before the downloader service starts.
            if (!result && CachePrefs.isEnabled()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Each download started here adds one to the count; the receivers take one off
                // when the URI is pending or tagged with the current file.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // The target path is made and stored in the map first, and TO_PATH is read back
                // from the map, so both always agree.
                String file = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, file);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.jallalix.remixtiktok.extra.FROM_URI", fromUri);
                intent.putExtra("com.jallalix.remixtiktok.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.jallalix.remixtiktok.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.jallalix.remixtiktok.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that was current when it started. It comes back
                // as cacheFilename, which detects a file switch during the download.
                intent.putExtra("com.jallalix.remixtiktok.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.jallalix.remixtiktok.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.jallalix.remixtiktok.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.jallalix.remixtiktok.extra.OVERWRITE", false);
                // HTML responses are refused as not being audio files.
                ArrayList<String> unacceptable_mime_types = new ArrayList<>();
                unacceptable_mime_types.add("text/html");
                intent.putStringArrayListExtra("com.jallalix.remixtiktok.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);
                startService(intent);
                addPendingDownload(fromUri);
                result = true;
            }
        }
    }
    return result;
  }

  /**
   * Only a QUEUED or DOWNLOADING item is cancelled; the map and the count change later, when the
   * downloader's CANCELLED broadcast arrives.
   */
  @Override
  public final void cancelDownload(String fromUri) {
    if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
      CacheItem.CacheState status = cacheMap.getStatus(fromUri);
      if (status == CacheItem.CacheState.QUEUED
          || status == CacheItem.CacheState.DOWNLOADING) {
        Intent intent = new Intent("com.jallalix.remixtiktok.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.jallalix.remixtiktok.extra.FROM_URI", fromUri);
        intent.putExtra("com.jallalix.remixtiktok.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.jallalix.remixtiktok.extra.AUDIO_CACHE_FILENAME", currentFile);
        startService(intent);
      }
    }
  }

  /**
   * Returns true whenever the item is cached, before the background delete has finished and even
   * when its path is empty. If the file is already gone, the flag is cleared at once; otherwise it
   * is cleared only after a successful delete.
   */
  @Override
  public final boolean deleteCachedFile(String fromUri) {
    boolean result = false;
    if (cacheMap != null && fromUri != null && fromUri.length() > 0 && CachePrefs.isEnabled()) {
      if (cacheMap.isCached(fromUri)) {
        final String path = cacheMap.getPath(fromUri);
        if (path != null && path.length() > 0) {
          File file = new File(path);
          if (file.exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
              @Override
              public void onDeleteFinished(boolean isDeleted) {
                if (isDeleted) {
                  // onDestroy clears cacheMap, and the delete may finish after it
                  if (cacheMap != null) {
                    cacheMap.setFlag(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                  }
                  broadcastDeleted(fromUri, path);
                } else {
                  broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                }
              }
            }).execute(path);
          } else {
            cacheMap.setFlag(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
          }
        }
        result = true;
      }
    }
    return result;
  }

  /**
   * Skipped for the current file or for a file once marked as not found. The loader gets
   * MERGE_AND_DELETE, and the result goes to the merge branch of AudioCacheLoaderReceiver.
   */
  public final void loadAndMerge(final String filename) {
    if (filename.length() > 0) {
      boolean isNotFound = false;
      if (filename.length() > 0) {
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
          isNotFound = prefs.getBoolean("notfound_"+filename, false);
        }
      }
      if (!isNotFound) {
        if (!filename.equals(currentFile)) {
          Intent intent = new Intent(this, AudioCacheLoader.class);
          intent.putExtra("com.jallalix.remixtiktok.extra.FILENAME", filename);
          intent.putExtra("com.jallalix.remixtiktok.extra.MERGE_AND_DELETE", true);
          startService(intent);
        }
      }
    }
  }

  @Override
  public IBinder onBind(final Intent intent) {
    // Each bind gets a new binder wrapping this service.
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The map class is set up with this context before a map can be made or its directory read.
    AudioCacheMap.init(this);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O on; without this channel the "audio_cache"
    // notifications could not be shown there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = getString(R.string.audio_manager_notification_channel);
      NotificationChannel channel = new NotificationChannel("audio_cache", name,
          NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // A map built at construction is kept, so it is not dropped between construction and creation.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(mapListener);
    }
    // Every receiver is registered only if not yet present, so a repeated onCreate registers
    // nothing twice.
    cacheMap.statusListener = statusListener;
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.jallalix.remixtiktok.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.jallalix.remixtiktok.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.jallalix.remixtiktok.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.jallalix.remixtiktok.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.jallalix.remixtiktok.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.jallalix.remixtiktok.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.jallalix.remixtiktok.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.jallalix.remixtiktok.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        // savingFile and loadingFile start empty so that the first save and load are not blocked.
        savingFile = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.jallalix.remixtiktok.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.jallalix.remixtiktok.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.jallalix.remixtiktok.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.jallalix.remixtiktok.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFile = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.jallalix.remixtiktok.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.jallalix.remixtiktok.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.jallalix.remixtiktok.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered first so that no broadcast reaches the service while it is torn
    // down.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // The final save starts after the saver receiver is gone, so its SAVED broadcast is not
    // handled here.
    saveCurrentCache();
    // The map may stay in the static cache maps, so its listeners are detached to keep it from
    // calling back into this service.
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.mapListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * START and SET_ITEM have empty branches; a START intent only gets the service created and
   * running. SAVE_CACHE and LOAD_CACHE fall back to currentFile when no filename is given, and
   * SAVE_CACHE with ONLY_IF_CHANGED saves only unsaved changes.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    String action = intent.getAction();
    if (action.equals("com.jallalix.remixtiktok.AudioCache.action.START")) {
    } else if (action.equals("com.jallalix.remixtiktok.AudioCache.action.SAVE_CACHE")) {
      String key = intent.getStringExtra("com.jallalix.remixtiktok.extra.FILENAME");
      if ((key == null || key.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
        key = currentFile;
      }
      boolean onlyIfChanged = intent.getBooleanExtra("com.jallalix.remixtiktok.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || hasPendingChanges()) {
        saveCache(key);
      }
    } else if (action.equals("com.jallalix.remixtiktok.AudioCache.action.LOAD_CACHE")) {
      String key = intent.getStringExtra("com.jallalix.remixtiktok.extra.FILENAME");
      if ((key == null || key.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
        key = currentFile;
      }
      startLoading(key);
    } else if (action.equals("com.jallalix.remixtiktok.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.jallalix.remixtiktok.AudioCache.action.DOWNLOAD")) {
      String key = intent.getStringExtra("com.jallalix.remixtiktok.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.jallalix.remixtiktok.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.jallalix.remixtiktok.extra.AUTOPLAY", false);
      PendingIntent pendingIntent = intent.getParcelableExtra("com.jallalix.remixtiktok.extra.AUTOPLAY_INTENT");
      download(key, overwrite, autoplay, pendingIntent);
    } else if (action.equals("com.jallalix.remixtiktok.AudioCache.action.DELETE")) {
      String key = intent.getStringExtra("com.jallalix.remixtiktok.extra.FROM_URI");
      deleteCachedFile(key);
    }
    // START_NOT_STICKY means Android does not restart the service after killing it unless new
    // intents are waiting.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(final Intent intent) {
    super.onTaskRemoved(intent);
  }

  @Override
  public boolean onUnbind(final Intent intent) {
    // Returning true makes Android call onRebind for later binds instead of onBind.
    return true;
  }
}
