/*
 * A one-shot AsyncTask: execute it with one path, and the callback gets File.delete's result on
 * the main thread. Only the first path is used, and false means either no such file or a failed
 * delete.
 */
package com.lormerel.rapklash;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a path off the main thread and hands the result to the callback on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
