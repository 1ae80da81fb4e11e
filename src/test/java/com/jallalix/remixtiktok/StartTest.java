/*
 * Launches Audio584912 with the app's launch intent, lets the host rule run, and checks that the
 * screen lists five tracks.
 */
package com.jallalix.remixtiktok;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void launcherListsItsTracks() {
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        // The class is named directly, so the intent only adds the main action and launcher
        // category.
        Audio584912 screen = (Audio584912) Robolectric.buildActivity(Audio584912.class, launch).setup().get();
        host.run();
        assertEquals(5, Host.titles(screen).size());
    }
}
