/*
 * Lists news from the comic site's home page in the current language. On creation a
 * RetrieveNewsFeed task downloads the page with Jsoup. It turns each div whose id starts with
 * "news" into an inflated row holding the date, title, text and up to two images, and appends each
 * row to the layout through runOnUiThread. Each image is fetched by its own DownloadImageTask,
 * started from the row it fills. The menu hides the page-navigation items.
 */
package dbm.xavier.dbm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class NewsActivity extends AppCompatActivity {
    /**
     * Visible while the news page is fetched and parsed.
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        // Reloaded before the title below reads SavedInfo._resources.
        SavedInfo.ReloadRessources();

        //Load the toolbar
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // The title is "DBM - " followed by the localized news label.
        setTitle(String.format("DBM - %s",SavedInfo._resources.getString(R.string.news)));

        progressBar = findViewById(R.id.progressBar);

        new RetrieveNewsFeed().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        menu.findItem(R.id.newsMenu).setTitle(SavedInfo._resources.getString(R.string.news));
        menu.findItem(R.id.dbmMenu).setTitle(SavedInfo._resources.getString(R.string.readdbm));
        menu.findItem(R.id.minicomicMenu).setTitle(SavedInfo._resources.getString(R.string.minicomic));
        menu.findItem(R.id.authorMenu).setTitle(SavedInfo._resources.getString(R.string.author));
        menu.findItem(R.id.languageMenu).setTitle(SavedInfo._resources.getString(R.string.selectlanguage));

        //Remove items not needed when on this page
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
            // There is no case for newsMenu, so choosing it while on this screen falls through to
            // the default handling.
            case R.id.minicomicMenu:
                this.startActivity(new Intent(this, MinicomicActivity.class));
                return true;
            case R.id.dbmMenu:
                this.startActivity(new Intent(this, InitialActivity.class));
                return true;
            case R.id.authorMenu:
                this.startActivity(new Intent(this, AuthorActivity.class));
                return true;
            case R.id.languageMenu:
                Intent intent = new Intent(this, LanguageActivity.class);
                // Passes which screen opened the language picker, as the int from
                // Activities.getInt, and starts it with request code 0.
                intent.putExtra("calling-activity",Activities.getInt(this.getClass()));
                this.startActivityForResult(intent,0);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The fetch, the HTML walk and the row building all run on a worker thread. Only adding rows
     * and changing the progress bar are posted to the UI thread.
     */
    private class RetrieveNewsFeed extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            setProgressBar(View.VISIBLE);

            final LinearLayout layout = findViewById(R.id.newlayout);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            try {
                // The home page URL is built from SavedInfo.getLanguage().
                // Jsoup.connect(...).get() blocks until the document is fetched and parsed.
                String url = String.format("http://www.dragonball-multiverse.com/%s/accueil.html",SavedInfo.getLanguage());
                Document doc = Jsoup.connect(url).get();
                Elements newsdivs = doc.getElementsByTag("div");
                // Every div in the document is checked, nested ones included. Only divs whose id
                // starts with "news" become rows, in document order.
                for (Element e : newsdivs) {
                    if(e.id().startsWith("news"))
                    {
                        // Each part defaults to an empty string, so an entry that lacks a part
                        // still produces a row.
                        String date = "";
                        String title = "";
                        String image1Link = "";
                        String image2Link = "";
                        String news = "";

                        // Only direct children are scanned, and when a tag appears more than once
                        // the last one wins. An img with class "right" becomes the second image
                        // and any other img the first, whether it stands alone or sits inside a
                        // link.
                        for (Element el : e.children()) {
                            switch (el.tagName()) {
                                case "div":
                                    date = el.text();
                                    break;
                                case "h3":
                                    title = el.text();
                                    break;
                                case "a":
                                    Elements a_links =  el.children();
                                    for (Element al : a_links) {
                                        switch (al.tagName()) {
                                            case "img":
                                                if(al.className().equals("right"))
                                                {
                                                    // src is appended to the site host, so it forms a
                                                    // full URL only when the path starts with "/".
                                                    image2Link = "http://www.dragonball-multiverse.com" + al.attr("src");
                                                } else {
                                                    image1Link = "http://www.dragonball-multiverse.com" + al.attr("src");
                                                }
                                                break;
                                        }
                                    }
                                    break;
                                case "img":
                                    if(el.className().equals("right"))
                                    {
                                        image2Link = "http://www.dragonball-multiverse.com" + el.attr("src");
                                    } else {
                                        image1Link = "http://www.dragonball-multiverse.com" + el.attr("src");
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        // The body text joins the entry's own text nodes with the text directly
                        // inside child a and b elements. Other child elements, such as the date
                        // div and the h3 title, are left out. For example, "Hi <b>all</b>!" gives
                        // "Hi all!".
                        for (Node node : e.childNodes()) {
                            if (node instanceof TextNode) {
                                TextNode textNode = (TextNode) node;
                                news += textNode.getWholeText();
                            } else if(node instanceof Element) {
                                Element element = (Element) node;
                                if(element.tagName().equals("a") || element.tagName().equals("b")) {
                                    for (Node node2 : node.childNodes()) {
                                        if (node2 instanceof TextNode) {
                                            TextNode textNode = (TextNode) node2;
                                            news += textNode.getWholeText();
                                        }
                                    }
                                }
                            }
                        }

                        final View view = inflater.inflate(R.layout.control_news_row, null, false);

                        TextView lblTitle = view.findViewById(R.id.newsTitle);
                        lblTitle.setText(date + " - " + title);

                        // An empty link makes new URL("") throw inside DownloadImageTask, so that
                        // image view is given a null bitmap.
                        new DownloadImageTask(view.findViewById(R.id.firstImage)).execute(image1Link);
                        new DownloadImageTask(view.findViewById(R.id.secondImage)).execute(image2Link);

                        TextView lblNews = view.findViewById(R.id.newsText);
                        // Drops the first 17 characters of the joined text. Text shorter than that
                        // throws, and the outer catch then stops processing of every remaining
                        // entry.
                        lblNews.setText(news.substring(17));

                        // Only attaching the row is posted to the UI thread; the row was filled in
                        // on the worker thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                layout.addView(view);
                            }
                        });
                    }
                }


            } catch (Exception ex) {
                //Do nothing
                ex.getStackTrace();
            }

            // Also reached after a caught exception, so the bar is hidden whether or not parsing
            // finished.
            setProgressBar(View.INVISIBLE);
            return null;
        }

        private void setProgressBar(final int visibility) {
            runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(visibility);
                }
            });
        }

        /**
         * Loads one image URL and sets it on the view given to the constructor. Any failure yields
         * a null bitmap, which is still set on the view.
         */
        private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
            ImageView bmImage;

            public DownloadImageTask(ImageView bmImage) {
                this.bmImage = bmImage;
            }

            protected Bitmap doInBackground(String... urls) {
                String urldisplay = urls[0];
                Bitmap mIcon = null;
                try {
                    InputStream in = new URL(urldisplay).openStream();
                    mIcon = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return mIcon;
            }

            protected void onPostExecute(Bitmap result) {
                bmImage.setImageBitmap(result);
            }
        }
    }


}
