/*
 * Checks, on the first screen only, the order of AudioService's local broadcasts as a user plays,
 * seeks, pauses, resumes, changes track and stops. It also checks what a track that fails to open,
 * or fails while playing, broadcasts and shows. listen turns each broadcast into the last part of
 * its action and the value of one extra, so a test compares plain strings in order. Host runs the
 * services, and tearDown takes the screen through pause, stop and destroy after each test.
 */
package com.jallalix.remixtiktok;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the playback jobs rest on: the state broadcasts and errors.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    /**
     * Actions are PREFIX + "broadcast." + a name, as in the STATE_CHANGED broadcast.
     */
    private static final String PREFIX = "com.jallalix.remixtiktok.";

    @Rule
    public final Host host = new Host();
    private ActivityController<Audio584912> controller;
    private Audio584912 screen;
    /**
     * Filled by the receiver registered in listen, in the order the broadcasts are delivered.
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Audio584912.class).setup();
        screen = controller.get();
        host.run();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    private void tap(int position) {
        host.click(Host.row(screen, position));
    }

    private void click(int id) {
        host.click(screen.findViewById(id));
    }

    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "POSITION_CHANGED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the value of the first key the extras' key set yields; an action ending
                // in broadcast.TRACK_CHANGED with 1 as that value becomes "TRACK_CHANGED 1".
                Object extra = intent.getExtras().get(intent.getExtras().keySet().iterator().next());
                heard.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + " " + extra);
            }
        }, filter);
    }

    @Test
    public void theServiceBroadcastsItsStates() {
        listen();
        // Row 1 is a tone; the expected list starts with its Preparing, track change and title
        // broadcasts.
        tap(1);
        audio().seekTo(1000);
        click(R.id.pause);
        click(R.id.play);
        tap(2);
        audio().seekTo(1000);
        // The stop entry is handed to the screen directly, and host.run then delivers the service
        // intent that the stop started.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        String tone = audio().getPlaylist().getItem(1).title;
        String stream = audio().getPlaylist().getItem(2).title;
        // The second seek, made while the live stream at row 2 plays, adds no POSITION_CHANGED to
        // this expected list.
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED 1", "NOW_PLAYING_TEXT_CHANGED " + tone,
                "STATE_CHANGED Playing", "POSITION_CHANGED 1000", "STATE_CHANGED Paused", "STATE_CHANGED Playing",
                "STATE_CHANGED Preparing", "TRACK_CHANGED 2", "NOW_PLAYING_TEXT_CHANGED " + stream,
                "STATE_CHANGED Playing", "STATE_CHANGED Stopped"), heard);
    }

    @Test
    public void aTrackThatFailsGivesAnError() {
        // Row 4's source gets an error scheduled 1000 ms into playback, and row 3's source throws
        // IOException when it is set; all other sources play for TRACK_MILLIS without error.
        final String broken = audio().getPlaylist().getTrackUri(4);
        ShadowMediaPlayer.addException(DataSource.toDataSource(audio().getPlaylist().getTrackUri(3)), new IOException());
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
                if (source.equals(DataSource.toDataSource(broken))) {
                    info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
                return info;
            }
        });
        listen();
        for (int track = 3; track <= 4; track++) {
            // Cleared on each round, so the last two entries belong to the track just tapped.
            heard.clear();
            tap(track);
            // One second reaches the error scheduled for row 4; for row 3 the exception is already
            // thrown on the tap.
            Host.elapse(1000);
            String message = screen.getString(R.string.audio_service_error_playing, audio().getPlaylist().getItem(track).title);
            assertEquals("ERROR " + message, heard.get(heard.size() - 1));
            assertEquals("STATE_CHANGED Stopped", heard.get(heard.size() - 2));
            assertEquals(message, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            assertTrue(shadowOf(audio()).isForegroundStopped());
            // Playing row 0 after the failure must work again, and each round ends with row 0
            // playing.
            tap(0);
            assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        }
    }
}
