/*
 * Shows one comic page at a time, downloaded over HTTP by language and page number, with swipe or
 * tap navigation, an options menu that opens other screens, and a disk cache of decoded pages.
 * onCreate opens the DiskLruCache in the background and then builds the screen. LoadMainPage
 * starts a status fetch that updates the last known page and the next-page text, then loads the
 * current page. changePage and goToPage move SavedInfo._currentPage and start a RetrieveImageFeed,
 * which reads the cache or downloads a jpg and then a png; on success it shows the image and
 * prefetches the following page. mDiskCacheLock guards the cache, and readers wait until the
 * opening task signals it.
 */
package dbm.xavier.dbm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class InitialActivity extends AppCompatActivity {
    private static final String DISK_CACHE_SUBDIR = "thumbnails";
    /**
     * Size limit passed to DiskLruCache.open; once stored entries exceed it, the least recently
     * used ones are evicted.
     */
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
    private TouchImageView pageImageView;
    private TextView nextText;
    private TextView nextDateText;
    private ProgressBar progressBar;
    private DiskLruCache mDiskLruCache;
    /**
     * Monitor for every cache read and write, and for the wait/notify handshake that holds readers
     * back until the cache is open.
     */
    private final Object mDiskCacheLock = new Object();
    /**
     * Stays true until InitDiskCacheTask finishes, even when opening failed, so waiting readers
     * are released either way.
     */
    private boolean mDiskCacheStarting = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SavedInfo must be set up first, because LoadMainPage and the menu read its settings and
        // resources.
        SavedInfo.Initialize(this);

        File cacheDir = getDiskCacheDir(this, DISK_CACHE_SUBDIR);
        // Opening runs off the UI thread; getBitmapFromDiskCache blocks until this task clears
        // mDiskCacheStarting.
        new InitDiskCacheTask().execute(cacheDir);

        LoadMainPage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // Titles come from SavedInfo._resources, whose locale LanguageActivity updates, so the
        // menu follows the chosen language rather than the inflated defaults.
        menu.findItem(R.id.newsMenu).setTitle(SavedInfo._resources.getString(R.string.news));
        menu.findItem(R.id.dbmMenu).setTitle(SavedInfo._resources.getString(R.string.readdbm));
        menu.findItem(R.id.minicomicMenu).setTitle(SavedInfo._resources.getString(R.string.minicomic));
        menu.findItem(R.id.authorMenu).setTitle(SavedInfo._resources.getString(R.string.author));
        menu.findItem(R.id.languageMenu).setTitle(SavedInfo._resources.getString(R.string.selectlanguage));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.firstPageMenu:
                SavedInfo._currentPage = 0;
                goToPage(0);
                return true;
            case R.id.lastPageMenu:
                // Jumps to the last page reported by the status feed, or the stored fallback if no
                // feed has returned yet.
                SavedInfo._currentPage = SavedInfo._maxKnownPage;
                // Direction 0 means a page with no image steps back to a lower page.
                goToPage(0);
                return true;
            case R.id.choosePageMenu:
                Intent selectPage = new Intent(this, ChapterActivity.class);
                startActivity(selectPage);
                return true;
            case R.id.nextPageMenu:
                changePage(1);
                return true;
            case R.id.previousPageMenu:
                changePage(-1);
                return true;
            case R.id.newsMenu:
                Intent news = new Intent(this, NewsActivity.class);
                startActivity(news);
                return true;
            case R.id.minicomicMenu:
                Intent minicomic = new Intent(this, MinicomicActivity.class);
                startActivity(minicomic);
                return true;
            case R.id.authorMenu:
                Intent author = new Intent(this, AuthorActivity.class);
                startActivity(author);
                return true;
            case R.id.languageMenu:
                Intent selectlang = new Intent(this, LanguageActivity.class);
                // The int identifies this activity so that LanguageActivity can start it again
                // after a language is picked.
                selectlang.putExtra("calling-activity", Activities.getInt(this.getClass()));
                startActivityForResult(selectlang, 0);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Rebuilds the whole layout and rebinds every view field, so calling it again from the
     * first/last buttons resets the screen; setContentView must run before any findViewById.
     */
    private void LoadMainPage()
    {
        FirebaseMessaging.getInstance().subscribeToTopic("allDevices");

        setContentView(R.layout.activity_main);

        SavedInfo.ReloadRessources();

        // Runs alongside the image fetch, so _maxKnownPage may still hold its earlier value while
        // the first page loads.
        new RetrieveStatusFeed().execute();

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

//Get image
        pageImageView = findViewById(R.id.pageImageView);
        // Swiping right goes back a page, while swiping left or tapping goes forward; vertical
        // swipes do nothing.
        pageImageView.setGestureDetector(new TouchImageView.GestureListener(pageImageView) {
            @Override
            public void onSwipeRight() {
                changePage(-1);
            }

            @Override
            public void onSwipeLeft() {
                changePage(1);
            }

            @Override
            public void onSwipeTop() {

            }

            @Override
            public void onSwipeBottom() {

            }

            @Override
            public void onClick() {
                changePage(1);
            }
        });

        nextText = findViewById(R.id.nextPageText);

        nextDateText = findViewById(R.id.nextPageDateText);

        progressBar = findViewById(R.id.progressBar);

        // Only a warning: the image fetch below still runs and its failure is handled in
        // RetrieveImageFeed.
        if (!CheckConnectivity.isInternetAvailable(this)) {
            Toast.makeText(this, "No Internet Connection", Toast.LENGTH_LONG).show();
        }

        // Direction 0 means that if the current page has no image, it steps back one page.
        new RetrieveImageFeed().execute(new ImageParams(0, false));
    }

    /**
     * Moves by delta, shows the next-page announcement once past the last known page, clamps at 0,
     * and otherwise loads the page with delta as the skip direction.
     */
    private void changePage(int delta)
    {
        SavedInfo._currentPage += delta;

        // Example: with _maxKnownPage 100 and page 100, delta 1 gives 101; with a non-null
        // _nextPage the page stays at 101 and the text replaces the image. When _nextPage is null,
        // the page loads normally instead.
        if (SavedInfo._currentPage > SavedInfo._maxKnownPage && SavedInfo._nextPage != null) {
            SavedInfo._currentPage = SavedInfo._maxKnownPage + 1;

            switch (SavedInfo._currentLanguage) {
                case "jp":
                case "cn":
                    // Japanese and Chinese text is split on spaces: the first token is the label
                    // and the next two form the date. With fewer than three tokens, the text views
                    // keep their old contents.
                    String[] toks = SavedInfo._nextPage.split(" ");
                    if (toks.length > 2) {
                        nextText.setText(toks[0]);
                        nextDateText.setText(toks[1] + " " + toks[2]);
                    }
                    break;
                default:
                    // Other languages split on ':' into label and date. For instance "Next page:
                    // Monday" gives "Next page" and " Monday".
                    toks = SavedInfo._nextPage.split(":");
                    if (toks.length > 1) {
                        nextText.setText(toks[0]);
                        nextDateText.setText(toks[1]);
                    }
                    break;
            }

            pageImageView.setVisibility(View.INVISIBLE);
            nextText.setVisibility(View.VISIBLE);
            nextDateText.setVisibility(View.VISIBLE);
            return;
        }
        pageImageView.setVisibility(View.VISIBLE);
        nextText.setVisibility(View.INVISIBLE);
        nextDateText.setVisibility(View.INVISIBLE);

        // Going below page 0 clamps to 0 and returns without a new download, leaving the image as
        // it is.
        if (SavedInfo._currentPage < 0) {
            SavedInfo._currentPage = 0;
            return;
        }
        // Passing delta as the direction lets a page with no image be skipped in the same
        // direction.
        goToPage(delta);
    }

    private void goToPage(int direction)
    {
        if (!CheckConnectivity.isInternetAvailable(this)) {
            Toast.makeText(this, "No Internet Connection", Toast.LENGTH_LONG).show();
        }

        new RetrieveImageFeed().execute(new ImageParams(direction, false));

        // The page is saved right away, before the download finishes, so it is stored even if it
        // is later skipped.
        SharedPreferences.Editor editor = SavedInfo._settings.edit();
        editor.putInt("page", SavedInfo._currentPage);
        editor.apply();
    }

    public void onFirstPageButtonClick(View v)
    {
        SetInfo(0);
        LoadMainPage();
    }

    public void onLastPageButtonClick(View v)
    {
        SetInfo(SavedInfo._maxKnownPage);
        LoadMainPage();
    }

    public void onLanguageButtonClick(View v)
    {
        Intent intent = new Intent(this, LanguageActivity.class);
        intent.putExtra("calling-activity", Activities.getInt(this.getClass()));
        startActivity(intent);
    }

    public void SetInfo(int currentPage)
    {
        SavedInfo._currentPage = currentPage;
        SharedPreferences.Editor editor = SavedInfo._settings.edit();

        editor.putInt("page", currentPage);

        // Stores a flag that a page has been set, alongside the page itself.
        editor.putBoolean("initialized", true);

        editor.apply();
    }

    /**
     * direction is the step used to skip missing images; dryRun marks a prefetch.
     */
    private static class ImageParams {
        int direction;
        boolean dryRun;
        ImageParams(int newDirection, boolean newdryRun){
            direction = newDirection; dryRun = newdryRun;
        }
    }

    /**
     * doInBackground sets _exception, _direction and _dryRun, and onPostExecute reads them on the
     * UI thread to decide between showing, skipping and prefetching.
     */
    private class RetrieveImageFeed extends AsyncTask<ImageParams, Void, Bitmap> {
        private Exception _exception;
        private int _direction;
        private boolean _dryRun;

        private void setProgressBar(final int visibility)
        {
            // A prefetch runs silently so that it does not flash the spinner over a page already
            // shown.
            if (_dryRun) return;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(visibility);
                }
            });
        }

        protected Bitmap doInBackground(ImageParams... params) {
            _direction = params[0].direction;
            _dryRun = params[0].dryRun;
            setProgressBar(View.VISIBLE);
            String language = SavedInfo.getLanguage();
            String currentPage = SavedInfo.formatPage(SavedInfo._currentPage);

            if (_dryRun) {
                // A prefetch always targets the next higher page. For example, if formatPage gives
                // "0041", the request and cache key use "0042".
                currentPage = String.format("%04d", Integer.parseInt(currentPage)+1);
            }

            // The key is language plus page string, the same key addBitmapToCache writes, so a
            // page prefetched earlier is served from disk.
            Bitmap cachedBitmap = getBitmapFromDiskCache(language+currentPage);

            if (cachedBitmap != null) {
                setProgressBar(View.INVISIBLE);
                // re-read from disk cache
                return cachedBitmap;
            }

            InputStream is = null;
            HttpURLConnection urlConnection = null;

            try {
                _exception = null;
                // For an HTTP 404, HttpURLConnection's getInputStream throws
                // FileNotFoundException, which sends control to the png attempt below.
                urlConnection = (HttpURLConnection) new URL(String.format("http://www.dragonball-multiverse.com/%s/pages/final/%s.jpg", language, currentPage)).openConnection();

                is = urlConnection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                addBitmapToCache(language+currentPage, bitmap);
                return bitmap;
            } catch (FileNotFoundException e) {
                // release the jpg attempt before trying the png
                try {
                    if (is != null) {
                        is.close();
                    } else if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                } catch (Exception e1) {
                }

                try {
                    urlConnection = (HttpURLConnection) new URL(String.format("http://www.dragonball-multiverse.com/%s/pages/final/%s.png", language, currentPage)).openConnection();

                    is = urlConnection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    addBitmapToCache(language + currentPage, bitmap);
                    return bitmap;
                } catch (Exception e2) {
                    // A FileNotFoundException kept here is what onPostExecute treats as a page
                    // with no image.
                    _exception = e2;
                    return null;
                }
            } catch (Exception e) {
                _exception = e;
                return null;
            } finally {
                // The finally block runs on every return path, closing the stream or dropping the
                // connection and hiding the spinner.
                try {
                    if (is == null) {
                        if (urlConnection != null)
                            urlConnection.disconnect();
                    } else {
                        is.close();
                    }
                } catch (Exception e) {
                }

                setProgressBar(View.INVISIBLE);
            }
        }
        protected void onPostExecute(Bitmap bitmap) {
            if (_dryRun) return;

            // Only a missing png lands here, since a missing jpg is retried as png. The exact
            // class is compared, and the next neighbour in the same direction is tried; past the
            // last known page it steps back instead.
            if (_exception!=null && _exception.getClass()==FileNotFoundException.class) {
                // Example: moving forward (direction 1) onto missing page 5 calls changePage(1) to
                // try page 6. Direction 0 or -1 steps to 4 instead.
                InitialActivity.this.changePage(_direction <= 0 || SavedInfo._currentPage > SavedInfo._maxKnownPage ? -1 : 1); // skip pages with no image
                return;
            }

            pageImageView.setImageBitmap(bitmap);
            // The title shows current and last known page, such as "42/100".
            setTitle(String.format("%s/%s", SavedInfo._currentPage, SavedInfo._maxKnownPage));

            // The prefetch uses dryRun, so it only fills the cache for the next page and changes
            // no views.
            new RetrieveImageFeed().execute(new ImageParams(_direction,true)); // cache next page
        }
    }

    /**
     * Fetches the server's latest page and minicomic numbers and the next-page text, then saves
     * them to settings and SavedInfo for navigation and the title.
     */
    private class RetrieveStatusFeed extends AsyncTask<Void, Void, int[]> {

        private void setProgressBar(final int visibility)
        {
            if (progressBar != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(visibility);
                    }
                });
            }
        }

        protected int[] doInBackground(Void... voids) {
            // Stored values from earlier fetches, with fixed fallbacks when none have been stored
            // yet.
            int page = SavedInfo._settings.getInt("lastPage", 1410); // default value
            int minicomic = SavedInfo._settings.getInt("lastMinicomic", 79); // default value

            String language = SavedInfo._currentLanguage;

            setProgressBar(View.VISIBLE);

            JSONObject json;
            // This system property affects every HTTP connection in the process, not just this
            // request.
            System.setProperty("http.keepAlive", "false");
            try {
                json = readJsonFromUrl("http://www.dragonball-multiverse.com/app/data.json.php?lang="+language);
                page = json.getInt("page_end");
            } catch (Exception e) {
                // If the request, parsing or "page_end" fails, the stored or fallback values are
                // returned unchanged.
                return new int[] { page, minicomic };
            }

            try {
                // At this point page already holds the fetched value, so a failure here still
                // returns the new page with the old minicomic.
                minicomic = json.getInt("strip_end");
                SavedInfo._nextPage = json.getString("next_page_txt");
            } catch (Exception e) {
                return new int[] { page, minicomic };
            }

            setProgressBar(View.INVISIBLE);

            return new int[] { page, minicomic };
        }

        /**
         * Reads one character at a time until the reader returns -1, gathering the whole body.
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
         * The stream is closed in finally even when reading or JSON parsing throws.
         */
        public JSONObject readJsonFromUrl(String url) throws IOException, JSONException {
            InputStream inStream = new URL(url).openStream();
            try {
                BufferedReader rd = new BufferedReader(new InputStreamReader(inStream, Charset.forName("UTF-8")));
                String jsonText = readAll(rd);
                return new JSONObject(jsonText);
            } finally {
                inStream.close();
            }
        }

        /**
         * Runs on the UI thread. Saving both numbers gives the next launch fallbacks close to
         * current before its own fetch returns.
         */
        protected void onPostExecute(int[] lastPageAndMinicomic) {
            SharedPreferences.Editor editor = SavedInfo._settings.edit();

            editor.putInt("lastPage", lastPageAndMinicomic[0]);

            editor.putInt("lastMinicomic", lastPageAndMinicomic[1]);

            editor.apply();

            SavedInfo._maxKnownPage = lastPageAndMinicomic[0];
            SavedInfo._maxKnownMinicomic = lastPageAndMinicomic[1];
        }
    }

    /**
     * Re-encodes every bitmap as PNG so jpg and png pages are stored alike. If the cache is not
     * open (null), nothing is stored, and this method does not wait for opening.
     */
    public void addBitmapToCache(String key, Bitmap bitmap) {
        // Add to disk cache
        synchronized (mDiskCacheLock) {
            try {
                if (mDiskLruCache != null) {
                    DiskLruCache.Editor editor = mDiskLruCache.edit(key);
                    // Index 0 is the only value slot, since the cache is opened with one value per
                    // entry.
                    OutputStream out = editor.newOutputStream(0);
                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
                    out.write(bs.toByteArray());
                    out.close();
                    editor.commit();
                }
            } catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocks until the cache has been opened. It returns null on a miss, a missing cache, an
     * IOException, or an IllegalArgumentException from a key the cache rejects.
     */
    public Bitmap getBitmapFromDiskCache(String key) {
        try {
            synchronized (mDiskCacheLock) {
                // Wait until the disk cache has been opened
                while (mDiskCacheStarting) {
                    try {
                        mDiskCacheLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (mDiskLruCache != null) {
                    try {
                        DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);

                        if (snapshot != null) {
                            Bitmap bitmap = BitmapFactory.decodeStream(snapshot.getInputStream(0));
                            // The snapshot holds the entry's stream open, so it is closed once
                            // decoding is done.
                            snapshot.close();
                            return bitmap;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (IllegalArgumentException e) {
        }

        return null;
    }

    class InitDiskCacheTask extends AsyncTask<File, Void, Void> {
        @Override
        protected Void doInBackground(File... params) {
            synchronized (mDiskCacheLock) {
                File cacheDir = params[0];
                try {
                    // App version 1 and one value per entry. If this fails, mDiskLruCache stays
                    // null, which both cache methods treat as no cache.
                    mDiskLruCache = DiskLruCache.open(cacheDir, 1, 1, DISK_CACHE_SIZE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mDiskCacheStarting = false; // Finished initialization
                mDiskCacheLock.notifyAll(); // Wake any waiting threads
            }
            return null;
        }
    }

    /**
     * Get a cache directory inside the app's internal cache dir.
     *
     * @param context The context to use
     * @param uniqueName A unique directory name to append to the cache dir
     * @return The cache dir
     */
    public File getDiskCacheDir(Context context, String uniqueName) {
        // The app's internal cache directory, which the system may clear when storage runs low.
        String cachePath = context.getCacheDir().getPath();
        return new File(cachePath + File.separator + uniqueName);
    }
}
