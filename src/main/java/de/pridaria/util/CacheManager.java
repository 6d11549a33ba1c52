/*
 * Empties the application's cache directory by walking it depth first and deleting every entry it
 * can, counting successful deletions for the log, then reports to an optional listener.
 */
package de.pridaria.util;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class CacheManager {

    private static final String TAG = "CacheManager";

    /**
     * Returns the number of entries deleted under dir, including those in nested folders; null or
     * non-directory input yields 0.
     */
    private static int clearCacheFolder(final File dir) {
        int deletedFiles = 0;
        if (dir != null && dir.isDirectory()) {
            try {
                for (File child : dir.listFiles()) {

                    // first delete subdirectories recursively
                    if (child.isDirectory()) {
                        // Children go first because File.delete() fails on a directory that still
                        // has contents.
                        deletedFiles += clearCacheFolder(child);
                    }

                    // then delete the files and subdirectories in this dir
                    Log.d(TAG, "file name: " + child.getAbsolutePath());
                    if (child.delete()) {
                        Log.d(TAG, "delete file == true");
                        deletedFiles++;
                    } else {
                        Log.d(TAG, "delete file == false");
                    }
                }
            } catch (Exception e) {
                // Any exception stops the walk of this folder, but the count gathered so far is
                // still returned.
                Log.e(TAG, String.format("Failed to clean the cache, error %s", e.getMessage()));
            }
        }
        return deletedFiles;
    }

    /*
     * Deletes all files from the application cache.
     */
    public static void clearCache(final Context context, final OnCacheClearedListener listener) {
        Log.i(TAG, "Starting cache prune, deleting files");
        int numDeletedFiles = clearCacheFolder(context.getCacheDir());
        Log.i(TAG, String.format("Cache pruning completed, %d files deleted", numDeletedFiles));
        // The success callback fires even when some deletions failed.
        if (listener != null) {
            listener.onCacheClearedSuccess();
        }
    }

    public interface OnCacheClearedListener {
        void onCacheClearedSuccess();
        void onCacheClearedError();
    }
}
