package com.jallalix.remixtiktok;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.jallalix.remixtiktok.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the playback jobs rest on: the track end by mode, the state broadcasts and errors.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    private static final String PREFIX = "com.jallalix.remixtiktok.";

    private StubServer server;
    private Host host;
    private ActivityController<Audio584912> controller;
    private Audio584912 screen;
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        host = new Host();
        controller = Robolectric.buildActivity(Audio584912.class).setup();
        screen = controller.get();
        host.run();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    private void tap(int position) {
        PlaybackScreenTest.row(screen, position).performClick();
        host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private static void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int trackEnds() {
        elapse(Host.TRACK_MILLIS + 100);
        return audio().getState() == AudioService.PlaybackState.Playing ? audio().getPlaylist().getCurrentIndex() : -1;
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
                Object extra = intent.getExtras().get(intent.getExtras().keySet().iterator().next());
                heard.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + " " + extra);
            }
        }, filter);
    }

    @Test
    public void atATracksEndTheServiceFollowsTheModes() {
        tap(1);
        assertEquals(2, trackEnds());
        assertEquals(3, trackEnds());
        // Repeat all with shuffle: one round plays every track once, in the shuffled order.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        Playlist playing = audio().getPlaylist();
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < playing.size(); i++) {
            items.add(playing.getItem(i));
        }
        Playlist listed = new Playlist(playing.id, playing.contents, items);
        for (int i = 0; i < 20 && playing.hasSameOrder(listed); i++) {
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
        }
        tap(0);
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < 5; i++) {
            order.add(trackEnds());
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<Integer>(order));
        assertNotEquals(Arrays.asList(1, 2, 3, 4, 0), order);
    }

    @Test
    public void theServiceBroadcastsItsStates() {
        listen();
        tap(1);
        audio().seekTo(1000);
        click(R.id.pause);
        click(R.id.play);
        tap(2);
        audio().seekTo(1000);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        String tone = audio().getPlaylist().getItem(1).title;
        String stream = audio().getPlaylist().getItem(2).title;
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED 1", "NOW_PLAYING_TEXT_CHANGED " + tone,
                "STATE_CHANGED Playing", "POSITION_CHANGED 1000", "STATE_CHANGED Paused", "STATE_CHANGED Playing",
                "STATE_CHANGED Preparing", "TRACK_CHANGED 2", "NOW_PLAYING_TEXT_CHANGED " + stream,
                "STATE_CHANGED Playing", "STATE_CHANGED Stopped"), heard);
    }

    @Test
    public void aTrackThatFailsGivesAnError() {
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
            heard.clear();
            tap(track);
            elapse(1000);
            String message = screen.getString(R.string.audio_service_error_playing, audio().getPlaylist().getItem(track).title);
            assertEquals("ERROR " + message, heard.get(heard.size() - 1));
            assertEquals("STATE_CHANGED Stopped", heard.get(heard.size() - 2));
            assertEquals(message, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            assertTrue(shadowOf(audio()).isForegroundStopped());
            tap(0);
            assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        }
    }
}
