package com.jallalix.remixtiktok;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, so it can travel in intents and saved instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, with the tokens the track-type arrays use for them.
     */
    public enum TrackType {
        ASSET("asset"),               // a file in assets/<playlist folder>/
        REMOTE("remote"),             // an http URL of an audio file
        LIVE_STREAM("live"),          // an http URL of a stream server
        PODCAST_FEED("podcast");      // an RSS URL, expanded into its episodes

        private final String token;

        TrackType(String token) {
            this.token = token;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public static TrackType fromString(String token) {
            for (TrackType type : values()) {
                if (type.token.equals(token)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + token);
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = TrackType.valueOf(in.readString());
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Only a remote file can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /**
     * A remote file or a live stream has a URL worth sharing; an asset does not.
     */
    public boolean hasShareableUri() {
        return uri != null && uri.startsWith("http");
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    /**
     * The one shared empty item, which matches no real track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
