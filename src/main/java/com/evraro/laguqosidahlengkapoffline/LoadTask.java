package com.evraro.laguqosidahlengkapoffline;

import android.os.AsyncTask;

/**
 * A track-info lookup, run off the main thread: the activities keep the running one in one field, whatever its kind,
 * to cancel it when the progress dialog is cancelled or the screen goes.
 */
abstract class LoadTask<P, R> extends AsyncTask<P, Void, R> {
}
