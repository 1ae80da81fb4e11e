package com.jallalix.remixtiktok;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, in the order they are listed, with a current track and a play order.
 * The play order is the listed order unless the shuffle mode is SHUFFLE; shuffle() makes a new
 * random play order and leaves the listed order alone.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    // AUTOMATIC: the playlist manager expands the podcast feeds in the list
    public enum ExpansionMode { AUTOMATIC }

    // MANUAL: the user asked for the next track; TRACK_ENDED: the playing track has ended
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;            // the client screen's class name
    public String contents;      // the builder's name, e.g. "Audio584912/playlist_1023803_869516_584912"
    public String folder;        // the asset folder: the part of contents before '/'
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpansionMode expansionMode;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public long createdTime;
    public long modifiedTime;
    public long loadTime;
    public int version;

    private final List<AudioItem> items;
    // the play order: play position -> index in items
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;
    private boolean shuffled;

    Playlist(String id, String contents, List<AudioItem> items) {
        this.id = id;
        this.contents = contents;
        int slash = contents != null ? contents.indexOf('/') : -1;
        this.folder = slash > 0 ? contents.substring(0, slash) : "";
        this.items = new ArrayList<>(items);
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * An index out of range means no current track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order and returns its index. At the end of a track, repeat
     * ONE_TRACK stays on it, and with repeat OFF the last track is followed by nothing (-1, the
     * current track is kept). Otherwise the end wraps to the start: ALL_TRACKS always, and a
     * MANUAL step always, so the next button moves on from the last track too.
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return currentIndex;
        }
        int position = positionOf(currentIndex) + 1;
        if (position == items.size()) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order and returns its index. Before the first track it
     * wraps to the last, as next(MANUAL) wraps the other way.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    public void shuffle() {
        Collections.shuffle(order);
        shuffled = true;
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && order.equals(other.order);
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    public boolean isIdentical(Object other) {
        return this == other;
    }

    /**
     * A hook for checking the playlists' invariants; there is nothing to check.
     */
    public static void checkConsistency() {
    }

    /**
     * A list is expandable when one of its tracks is a podcast feed. The types decide alone;
     * filesRes is part of the callers' signature.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (AudioItem.TrackType.fromString(type) == AudioItem.TrackType.PODCAST_FEED) {
                return true;
            }
        }
        return false;
    }

    // -1 (no current track) gives -1, so that next() starts at the first position. A list set to
    // SHUFFLE but never shuffled (the screens set the mode of a built, expanded or loaded list) is
    // shuffled here, at its first step.
    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) {
            shuffle();
        }
        return index == -1 || shuffleMode != ShuffleMode.SHUFFLE ? index : order.indexOf(index);
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    private static AudioItem newItem(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        return new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromString(types[i]));
    }

    /**
     * Builds a playlist from the four index-aligned track arrays, every track as given.
     */
    public static class PlaylistBuilder {
        public String name;
        public ExpansionMode expansionMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String clientClassName;

        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(newItem(files, titles, descriptions, types, i));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(clientClassName, name, items);
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.createdTime = System.currentTimeMillis();
            playlist.modifiedTime = playlist.createdTime;
            return playlist;
        }
    }

    /**
     * Builds the expanded playlist: every podcast feed is fetched and replaced by one remote track
     * per episode. Runs on a worker thread; cancel() may be called from any thread and stops it
     * between tracks and between feed entries.
     */
    public static class Expander {
        private static final int TIMEOUT_MILLIS = 10000;

        public long createdTime;
        public long modifiedTime;
        public long loadTime;
        public int version;

        private final String id;
        private final String contents;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public Expander(String id, String contents) {
            this.id = id;
            this.contents = contents;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem item = newItem(files, titles, descriptions, types, i);
                if (item.type == AudioItem.TrackType.PODCAST_FEED) {
                    items.addAll(readFeed(item.uri));
                } else {
                    items.add(item);
                }
            }
            finished = true;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, contents, items);
            playlist.createdTime = createdTime;
            playlist.version = version;
            playlist.modifiedTime = modifiedTime;
            playlist.loadTime = loadTime;
            return playlist;
        }

        public boolean isRunning() {
            return started && !finished && !cancelled;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * One remote track for each RSS item with an enclosure: its title, description and
         * enclosure URL. A feed that cannot be fetched or parsed gives no tracks.
         */
        private List<AudioItem> readFeed(String feedUrl) {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                boolean inItem = false;
                String title = null;
                String description = null;
                String url = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                        event = parser.next()) {
                    // Only plain RSS tags count, not namespaced ones such as itunes:title.
                    if (!"".equals(parser.getNamespace())) {
                        continue;
                    }
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            inItem = true;
                            title = null;
                            description = null;
                            url = null;
                        } else if (inItem && "title".equals(tag)) {
                            title = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            description = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            url = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        if (url != null) {
                            episodes.add(new AudioItem(url, title, description, AudioItem.TrackType.REMOTE));
                        }
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                episodes.clear();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return episodes;
        }
    }

    /**
     * Writes a playlist to a file in the app's private files as JSON, or reads one back. load and
     * save run on a worker thread; setting state to CANCELLED from another thread stops a load
     * between its steps.
     */
    public static class Loader {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        // the file's modified time, after a load or a save
        public long lastModified;

        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException and a read error IOException. A file that
         * is not a playlist sets FAILED and loads nothing.
         */
        public void load(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try {
                String text = readFile(context.openFileInput(fileName));
                lastModified = context.getFileStreamPath(fileName).lastModified();
                if (isCancelled()) {
                    return;
                }
                Playlist loaded = fromJson(new JSONObject(text));
                loaded.loadTime = System.currentTimeMillis();
                if (isCancelled()) {
                    return;
                }
                playlist = loaded;
                state = State.FINISHED;
            } catch (JSONException e) {
                e.printStackTrace();
                state = State.FAILED;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            try {
                byte[] bytes = toJson(playlist).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                lastModified = context.getFileStreamPath(fileName).lastModified();
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        private static String readFile(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("type", item.type.name()));
            }
            // put() leaves out a key whose value is null
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("contents", playlist.contents)
                    .put("folder", playlist.folder)
                    .put("expansionMode", playlist.expansionMode != null ? playlist.expansionMode.name() : null)
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("createdTime", playlist.createdTime)
                    .put("modifiedTime", playlist.modifiedTime)
                    .put("loadTime", playlist.loadTime)
                    .put("version", playlist.version)
                    .put("currentIndex", playlist.currentIndex)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                AudioItem item = new AudioItem(object.optString("uri", null), object.optString("title", null),
                        object.optString("description", null), AudioItem.TrackType.valueOf(object.getString("type")));
                item.artist = object.optString("artist", null);
                item.album = object.optString("album", null);
                item.year = object.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(json.getString("id"), json.optString("contents", null), items);
            playlist.folder = json.getString("folder");
            String expansionMode = json.optString("expansionMode", null);
            playlist.expansionMode = expansionMode != null ? ExpansionMode.valueOf(expansionMode) : null;
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.createdTime = json.getLong("createdTime");
            playlist.modifiedTime = json.getLong("modifiedTime");
            playlist.loadTime = json.getLong("loadTime");
            playlist.version = json.getInt("version");
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }
    }
}
