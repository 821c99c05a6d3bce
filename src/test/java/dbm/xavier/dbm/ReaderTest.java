/*
 * Tests the main reader against the sample site of pages 0 to 4, whose title shows current/last
 * page. At start the feed and first page are fetched, and an offline start shows a toast. Menu
 * items, taps and swipes move between pages and pass over page 2 in both directions. Going past
 * the last page shows the next-release text. The page reached is saved and resumed, and the next
 * page is fetched ahead into the cache.
 */
package dbm.xavier.dbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest extends AppHarness {

    @Test
    public void startShowsCurrentPageWithFeedMax() throws Exception {
        InitialActivity reader = startReader("0/4");
        TouchImageView page = reader.findViewById(R.id.pageImageView);
        assertNotNull(page.getDrawable());
        // The feed request carries the language as its query, while page 0 is asked for as a .jpg.
        assertTrue(site.requests.contains("/app/data.json.php?lang=en"));
        assertTrue(site.requests.contains("/en/pages/final/0000.jpg"));
    }

    @Test
    public void offlineShowsToast() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network isInternetAvailable gives false, which the assert confirms before
        // the reader starts.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(CheckConnectivity.isInternetAvailable(RuntimeEnvironment.getApplication()));
        startReader("0/4");
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuTapsAndSwipesMoveThroughPagesSkippingMissingOnes() throws Exception {
        InitialActivity reader = startReader("0/4");
        TouchImageView page = reader.findViewById(R.id.pageImageView);

        shadowOf(reader).clickMenuItem(R.id.nextPageMenu);
        waitForTitle(reader, "1/4");
        // A tap reaches onClick and is expected to go forward like the next menu item.
        tap(page);                       // page 2 has no image: skipped forward
        waitForTitle(reader, "3/4");
        assertTrue(site.requests.contains("/en/pages/final/0002.png"));
        swipe(page, -200);               // right to left: forward
        waitForTitle(reader, "4/4");
        swipe(page, 200);                // left to right: back
        waitForTitle(reader, "3/4");
        shadowOf(reader).clickMenuItem(R.id.previousPageMenu);
        waitForTitle(reader, "1/4");     // page 2 skipped backward
        shadowOf(reader).clickMenuItem(R.id.lastPageMenu);
        waitForTitle(reader, "4/4");
        shadowOf(reader).clickMenuItem(R.id.firstPageMenu);
        waitForTitle(reader, "0/4");
        // The first and last buttons are driven directly and must do the same as their menu items.
        reader.onLastPageButtonClick(null);
        waitForTitle(reader, "4/4");
        reader.onFirstPageButtonClick(null);
        waitForTitle(reader, "0/4");
    }

    @Test
    public void pastLastPageShowsNextReleaseText() throws Exception {
        InitialActivity reader = startReader("0/4");
        View page = reader.findViewById(R.id.pageImageView);
        TextView next = reader.findViewById(R.id.nextPageText);
        TextView date = reader.findViewById(R.id.nextPageDateText);
        shadowOf(reader).clickMenuItem(R.id.lastPageMenu);
        waitForTitle(reader, "4/4");

        shadowOf(reader).clickMenuItem(R.id.nextPageMenu);
        // Past page 4 the page image is hidden and the release text shown; in English with the
        // sample feed that is "Next page" and "Friday".
        assertEquals(View.INVISIBLE, page.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals("Next page", next.getText().toString());
        assertEquals("Friday", date.getText().toString());

        SavedInfo._currentLanguage = "jp";
        SavedInfo._nextPage = "Next 12 20";
        // With jp, "Next 12 20" is expected to show as "Next" and "12 20".
        shadowOf(reader).clickMenuItem(R.id.nextPageMenu);
        assertEquals("Next", next.getText().toString());
        assertEquals("12 20", date.getText().toString());
        SavedInfo._currentLanguage = "en";

        shadowOf(reader).clickMenuItem(R.id.previousPageMenu);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.INVISIBLE, next.getVisibility());
        waitForTitle(reader, "4/4");

        SavedInfo._nextPage = null;      // no release text: the missing page 5 steps back to 4
        shadowOf(reader).clickMenuItem(R.id.nextPageMenu);
        // Waits until the page leaves 5, then checks that it fell back to 4.
        waitFor(() -> SavedInfo._currentPage != 5);
        assertEquals(4, SavedInfo._currentPage);
    }

    @Test
    public void previousStopsAtFirstPageAndTheSavedPageResumes() throws Exception {
        InitialActivity reader = startReader("0/4");
        shadowOf(reader).clickMenuItem(R.id.previousPageMenu);
        assertEquals(0, SavedInfo._currentPage);
        shadowOf(reader).clickMenuItem(R.id.nextPageMenu);
        waitForTitle(reader, "1/4");
        assertEquals(1, SavedInfo._settings.getInt("page", -1));

        // freshProcess does not reset _currentPage, so it is cleared by hand; the saved page
        // setting survives, so the reader should resume at 1/4.
        freshProcess();
        SavedInfo._currentPage = 0;
        startReader("1/4");
    }

    @Test
    public void nextPageIsPrefetchedAndShownFromTheCache() throws Exception {
        InitialActivity reader = startReader("0/4");
        // The cache name joins the language and a four-digit page number; its appearing proves
        // page 1 was fetched ahead.
        File cached = new File(reader.getCacheDir(), "thumbnails/en0001.0");
        waitFor(cached::exists);

        // With the server stopped, page 1 can only come from the cache.
        site.stop();
        shadowOf(reader).clickMenuItem(R.id.nextPageMenu);
        waitForTitle(reader, "1/4");
        assertNotNull(((TouchImageView) reader.findViewById(R.id.pageImageView)).getDrawable());
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart count as a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    private static void swipe(View view, float dx) {
        long t = SystemClock.uptimeMillis();
        // Four moves spread over 80 ms take x from 150 to 150+dx; with dx=-200 the fling ends at
        // x=-50, so the listener sees a negative dx and calls onSwipeLeft.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 100, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 150 + dx * i / 4, 100, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 150 + dx, 100, 0));
    }
}
