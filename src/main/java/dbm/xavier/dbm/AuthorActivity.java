/*
 * Shows the authors page of the comic's website inside a WebView. onCreate wires the toolbar and
 * views, then starts RetrieveAuthorsFeed. That task downloads the page for the language from
 * SavedInfo off the UI thread with Jsoup, cuts out one section, sanitizes it and hands the HTML to
 * the WebView on the UI thread. The options menu leads to the other screens, hides the
 * page-navigation entries and labels its items from SavedInfo._resources.
 */
package dbm.xavier.dbm;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;

public class AuthorActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authors);
        // Called before SavedInfo._resources is read for the title and the menu labels.
        SavedInfo.ReloadRessources();

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        // The title becomes "DBM - " followed by the localized author string.
        setTitle(String.format( "DBM - %s", SavedInfo._resources.getString(R.string.author)));

        progressBar     = findViewById(R.id.progressBar);
        webView         = findViewById(R.id.webview);
        // Both views are looked up before the download starts because the background task uses
        // both of them.
        new RetrieveAuthorsFeed().execute();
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

        // The page-navigation items serve the reader screen; this screen shows no pages, so they
        // are hidden.
        menu.findItem(R.id.lastPageMenu).setVisible(false);
        menu.findItem(R.id.nextPageMenu).setVisible(false);
        menu.findItem(R.id.previousPageMenu).setVisible(false);
        menu.findItem(R.id.firstPageMenu).setVisible(false);
        menu.findItem(R.id.choosePageMenu).setVisible(false);
        return true;
    }


    /**
     * The author item has no case here, so selecting it goes to the superclass handler.
     */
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
            case R.id.languageMenu: {
                Intent intent = new Intent(this, LanguageActivity.class);
                // The caller's id from Activities goes along as an extra, and the result of the
                // language screen comes back under request code 0.
                intent.putExtra("calling-activity", Activities.getInt(getClass()));
                startActivityForResult(intent, 0);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class RetrieveAuthorsFeed extends AsyncTask<Void, Void, Void> {
        /**
         * doInBackground does not run on the UI thread, so visibility changes are posted to the UI
         * thread.
         */
        private void setProgressBar(final int visibility) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(visibility);
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {
            setProgressBar(View.VISIBLE);

            try {
                String address = String.format("http://www.dragonball-multiverse.com/%s/the-authors.html",
                        SavedInfo.getLanguage());
                Document doc = Jsoup.connect(address).get();
                // The code expects an element with id content; if there is none, content is null
                // and the next call throws, and the catch below handles it.
                Element content = doc.getElementById("content");


                content.attr("id", "newContent");

                // Takes the second child of the content element; a page with fewer than two
                // children throws here and ends in the catch.
                Element ce = content.child(1);
                // Prepends a link to the bundled stylesheet and strips the mail image address from
                // the markup. The HTML is then cleaned with the relaxed whitelist plus class and
                // id on every tag, and relative URLs are resolved against the page address.
                final String contentHtml = "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/style.css\" />"
                        + Jsoup.clean(
                                ce.outerHtml().replace("http://www.dragonball-multiverse.com/imgs/mail.png", ""),
                                address,
                                Whitelist.relaxed().addAttributes(":all", "class", "id"));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.getSettings().setJavaScriptEnabled(true);
                        // The stylesheet link uses an absolute asset path and the cleaned links
                        // are absolute, so the base URL is left empty.
                        webView.loadDataWithBaseURL("", contentHtml, "text/html", "UTF-8", "");
                        webView.setBackgroundColor(Color.TRANSPARENT);
                    }
                });
            } catch (Exception ex) {
                ex.getStackTrace();
            }

            // Reached after success and after a caught exception, so the bar is hidden in both
            // cases.
            setProgressBar(View.INVISIBLE);
            return null;
        }
    }

}
