package com.jallalix.remixtiktok;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags into a ResultItem (song title and bitrate). The result is null when the
 * file cannot be read. Closes the descriptor it is given.
 */
public class getAssetMetadataTask extends CancellableTask<AssetFileDescriptor> {

    public getAssetMetadataTask(CancellableTaskCallbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Song title "Artist - Title" (or the title alone), bitrate in kbps. Shared with
     * getShoutcastMetadataTask; the retriever's data source must be set.
     */
    static ResultItem readTags(MediaMetadataRetriever retriever) {
        ResultItem result = new ResultItem();
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (title != null) {
            result.songTitle = artist != null && artist.length() > 0 ? artist + " - " + title : title;
        }
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            result.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return result;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
