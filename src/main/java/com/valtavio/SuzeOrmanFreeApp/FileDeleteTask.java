/*
 * Removes one file off the main thread: execute is given the path, doInBackground deletes it, and
 * onPostExecute reports the outcome to the callback on the main thread.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path on a background thread and hands the result to its
 * DeleteCallback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete returns false rather than throwing when the
        // file is missing or can't be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
