/*
 * Drives the cache's download and delete requests from the context-menu handler of each of the
 * three screens, and checks the results through the cache service's local broadcasts. setUp
 * creates the broadcast collector first, then builds the screen, runs the services the screen
 * started, and picks the first remote track's position and URI. select hands the screen a menu
 * item that carries that position and an action group. Each test then calls
 * CacheServiceTest.await, which runs the started services until the expected broadcast names the
 * track's URI.
 */
package com.jallalix.remixtiktok;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The screens' download and delete requests (their fallbacks, as no screen binds the cache
 * service), on each of the three screens. Context-menu groups 11 and 19 are handled but never
 * added to the menu, so the test selects such an item itself.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheScreenTest {
    /**
     * Each screen class becomes one run of every test, and the class is named in the run's title.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Host.screens();
    }

    /**
     * A new Host per run gives a fresh broadcast manager, fresh service instances and a running
     * stub server.
     */
    @Rule
    public final Host host = new Host();
    private final Class<? extends Activity> screenClass;
    private Activity screen;
    private CacheServiceTest.Broadcasts broadcasts;
    /**
     * The adapter position of the first REMOTE track, which also becomes the menu item's id in
     * select.
     */
    private int position;
    private String uri;

    public CacheScreenTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() {
        broadcasts = new CacheServiceTest.Broadcasts();
        // setup() takes the activity through creation to resumed; host.run then delivers whatever
        // service intents that start queued.
        screen = Robolectric.buildActivity(screenClass).setup().get();
        host.run();
        // The first podcast episode, the list's first downloadable track
        position = Host.position(screen, AudioItem.TrackType.REMOTE);
        uri = Host.track(screen, position).uri;
    }

    private void select(int group) {
        // The item's id is the row position and its group picks the action; the screen gets it as
        // if chosen from a context menu.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    @Test
    public void downloadStoresTheTrackAndStartsItsPlayback() throws Exception {
        select(11);
        Intent downloaded = CacheServiceTest.await(host, broadcasts, "DOWNLOADED", uri);
        File file = new File(downloaded.getStringExtra(CacheServiceTest.EXTRA + "TO_PATH"));
        assertEquals(new File(AudioCacheMap.getDirectory()), file.getParentFile());
        // The stored file's size must equal the stub file served for the URI's last path segment;
        // a URI ending in /audio/episode_1.mp3 is compared with stubs/audio/episode_1.mp3.
        assertEquals(new File("stubs/audio", uri.substring(uri.lastIndexOf('/') + 1)).length(), file.length());
        assertTrue(host.service(AudioCacheService.class).isCached(uri));
        // played holds the AudioService intents that await kept back instead of running, so
        // exactly one means the download started playback once; a missing TRACK_INDEX would read
        // as -1.
        assertEquals(1, broadcasts.played.size());
        assertEquals(position, broadcasts.played.get(0).getIntExtra(CacheServiceTest.EXTRA + "TRACK_INDEX", -1));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        // Builds a cached entry by hand: a three-byte file at the path the map would create for
        // the URI, recorded as its path and flagged cached, so the delete has a real file to
        // remove.
        File file = new File(service.cacheMap.createPath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        service.cacheMap.setPath(uri, file.getPath());
        service.setItemFlag(uri, true);
        select(19);
        CacheServiceTest.await(host, broadcasts, "DELETED", uri);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }
}
