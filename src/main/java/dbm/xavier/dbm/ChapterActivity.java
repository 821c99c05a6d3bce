/*
 * Lets the user pick a chapter and then a page, and opens the reader screen at that page. onCreate
 * sets up two spinners and starts RetrieveChapterInfo, which downloads the chapter list as JSON
 * for the current language in the background. It stores the list in SavedInfo._chapters and fills
 * the chapter spinner. Selecting a chapter loads its cover through RetrieveImageFeed, shows its
 * description and rebuilds the page spinner; picking a page sets SavedInfo._currentPage and starts
 * InitialActivity. The field languageInfo decides whether the list is fetched again.
 */
package dbm.xavier.dbm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChapterActivity extends AppCompatActivity {
    private ProgressBar progressBar;
    private ImageView imageView;
    private TextView chapterTitle;

    /**
     * Kept so the anonymous listeners can pass the activity as a Context, because inside them this
     * refers to the listener.
     */
    private ChapterActivity activity;
    private Spinner chapterSpinner;
    private Spinner pageSpinner;
    /**
     * The chapter chosen in the chapter spinner; it stays null until the first selection, and the
     * page listener checks for that.
     */
    private Chapter chapter;

    /**
     * The language this instance last fetched chapters for; it starts null, so the first
     * RetrieveChapterInfo fetches whenever a language is set.
     */
    private String languageInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activity = this;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter);
        SavedInfo.ReloadRessources();

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        setTitle(String.format( "DBM - %s", SavedInfo._resources.getString(R.string.selectChapters)));

        progressBar     = findViewById(R.id.progressBar);
        imageView       = findViewById(R.id.chapterImageView);
        chapterSpinner  = findViewById(R.id.chaptersSpinner);
        chapterTitle    = findViewById(R.id.chapterDescription);
        pageSpinner     = findViewById(R.id.pageSpinner);


        // The chapter spinner starts empty and the page spinner holds only the prompt until the
        // chapter data arrives.
        chapterSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, new String[]{}));
        pageSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item,
                new String[] { SavedInfo._resources.getString(R.string.pageSelection) }));

        chapterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The null check ignores selections made before any chapter list has been stored.
                if(SavedInfo._chapters != null) {
                    chapter = SavedInfo._chapters.get(position);

                    new RetrieveImageFeed().execute(chapter.cover);

                    chapterTitle.setText(chapter.description);

                    // One prompt entry plus one entry per page in the inclusive range start to
                    // end. For example, start 20 and end 41 give 23 entries: the prompt, then "20"
                    // through "41".
                    String[] pages = new String[chapter.end - chapter.start + 2];
                    pages[0] =  SavedInfo._resources.getString(R.string.pageSelection);
                    for(int i = 1; i < chapter.end - chapter.start + 2; ++i)
                        pages[i] = String.valueOf(chapter.start + i - 1);
                    pageSpinner.setAdapter(new ArrayAdapter<>(activity, R.layout.spinner_item, pages));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        pageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt, so the initial selection of the prompt does nothing;
                // position p maps to page start + p - 1, so position 1 is the first page.
                if(position > 0 && chapter != null) {
                    SavedInfo._currentPage = chapter.start + position - 1;
                    Intent intent = new Intent(activity, InitialActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        new RetrieveChapterInfo().execute();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // Set menu item names
        menu.findItem(R.id.newsMenu).setTitle(           SavedInfo._resources.getString(R.string.news));
        menu.findItem(R.id.dbmMenu).setTitle(            SavedInfo._resources.getString(R.string.readdbm));
        menu.findItem(R.id.minicomicMenu).setTitle(      SavedInfo._resources.getString(R.string.minicomic));
        menu.findItem(R.id.authorMenu).setTitle(         SavedInfo._resources.getString(R.string.author));
        menu.findItem(R.id.languageMenu).setTitle(       SavedInfo._resources.getString(R.string.selectlanguage));

        menu.findItem(R.id.lastPageMenu).setVisible(false);
        menu.findItem(R.id.nextPageMenu).setVisible(false);
        menu.findItem(R.id.previousPageMenu).setVisible(false);
        menu.findItem(R.id.firstPageMenu).setVisible(false);
        menu.findItem(R.id.choosePageMenu).setVisible(false);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.newsMenu:
                startActivity(new Intent(this, NewsActivity.class));
                return true;
            case R.id.dbmMenu:
                startActivity(new Intent(this, InitialActivity.class));
                return true;
            case R.id.minicomicMenu:
                startActivity(new Intent(this, MinicomicActivity.class));
                return true;
            case R.id.authorMenu:
                startActivity(new Intent(this, AuthorActivity.class));
                return true;
            case R.id.languageMenu: {
                Intent intent = new Intent(this, LanguageActivity.class);
                intent.putExtra("calling-activity", Activities.getInt(getClass()));
                startActivityForResult(intent, 0);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    void handleChapterSelectionChange(Object o)
    {

    }

    private class RetrieveImageFeed extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            // params[0] is the cover URL of the selected chapter.
            String address = params[0];
            HttpURLConnection con = null;
            InputStream is = null;

            try {
                con = (HttpURLConnection) new URL(address).openConnection();
                is = con.getInputStream();
                // decodeStream returns null when the data is not an image, and any exception also
                // leads to the null return below.
                return BitmapFactory.decodeStream(is);
            } catch (Exception ex) {
            } finally {
                try{
                    if(is != null)
                        is.close();
                    else if(con != null)
                        con.disconnect();
                }
                catch (Exception ce){}
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the UI thread; a null bitmap clears the image view.
            imageView.setImageBitmap(bitmap);
        }
    }

    private class RetrieveChapterInfo extends AsyncTask<Void, Void, List<Chapter>> {
        private void setProgressBar(final int visibility) {
            // Skips posting when the progress bar view was not found.
            if(progressBar != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(visibility);
                    }
                });
            }
        }


        @Override
        protected List<Chapter> doInBackground(Void... params) {
            String language = SavedInfo._currentLanguage;

            // Fetches only when the language differs from the one this activity last loaded;
            // otherwise the shared SavedInfo._chapters list is reused.
            if(language != null && !language.equals(languageInfo)) {
                List<Chapter> results = new ArrayList<>(50);
                // Recorded before the download, so a fetch that fails still counts as loaded for
                // this language.
                languageInfo = language;

                setProgressBar(View.VISIBLE);

                // This system property turns off HTTP connection reuse for URL connections across
                // the whole process.
                System.setProperty("http.keepAlive", "false");

                try {
                    String address = "http://www.dragonball-multiverse.com/app/data.json.php?lang=" + language;
                    // The response must contain a "chapters" object whose keys are the chapter
                    // ordinals as strings: "1", "2" and so on.
                    JSONObject jsonObj = readJsonFromUrl(address)
                            .getJSONObject("chapters");

                    // Reads chapters until a missing key throws
                    int i = 1;
                    // The loop stops at 999 entries at most. Normally getJSONObject throws at the
                    // first missing key, which ends the loop, and the chapters read before that
                    // are kept.
                    while(i < 1000) {
                        JSONObject jsonChapter = jsonObj.getJSONObject(String.valueOf(i++));

                        Chapter c = new Chapter();
                        c.cover = jsonChapter.getString("cover_url");
                        // Splits on colons: the part before the first colon is the title, and each
                        // later part, followed by a space, is appended to the description. For
                        // example, "Chapter 3: The fight: begins" gives the title "Chapter 3" and
                        // the description " The fight  begins ".
                        String[] fullTitle = jsonChapter.getString("title").split(":");
                        c.title = fullTitle[0];

                        c.description = "";
                        for (int j = 1; j < fullTitle.length; j++)
                            c.description += fullTitle[j] + " ";

                        c.number = jsonChapter.getInt("chapter");
                        c.pageCount = jsonChapter.getInt("nb_pages");
                        // page_start and page_end form an inclusive range, used both for the page
                        // spinner and for matching the current page.
                        c.start = jsonChapter.getInt("page_start");
                        c.end = jsonChapter.getInt("page_end");

                        results.add(c);
                    }
                } catch(Exception ex) {

                }

                // Reached after success and after the exception that ends the loop.
                setProgressBar(View.INVISIBLE);
                return results;
            }
            else
                return SavedInfo._chapters;
        }

        /**
         * Reads one character at a time until the end of the stream; the BufferedReader passed in
         * avoids a stream read for every character.
         */
        private String readAll(Reader rd) throws IOException {
            StringBuilder sb = new StringBuilder();
            int cp;
            while ((cp = rd.read()) != -1) {
                sb.append((char) cp);
            }
            return sb.toString();
        }

        /**
         * Opens the URL, decodes the body as UTF-8 and parses it as one JSON object; the stream is
         * closed even when parsing throws.
         */
        public JSONObject readJsonFromUrl(String address) throws IOException, JSONException {
            InputStream is = new URL(address).openStream();
            try {
                BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
                String jsonText = readAll(rd);
                return new JSONObject(jsonText);
            } finally {
                is.close();
            }
        }


        @Override
        protected void onPostExecute(List<Chapter> chapters) {
            // Runs on the UI thread and publishes the list so the chapter listener and later
            // instances can use it.
            SavedInfo._chapters = chapters;
            String[] chapterTitles = new String[chapters.size()];
            int selectedIndex = 0;

            for(int i = 0; i < chapters.size(); ++i) {
                Chapter c = chapters.get(i);
                // Each label joins the title and the page range, for example "Chapter 3: 20-41".
                chapterTitles[i] = c.title + ": " + c.start + "-" + c.end;

                // Preselects the chapter whose inclusive range contains the current page. If
                // ranges overlap, the last match wins; with no match, the first chapter stays
                // selected.
                if(SavedInfo._currentPage >= c.start && SavedInfo._currentPage <= c.end)
                    selectedIndex = i;
            }

            chapterSpinner.setAdapter(new ArrayAdapter<>(activity, R.layout.spinner_item, chapterTitles));
            // Setting the selection triggers the chapter listener, which loads the cover and
            // builds the page list.
            chapterSpinner.setSelection(selectedIndex);
        }

    }
}
