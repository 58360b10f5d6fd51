package com.zenbera.djjalandatarviralfullbass;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread, then tells its listener on the UI thread whether it did.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteResultListener {
        void onDeleteResult(boolean ok);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        listener.onDeleteResult(ok);
    }
}
