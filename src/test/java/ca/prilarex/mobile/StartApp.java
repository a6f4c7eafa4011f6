package ca.prilarex.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's launcher (README), not a test: plays the Android host's part. Starts
 * the stand-in and MainActivity on -Droute (optional), signs in through the app's own form
 * as -Demail (optional; the code is read from the stand-in's outbox), then prints the text on
 * screen and writes a PNG of it to -Dpng (default target/screen.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
public class StartApp extends AppHarness {

    @Test
    public void run() throws Exception {
        String route = System.getProperty("route", "");
        String email = System.getProperty("email", "");
        start(route.isEmpty() ? null : route);
        if (!email.isEmpty()) signIn(email);
        // Lets the screen's loads land.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        System.out.println("----- screen -----\n" + screenText() + "------------------");

        View view = root();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
    }
}
