package com.jallalix.remixtiktok;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.jallalix.remixtiktok.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class NavigationTest {
    private static final List<Class<? extends Activity>> SCREENS = Arrays.<Class<? extends Activity>>asList(
            Audio584912.class, Audio584918.class, Audio584924.class);

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        for (Class<? extends Activity> screen : SCREENS) {
            screens.add(new Object[] { screen });
        }
        return screens;
    }

    private final Class<? extends Activity> screen;
    private StubServer server;

    public NavigationTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void optionsMenuOpensEachOtherScreenWithItsTracks() throws Exception {
        Host host = new Host();
        Activity from = Robolectric.buildActivity(screen).setup().get();
        host.run();
        Menu menu = ((Toolbar) from.findViewById(R.id.toolbar)).getMenu();
        assertNull(item(menu, screen));
        for (Class<? extends Activity> other : SCREENS) {
            if (other == screen) {
                continue;
            }
            MenuItem item = item(menu, other);
            assertNotNull(other.getSimpleName(), item);
            assertTrue(menu.performIdentifierAction(item.getItemId(), 0));
            Intent started = shadowOf(Host.app()).getNextStartedActivity();
            assertEquals(other.getName(), started.getComponent().getClassName());
            Activity opened = Robolectric.buildActivity(other, started).setup().get();
            host.run();
            String number = other.getSimpleName().substring("Audio".length());
            assertEquals(Arrays.asList("Tone A (" + number + ")", "Tone B (" + number + ")",
                    "Live stream (" + number + ")", "episode_1", "episode_2"), titles(opened));
        }
    }

    /**
     * The options-menu item titled with the screen's label, null when there is none.
     */
    private static MenuItem item(Menu menu, Class<? extends Activity> screen) throws Exception {
        PackageManager packageManager = Host.app().getPackageManager();
        CharSequence label = packageManager.getActivityInfo(new ComponentName(Host.app(), screen), 0)
                .loadLabel(packageManager);
        for (int i = 0; i < menu.size(); i++) {
            if (label.equals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static List<String> titles(Activity screen) {
        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((PlaylistAdapter) adapter).getItem(i).title);
        }
        return titles;
    }
}
