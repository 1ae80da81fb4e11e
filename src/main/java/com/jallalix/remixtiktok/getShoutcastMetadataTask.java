package com.jallalix.remixtiktok;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's tags from its URL, as getAssetMetadataTask does for an asset. The result
 * is null when the file cannot be read.
 */
public class getShoutcastMetadataTask extends CancellableTask<String> {

    public getShoutcastMetadataTask(CancellableTaskCallbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return getAssetMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            getAssetMetadataTask.release(retriever);
        }
    }
}
