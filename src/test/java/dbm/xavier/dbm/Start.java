package dbm.xavier.dbm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (see README), not one of the tests: launches the app under Robolectric on the
 * stand-in site (stubs/site, or the folder given by -Dsite=...), waits for the first page, prints
 * the screen's title and saves the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppHarness {

    @Test
    public void start() throws Exception {
        serve(new File(System.getProperty("site", SAMPLE_SITE.getPath())));
        InitialActivity reader = launch();
        waitFor(() -> String.valueOf(reader.getTitle()).matches("\\d+/\\d+"));
        System.out.println("Title: " + reader.getTitle());

        View screen = reader.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
