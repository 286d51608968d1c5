/*
 * Launches the app's start screen under Robolectric and prints the toolbar title, each track row,
 * whether play and pause are shown, the two time labels and the track title. It then draws the
 * window's decor view into a bitmap and saves it as a PNG. It asserts nothing and only reports
 * what the screen shows.
 */
package com.welvaren.lagurepvblikoffline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The app's start in Robolectric, its host here: starts the launcher activity as a tap on the
 * icon does, prints what the screen shows and writes target/screen.png.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException {
        final Activity activity = new SystemHost().launch().get();
        System.out.println("Toolbar title: " + activity.getTitle());
        for (String row : SystemHost.rows(activity)) {
            System.out.println("Row: " + row);
        }
        System.out.println("Play shown: " + SystemHost.shown(activity, R.id.play)
                + ", pause shown: " + SystemHost.shown(activity, R.id.pause));
        System.out.println("Times: " + SystemHost.text(activity, R.id.time_current)
                + " / " + SystemHost.text(activity, R.id.time_total));
        System.out.println("Track title: " + SystemHost.text(activity, R.id.track_title));
        final View decor = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since its width and height size the bitmap;
        // createBitmap throws IllegalArgumentException for a zero width or height.
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory the test runs in.
        final File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
