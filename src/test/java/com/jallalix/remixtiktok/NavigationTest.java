/*
 * Checks on each of the three screens that the toolbar's options menu has an entry for every other
 * screen and none for itself, each entry titled with that activity's label from the package
 * manager. Choosing an entry must start that activity. The test builds it from the started intent
 * and checks its list of five tracks, where the first three titles carry the screen's number.
 */
package com.jallalix.remixtiktok;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class NavigationTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Host.screens();
    }

    @Rule
    public final Host host = new Host();
    private final Class<? extends Activity> screen;

    public NavigationTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Test
    public void optionsMenuOpensEachOtherScreenWithItsTracks() throws Exception {
        Activity from = Robolectric.buildActivity(screen).setup().get();
        host.run();
        Menu menu = ((Toolbar) from.findViewById(R.id.toolbar)).getMenu();
        // The menu must offer no entry for the screen it is on.
        assertNull(item(menu, screen));
        for (Class<? extends Activity> other : Host.SCREENS) {
            if (other == screen) {
                continue;
            }
            MenuItem item = item(menu, other);
            assertNotNull(other.getSimpleName(), item);
            // performIdentifierAction returns true only when the item's action was handled.
            assertTrue(menu.performIdentifierAction(item.getItemId(), 0));
            // Robolectric records started activities instead of launching them, so the test takes
            // the next one recorded.
            Intent started = shadowOf(Host.app()).getNextStartedActivity();
            assertEquals(other.getName(), started.getComponent().getClassName());
            // Built from the started intent so that any extras reach the new screen; host.run then
            // delivers the services it starts.
            Activity opened = Robolectric.buildActivity(other, started).setup().get();
            host.run();
            // The number is the simple name after "Audio"; for Audio584918 the expected titles are
            // "Tone A (584918)", "Tone B (584918)" and "Live stream (584918)".
            String number = other.getSimpleName().substring("Audio".length());
            assertEquals(Arrays.asList("Tone A (" + number + ")", "Tone B (" + number + ")",
                    "Live stream (" + number + ")", "episode_1", "episode_2"), Host.titles(opened));
        }
    }

    /**
     * The options-menu item titled with the screen's label, null when there is none.
     */
    private static MenuItem item(Menu menu, Class<? extends Activity> screen) throws Exception {
        // The label is read through the package manager, so the menu title is compared with the
        // activity's declared label.
        PackageManager packageManager = Host.app().getPackageManager();
        CharSequence label = packageManager.getActivityInfo(new ComponentName(Host.app(), screen), 0)
                .loadLabel(packageManager);
        return Host.item(menu, label.toString());
    }
}
