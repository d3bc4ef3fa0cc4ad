// Stand-in for the map renderer SDK's FileSource (the SDK's builds need native renderer libraries
// that don't load on the JVM): the members the app calls, keeping the folder of the map cache.
package com.mapbox.mapboxsdk.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class FileSource {

  public interface ResourcesCachePathChangeCallback {
    void onSuccess(String path);

    void onError(String message);
  }

  private static Context context;

  private static SharedPreferences preferences() {
    return context.getSharedPreferences("map_file_source", Context.MODE_PRIVATE);
  }

  /** The folder of the map cache: the app's files folder until another is set. */
  public static String getResourcesCachePath(Context context) {
    FileSource.context = context.getApplicationContext();
    return preferences().getString("resources_cache_path", context.getFilesDir().getAbsolutePath());
  }

  /** Records the writable folder [path] as the map cache's, moving nothing; the callback answers on the main thread. */
  public static void setResourcesCachePath(String path, ResourcesCachePathChangeCallback callback) {
    Handler main = new Handler(Looper.getMainLooper());
    File folder = new File(path);
    // Here the context is set only by an earlier getResourcesCachePath call, so without one this
    // fails; the SDK takes its context from its Mapbox setup.
    if (context == null || path.isEmpty() || !folder.isDirectory() || !folder.canWrite()) {
      main.post(() -> callback.onError("Can't use " + path + " for the map cache"));
      return;
    }
    preferences().edit().putString("resources_cache_path", folder.getAbsolutePath()).apply();
    main.post(() -> callback.onSuccess(folder.getAbsolutePath()));
  }
}
