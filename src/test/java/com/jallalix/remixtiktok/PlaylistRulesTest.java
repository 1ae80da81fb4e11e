/*
 * Tests the Playlist rules the playlist jobs rest on. They cover moving to the next or previous
 * track under the repeat and shuffle modes, a Loader that fails on a file holding no playlist, and
 * the Expander turning a feed entry into one remote track per feed item. The feed tests run a
 * local HTTP server on a free loopback port and stop it in a finally block, so a failed assertion
 * still releases the port.
 */
package com.jallalix.remixtiktok;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the playlist jobs rest on: next/previous by mode, a broken playlist file, the feed
 * expansion.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private static final Playlist.AdvanceReason ENDED = Playlist.AdvanceReason.TRACK_ENDED;
    private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;

    /**
     * Builds a list of the given size whose items are t0.mp3, t1.mp3 and so on, each an ASSET with
     * an empty description.
     */
    private static Playlist playlist(int size) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem("t" + i + ".mp3", "Track " + i, "", AudioItem.TrackType.ASSET));
        }
        return new Playlist("Screen", "Audio584912/list", items);
    }

    @Test
    public void nextAndPreviousFollowTheModes() {
        // The buttons wrap around the list; with ONE_TRACK the next button moves on
        Playlist list = playlist(3);
        // On the last of three tracks, a manual next wraps to 0 and previous from 0 wraps back to
        // 2.
        list.setCurrentIndex(2);
        assertEquals(0, list.next(MANUAL));
        assertEquals(2, list.previous());
        // ONE_TRACK does not hold a manual next on the current track: from index 0, set back to 2
        // by previous, next still gives 0.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, list.next(MANUAL));
        // SHUFFLE set on the mode field, as the screens set it: every track once in a random order
        list = playlist(20);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            played.add(list.next(ENDED));
        }
        // Twenty distinct indices with no -1 mean each of the 20 tracks came once; the next
        // assertion checks that the order is not the ascending one.
        assertEquals(20, new HashSet<>(played).size());
        assertFalse(played.contains(-1));
        assertNotEquals(new ArrayList<>(new TreeSet<>(played)), played);
        // Once every track has been played, a further TRACK_ENDED advance ends the shuffle with
        // -1.
        assertEquals(-1, list.next(ENDED));
        // Previous steps back one place in the shuffled order, from the last played track
        // played[19] to played[18].
        assertEquals(played.get(18), (Integer) list.previous());
        // The first manual next returns to played[19]; the second wraps round to played[0] instead
        // of giving -1 as an ended track would.
        list.next(MANUAL);
        assertEquals(played.get(0), (Integer) list.next(MANUAL));
    }

    @Test
    public void aFileThatIsNoPlaylistFailsToLoad() throws IOException {
        // Mode 0 is Context.MODE_PRIVATE, so the file lands in the app's files directory, where
        // the Loader looks for "bad.json".
        FileOutputStream out = Host.app().openFileOutput("bad.json", 0);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        Playlist.Loader bad = new Playlist.Loader();
        bad.load(Host.app(), "bad.json");
        assertTrue(bad.hasFailed());
        assertNull(bad.getPlaylist(Host.app()));
    }

    @Test
    public void feedEntryBecomesOneRemoteTrackPerItemWithAnEnclosure() throws IOException {
        HttpServer server = feedServer();
        try {
            Playlist list = expand(base(server) + "/feed.xml");
            // The asset and the stream keep their place. The feed entry between them becomes the
            // enclosures of items one and three, and the item without an enclosure adds nothing.
            assertEquals("[tone_a.mp3, http://host/1.mp3, http://host/3.mp3, http://host/stream]", uris(list));
            AudioItem episode = list.getItem(1);
            // The title comes from the item's plain title, not its itunes:title, and the
            // description from the item's description.
            assertEquals("[First, The first one, REMOTE]",
                    Arrays.asList(episode.title, episode.description, episode.type).toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void feedThatFailsAddsNothingAndTheOtherTracksStay() throws IOException {
        HttpServer server = feedServer();
        try {
            // Both a 404 answer and XML with a mismatched end tag drop only the feed entry.
            for (String feed : new String[] { "/missing.xml", "/broken.xml" }) {
                assertEquals("[tone_a.mp3, http://host/stream]", uris(expand(base(server) + feed)));
            }
        } finally {
            server.stop(0);
        }
    }

    private static String uris(Playlist p) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            uris.add(p.getTrackUri(i));
        }
        return uris.toString();
    }

    /**
     * The four arrays are parallel by index; the middle entry, typed "podcast", is the one the
     * Expander fetches as a feed.
     */
    private static Playlist expand(String feedUrl) {
        return new Playlist.Expander("Screen", "Audio584912/list").addTracks(
                new String[] { "tone_a.mp3", feedUrl, "http://host/stream" },
                new String[] { "Tone", "Podcast", "Stream" }, new String[] { "", "", "" },
                new String[] { "asset", "podcast", "live" }).build();
    }

    // /feed.xml: a channel with three items, the second without an enclosure; /broken.xml: a wrong end tag after the first item
    private static HttpServer feedServer() throws IOException {
        final String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\""
                + " xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Channel</title><description>About</description>"
                + "<item><title>First</title><itunes:title>Not this</itunes:title>"
                + "<description>The first one</description>"
                + "<enclosure url=\"http://host/1.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title><link>http://host/2</link></item>"
                + "<item><enclosure url=\"http://host/3.mp3\"/></item></channel></rss>";
        // Port 0 lets the system pick a free port, which base() reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any path other than /feed.xml gets the variant with the wrong end tag, so
            // /broken.xml is malformed and /missing.xml has a body too, but with status 404.
            byte[] body = (path.equals("/feed.xml") ? feed : feed.replace("No audio</title>", "No audio</titel>")).getBytes("UTF-8");
            exchange.sendResponseHeaders(path.equals("/missing.xml") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String base(HttpServer server) {
        return "http://localhost:" + server.getAddress().getPort();
    }
}
