/*
 * Deletes files on a background thread and hands one combined success flag to an optional listener
 * on the main thread.
 */
package com.brireno.carinsuranceclaim;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread. The result is true when every file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteResultListener {
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(final DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean result = true;
        for (final String path : paths) {
            // A null path counts as a failure, and the loop keeps going after a failure; e.g.
            // paths {a, null, b} still try a and b, then return false.
            if (path == null || !new File(path).delete()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        // The listener may be null, in which case the result is dropped.
        if (this.listener != null) {
            this.listener.onResult(result);
        }
    }
}
