/*
 * Starts MainActivity through AppRun under Robolectric's native graphics on a 360x640dp xhdpi
 * screen, runs pending main-thread work, and then renders the window's decor view into a bitmap
 * that is written as a PNG.
 */
package de.velnevex.android.kt40plusscanner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start here, outside the normal test run (mvn test -Dtest=StartApp): launches
 * MainActivity as Android launches the launcher activity and saves the screen to
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity main = AppRun.start();
        // Queued main-thread tasks such as layout run here, so the decor view has its final size
        // before it is measured.
        ShadowLooper.idleMainLooper();
        View screen = main.getWindow().getDecorView();
        // At xhdpi, 360x640dp should come out near 720x1280 pixels; a view that was never laid out
        // has size 0, and createBitmap throws on that.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file.getAbsolutePath());
    }
}
