/*
 * Shows one minicomic strip at a time, downloaded from the comic site in the current language,
 * with paging from the menu, a page-number dialog and tap or swipe gestures. The current page
 * lives in the shared static SavedInfo._currentMinicomic. changePage clamps it to
 * 1.._maxKnownMinicomic, and goToPage starts a RetrieveImageFeed and saves the page to the
 * "minicomic" preference. The background task tries a .jpg and then a .png. When both are missing,
 * onPostExecute calls changePage again in the same direction, so numbering gaps are skipped until
 * a page loads or a bound is reached.
 */
package dbm.xavier.dbm;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MinicomicActivity extends AppCompatActivity {
    /**
     * Receives each decoded strip, and carries the tap and swipe listener set in LoadMainPage.
     */
    private TouchImageView pageImageView;
    /**
     * Shown while a download runs; it is toggled from the worker thread through runOnUiThread.
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // View setup, the restore of the saved page and the first download all happen in
        // LoadMainPage, once per creation.
        LoadMainPage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Titles come from SavedInfo._resources rather than the menu XML, so they follow the
        // language SavedInfo holds.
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
                // Direction 0 means that if page 1 is missing, changePage(-1) clamps back to 1 and
                // starts no further load.
                SavedInfo._currentMinicomic = 1;
                goToPage(0);
                return true;
            case R.id.lastPageMenu:
                // Direction 0 makes a missing last page step backward; for example, with a max of
                // 300 and page 300 missing, page 299 is loaded.
                SavedInfo._currentMinicomic = SavedInfo._maxKnownMinicomic;
                goToPage(0);
                return true;
            case R.id.nextPageMenu:
                // changePage handles the bounds, so pressing next on the last page changes
                // nothing.
                changePage(1);
                return true;
            case R.id.previousPageMenu:
                changePage(-1);
                return true;
            case R.id.choosePageMenu:
                // The Go button and the keyboard's Done action parse the typed text the same way,
                // clamp it into range and load it through changePage(0), so a missing chosen page
                // steps backward.
                AlertDialog.Builder builder = new AlertDialog.Builder(MinicomicActivity.this);
                builder.setTitle("Go to page");

                final View customView = getLayoutInflater().inflate(R.layout.dialog_page_selection, null);
                builder.setView(customView)
                        .setPositiveButton("Go", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                EditText _editText = customView.findViewById(R.id.pageselectedtextbox);
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                // The keyboard is hidden on every exit path, because it is forced
                                // open after the dialog is shown.
                                imm.hideSoftInputFromWindow(_editText.getWindowToken(), 0);
                                String pageText = _editText.getText().toString();
                                if (!TextUtils.isEmpty(pageText)) {
                                    try {
                                        // The number is kept within 1.._maxKnownMinicomic. Text that
                                        // is not a number, or is out of int range, throws
                                        // NumberFormatException and the input is ignored.
                                        SavedInfo._currentMinicomic = Math.max(1, Integer.valueOf(pageText));
                                        if (SavedInfo._currentMinicomic > SavedInfo._maxKnownMinicomic) {
                                            SavedInfo._currentMinicomic = SavedInfo._maxKnownMinicomic;
                                        }
                                        // changePage(0) keeps the clamped index, and because that
                                        // index is in range the call goes on to goToPage.
                                        changePage(0);
                                    } catch (NumberFormatException ex) {
                                        //not a valid number
                                    }
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                EditText _editText = customView.findViewById(R.id.pageselectedtextbox);
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(_editText.getWindowToken(), 0);
                            }
                        });

                final AlertDialog dialog = builder.create();
                dialog.show();

                final EditText editText = customView.findViewById(R.id.pageselectedtextbox);
                editText.requestFocus();
                editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            EditText _editText = customView.findViewById(R.id.pageselectedtextbox);
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(_editText.getWindowToken(), 0);
                            String pageText = _editText.getText().toString();
                            if (!TextUtils.isEmpty(pageText)) {
                                try {
                                    // Same parsing as the Go button: "0" becomes 1, and "99999"
                                    // becomes _maxKnownMinicomic.
                                    SavedInfo._currentMinicomic = Math.max(1, Integer.valueOf(pageText));
                                    if (SavedInfo._currentMinicomic > SavedInfo._maxKnownMinicomic) {
                                        SavedInfo._currentMinicomic = SavedInfo._maxKnownMinicomic;
                                    }
                                    changePage(0);
                                } catch (NumberFormatException ex) {
                                    //not a valid number
                                }
                            }
                            // Done does not press a dialog button, so the dialog is closed here by
                            // hand.
                            dialog.dismiss();
                        }
                        // Returning false leaves the editor's default handling of the action in
                        // place.
                        return false;
                    }
                });

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Forces the soft keyboard open so the focused field can be typed into at once.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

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
                intent.putExtra("calling-activity", Activities.getInt(this.getClass()));
                this.startActivityForResult(intent,0);
                return true;
            case R.id.newsMenu:
                this.startActivity(new Intent(this, NewsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void LoadMainPage() {
        setContentView(R.layout.activity_main);
        //Read the current saved info
        SavedInfo.ReloadRessources();

        //Load the toolbar
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        pageImageView = findViewById(R.id.pageImageView);
        progressBar = findViewById(R.id.progressBar);

        // Restores the last saved page, defaulting to 1; the value is not clamped against
        // _maxKnownMinicomic here.
        SavedInfo._currentMinicomic = SavedInfo._settings.getInt("minicomic", 1);

        //Check Internet connection
        if (!CheckConnectivity.isInternetAvailable(MinicomicActivity.this)) {
            // The toast is only a warning; the download below still starts, and a failed download
            // ends with a null bitmap in the view.
            Toast.makeText(MinicomicActivity.this, "No Internet Connection", Toast.LENGTH_LONG).show();
        }

        //Run a task to retrieve the minicomic page
        // The first load uses direction 0, so a missing page steps backward.
        new RetrieveImageFeed().execute(0);

        // A tap or a left swipe goes forward, a right swipe goes back, and vertical swipes are
        // ignored.
        pageImageView.setGestureDetector(new TouchImageView.GestureListener(pageImageView) {

            @Override
            public void onClick() {
                changePage(1);
            }

            @Override
            public void onSwipeRight() {
                changePage(-1);
            }

            @Override
            public void onSwipeLeft() {
                changePage(1);
            }

            @Override
            public void onSwipeBottom() {

            }

            @Override
            public void onSwipeTop() {

            }
        });
    }

    /**
     * Moves by direction, which is -1, 0 or 1. A result outside the range is clamped to the
     * nearest bound with no load and no save, and only an in-range result reaches goToPage. For
     * example, at page 1, changePage(-1) sets 1 and stops, which also ends backward skipping of
     * missing pages.
     */
    private void changePage(int direction) {
        SavedInfo._currentMinicomic += direction;
        if (SavedInfo._currentMinicomic > SavedInfo._maxKnownMinicomic) {
            SavedInfo._currentMinicomic = SavedInfo._maxKnownMinicomic;
        } else if (SavedInfo._currentMinicomic < 1) {
            SavedInfo._currentMinicomic = 1;
        } else {
            goToPage(direction);
        }
    }

    /**
     * Starts an asynchronous load of the page now held in SavedInfo._currentMinicomic. The page is
     * saved with apply, so the preference write does not wait for the download. The direction is
     * used only to choose which way a missing page is skipped.
     */
    private void goToPage(int direction) {
        //Check Internet connection
        if (!CheckConnectivity.isInternetAvailable(MinicomicActivity.this)) {
            Toast.makeText(MinicomicActivity.this, "No Internet Connection", Toast.LENGTH_LONG).show();
        }
        new RetrieveImageFeed().execute(direction);

        SharedPreferences.Editor editor = SavedInfo._settings.edit();
        editor.putInt("minicomic", SavedInfo._currentMinicomic);
        editor.apply();
    }

    /**
     * Downloads the image for SavedInfo._currentMinicomic. The direction passed in is kept in
     * _direction so a missing page can be skipped the same way.
     */
    private class RetrieveImageFeed extends AsyncTask<Integer, Void, Bitmap> {
        /**
         * Null after a success; otherwise holds the failure that made doInBackground return null,
         * and onPostExecute reads it.
         */
        private Exception _exception;
        /**
         * A value of 0 or less skips missing pages backward, and any value above 0 skips them
         * forward.
         */
        private int _direction;

        @Override
        protected Bitmap doInBackground(Integer... directions) {
            // Called on the worker thread, so setProgressBar posts the change to the UI thread.
            setProgressBar(View.VISIBLE);
            _direction = directions[0];
            InputStream in = null;
            HttpURLConnection urlConnection = null;
            try {
                try {
                    // Cleared first so that onPostExecute sees only a failure from this run.
                    _exception = null;
                    // The URL is built from the language code and SavedInfo.formatPage of the
                    // current page. That page is read when the task runs, not when it was created.
                    URL url = new URL(String.format("http://www.dragonball-multiverse.com/%s/pages/strips/%s.jpg", SavedInfo.getLanguage(), SavedInfo.formatPage(SavedInfo._currentMinicomic)));
                    urlConnection = (HttpURLConnection) url.openConnection();
                    in = urlConnection.getInputStream();
                    return BitmapFactory.decodeStream(in);
                } catch (FileNotFoundException ex) {
                    try {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception ex2) {
                        //Do nothing
                    }
                } catch (Exception ex) {
                    // Any other error on the .jpg request ends the task without trying the .png.
                    _exception = ex;
                    return null;
                }

                //Try find a file with png ending
                try {
                    URL url = new URL(String.format("http://www.dragonball-multiverse.com/%s/pages/strips/%s.png", SavedInfo.getLanguage(), SavedInfo.formatPage(SavedInfo._currentMinicomic)));
                    urlConnection = (HttpURLConnection) url.openConnection();
                    in = urlConnection.getInputStream();
                    return BitmapFactory.decodeStream(in);
                } catch (Exception ex) {
                    // A missing .png stores its FileNotFoundException here, and that is what makes
                    // onPostExecute skip to another page.
                    _exception = ex;
                    return null;
                }
            } finally {
                try {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception ex) {
                    //Do nothing
                }
                // The bar is hidden on every return path, including failures.
                setProgressBar(View.INVISIBLE);
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The class must match exactly, so only a page missing as both .jpg and .png triggers
            // skipping; other errors fall through and set a null bitmap. For example, going
            // forward from page 10 with page 11 missing, changePage(1) loads page 12.
            if (_exception != null && _exception.getClass() == FileNotFoundException.class) {
                if (_direction <= 0) {
                    changePage(-1);
                } else {
                    changePage(1);
                }
            } else {
                pageImageView.setImageBitmap(result);
                // The title shows the current page over the known maximum, for example "12/300".
                setTitle(String.format("%s/%s", SavedInfo._currentMinicomic, SavedInfo._maxKnownMinicomic));
            }
        }

        /**
         * Posts the visibility change to the UI thread, because it is called from doInBackground.
         */
        private void setProgressBar(final int visibility) {
            runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(visibility);
                }
            });
        }
    }
}
