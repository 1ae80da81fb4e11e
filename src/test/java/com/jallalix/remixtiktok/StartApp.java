/*
 * Runs as a JUnit test under Robolectric's native graphics mode, so drawing the decor view into a
 * bitmap gives real pixels rather than an empty image.
 */
package com.jallalix.remixtiktok;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The README's start command: starts the app as a launcher does, with the stubs server running,
 * prints the first screen and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Rule
    public final Host host = new Host();

    @Test
    public void start() throws Exception {
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        // The class comes from the launch intent's component, so the run follows whichever
        // activity the manifest marks as launcher; asSubclass throws ClassCastException if that
        // class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        host.run();
        // The cast holds only if the launcher extends AppCompatActivity; otherwise a
        // ClassCastException ends the run.
        System.out.println("Toolbar: " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        List<String> titles = Host.titles(screen);
        for (int i = 0; i < titles.size(); i++) {
            System.out.println("Track " + (i + 1) + ": " + titles.get(i));
        }
        View root = screen.getWindow().getDecorView();
        Host.layOut(root, 800);
        // The 800-pixel height is the same value just passed to Host.layOut.
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/screen.png");
        // The path is relative to the working directory, and FileOutputStream throws
        // FileNotFoundException if the target folder does not exist.
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so Android ignores the quality value of 100.
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen: " + file.getAbsolutePath());
    }
}
