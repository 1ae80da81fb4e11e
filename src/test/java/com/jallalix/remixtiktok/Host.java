package com.jallalix.remixtiktok;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.jallalix.remixtiktok.stubs.StubServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the system's part for the app under Robolectric: runs the services the app starts (an
 * IntentService's work on the calling thread), hands AudioService's binder to bindService, gives
 * the shadowed MediaPlayer media info (the device's decoder) and delivers the main looper's
 * messages, such as local broadcasts. As a test's rule it runs the stubs server around each test.
 * It also holds what the tests do on the screens as a user does.
 */
public final class Host extends ExternalResource {
    public static final int TRACK_MILLIS = 3000;
    public static final List<Class<? extends Activity>> SCREENS = Arrays.<Class<? extends Activity>>asList(
            Audio584912.class, Audio584918.class, Audio584924.class);

    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private int startId;
    private StubServer server;

    /**
     * A new process for each test: LocalBroadcastManager's instance, with the receivers of earlier
     * tests' screens, is dropped before anything registers.
     */
    public Host() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
        });
        AudioService audio = service(AudioService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioService.class),
                audio.onBind(null));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The parameters of a test that runs on each of the three screens.
     */
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        for (Class<? extends Activity> screen : SCREENS) {
            screens.add(new Object[] { screen });
        }
        return screens;
    }

    @Override
    protected void before() throws IOException {
        startServer();
    }

    @Override
    protected void after() {
        stopServer();
    }

    public void startServer() throws IOException {
        server = StubServer.start(new File("stubs/audio"), StubServer.PORT);
    }

    public void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * The one instance of a service class, created on first use as the system would.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Runs every started service intent, and those they start in turn, delivering the main looper
     * between them, until none is left.
     */
    public void run() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            deliver(intent);
            idle();
        }
    }

    public void deliver(Intent intent) {
        try {
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Service service = service(serviceClass);
            if (service instanceof IntentService
                    && (intent.getAction() == null || !intent.getAction().endsWith(".CANCEL"))) {
                IntentService worker = (IntentService) service;
                java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(worker, intent);
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Clicks the view and runs what the click started.
     */
    public void click(View view) {
        view.performClick();
        run();
    }

    /**
     * Measures and lays out the view 480 pixels wide and the given height.
     */
    public static void layOut(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, height);
    }

    /**
     * The screen's list laid out tall enough for every row, and the row at the position.
     */
    public static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        layOut(list, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The context menu that a long press on the row builds.
     */
    public static Menu contextMenu(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    /**
     * The menu's item of that title, null when there is none.
     */
    public static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static PlaylistAdapter adapter(Activity screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    public static List<String> titles(Activity screen) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter(screen).getItemCount(); i++) {
            titles.add(adapter(screen).getItem(i).title);
        }
        return titles;
    }

    /**
     * The position of the list's first track of that type.
     */
    public static int position(Activity screen, AudioItem.TrackType type) {
        for (int i = 0; i < adapter(screen).getItemCount(); i++) {
            if (adapter(screen).getItem(i).type == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " track");
    }

    public static AudioItem track(Activity screen, int position) {
        return adapter(screen).getItem(position);
    }
}
