package com.welviro.ringtonesmotorola;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and tells the listener, on the main
 * thread, whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onResult(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleteTask(final DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean success = true;
        for (String path : paths) {
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (listener != null) {
            listener.onResult(success);
        }
    }
}
