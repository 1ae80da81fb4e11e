/*
 * Runs the playlist manager jobs on each screen from Host.screens(). Each test starts the screen,
 * or hands intents straight to that screen's "<screen>_PlaylistManager" service, and checks three
 * things. The first is the broadcasts the manager sent, which the receiver from setUp records in
 * seen as "ACTION" or "ACTION:STATUS". The second is the status it stored in SharedPreferences.
 * The third is the titles the screen shows. The manager's current playlist is static, so the tests
 * read and set it by reflection. Tests clear seen before the step they check so that earlier
 * broadcasts do not count.
 */
package com.jallalix.remixtiktok;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.jallalix.remixtiktok.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The playlist jobs: loading, expanding, saving and refreshing a screen's list, each run on the
 * three screens with their own playlist managers.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * Extra keys share one prefix across all screens, while action names carry the screen's own
     * prefix.
     */
    private static final String EXTRA = "com.jallalix.remixtiktok.PlaylistManager.extra.";
    /**
     * One day in milliseconds; the tests set a file's modified time a minute either side of it to
     * hit the fresh and stale cases.
     */
    private static final long DAY = 86400000L;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Host.screens();
    }

    @Rule
    public final Host host = new Host();
    private final Class<? extends Activity> screenClass;
    private final String name;          // e.g. Audio584912
    private final String prefix;        // the manager's action prefix
    /**
     * Filled by the broadcast receiver, in the order the broadcasts arrive.
     */
    private final List<String> seen = new ArrayList<>();

    public PlaylistScreenTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
        name = screenClass.getSimpleName();
        // For example "com.jallalix.remixtiktok.Audio584912.PlaylistManager."; broadcasts append
        // "broadcast." and manager actions append "action.".
        prefix = "com.jallalix.remixtiktok." + name + ".PlaylistManager.";
    }

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(prefix + "broadcast." + action);
        }
        // Every category an intent carries must be in the filter, so this lets broadcasts that
        // carry the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The 10 extra characters are "broadcast.", so a broadcast ending in
                // ".broadcast.ERROR" with status ERROR_EXPANDING is recorded as
                // "ERROR:ERROR_EXPANDING".
                seen.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @Test
    public void firstStartExpandsTheFeedAndSavesTheList() {
        Activity screen = start().get();
        // With no saved file the load ends NOT_FOUND, and the screen then expands its resource
        // tracks and saves the result.
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", seen.toString());
        assertEquals(expandedTitles(), Host.titles(screen));
    }

    @Test
    public void startWithinADayLoadsTheSavedFile() throws IOException {
        // A file one minute younger than a day counts as fresh and is shown as saved.
        save(System.currentTimeMillis() - DAY + 60000);
        Activity screen = start().get();
        assertEquals("PLAYLIST_LOADED", seen.get(0));
        assertEquals(Collections.singletonList("Saved track"), Host.titles(screen));
    }

    @Test
    public void olderFileIsStaleAndTheListIsExpandedAgain() throws IOException {
        // A file one minute older than a day is stale, so the screen falls back to expanding.
        save(System.currentTimeMillis() - DAY - 60000);
        Activity screen = start().get();
        assertEquals("[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", seen.toString());
        assertEquals(expandedTitles(), Host.titles(screen));
    }

    @Test
    public void refreshShowsItsProgressUntilExpandedOrError() throws Exception {
        Activity screen = start().get();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // While the refresh runs, its menu item shows an expanded action view, which collapses
        // once the manager broadcasts a result.
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        seen.clear();
        host.run();
        assertEquals("PLAYLIST_EXPANDED", seen.get(0));
        assertFalse(refresh.isActionViewExpanded());

        // the manager finds no list to expand and answers ERROR
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        // With no current playlist, the manager has nothing to expand and answers ERROR.
        setCurrentPlaylist(null);
        seen.clear();
        host.run();
        assertEquals("[ERROR:ERROR_EXPANDING]", seen.toString());
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void managerIntentsGiveTheirStatusesAndBroadcasts() throws Exception {
        // a file that is not a playlist ends the load as an error
        Files.write(file().toPath(), "not a playlist".getBytes("UTF-8"));
        // The status the manager stores in SharedPreferences matches the status extra of its
        // broadcast.
        assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING] ERROR_LOADING", send(load(file().getName())));
        // a modified time in the future is stale too; a max age of 0 loads a file of any age
        save(System.currentTimeMillis() + 3600000);
        assertEquals("[PLAYLIST_NOT_LOADED:STALE] STALE", send(load(file().getName())));
        // A MAX_AGE_MILLISECS of 0 skips the age check.
        assertEquals("[PLAYLIST_LOADED] FRESH",
                send(load(file().getName()).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
        assertEquals("Saved track", currentPlaylist().getItem(0).title);
        assertEquals("[PLAYLIST_EXPANDED] EXPANDED", send(expand()));
        // The screen's three resource tracks plus the stub feed's two episodes.
        assertEquals(5, currentPlaylist().size());
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // Stops the stub server so the feed server below can take StubServer.PORT.
        host.stopServer();
        // a feed server that answers only once the CANCEL has arrived
        CompletableFuture<Void> asked = new CompletableFuture<>();
        CompletableFuture<Void> answer = new CompletableFuture<>();
        HttpServer feed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), StubServer.PORT), 0);
        feed.createContext("/feed.xml", exchange -> {
            asked.complete(null);
            // Blocks the request until the test completes answer, which it does only after sending
            // CANCEL.
            answer.join();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        feed.start();
        try {
            host.service(managerClass()); // created here, not on the worker thread
            setCurrentPlaylist(savedTrack());
            // EXPAND is delivered on its own thread because it blocks in the feed request until
            // answer completes.
            Thread worker = new Thread(() -> host.deliver(expand()));
            worker.start();
            // Waiting until the request has reached the server makes sure CANCEL arrives while the
            // expansion is running.
            asked.get(10, TimeUnit.SECONDS);
            host.deliver(manager("CANCEL"));
            answer.complete(null);
            worker.join(10000);
            Host.idle();
            // The 404 that follows CANCEL must not turn into an expanded list: only the cancel
            // error is broadcast and stored.
            assertEquals("[ERROR:CANCELLED_EXPANDING] CANCELLED_EXPANDING", seen + " " + status());
        } finally {
            // Completed again in finally so that a failed wait cannot leave the handler blocked
            // and feed.stop hanging.
            answer.complete(null);
            feed.stop(0);
        }
    }

    @Test
    public void leavingSavesTheListUnlessTheManagerIsSaving() {
        ActivityController<? extends Activity> controller = start();
        seen.clear();
        // Leaving the screen saves its list.
        controller.pause().stop();
        host.run();
        assertEquals("[PLAYLIST_SAVED]", seen.toString());

        controller.restart();
        host.run();
        // A stored SAVING status stands for a save already running, so stopping the screen again
        // sends nothing.
        setStatus("SAVING");
        seen.clear();
        controller.stop();
        host.run();
        assertEquals("[]", seen.toString());
    }

    @Test
    public void comingBackLoadsAfterSavedAndExpandsAfterExpanded() {
        ActivityController<? extends Activity> controller = start();
        controller.pause().stop();
        host.run();
        seen.clear();
        controller.restart();
        host.run();
        // After a save the stored status is SAVED, and coming back reloads the file.
        assertEquals("PLAYLIST_LOADED", seen.get(0));

        controller.stop();
        host.run();
        // A stored EXPANDED status makes the returning screen expand instead of loading.
        setStatus("EXPANDED");
        seen.clear();
        controller.restart();
        host.run();
        assertEquals("PLAYLIST_EXPANDED", seen.get(0));
    }

    @Test
    public void theListComesBackScrolledToWhereItWas() {
        ActivityController<? extends Activity> controller = start();
        RecyclerView list = list(controller.get());
        // Position 4 scrolls the list far enough that the first fully visible row is past 0, which
        // the assertion below checks.
        list.scrollToPosition(4);
        Host.idle();
        int index = firstVisible(list);
        assertTrue(index > 0);
        controller.pause().stop();
        host.run();
        // A fresh screen instance must restore the same first fully visible row from the saved
        // state.
        assertEquals(index, firstVisible(list(start().get())));
    }

    private ActivityController<? extends Activity> start() {
        // setup() drives the activity through create, start, resume and visible; host.run() then
        // lets the playlist work started on create finish.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
        host.run();
        return controller;
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static int firstVisible(RecyclerView list) {
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    // the screen's tracks with the feed entry replaced by the stub feed's episodes
    private List<String> expandedTitles() {
        // Drops the first five characters of the simple name, e.g. "Audio584912" gives "584912",
        // which the screen's track titles carry.
        String number = name.substring(5);
        return Arrays.asList("Tone A (" + number + ")", "Tone B (" + number + ")", "Live stream (" + number + ")",
                "episode_1", "episode_2");
    }

    private File file() {
        return Host.app().getFileStreamPath(name + "_playlist.json");
    }

    private Playlist savedTrack() {
        return new Playlist(screenClass.getName(), name + "/saved", Collections.singletonList(
                new AudioItem("tone_a.mp3", "Saved track", "", AudioItem.TrackType.ASSET)));
    }

    // a saved playlist file of one track, modified at the given time
    private void save(long modified) throws IOException {
        new Playlist.Loader(savedTrack()).save(Host.app(), file().getName());
        // The assertion makes the test fail at once if the file system refuses the modified time.
        assertTrue(file().setLastModified(modified));
    }

    private SharedPreferences prefs() {
        // The preference file is named by the prefix without its trailing dot.
        return Host.app().getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0);
    }

    private String status() {
        return prefs().getString("STATUS", null);
    }

    private void setStatus(String status) {
        // commit() writes at once, so the next manager step reads the new status.
        prefs().edit().putString("STATUS", status).commit();
    }

    private Intent manager(String action) {
        // Addresses the screen's manager service by class name, e.g.
        // "com.jallalix.remixtiktok.Audio584912_PlaylistManager".
        return new Intent(prefix + "action." + action).setClassName(Host.app(), screenClass.getName() + "_PlaylistManager");
    }

    private Intent load(String fileName) {
        return manager("LOAD").putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent expand() {
        Intent intent = manager("EXPAND");
        for (String array : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" }) {
            // "FILES" gives "Audio584912_track_files"; "TRACK_TYPES" lowercases to "track_types"
            // and loses "track_", giving "Audio584912_track_types".
            String res = name + "_track_" + array.toLowerCase().replace("track_", "");
            intent.putExtra(EXTRA + array + "_RES_ID",
                    Host.app().getResources().getIdentifier(res, "array", Host.app().getPackageName()));
        }
        return intent;
    }

    // hands the intent to the manager and gives the broadcasts it sent and the status it stored
    private String send(Intent intent) {
        seen.clear();
        host.deliver(intent);
        Host.idle();
        // E.g. "[PLAYLIST_LOADED] FRESH".
        return seen + " " + status();
    }

    private Class<? extends Service> managerClass() throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the class is not a Service.
        return Class.forName(screenClass.getName() + "_PlaylistManager").asSubclass(Service.class);
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        // The methods are static, so they are invoked with a null receiver.
        managerClass().getDeclaredMethod("setCurrentPlaylist", Playlist.class)
                .invoke(null, playlist);
    }

    private Playlist currentPlaylist() throws Exception {
        return (Playlist) managerClass().getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }
}
