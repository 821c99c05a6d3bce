/*
 * Tests the language screen. Each known language code must have exactly one view carrying it as
 * content description. A click switches the locale, saves the choice and reopens the reader in
 * that language. A view without a known code saves nothing and reopens the activity named in the
 * calling-activity extra.
 */
package dbm.xavier.dbm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest extends AppHarness {

    @Test
    public void pickingFrenchReopensTheReaderInFrench() throws Exception {
        LanguageActivity languages = (LanguageActivity) openFromMenu(startReader("0/4"), R.id.languageMenu);
        for (String code : SavedInfo._languagesNames.keySet()) {
            // The code is passed as the assertion message so a failure names the language.
            assertEquals(code, 1, viewsFor(languages, code).size());
        }
        viewsFor(languages, "nl").get(0).performClick();
        // The nl click is checked only for its locale change; its started intent is then taken off
        // the queue so the next one read belongs to the fr click.
        assertEquals("nl", SavedInfo._resources.getConfiguration().locale.getLanguage());
        shadowOf(languages).getNextStartedActivity();
        viewsFor(languages, "fr").get(0).performClick();

        assertEquals("fr", SavedInfo._settings.getString("language", null));
        InitialActivity reader = (InitialActivity) start(shadowOf(languages).getNextStartedActivity());
        waitForTitle(reader, "0/0");
        // The French reader is expected to show 0/0 and to fetch page 0 under /fr/.
        waitFor(() -> site.requests.contains("/fr/pages/final/0000.png"));
    }

    @Test
    public void viewWithoutAKnownCodeSavesNothingAndReopensTheCaller() throws Exception {
        startReader("0/4");
        Intent intent = new Intent().putExtra("calling-activity", Activities.getInt(NewsActivity.class));
        LanguageActivity languages = (LanguageActivity) start(intent.setClass(RuntimeEnvironment.getApplication(), LanguageActivity.class));
        View unknown = new View(languages);
        // Both a null description and the unknown code xx must leave the saved language at en and
        // reopen NewsActivity.
        for (String description : new String[] { null, "xx" }) {
            unknown.setContentDescription(description);
            languages.onLanguageSelected(unknown);
            assertEquals("en", SavedInfo._settings.getString("language", null));
            assertEquals(NewsActivity.class.getName(),
                    shadowOf(languages).getNextStartedActivity().getComponent().getClassName());
        }
    }

    private static ArrayList<View> viewsFor(LanguageActivity activity, String code) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, code, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // findViewsWithText matches parts of the text and ignores case, so the list is cut down to
        // exact matches of the code.
        found.removeIf(v -> !code.equals(String.valueOf(v.getContentDescription())));
        return found;
    }
}
