/*
 * Forwards each main-thread step of an AsyncTask to the callbacks given at construction, while
 * subclasses supply doInBackground.
 */
package com.jallalix.remixtiktok;

import android.os.AsyncTask;

/**
 * An AsyncTask that forwards its main-thread steps to a CancellableTaskCallbacks.
 */
public abstract class CancellableTask<Params> extends AsyncTask<Params, Void, Object> {

    private final CancellableTaskCallbacks callbacks;

    public CancellableTask(CancellableTaskCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected void onPreExecute() {
        callbacks.onPreExecute();
    }

    @Override
    protected void onPostExecute(Object result) {
        // After a cancel, AsyncTask calls onCancelled instead of this, so the callbacks get one or
        // the other.
        callbacks.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        callbacks.onCancelled();
    }
}
