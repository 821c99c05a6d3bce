/*
 * Tests the chapter picker. With the sample feed it lists two chapters, shows each chapter's cover
 * and its pages, and picking a page opens the reader there. With an empty site it ends with no
 * chapters.
 */
package dbm.xavier.dbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChapterTest extends AppHarness {
    @Test
    public void pickingAChapterAndAPageOpensTheReaderThere() throws Exception {
        InitialActivity reader = startReader("0/4");
        ChapterActivity chapters = (ChapterActivity) openFromMenu(reader, R.id.choosePageMenu);
        Spinner chapterSpinner = chapters.findViewById(R.id.chaptersSpinner);
        Spinner pageSpinner = chapters.findViewById(R.id.pageSpinner);
        // The list fills in the background, so the test waits on the count before checking the
        // entries.
        waitFor(() -> chapterSpinner.getCount() == 2);
        assertEquals("Chapter 1: 0-2", chapterSpinner.getItemAtPosition(0));
        assertEquals("Chapter 2: 3-4", chapterSpinner.getItemAtPosition(1));
        assertEquals(0, chapterSpinner.getSelectedItemPosition());
        ImageView cover = chapters.findViewById(R.id.chapterImageView);
        waitFor(() -> hasBitmap(cover));                       // chapter 1's cover
        // Clearing the cover makes the later hasBitmap wait prove that chapter 2's cover was
        // loaded rather than chapter 1's left in place.
        cover.setImageDrawable(null);

        chapterSpinner.setSelection(1);
        // Chapter 2 gives three entries, with "3" at position 1; picking position 2 later opens
        // the reader at 4/4.
        waitFor(() -> pageSpinner.getCount() == 3);
        assertEquals("3", pageSpinner.getItemAtPosition(1));
        assertTrue(((TextView) chapters.findViewById(R.id.chapterDescription)).getText().toString().contains("First round"));
        waitFor(() -> hasBitmap(cover));
        assertTrue(site.requests.contains("/en/chapters/cover2.png"));

        pageSpinner.setSelection(2);
        waitFor(() -> shadowOf(chapters).peekNextStartedActivity() != null);
        InitialActivity opened = (InitialActivity) start(shadowOf(chapters).getNextStartedActivity());
        waitForTitle(opened, "4/4");
    }

    @Test
    public void unreadableFeedGivesNoChapters() throws Exception {
        serve(emptySite.getRoot());
        // No reader was launched here, so SavedInfo is initialized by hand before the chapter
        // screen starts.
        SavedInfo.Initialize(RuntimeEnvironment.getApplication());
        ChapterActivity chapters = (ChapterActivity) start(new Intent(RuntimeEnvironment.getApplication(), ChapterActivity.class));
        // _chapters turns non-null even for an unreadable feed, which marks the load as done.
        waitFor(() -> SavedInfo._chapters != null);
        assertEquals(0, ((Spinner) chapters.findViewById(R.id.chaptersSpinner)).getCount());
    }
}
