package com.jallalix.remixtiktok;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URL into the file TO_PATH names, one request at a time on a worker thread. A CANCEL
 * start is handled on the main thread and stops the request of its FROM_URI, queued or running.
 * Every request ends in exactly one DOWNLOADED, CANCELLED or ERROR broadcast, and every broadcast
 * echoes the request's extras.
 */
public class FileDownloader extends Service {

  private static final String EXTRA = "com.jallalix.remixtiktok.extra.";
  private static final String BROADCAST = "com.jallalix.remixtiktok.FileDownloader.broadcast.";
  // At most one PROGRESS broadcast in this many milliseconds
  private static final long PROGRESS_INTERVAL = 500;

  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Requests not yet ended, by source URI. Only the main thread touches it.
   */
  private final Map<String, Request> requests = new HashMap<>();
  private int lastStartId;

  private class Request implements Runnable {
    final Intent intent;
    volatile boolean cancelled;

    Request(Intent intent) {
      this.intent = intent;
    }

    @Override
    public void run() {
      String error = cancelled ? null : download(this);
      String name = error != null ? "ERROR" : cancelled ? "CANCELLED" : "DOWNLOADED";
      if (!"DOWNLOADED".equals(name)) {
        // Removes the partial file
        new File(intent.getStringExtra(EXTRA + "TO_PATH")).delete();
      }
      Intent broadcast = newBroadcast(this, name);
      if (error != null) {
        broadcast.putExtra(EXTRA + "ERROR_MESSAGE", error);
      }
      LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(broadcast);
      handler.post(new Runnable() {
        @Override
        public void run() {
          String uri = intent.getStringExtra(EXTRA + "FROM_URI");
          if (requests.get(uri) == Request.this) {
            requests.remove(uri);
          }
          if (requests.isEmpty()) {
            stopSelf(lastStartId);
          }
        }
      });
    }
  }

  /**
   * Runs on the worker thread and first sends DOWNLOADING. Returns null, or the error message
   * when the response is an HTTP error or of an unacceptable type, or the download fails.
   */
  private String download(Request request) {
    Intent intent = request.intent;
    LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(request, "DOWNLOADING"));
    String error = null;
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(30000);
      connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
      int code = connection.getResponseCode();
      String type = connection.getContentType();
      List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      if (code / 100 != 2) {
        error = "HTTP " + code;
      } else if (type != null && unacceptable != null) {
        for (String mimeType : unacceptable) {
          // A match ignores case and parameters such as "; charset=utf-8"
          if (type.toLowerCase(Locale.ROOT).startsWith(mimeType.toLowerCase(Locale.ROOT))) {
            error = "Unacceptable content type: " + type;
          }
        }
      }
      if (error == null) {
        long total = Math.max(0, connection.getContentLength());
        long bytes = 0;
        long lastProgress = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(intent.getStringExtra(EXTRA + "TO_PATH"));
        try {
          byte[] buffer = new byte[8192];
          int count;
          while (!request.cancelled && (count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            bytes += count;
            long now = SystemClock.elapsedRealtime();
            if (now - lastProgress >= PROGRESS_INTERVAL) {
              lastProgress = now;
              Intent progress = newBroadcast(request, "PROGRESS");
              progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
              progress.putExtra(EXTRA + "TOTAL_BYTES", total);
              LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
            }
          }
        } finally {
          out.close();
          in.close();
        }
      }
    } catch (Exception e) {
      error = e.toString();
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
    return error;
  }

  private Intent newBroadcast(Request request, String name) {
    Intent intent = new Intent(BROADCAST + name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtras(request.intent.getExtras());
    return intent;
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    lastStartId = startId;
    String uri = intent.getStringExtra(EXTRA + "FROM_URI");
    if ("com.jallalix.remixtiktok.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      // A CANCEL for a URI with no request sends nothing
      Request request = requests.get(uri);
      if (request != null) {
        request.cancelled = true;
      }
    } else {
      Request request = new Request(intent);
      requests.put(uri, request);
      executor.execute(request);
    }
    if (requests.isEmpty()) {
      stopSelf(startId);
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    executor.shutdownNow();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(final Intent intent) {
    return null;
  }
}
