package com.evraro.laguqosidahlengkapoffline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells its callback, on the main thread, whether none is left. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean successful);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean successful = true;
        for (String path : paths) {
            File file = new File(path);
            successful &= !file.exists() || file.delete();
        }
        return successful;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        callback.onComplete(successful);
    }
}
