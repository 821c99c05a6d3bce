/*
 * Tests the minicomic screen opened from the reader's menu. Menu items step through the three
 * sample strips, passing over a strip with no image. The go-to dialog jumps to a typed number, and
 * a number above the last strip gives the last one. Empty or non-number input leaves both the
 * strip and the request count unchanged.
 */
package dbm.xavier.dbm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MinicomicTest extends AppHarness {

    @Test
    public void movesThroughStripsAndGoesToAStripByNumber() throws Exception {
        MinicomicActivity strips = (MinicomicActivity) openFromMenu(startReader("0/4"), R.id.minicomicMenu);
        waitForTitle(strips, "1/3");
        shadowOf(strips).clickMenuItem(R.id.nextPageMenu);     // strip 2 is missing: skipped
        waitForTitle(strips, "3/3");
        // Reaching strip 3 is also expected to save 3 under the minicomic setting.
        assertEquals(3, SavedInfo._settings.getInt("minicomic", -1));
        shadowOf(strips).clickMenuItem(R.id.firstPageMenu);
        waitForTitle(strips, "1/3");
        shadowOf(strips).clickMenuItem(R.id.lastPageMenu);
        waitForTitle(strips, "3/3");

        EditText box = openGoToDialog(strips);
        box.setText("1");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForTitle(strips, "1/3");

        box = openGoToDialog(strips);
        box.setText("99");                                     // above max: the last strip
        // The keyboard's Done action is expected to submit just as the positive button does.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitForTitle(strips, "3/3");
    }

    @Test
    public void emptyOrNonNumberInputChangesNothing() throws Exception {
        MinicomicActivity strips = (MinicomicActivity) openFromMenu(startReader("0/4"), R.id.minicomicMenu);
        waitForTitle(strips, "1/3");
        // The request count taken here shows afterwards that no strip was fetched for the bad
        // inputs.
        int requests = site.requests.size();
        for (String input : new String[] { "", "abc" }) {
            EditText box = openGoToDialog(strips);
            box.setText(input);
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // An always-true condition idles the main looper once, so any posted work runs before
            // the next input.
            waitFor(() -> true);
        }
        assertEquals(1, SavedInfo._currentMinicomic);
        assertEquals(requests, site.requests.size());
    }

    private static EditText openGoToDialog(MinicomicActivity strips) throws Exception {
        shadowOf(strips).clickMenuItem(R.id.choosePageMenu);
        // The text box is looked up in the latest dialog, which the menu item has just opened.
        return dialog().findViewById(R.id.pageselectedtextbox);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
