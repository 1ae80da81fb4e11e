package com.jallalix.remixtiktok;

/**
 * What a CancellableTask reports back on the main thread.
 */
public interface CancellableTaskCallbacks {
    void onPreExecute();

    /**
     * result is the task's result, or null when the task failed.
     */
    void onPostExecute(Object result);

    void onCancelled();
}
