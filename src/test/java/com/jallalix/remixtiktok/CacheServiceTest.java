/*
 * Runs AudioCacheService's download, save, load and merge jobs, and one AudioCacheMap listener
 * rule, with the stub server on port 8765 answering downloads. Jobs are started by intent, as the
 * screens do, or through the service reached from its binder, as bound clients do. await pumps
 * Host's started services and the main looper until the expected local broadcast arrives, and
 * CacheScreenTest reuses it with the nested Broadcasts receiver. setUp clears the registry entry
 * of every map file name the tests use, then registers the receiver and takes Host's single
 * service instance.
 */
package com.jallalix.remixtiktok;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService's jobs, started as the screens and bound clients start them, with the stubs
 * server serving the files; then the cache map's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
    /**
     * Prefix of every extra's key, as in EXTRA + "FROM_URI".
     */
    static final String EXTRA = "com.jallalix.remixtiktok.extra.";
    /**
     * Prefix of the cache's broadcast actions; BROADCAST + "DOWNLOADED" is the action the receiver
     * listens for.
     */
    static final String BROADCAST = "com.jallalix.remixtiktok.AudioCache.broadcast.";
    private static final String URI = "http://localhost:8765/audio/episode_1.mp3";
    private static final String URI_2 = "http://localhost:8765/audio/episode_2.mp3";
    /**
     * Every cache-map file name these tests save or load; setUp clears the registry entry of each.
     */
    private static final String[] FILES = {"audio_cache.dat", "Audio584912_cache.dat", "first.dat", "second.dat"};

    /**
     * Collects the cache service's local broadcasts, and keeps the intents the services start for
     * AudioService (the autoplay intents) instead of playing them.
     */
    static final class Broadcasts extends BroadcastReceiver {
        /**
         * Kept in arrival order, so find returns the earliest match when the same broadcast
         * repeats.
         */
        final List<Intent> received = new ArrayList<Intent>();
        final List<Intent> played = new ArrayList<Intent>();

        Broadcasts() {
            IntentFilter filter = new IntentFilter();
            // Only these six actions are recorded, so awaiting any other name runs until the
            // timeout.
            for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
                filter.addAction(BROADCAST + name);
            }
            // An intent's categories must all appear in the filter, so this lets broadcasts that
            // carry the default category match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registered on the application's LocalBroadcastManager, the instance the Host
            // constructor reset for this test.
            LocalBroadcastManager.getInstance(Host.app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        // The first broadcast of that name whose FROM_URI, FILE or FILENAME is key
        Intent find(String name, String key) {
            for (Intent intent : received) {
                // key.equals is used so that a missing extra simply fails to match; key itself
                // must not be null.
                if (intent.getAction().equals(BROADCAST + name) && (key.equals(intent.getStringExtra(EXTRA + "FROM_URI"))
                        || key.equals(intent.getStringExtra(EXTRA + "FILE"))
                        || key.equals(intent.getStringExtra(EXTRA + "FILENAME")))) {
                    return intent;
                }
            }
            return null;
        }
    }

    /**
     * Runs the started services and the main looper, as Host.run does, until the broadcast arrives
     * (the downloader and the file services work on their own threads), for ten seconds at most.
     */
    static Intent await(Host host, Broadcasts broadcasts, String name, String key) throws InterruptedException {
        // 1000 rounds with a 10 ms sleep each give the ten seconds, plus the time the delivered
        // work takes.
        for (int i = 0; i < 1000; i++) {
            Intent intent;
            Host.idle();
            // Drains the started-service queue; intents for AudioService are only recorded, so no
            // playback runs here, and the rest go to Host.deliver, which runs IntentService work
            // on this thread.
            while ((intent = shadowOf(Host.app()).getNextStartedService()) != null) {
                if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                    broadcasts.played.add(intent);
                } else {
                    host.deliver(intent);
                }
                Host.idle();
            }
            // Checked once the queue is empty, so broadcasts sent by the jobs just delivered are
            // already recorded.
            Intent found = broadcasts.find(name, key);
            if (found != null) {
                return found;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No " + name + " for " + key);
    }

    @Rule
    public final Host host = new Host();
    private Broadcasts broadcasts;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The registry of cache maps is static: a new process starts without one
        for (String name : FILES) {
            AudioCacheService.putCacheMap(name, null);
        }
        broadcasts = new Broadcasts();
        // The same instance Host.deliver hands started intents to, so the test reads the map those
        // jobs change.
        service = host.service(AudioCacheService.class);
    }

    private static AudioCacheService bind(AudioCacheService service) {
        // Reaches the service through the ServiceBinder that onBind returns, as a bound client
        // does.
        return (AudioCacheService) ((ServiceBinder) service.onBind(new Intent())).serviceRef.get();
    }

    private void startDownload(String uri) {
        // startService only queues the explicit DOWNLOAD intent under Robolectric; it runs when
        // await drains the queue.
        Intent intent = new Intent("com.jallalix.remixtiktok.AudioCache.action.DOWNLOAD", null, Host.app(),
                AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        Host.app().startService(intent);
    }

    @Test
    public void secondDownloadAnswersAlreadyInCache() throws Exception {
        startDownload(URI);
        String path = await(host, broadcasts, "DOWNLOADED", URI).getStringExtra(EXTRA + "TO_PATH");
        startDownload(URI);
        // The second request must answer with the same stored path as the first download.
        assertEquals(path, await(host, broadcasts, "ALREADY_IN_CACHE", URI).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(URI).state);
        // The answer from the cache leaves the service out of the foreground
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerOrMissingFileGivesError() throws Exception {
        // Each pair is a URI and the message expected in an ERROR broadcast's FILE extra: an HTML
        // page is refused for its content type, and a missing file gives a 404.
        String[][] answers = {{"http://localhost:8765/7.html", "Unacceptable content type: text/html; charset=utf-8"},
            {"http://localhost:8765/audio/none.mp3", "HTTP 404"}};
        for (String[] answer : answers) {
            String uri = answer[0];
            startDownload(uri);
            // The downloader's message travels in the FILE extra
            await(host, broadcasts, "ERROR", answer[1]);
            CacheItem item = service.getCacheItem(uri);
            assertEquals(CacheItem.CacheState.ERROR, item.state);
            assertFalse(item.cached);
            // No partial file may remain at the item's file name.
            assertFalse(new File(item.fileName).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savedCacheLoadsBackOnANewService() throws Exception {
        // Sets the entry's state, flag, progress and path directly, so the saved file holds known
        // values.
        service.setItemStatus(URI, CacheItem.CacheState.DOWNLOADED);
        service.setItemFlag(URI, true);
        service.setItemProgress(URI, 1500);
        service.cacheMap.setPath(URI, "/cache/episode_1.mp3");
        Intent save = new Intent("com.jallalix.remixtiktok.AudioCache.action.SAVE_CACHE", null, Host.app(),
                AudioCacheService.class);
        save.putExtra(EXTRA + "FILENAME", "audio_cache.dat");
        Host.app().startService(save);
        await(host, broadcasts, "SAVED", "audio_cache.dat");

        // Dropping the registry entry makes the new service read the map from the file instead of
        // reusing the one in memory.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService client = bind(Robolectric.buildService(AudioCacheService.class).create().get());
        // An entry made before the first file is chosen is merged into the loaded map
        client.setItemFlag(URI_2, true);
        client.setCurrentFile("audio_cache.dat");
        await(host, broadcasts, "LOADED", "audio_cache.dat");
        assertTrue(client.isCached(URI_2));
        CacheItem item = client.getCacheItem(URI);
        assertTrue(item.cached);
        assertEquals("/cache/episode_1.mp3", item.fileName);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    }

    @Test
    public void loadAndMergeMergesTheFileAndDeletesIt() throws Exception {
        // Writes a separate map file with entries for both URIs, one of which the current map will
        // also hold.
        AudioCacheMap legacy = new AudioCacheMap(null);
        legacy.setPath(URI, "/legacy/episode_1.mp3");
        legacy.setPath(URI_2, "/legacy/episode_2.mp3");
        legacy.save(Host.app(), "Audio584912_cache.dat");
        AudioCacheService client = bind(service);
        client.setCurrentFile("audio_cache.dat");
        client.cacheMap.setPath(URI, "/cache/episode_1.mp3");
        // The LOADED broadcast for this job carries the merged file's name, which is the key
        // awaited next.
        client.loadAndMerge("Audio584912_cache.dat");
        await(host, broadcasts, "LOADED", "Audio584912_cache.dat");
        // The current entry wins over the file's
        assertEquals("/cache/episode_1.mp3", client.getItemPath(URI));
        assertEquals("/legacy/episode_2.mp3", client.getItemPath(URI_2));
        File file = Host.app().getFileStreamPath("Audio584912_cache.dat");
        // The merged file may still exist when LOADED arrives, so the test polls for up to about
        // five seconds before asserting it is gone.
        for (int i = 0; i < 500 && file.exists(); i++) {
            Thread.sleep(10);
            Host.idle();
        }
        assertFalse(file.exists());
    }

    @Test
    public void downloadEndingAfterTheFileChangedIsRecordedInItsFile() throws Exception {
        AudioCacheService client = bind(service);
        client.setCurrentFile("first.dat");
        // The download starts while first.dat is the current file, and the file is switched before
        // the download can finish.
        client.download(URI, false, false, null);
        client.setCurrentFile("second.dat");
        String path = await(host, broadcasts, "DOWNLOADED", URI).getStringExtra(EXTRA + "TO_PATH");
        assertTrue(new File(path).exists());
        // The current map, now second.dat, has no entry; the result must be found in first.dat as
        // read back from disk.
        assertFalse(client.hasItem(URI));
        AudioCacheMap first = AudioCacheMap.load(Host.app(), "first.dat");
        assertTrue(first.isCached(URI));
        assertEquals(path, first.getPath(URI));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getStatus(URI));
    }

    @Test
    public void mapTellsItsListenerOfNewEntriesAndChangedStates() {
        final List<String> heard = new ArrayList<String>();
        // Five calls must give two events: the first NONE for the new entry, no event for the
        // repeated NONE or for the flag, one for QUEUED, none for the repeated QUEUED.
        AudioCacheMap map = new AudioCacheMap(null);
        map.statusListener = new AudioCacheManager.StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.CacheState status) {
                heard.add(key + " " + status);
            }
        };
        map.setStatus("a", CacheItem.CacheState.NONE);
        map.setStatus("a", CacheItem.CacheState.NONE);
        map.setFlag("a", true);
        map.setStatus("a", CacheItem.CacheState.QUEUED);
        map.setStatus("a", CacheItem.CacheState.QUEUED);
        assertEquals(java.util.Arrays.asList("a NONE", "a QUEUED"), heard);
    }
}
