package com.jallalix.remixtiktok;

import android.content.Context;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The cache entries of one cache file, keyed by source URI: each holds a path, a state, a flag
 * (downloaded) and a progress (resume position). Every access is synchronized, because the sync
 * tasks and the cache services use the map from worker threads.
 */
public class AudioCacheMap {

  public interface MapListener {
    void onFileDeleted(String key, String path, boolean success);
  }

  /**
   * Shared placeholder, compared by identity. Listeners are never attached to it.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  /**
   * The saver, loader and updater read and write cache files on this one thread, in order.
   */
  static final ExecutorService FILE_EXECUTOR = Executors.newSingleThreadExecutor();

  // Cache file: magic, version, count, then per entry key, path, state name, flag, progress
  private static final int MAGIC = 0x41434d50;
  private static final int VERSION = 1;

  /**
   * Set by init from AudioCacheService.onCreate. The service builds its first map in a field
   * initializer, before it has a Context, so a map cannot resolve the folder itself.
   */
  private static volatile String directory = "";

  private static class Entry {
    String path = "";
    CacheItem.CacheState state = CacheItem.CacheState.NONE;
    boolean flag;
    int progress;

    Entry copy() {
      Entry entry = new Entry();
      entry.path = path;
      entry.state = state;
      entry.flag = flag;
      entry.progress = progress;
      return entry;
    }
  }

  private final Map<String, Entry> entries = new HashMap<>();
  MapListener mapListener;
  AudioCacheManager.StatusListener statusListener;

  public AudioCacheMap(MapListener listener) {
    mapListener = listener;
  }

  /**
   * The downloaded files go to the folder "audio_cache" in the app's private files.
   */
  static void init(Context context) {
    directory = new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
  }

  public static String getDirectory() {
    return directory;
  }

  // The caller holds the lock. Creates the entry when missing.
  private Entry entry(String key) {
    Entry entry = entries.get(key);
    if (entry == null) {
      entry = new Entry();
      entries.put(key, entry);
    }
    return entry;
  }

  public synchronized boolean hasItem(String key) {
    return entries.containsKey(key);
  }

  /**
   * Returns a copy, or CacheItem.empty() for an unknown key.
   */
  public synchronized CacheItem getItem(String key) {
    CacheItem item = CacheItem.empty();
    Entry entry = entries.get(key);
    if (entry != null) {
      item.cached = entry.flag;
      item.fileName = entry.path;
      item.state = entry.state;
    }
    return item;
  }

  public synchronized boolean isCached(String key) {
    Entry entry = entries.get(key);
    return entry != null && entry.flag;
  }

  public synchronized CacheItem.CacheState getStatus(String key) {
    Entry entry = entries.get(key);
    return entry != null ? entry.state : CacheItem.CacheState.NONE;
  }

  /**
   * Creates the entry when missing. The status listener hears of a new entry or a changed state,
   * outside the lock.
   */
  public void setStatus(String key, CacheItem.CacheState state) {
    AudioCacheManager.StatusListener listener = null;
    synchronized (this) {
      Entry entry = entries.get(key);
      if (entry == null || entry.state != state) {
        entry(key).state = state;
        listener = statusListener;
      }
    }
    if (listener != null) {
      listener.onStatusChanged(key, state);
    }
  }

  public synchronized void setFlag(String key, boolean value) {
    entry(key).flag = value;
  }

  public synchronized void setProgress(String key, int progress) {
    entry(key).progress = progress;
  }

  /**
   * Never null: "" for an unknown key.
   */
  public synchronized String getPath(String key) {
    Entry entry = entries.get(key);
    return entry != null ? entry.path : "";
  }

  public synchronized void setPath(String key, String path) {
    entry(key).path = path;
  }

  /**
   * A file in the cache folder named after the URI's last segment, prefixed with the URI's hash,
   * so the same URI always gets the same file.
   */
  public String createPath(String uri) {
    String name = uri.replaceAll("[?#].*$", "");
    name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    if (name.length() > 64) {
      name = name.substring(name.length() - 64);
    }
    return new File(directory, Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
  }

  /**
   * Copies other's entries into this map; other's entry wins for a key both hold.
   */
  public void merge(AudioCacheMap other) {
    Map<String, Entry> copy = other.snapshot();
    synchronized (this) {
      entries.putAll(copy);
    }
  }

  private synchronized Map<String, Entry> snapshot() {
    Map<String, Entry> copy = new HashMap<>();
    for (Map.Entry<String, Entry> entry : entries.entrySet()) {
      copy.put(entry.getKey(), entry.getValue().copy());
    }
    return copy;
  }

  /**
   * Writes the map to the app's private file of that name, replacing it only once the write is
   * complete.
   */
  void save(Context context, String filename) throws IOException {
    Map<String, Entry> copy = snapshot();
    AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
    FileOutputStream stream = file.startWrite();
    try {
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
      out.writeInt(MAGIC);
      out.writeInt(VERSION);
      out.writeInt(copy.size());
      for (Map.Entry<String, Entry> entry : copy.entrySet()) {
        out.writeUTF(entry.getKey());
        out.writeUTF(entry.getValue().path);
        out.writeUTF(entry.getValue().state.name());
        out.writeBoolean(entry.getValue().flag);
        out.writeInt(entry.getValue().progress);
      }
      out.flush();
      file.finishWrite(stream);
    } catch (IOException e) {
      file.failWrite(stream);
      throw e;
    }
  }

  /**
   * Reads a map written by save, with no listeners. A missing file throws FileNotFoundException;
   * another format throws IOException, an unknown state IllegalArgumentException.
   */
  static AudioCacheMap load(Context context, String filename) throws IOException {
    AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
    DataInputStream in = new DataInputStream(new BufferedInputStream(file.openRead()));
    try {
      if (in.readInt() != MAGIC || in.readInt() != VERSION) {
        throw new IOException("Unknown cache file format: " + filename);
      }
      AudioCacheMap map = new AudioCacheMap(null);
      for (int count = in.readInt(); count > 0; count--) {
        Entry entry = map.entry(in.readUTF());
        entry.path = in.readUTF();
        entry.state = CacheItem.CacheState.valueOf(in.readUTF());
        entry.flag = in.readBoolean();
        entry.progress = in.readInt();
      }
      return map;
    } finally {
      in.close();
    }
  }
}
