/*
 * Walks playback through each of the three screens as a user would: row taps, the play, pause,
 * previous and next buttons, the seek bar, the shuffle and repeat indicators, and the options and
 * context menus. open builds and resumes a screen and runs the services it starts. close takes the
 * screen down and runs what that started, so a test can reopen a screen and see what persists.
 * Host supplies one AudioService shared by every screen in a test and a media player whose tracks
 * last TRACK_MILLIS. Host.elapse advances the main looper's clock for timed updates.
 */
package com.jallalix.remixtiktok;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jallalix.remixtiktok.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playback jobs, walked as a user does on each of the three screens.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Host.screens();
    }

    @Rule
    public final Host host = new Host();
    private final Class<? extends Activity> screenClass;
    /**
     * Set to null by close, so tearDown does not destroy the same activity twice.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public PlaybackScreenTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() {
        open(screenClass);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void open(Class<? extends Activity> cls) {
        controller = Robolectric.buildActivity(cls).setup();
        screen = controller.get();
        host.run();
    }

    private void close() {
        controller.pause().stop().destroy();
        // Runs the service intents the screen's teardown queued before the next screen opens.
        host.run();
        controller = null;
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    private View row(int position) {
        return Host.row(screen, position);
    }

    private void tap(int position) {
        host.click(row(position));
    }

    private void click(int id) {
        host.click(screen.findViewById(id));
    }

    /**
     * Invalidating and idling rebuilds the toolbar menu, so its checked items show the current
     * modes.
     */
    private Menu menu() {
        screen.invalidateOptionsMenu();
        Host.idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * The action goes through the toolbar's menu as a user's choice would, then the services it
     * started are run.
     */
    private void select(int id) {
        menu().performIdentifierAction(id, 0);
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private ColorFilter tint(int id) {
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    private String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The playlist id equals the screen's class name, so this also proves the playing list is this
     * screen's.
     */
    private void assertPlaying(int track) {
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        assertEquals(screenClass.getName(), audio().getPlaylist().id);
        assertEquals(track, audio().getPlaylist().getCurrentIndex());
    }

    @Test
    public void tapARowPlaysIt() {
        tap(1);
        assertPlaying(1);
        assertEquals(audio().getPlaylist().getItem(1).title, text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's maximum is the 3000 ms track length, which the total time shows as 0:03.
        assertEquals(Host.TRACK_MILLIS, seekBar.getMax());
        assertEquals("0:03", text(R.id.time_total));
        // Two seconds of clock move the current time to 0:02 and the progress to at least 2000.
        Host.elapse(2000);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 2000);
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // Only the playing row is activated.
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void pauseBlinksAndPlayResumes() {
        tap(0);
        Host.elapse(1000);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio().getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // The position while paused; after half a second the current time is hidden, and after
        // another half second it is shown again with the position unchanged.
        int position = audio().getCurrentPosition();
        Host.elapse(500);
        assertFalse(shown(R.id.time_current));
        Host.elapse(500);
        assertTrue(shown(R.id.time_current));
        assertEquals(position, audio().getCurrentPosition());
        click(R.id.play);
        assertPlaying(0);
        // Play resumes from the paused position, within 100 ms, rather than from the start.
        assertTrue(audio().getCurrentPosition() - position < 100);
        assertTrue(shown(R.id.time_current));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void menuStopResetsTheControls() {
        tap(0);
        Host.elapse(1000);
        select(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio().getState());
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // After stop, time passing leaves the current time at 0:00.
        Host.elapse(1000);
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void previousAndNextChangeTrack() {
        tap(1);
        // Next from row 1 plays row 2, and two previous clicks from row 2 reach row 0.
        click(R.id.next);
        assertPlaying(2);
        assertTrue(row(2).isActivated());
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying(0);
        assertEquals(audio().getNowPlayingText(), text(R.id.track_title));
    }

    @Test
    public void whileAnotherListPlaysPreviousAndNextOnlySelect() {
        Class<? extends Activity> mine = screenClass;
        // Another screen: the second one when this is the first screen, otherwise the first one.
        Class<? extends Activity> other = Host.SCREENS.get(0) == mine ? Audio584918.class : Audio584912.class;
        // This screen is closed, the other one is opened to start playing its row 0, and then this
        // screen is opened again.
        close();
        open(other);
        tap(0);
        close();
        open(mine);
        // With another list playing, the buttons here only move the activated row; the other list
        // keeps playing its row 0 and this screen keeps its play button shown.
        click(R.id.next);
        click(R.id.next);
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertEquals(other.getName(), audio().getPlaylist().id);
        assertEquals(0, audio().getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        assertTrue(shown(R.id.play));
        // A tap plays this screen's track, not the other list's one of the same file name.
        tap(0);
        assertPlaying(0);
        assertEquals(audio().getPlaylist().getItem(0).title, audio().getNowPlayingText());
        assertEquals(audio().getNowPlayingText(), text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tap(0);
        Host.layOut(screen.getWindow().getDecorView(), 800);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        int left = seekBar.getPaddingLeft();
        // Two thirds of the way along the track between the paddings; with a 3000 ms maximum the
        // progress should be about 2000, which is checked within 100.
        float x = left + (seekBar.getWidth() - left - seekBar.getPaddingRight()) * 2 / 3f;
        float y = seekBar.getHeight() / 2f;
        // A down and an up event at the same point, 10 ms apart; host.run then delivers the seek
        // to the service.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        host.run();
        assertTrue(Math.abs(seekBar.getProgress() - 2000) < 100);
        assertEquals(seekBar.getProgress(), audio().getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheModeKeptAcrossRestarts() {
        // The shuffle indicator's filter at start is the reference for "off", and the repeat
        // indicator must start equal to it.
        ColorFilter off = tint(R.id.indicator_shuffle);
        assertEquals(off, tint(R.id.indicator_repeat));
        tap(0);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        assertNotEquals(off, tint(R.id.indicator_shuffle));
        // Repeat clicks cycle OFF, ONE_TRACK, ALL_TRACKS, and one more click returns to OFF
        // further down.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        assertNotEquals(off, tint(R.id.indicator_repeat));
        // After closing and reopening, the modes must survive in the service, the indicators'
        // tints and the menu's checked items.
        close();
        open(screenClass);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        assertNotEquals(off, tint(R.id.indicator_shuffle));
        assertNotEquals(off, tint(R.id.indicator_repeat));
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, audio().getRepeatMode());
        assertEquals(off, tint(R.id.indicator_shuffle));
        assertEquals(off, tint(R.id.indicator_repeat));
    }

    @Test
    public void shuffleAndRepeatMenuEntriesSetTheModeAndTheServiceFollowsIt() {
        tap(0);
        // With repeat on one track, row 1 ends after 3100 ms and plays again, so row 1 is still
        // current.
        select(R.id.repeat_mode_single);
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        ColorFilter off = tint(R.id.indicator_shuffle);
        assertNotEquals(off, tint(R.id.indicator_repeat));
        tap(1);
        Host.elapse(Host.TRACK_MILLIS + 100);
        assertPlaying(1);
        select(R.id.repeat_mode_all);
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        // Row 4 is the last of the five rows; with repeat on all tracks its end wraps to row 0.
        tap(4);
        Host.elapse(Host.TRACK_MILLIS + 100);
        assertPlaying(0);
        select(R.id.repeat_mode_off);
        // With repeat off, the end of the last row stops playback.
        tap(4);
        Host.elapse(Host.TRACK_MILLIS + 100);
        assertEquals(AudioService.PlaybackState.Stopped, audio().getState());
        assertEquals(off, tint(R.id.indicator_repeat));
        select(R.id.shuffle_mode_on);
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        assertNotEquals(off, tint(R.id.indicator_shuffle));
        select(R.id.shuffle_mode_off);
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
    }

    @Test
    public void shareSendsWhatPlays() {
        // With nothing playing, the shared text names the app.
        select(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), sharedText());
        tap(2);
        select(R.id.share);
        AudioItem stream = audio().getCurrentItem();
        // For the playing stream the text names its title, then a space and its URI.
        assertEquals(screen.getString(R.string.listening_to, stream.title) + " " + stream.uri, sharedText());
        // The context menu's share entry on row 0 shares that row's title without a URI.
        MenuItem share = Host.item(Host.contextMenu(screen, 0), screen.getString(R.string.audio_context_menu_share));
        assertTrue(screen.onContextItemSelected(share));
        String title = audio().getPlaylist().getItem(0).title;
        assertEquals(screen.getString(R.string.listening_to, title), sharedText());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        tap(0);
        select(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNotificationOpensThePlayingScreen() {
        tap(0);
        // The last foreground notification's content intent must open this screen with
        // fromNotification set.
        Notification notification = shadowOf(audio()).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screenClass.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        select(R.id.stop);
        // Stopping takes the service out of the foreground.
        assertTrue(shadowOf(audio()).isForegroundStopped());
    }

    @Test
    public void theLiveStreamPlays() {
        tap(2);
        assertPlaying(2);
        assertTrue(audio().isStreaming());
        // The live stream's URI points at the stub server's /stream path.
        assertEquals("http://localhost:" + StubServer.PORT + "/stream", audio().getCurrentItem().uri);
        assertEquals(audio().getPlaylist().getItem(2).title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void pauseWhileTheStreamPreparesHoldsItUntilPlay() {
        final DataSource stream = DataSource.toDataSource(audio().getPlaylist().getTrackUri(2));
        // The stream takes a second to prepare
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, source.equals(stream) ? 1000 : 0));
        tap(2);
        // Right after the tap the stream is still preparing.
        assertEquals(AudioService.PlaybackState.Preparing, audio().getState());
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio().getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // Two seconds cover the preparation, yet the service stays paused at position 0.
        Host.elapse(2000);
        assertEquals(AudioService.PlaybackState.Paused, audio().getState());
        assertEquals(0, audio().getCurrentPosition());
        click(R.id.play);
        assertPlaying(2);
        // Once played, one second of clock moves the position to at least 1000.
        Host.elapse(1000);
        assertTrue(audio().getCurrentPosition() >= 1000);
        assertTrue(shown(R.id.pause));
    }
}
