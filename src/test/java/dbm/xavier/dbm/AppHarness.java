/*
 * Base class for the Robolectric tests. Before each test it resets the SavedInfo statics the tests
 * rely on and serves the sample folder through a local site server. After each test it stops that
 * server. Helpers start activities from intents, follow menu items to the screens they open, and
 * poll the main looper until a condition holds, so that work done in the background can finish.
 */
package dbm.xavier.dbm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import site.SiteServer;

/**
 * Serves the sample site (or another folder) through the stand-in site server, and gives each test
 * a fresh start of the app's process-wide state.
 */
public abstract class AppHarness {
    static final File SAMPLE_SITE = new File("stubs/site");
    SiteServer site;

    @Rule
    public TemporaryFolder emptySite = new TemporaryFolder();

    @Before
    public void freshProcess() throws Exception {
        // Reflection with setAccessible reaches the field even if it is private; the null target
        // in setBoolean works only because the field is static.
        Field initialized = SavedInfo.class.getDeclaredField("isInitialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        SavedInfo._currentLanguage = null;
        SavedInfo._nextPage = null;
        SavedInfo._chapters = null;
        SavedInfo._maxKnownPage = 0;
        SavedInfo._maxKnownMinicomic = 0;
        serve(SAMPLE_SITE);
    }

    @After
    public void stopSite() {
        site.stop();
    }

    void serve(File folder) throws Exception {
        // Stopping the earlier server first lets a test switch folders mid-test, as
        // serve(emptySite.getRoot()) does after setup.
        if (site != null) site.stop();
        site = new SiteServer(folder);
    }

    /** Runs the main looper until cond holds, while the app's background tasks run. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Each pass idles the main looper so posted results run, then tests cond; the 10 ms sleep
        // gives background threads time, and after 60000 ms the wait fails with "timed out".
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    static void waitForTitle(Activity activity, String title) throws InterruptedException {
        // String.valueOf turns a null title into "null", so the check never throws.
        waitFor(() -> title.equals(String.valueOf(activity.getTitle())));
    }

    static boolean hasBitmap(ImageView image) {
        return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
    }

    /** Starts the launcher activity as Android does. */
    static InitialActivity launch() throws Exception {
        // The launcher is taken from the manifest through the package manager; the cast expects it
        // to be InitialActivity.
        return (InitialActivity) start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("dbm.xavier.dbm"));
    }

    static InitialActivity startReader(String title) throws Exception {
        InitialActivity reader = launch();
        waitForTitle(reader, title);
        return reader;
    }

    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the new activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Picks a menu item and starts the screen that it asks for. */
    static Activity openFromMenu(Activity from, int itemId) throws Exception {
        shadowOf(from).clickMenuItem(itemId);
        // getNextStartedActivity removes the intent from the queue, so each started screen is
        // taken only once.
        return start(shadowOf(from).getNextStartedActivity());
    }
}
