/*
 * Lets the user type a search word, keeps past words in the SearchHistory table through
 * ActiveAndroid queries, and starts a search through DownloadManager. onCreate registers this
 * activity as DownloadManager's static context and wires the edit field, the search icon, the back
 * icon and the clear-history row. finishDownload and downloadFailed end a running search by
 * removing the progress overlay and the keyboard. refresh starts a search for a chosen history
 * word. When DataManager.searchResultsList has results, finishDownload opens a SearchFragment in
 * the search container.
 */
package com.selvimex.npaper;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.selvimex.npaper.adapters.SearchHistoryAdapter;
import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.data_manager.SearchHistory;
import com.selvimex.npaper.download_manager.DownloadManager;
import com.selvimex.npaper.fragments.SearchFragment;

import java.util.List;

public class SearchActivity extends AppCompatActivity {

    EditText searchData;
    String searchDataString;
    ImageView backButton, deleteTextIcon;
    RelativeLayout clearHistory, searchProgressBar;
    SearchHistory searchHistory;
    /**
     * History rows as loaded in onCreate. The search tap only reorders entries already in it and
     * never adds new ones.
     */
    List<SearchHistory> searchHistoryListArray;
    ListView searchHistoryList;
    SearchHistoryAdapter searchHistoryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search);

        // A static field, so it points at the most recently created SearchActivity.
        DownloadManager.context = this;

        searchData = (EditText) findViewById(R.id.search_data_edit);
        searchHistoryList = (ListView) findViewById(R.id.list_view_history);
        backButton = (ImageView) findViewById(R.id.back_icon);
        ImageView searchIconSave = (ImageView) findViewById(R.id.search_icon);
        clearHistory = (RelativeLayout) findViewById(R.id.clear_history_recent);
        searchProgressBar = (RelativeLayout) findViewById(R.id.search_bar_relative);
        deleteTextIcon = (ImageView) findViewById(R.id.delete_text_icon);

        deleteTextIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchData.setText("");
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchData.getWindowToken(), 0);

                finish();
            }
        });

        // load search history
        searchHistoryListArray = new Select().from(SearchHistory.class).execute();

        // show keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // With SHOW_FORCED the keyboard stays up until it is hidden explicitly. The back icon,
        // finishDownload, refresh and downloadFailed each hide it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        searchIconSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // get edit text to string
                String searchDataString = searchData.getText().toString();

                // give string to a new object: each search tap gets its own instance, so a new
                // word adds a row of its own
                searchHistory = new SearchHistory();
                searchHistory.word = searchDataString;

                // Words under three characters are neither searched nor stored; the field slides
                // out instead. For example "ab" only animates, while "abc" searches.
                if (searchDataString.length() >= 3) {
                    boolean isFound = false;
                    SearchHistory searchHistoryFound = new SearchHistory();
                    for (int i = 0; i < searchHistoryListArray.size(); i++) {
                        SearchHistory history = searchHistoryListArray.get(i);
                        // equals is exact and case-sensitive, so "Rain" and "rain" are kept as
                        // separate rows.
                        if (history.word.equals(searchHistory.word)) {
                            isFound = true;
                            searchHistoryFound = history;
                            break;
                        }

                    }

                    // An existing word is moved to the front of the in-memory list only; it is not
                    // saved again, so no duplicate row is stored. Nor is a word stored earlier in
                    // this visit, which the list loaded at the start does not hold.
                    if (isFound) {
                        searchHistoryListArray.remove(searchHistoryFound);
                        searchHistoryListArray.add(0, searchHistoryFound);
                    } else if (new Select().from(SearchHistory.class).where("word = ?", searchHistory.word).executeSingle() == null) {
                        searchHistory.save();
                    }

                    searchProgressBar.setVisibility(View.VISIBLE);

                    DownloadManager download = new DownloadManager();
                    // Searches with the typed word whether or not it was stored. Touch is not
                    // blocked here, unlike in refresh.
                    download.searchDetails(searchHistory.word);
                } else {
                    // animate text view
                    Animation an = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left);
                    an.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }
                    });

                    // Only the edit field animates, and its text is left as typed.
                    searchData.startAnimation(an);

                }

            }
        });

        // if array is not empty show it
        if (searchHistoryListArray.size() != 0) {
            // reload search history
            searchHistoryListArray = new Select().from(SearchHistory.class).execute();
            // create array adapter to view text on list
            searchHistoryAdapter = new SearchHistoryAdapter(this, searchHistoryListArray);
            // set adapter
            searchHistoryList.setAdapter(searchHistoryAdapter);
        }

        // Deletes every SearchHistory row and recreates the activity, so onCreate reloads an empty
        // list. A tap does nothing when the list loaded at creation was already empty.
        clearHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchHistoryListArray.size() != 0) {

                    // delete all rows
                    new Delete().from(SearchHistory.class).execute();

                    // restart the same activity to update ListView
                    recreate();
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is created in onCreate only when the loaded list has rows, which is also the
        // only case that reaches notifyDataSetChanged. The clear row is shown only then.
        if (searchHistoryListArray.isEmpty()) {
            clearHistory.setVisibility(View.GONE);
        } else {
            clearHistory.setVisibility(View.VISIBLE);
            searchHistoryAdapter.notifyDataSetChanged();
        }
    }

    public void finishDownload() {
        // Skips all UI work once the activity is finishing, for example after back was pressed
        // during the search.
        if (!isFinishing()) {
            // make progress invisible
            searchProgressBar.setVisibility(View.GONE);
            // Lifts the touch block that refresh sets; clearing a flag that is not set has no
            // effect.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            // open search fragment
            if (DataManager.sharedManager().searchResultsList.size() != 0) {
                // With an empty results list the overlay still closes, but no fragment opens.
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                SearchFragment searchFragment = new SearchFragment();
                ft.replace(R.id.fragment_container_search, searchFragment);
                // commitAllowingStateLoss lets the commit go through even after the activity state
                // is saved, at the cost of the change being lost if that state is restored.
                ft.commitAllowingStateLoss();
            }

            // hide keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchData.getWindowToken(), 0);

        }

    }

    // search again for the selected history word
    public void refresh() {
        // Runs the search again for DataManager.selectedHistory and blocks every touch on the
        // window until finishDownload or downloadFailed clears the flag.
        searchProgressBar.setVisibility(View.VISIBLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        DownloadManager download = new DownloadManager();
        download.searchDetails(DataManager.sharedManager().selectedHistory.word);

        // Puts the history word into the field so the screen shows what was searched.
        searchData.setText(DataManager.sharedManager().selectedHistory.word);

        // hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchData.getWindowToken(), 0);
    }

    /**
     * Ends a failed search with the same overlay, touch and keyboard cleanup as finishDownload,
     * but with no finishing check and no fragment.
     */
    public void downloadFailed() {
        // make progress invisible
        searchProgressBar.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchData.getWindowToken(), 0);
    }
}
