/*
 * Lets the user pick a language and then returns to the screen that opened it. Each option view's
 * content description holds a language code; onLanguageSelected maps it through
 * SavedInfo._languagesNames to a Locale, saves it, updates SavedInfo._resources, and starts the
 * activity named by the "calling-activity" extra.
 */
package dbm.xavier.dbm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.Locale;

public class LanguageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_language);
    }

    public void onLanguageSelected(View v)
    {
        try {
            SavedInfo._currentLanguage = v.getContentDescription().toString();
            // A missing description or unmapped code throws NullPointerException, which is
            // swallowed before the code is saved.
            Locale locale = new Locale(SavedInfo._languagesNames.get(SavedInfo._currentLanguage));

            SharedPreferences.Editor editor = SavedInfo._settings.edit();
            editor.putString("language", SavedInfo._currentLanguage);
            editor.apply();

            Locale.setDefault(locale);
            Configuration config = new Configuration();
            // Updating the shared resources object makes other screens that read
            // SavedInfo._resources pick up the new language.
            config.locale = locale;
            SavedInfo._resources.updateConfiguration(
                    config,
                    SavedInfo._resources.getDisplayMetrics()
            );
        }
        catch (NullPointerException e)
        {}

        Intent intent = getIntent();
        // Without the extra, the id falls back to 0, whatever class Activities maps it to.
        Class<?> callingActivity = Activities.getClass(intent.getIntExtra("calling-activity", 0));

        startActivity(new Intent(this, callingActivity));
    }
}
