// Stand-in for the map renderer SDK's OfflineManager (the SDK's builds need native renderer
// libraries that don't load on the JVM): the members the app calls, on the map cache folder.
package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.storage.FileSource;

import java.io.File;

public class OfflineManager {

  public interface FileSourceCallback {
    void onSuccess();

    void onError(String message);
  }

  private final Context context;

  private OfflineManager(Context context) {
    this.context = context.getApplicationContext();
  }

  public static OfflineManager getInstance(Context context) {
    return new OfflineManager(context);
  }

  /** Deletes the cached map resources that no offline region holds; answers on the main thread. */
  public void clearAmbientCache(FileSourceCallback callback) {
    File cache = new File(folder(), "ambient-cache");
    answer(callback, folder().isDirectory() && delete(cache) ? null : "Can't clear " + cache);
  }

  /** Gives the space of deleted resources back to the device; answers on the main thread. */
  public void packDatabase(FileSourceCallback callback) {
    // Only checks the folder and packs nothing, unlike the SDK, which compacts its offline
    // database to free space.
    answer(callback, folder().isDirectory() ? null : "The map cache folder " + folder() + " is missing");
  }

  private File folder() {
    return new File(FileSource.getResourcesCachePath(context));
  }

  private static void answer(FileSourceCallback callback, String error) {
    new Handler(Looper.getMainLooper()).post(() -> {
      if (callback == null) {
        return;
      }
      if (error == null) {
        callback.onSuccess();
      } else {
        callback.onError(error);
      }
    });
  }

  private static boolean delete(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    return file.delete() || !file.exists();
  }
}
