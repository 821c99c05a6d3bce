/*
 * Tests the news screen. Each post on the sample home page must become one row with a dated title,
 * text and images. When the home page cannot be fetched, the list stays empty and the progress bar
 * ends hidden.
 */
package dbm.xavier.dbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsTest extends AppHarness {
    @Test
    public void eachPostBecomesOneRow() throws Exception {
        NewsActivity news = (NewsActivity) openFromMenu(startReader("0/4"), R.id.newsMenu);
        LinearLayout rows = news.findViewById(R.id.newlayout);
        // Rows and their images arrive in the background, so the wait covers both the row count
        // and the second row's image.
        waitFor(() -> rows.getChildCount() == 2 && bitmapIn(rows.getChildAt(1), R.id.secondImage));

        View first = rows.getChildAt(0);
        assertEquals("12/12/2026 - Page 4 is out", text(first, R.id.newsTitle));
        assertEquals("the fourth page is online.", text(first, R.id.newsText));
        waitFor(() -> bitmapIn(first, R.id.firstImage));
        // The first row is expected to fill only firstImage.
        assertFalse(bitmapIn(first, R.id.secondImage));
        View second = rows.getChildAt(1);
        assertEquals("05/12/2026 - Chapter 2 starts", text(second, R.id.newsTitle));
        assertEquals("chapter 2 begins with page 3.", text(second, R.id.newsText));
    }

    @Test
    public void unreadableNewsPageLeavesTheListEmpty() throws Exception {
        InitialActivity reader = startReader("0/4");
        // The reader starts on the sample site; only the news fetch that follows meets the empty
        // folder.
        serve(emptySite.getRoot());
        NewsActivity news = (NewsActivity) openFromMenu(reader, R.id.newsMenu);
        // The request check proves the fetch ran, and the hidden progress bar shows it has
        // finished.
        waitFor(() -> site.requests.contains("/en/accueil.html")
                && news.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
        assertEquals(0, ((LinearLayout) news.findViewById(R.id.newlayout)).getChildCount());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean bitmapIn(View row, int id) {
        return hasBitmap((ImageView) row.findViewById(id));
    }
}
