/*
 * Checks that the authors screen, opened from the reader's menu, loads HTML into its WebView. The
 * HTML must open with the app's stylesheet link and carry the body text, with both the page
 * heading and the mail image left out.
 */
package dbm.xavier.dbm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthorTest extends AppHarness {

    @Test
    public void authorsTextReachesTheWebViewWithoutTheMailImage() throws Exception {
        AuthorActivity authors = (AuthorActivity) openFromMenu(startReader("0/4"), R.id.authorMenu);
        WebView web = authors.findViewById(R.id.webview);
        // The HTML arrives only after the page is fetched, so the test waits until a load has
        // happened.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.startsWith("<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/style.css\" />"));
        assertTrue(html.contains("A small team of fans draws and writes this comic."));
        assertFalse(html.contains("The authors</h1>"));
        assertFalse(html.contains("mail.png"));
    }
}
