/*
 * Runs the launcher activity once under Robolectric, with native graphics, against a fresh
 * StubServer. It lays the window out at a fixed phone size, prints every text in drawing order,
 * then draws the window into a PNG file.
 */
package com.calvolia.osmentalist;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.calvolia.osmentalist.views.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

/**
 * Starts the app in its host: the server stand-in on this machine, then OsMentalist and the
 * launcher activity under Robolectric. Prints what the screen shows and writes target/start.png.
 * Not a test (no "Test" suffix): run it with mvn -q test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(0);
        // Set before the activity is built, so anything that reads the property during startup
        // sees this server.
        System.setProperty("osmentalist.server", server.url());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = main.getWindow().getDecorView();
        // Measured and laid out at exactly 1080 x 2400 px, so the text walk and the picture both
        // cover a full-size screen.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 2400);

        List<String> shown = new ArrayList<>();
        Screens.texts(screen, shown);
        System.out.println("Server stand-in: " + server.url());
        for (String line : shown) System.out.println("| " + line);

        Bitmap bitmap = Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode on the class is what makes this draw real pixels into the
        // bitmap.
        screen.draw(new Canvas(bitmap));
        // A path relative to the working directory, whose target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start.png");
        server.stop();
    }
}
