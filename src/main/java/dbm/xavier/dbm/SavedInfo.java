/*
 * Holds app-wide state in static fields: the preferences store, the resources, the current page
 * and language, and a map from app language codes to locale codes. Initialize must run first: it
 * opens the preferences, restores the saved page, builds the language map and captures the
 * resources, and any later call returns at once. getLanguage and ReloadRessources read _resources,
 * so they rely on Initialize having run.
 */
package dbm.xavier.dbm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Class containing all global settings
 */
@SuppressWarnings("deprecation")
public class SavedInfo {

    public static String _nextPage = null;
    public static HashMap<String, String> _languagesNames = null;
    public static SharedPreferences _settings;
    public static Resources _resources;

    public static String _currentLanguage = null;
    public static int _currentPage = 0;
    public static int _currentMinicomic;
    public static int _maxKnownPage;
    public static int _maxKnownMinicomic;
    private static boolean _delete = false;

    private static boolean isInitialized = false;
    public static List<Chapter> _chapters = null;
    private static String _sharedParam = "Shared";

    /**
     * Format a page number as a four-digit string
     */
    public static String formatPage(int page) { return String.format("%04d", page);}

    /**
     * Get current app language
     */
    public static String getLanguage(){
        if (_currentLanguage == null) { _currentLanguage = _resources.getString(R.string.language); }
        return _currentLanguage;
    }


    /**
     * Initialize values
     */
    public static void Initialize(Context context){
        // The flag is set before any work, so every call after the first does nothing.
        if (isInitialized) { return; }
        isInitialized = true;

        _settings = context.getSharedPreferences(_sharedParam, Context.MODE_PRIVATE);
        // Reads page 0 when no page has been stored.
        _currentPage = _settings.getInt("page", 0);

        // When _delete is set, all stored preferences are cleared after the page is read, so
        // _currentPage still holds the old value for this run.
        if (_delete) {
            SharedPreferences.Editor edit = _settings.edit();
            edit.clear();
            edit.apply();
        }

        LoadLanguages();
        _resources = context.getResources();
    }

    /**
     * Load HashMap of app language codes to locale codes
     */
    public static void LoadLanguages(){
        _languagesNames = new HashMap<>();
        _languagesNames.put("en", "en");
        _languagesNames.put("fr", "fr");
        // Keys are app codes, which differ from locale codes for two entries: "jp" gives "ja" and
        // "cn" gives "zh".
        _languagesNames.put("jp", "ja");
        _languagesNames.put("pt", "pt");
        _languagesNames.put("it", "it");
        _languagesNames.put("es", "es");
        _languagesNames.put("de", "de");
        _languagesNames.put("cn", "zh");
        _languagesNames.put("nl", "nl");
        _languagesNames.put("pl", "pl");
    }
    /**
     * Reloads resources in the language stored in the settings
     */
    public static void ReloadRessources(){
        try{
            SharedPreferences.Editor edit = _settings.edit();
            // Falls back to the resource default when no language is stored, then writes the value
            // back so later reads find it.
            _currentLanguage = _settings.getString("language", _resources.getString(R.string.language));
            edit.putString("language", _currentLanguage);
            edit.apply();

            // A code missing from the map yields null here, and the Locale constructor then throws
            // NullPointerException, which the catch below absorbs. In that case the language has
            // already been saved, but the resources keep their previous locale.
            Locale locale = new Locale(_languagesNames.get(_currentLanguage));
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            _resources.updateConfiguration(config, _resources.getDisplayMetrics());
        } catch (NullPointerException ex) {}
    }
}
