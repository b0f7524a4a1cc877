/*
 * Deletes the given paths on a background thread and reports one combined success flag to the
 * listener on the main thread.
 */
package com.mivorio.dev137436.app256721;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports back on it. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= still tries every path. One failure makes the result false,
            // and an empty list gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onResult(success);
    }
}
