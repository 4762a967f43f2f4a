package com.fenralor.Reynmen;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread whether they are all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Told on the main thread when the deletion is over.
     */
    public interface DeleteCallback {
        void didDeletePath(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * Deletes each path; succeeds if none of the files is left.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // Null paths are skipped and do not fail the task.
            if (path != null) {
                File file = new File(path);
                // A failed delete counts only if the file is still there, so a path that never
                // existed counts as deleted.
                if (!file.delete() && file.exists()) {
                    success = false;
                }
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback is optional; without one the result is dropped.
        if (callback != null) {
            callback.didDeletePath(success);
        }
    }
}
