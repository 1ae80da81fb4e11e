package com.jallalix.remixtiktok;

import android.content.Context;

/**
 * Podcast playback settings. The app has no settings screen: episodes are always streamed.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
