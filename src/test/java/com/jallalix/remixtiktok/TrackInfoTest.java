/*
 * Runs every test once for each screen class from Host.screens, each on a screen that setUp has
 * built, let the host rule run, and checked for five tracks. Tests reach a dialog through
 * chooseTrackInfo, which long-presses a track's row and picks the menu entry, and through
 * trackInfo, which then idles the main looper until the info dialog shows; text and assertHidden
 * read the dialog's rows. Server outcomes are set with host.stopServer and host.startServer, or
 * with a socket that never answers, and file tags are set through ShadowMediaMetadataRetriever.
 * ManagedDialogs routes the activity's showDialog, dismissDialog and removeDialog to Activity's
 * own code through the ActivityDialogs reflector.
 */
package com.jallalix.remixtiktok;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jallalix.remixtiktok.stubs.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The context menu's "Track info" on each of the three screens, with the stubs server as the
 * stream server and the shadowed MediaMetadataRetriever as the files' tags.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
// The package named here has no classes: it only gives this test a sandbox of its own, as
// Robolectric keeps the shadow it once found for a screen class in a sandbox that tests share.
@Config(shadows = TrackInfoTest.ManagedDialogs.class,
        instrumentedPackages = "com.jallalix.remixtiktok.trackinfo")
public class TrackInfoTest {
    /**
     * Expected texts join their lines with the JVM's separator, so they match only if the dialog
     * joins its lines the same way.
     */
    private static final String EOL = System.getProperty("line.separator");

    /**
     * Each array's first element is passed to the constructor as the screen class, and "{0}" names
     * each run after it.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Host.screens();
    }

    @Rule
    public final Host host = new Host();
    private final Class<? extends Activity> screenClass;
    private final String number;
    private ActivityController<? extends Activity> controller;

    public TrackInfoTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
        // For Audio584912 this gives "584912", which is used both in the expected titles and in
        // the asset folder "Audio584912".
        this.number = screenClass.getSimpleName().substring("Audio".length());
    }

    @Before
    public void setUp() {
        // Unlike StartTest, this builds the activity without a launch intent.
        controller = Robolectric.buildActivity(screenClass).setup();
        host.run();
        // Every test then starts from a screen that has already loaded all five tracks.
        assertEquals(5, Host.titles(controller.get()).size());
    }

    @Test
    public void liveStreamShowsTheStatusLine() {
        Dialog info = trackInfo(AudioItem.TrackType.LIVE_STREAM);
        // These values follow the stub server's /7.html line: no /stream client is connected, so
        // listeners are 0; the maximum of 32 is its MAX_LISTENERS; the title is its first MP3 file
        // by name; and the bitrate is read from that file's frame header.
        assertEquals("Live stream (" + number + ")" + EOL + EOL + "episode_1.mp3", text(info, R.id.title_text));
        assertEquals("Stream is online" + EOL + "Listeners: 0 (0 unique)" + EOL + "Peak listeners: 0" + EOL
                + "Max listeners: 32" + EOL + "Bitrate: 32 kbps", text(info, R.id.shoutcast_text));
    }

    @Test
    public void unreachableStreamShowsItsOwnTextAndIsNotAskedAgain() throws Exception {
        // With the server stopped first, the status request made for the stream fails.
        host.stopServer();
        Dialog info = trackInfo(AudioItem.TrackType.LIVE_STREAM);
        assertOwnText(info);
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the dismiss has been handled before the next menu is opened.
        Host.idle();
        // The server is back, but the failed stream is not queried again.
        host.startServer();
        assertOwnText(trackInfo(AudioItem.TrackType.LIVE_STREAM));
    }

    @Test
    public void assetAndEpisodeShowTheirTags() throws Exception {
        // The asset's data source is its descriptor, whose key is made from the offset alone.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        AssetFileDescriptor asset = Host.app().getAssets()
                .openFd("Audio" + number + "/" + uriOf(AudioItem.TrackType.ASSET));
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength());
        // Only the DataSource key is needed after this, so the descriptor can be closed.
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        // The tag holds bits per second, and the expected "Bitrate: 64 kbps" is 64000 divided by
        // 1000.
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
        // The remote track's tags are keyed by its URI string.
        ShadowMediaMetadataRetriever.addMetadata(uriOf(AudioItem.TrackType.REMOTE),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "First episode");

        Dialog info = trackInfo(AudioItem.TrackType.ASSET);
        // The tagged artist and title appear joined as "Sox - Tone", while the separate artist row
        // stays hidden.
        assertEquals("Tone A (" + number + ")" + EOL + EOL + "Sox - Tone", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
        assertHidden(info, R.id.artist_text, R.id.album_text, R.id.year_text);
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The first dialog was closed with its button, so the latest dialog found next belongs to
        // this request.
        info = trackInfo(AudioItem.TrackType.REMOTE);
        assertEquals("episode_1" + EOL + EOL + "First episode", text(info, R.id.title_text));
        // This matches the description that the stub feed writes for each episode, "Audio file "
        // followed by the file name.
        assertEquals("Audio file episode_1.mp3", text(info, R.id.description_text));
        assertHidden(info, R.id.artist_text, R.id.album_text, R.id.year_text);
    }

    @Test
    public void cancellingTheProgressStopsTheTask() throws Exception {
        // Stopping the server frees the port, so the silent socket can bind to it.
        host.stopServer();
        // Takes the request and never answers, so the task still runs when the user cancels.
        ServerSocket silent = new ServerSocket(StubServer.PORT, 1, InetAddress.getLoopbackAddress());
        try {
            Dialog progress = chooseTrackInfo(AudioItem.TrackType.LIVE_STREAM);
            assertTrue(progress.isShowing());
            progress.cancel();
            Host.idle();
        } finally {
            // Closing the socket makes the blocked request fail, so the cancelled task can end.
            silent.close();
        }
        // Once the task has ended and the main looper has run, no dialog shows.
        final CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so this runnable runs only after every task
        // queued before it on that executor has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // Bounds the wait at 10 seconds; the test fails if the earlier task never ends.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        Host.idle();
        // Covers every dialog shown during the test, both progress and info, so an info dialog
        // opened after the cancel would fail here.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void turningTheScreenKeepsTheDialog() {
        Dialog info = trackInfo(AudioItem.TrackType.LIVE_STREAM);
        String title = text(info, R.id.title_text);
        String stream = text(info, R.id.shoutcast_text);
        // Recreating destroys the activity and builds a new one from its saved state; the dialog
        // comes back only because ManagedDialogs lets Activity's own managed-dialog code run.
        controller.recreate();
        Host.idle();
        Dialog restored = ShadowDialog.getLatestDialog();
        // A different instance shows that the recreated activity built the dialog again instead of
        // keeping the old object.
        assertNotSame(info, restored);
        assertTrue(restored.isShowing());
        assertEquals(title, text(restored, R.id.title_text));
        assertEquals(stream, text(restored, R.id.shoutcast_text));
    }

    private void assertOwnText(Dialog info) {
        assertEquals("Live stream (" + number + ")", text(info, R.id.title_text));
        assertEquals("The endless stream of the local stub server", text(info, R.id.description_text));
        // When the stream cannot be reached, its status row is hidden and only the screen's own
        // text shows.
        assertHidden(info, R.id.shoutcast_text);
    }

    private static void assertHidden(Dialog dialog, int... ids) {
        for (int id : ids) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Every read also asserts that the row is visible, so a hidden row fails here rather than
        // returning its stale text.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private String uriOf(AudioItem.TrackType type) {
        // Takes the row that Host.position gives for the type and returns that track's uri field.
        return Host.track(controller.get(), Host.position(controller.get(), type)).uri;
    }

    /**
     * Long-presses the track's row and picks "Track info" in the context menu; returns the
     * progress dialog.
     */
    private Dialog chooseTrackInfo(AudioItem.TrackType type) {
        View row = Host.row(controller.get(), Host.position(controller.get(), type));
        assertTrue(row.performLongClick());
        // The cast assumes the long press left the context menu as the latest dialog, as a
        // framework AlertDialog.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if ("Track info".equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                // Clicks position i with no view and i as the id, which selects the matching menu
                // item.
                menu.getListView().performItemClick(null, i, i);
                return ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no Track info entry");
    }

    /**
     * Chooses "Track info" and waits, with a bound, for the info dialog that the task's result
     * opens.
     */
    private Dialog trackInfo(AudioItem.TrackType type) {
        chooseTrackInfo(type);
        // The task's result reaches the main looper only after a background thread finishes, so
        // this polls up to 1000 rounds of idling and a 10 ms sleep. That is about ten seconds
        // before giving up. A dialog with a title_text row is the info dialog, not the progress
        // dialog.
        for (int i = 0; i < 1000; i++) {
            Host.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // fail throws an AssertionError, so the return below is there only for the compiler.
        fail("no track info dialog");
        return null;
    }

    /**
     * Robolectric's ShadowActivity keeps showDialog's dialogs apart from the activity: it prepares
     * a dialog only when it creates it, removeDialog leaves it showing, and a recreated activity
     * gets none back. This shadow lets the framework's own managed dialogs run, as on a device.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(ActivityDialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
