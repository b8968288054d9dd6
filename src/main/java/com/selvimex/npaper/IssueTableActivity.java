/*
 * Hosts the main issue list screen, which has four tabs (store, library, saved pages and videos)
 * that share one ListView and swap its adapter. The active tab is recorded as the tag "1" on its
 * menu button, with "0" on the other three; refresh(), the delete-all button and the settings
 * label all branch on these tags. A slide-in menu and a drop-down settings panel are toggled by
 * animations that set visibility to GONE only when the hide animation ends. onResume rescans the
 * app's external files folder to decide whether delete-all is shown, then registers the network
 * and device-update receivers; onPause must unregister them. viewIssueDetails checks an issue's
 * folder on disk and opens the reader or the details screen.
 */
package com.selvimex.npaper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.selvimex.npaper.adapters.IssuesAdapter;
import com.selvimex.npaper.adapters.MyFavoritesAdapter;
import com.selvimex.npaper.adapters.VideosAdapter;
import com.selvimex.npaper.curl.CurlActivity;
import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.data_manager.FavoritePages;
import com.selvimex.npaper.data_manager.Issue;
import com.selvimex.npaper.data_manager.Publication;
import com.selvimex.npaper.download_manager.DownloadManager;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the shared click listener for the tab buttons, the links row, about, logout and
 * support. The search, cancel, background and delete-all views get their own anonymous listeners
 * in onCreate.
 */
public class IssueTableActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Shared by every tab; each tab switch replaces its adapter instead of creating a new list.
     */
    public ListView issues_table;
    /**
     * Holds the store or library list. getDownloadedIssues calls notifyDataSetChanged on it before
     * starting its thread, so it must already be set by then.
     */
    public IssuesAdapter issues_adapter;
    public VideosAdapter videos_adapter;
    public MyFavoritesAdapter favorite_adapter;
    ImageView settingsButton,menuImageView;
    /**
     * These three layouts are overlays whose visibility is flipped by the menu, settings and
     * loading code.
     */
    RelativeLayout progressBar, settingsViewLayout,menuSettingsLayout;
    /**
     * The tags on these buttons, together with my_favorites_button and videos_button, mark the
     * active tab.
     */
    RelativeLayout store_button,my_library_button,deleteAllButton;
    RelativeLayout supportButtonLayout,searchButtonLayout;
    LinearLayout videos_button,my_favorites_button;
    /**
     * Banner shown while the connection is lost and hidden once it returns.
     */
    TextView connectionText;
    /**
     * Rebuilt from scratch by onResume and refreshFavorites, holding each issue with at least one
     * saved page exactly once, in getAll order.
     */
    List<Issue> issueFavorites;
    /**
     * Assigned on the UI thread inside getDownloadedIssues once the folder scan finishes.
     */
    List<Issue> downloadedIssues;
    /**
     * Broadcast action that onResume registers DataManager.updateDevice for, and onPause
     * unregisters.
     */
    public static final String UPDATE_DEVICE = "update_device_alert";

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The setup order matters: the context and font first, then the layout, then the views
        // that need both.
        super.onCreate(savedInstanceState);

        // Registered before anything else. onResume and refreshFavorites cast issue_table_context
        // back to IssueTableActivity, and the delete-all handler reads default preferences through
        // it.
        DataManager.sharedManager().setIssueTableContext(this);

        // set the appFont on start time
        if (DataManager.sharedManager().appFont == null)
        {
            // Default font when none has been set yet. It must be in place before the
            // setTypeface calls below.
            DataManager.sharedManager().appFont = Typeface.create("sans-serif",Typeface.NORMAL);
        }
        // end of setting the appFont

        // Update Device
        if (DataManager.sharedManager().prefManager.contains("push_token")) {
            // Runs only when a push token is already stored in prefManager; with no token, no
            // device update is sent.
            DownloadManager downloadManager = new DownloadManager();
            downloadManager.updateDeviceDetails();
        }
        // End Update Device

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must come after requestWindowFeature, because Android requires window features to be
        // requested before content is set. Every findViewById below depends on this layout.
        setContentView(R.layout.table_issue);

        // menu image view button
        menuImageView = (ImageView) findViewById(R.id.menu_image_view);
        settingsButton = (ImageView)findViewById(R.id.settings_button_view_image);
        menuSettingsLayout = (RelativeLayout)findViewById(R.id.menu_settings_layout);
        settingsViewLayout = (RelativeLayout)findViewById(R.id.settings_view_layout);
        progressBar = (RelativeLayout)findViewById(R.id.progress_bar_relative);
        supportButtonLayout = (RelativeLayout)findViewById(R.id.support_button_layout);
        connectionText = (TextView) findViewById(R.id.connection_text);

        // init Search Button
        searchButtonLayout = (RelativeLayout)findViewById(R.id.search_button_layout);
        // Opens the search screen and leaves this screen on the back stack.
        searchButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IssueTableActivity.this,SearchActivity.class);
                startActivity(intent);
            }
        });

        // Settings view
        TextView settingsMenuButtonView = (TextView)findViewById(R.id.settings_menu_button_view);
        settingsMenuButtonView.setTypeface(DataManager.sharedManager().appFont);

        TextView cancelMenuButton = (TextView)findViewById(R.id.cancel_menu_button);
        cancelMenuButton.setTypeface(DataManager.sharedManager().appFont);
        // Hides the settings panel. Its visibility is set to GONE only in onAnimationEnd, so the
        // panel stays on screen while it slides up.
        cancelMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When the panel is already hidden, nothing happens, so repeated taps do not
                // replay the animation.
                if(settingsViewLayout.getVisibility() == View.VISIBLE){
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_up_settings);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            settingsViewLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    // The animation runs on the inner container, while visibility is switched on
                    // the outer settingsViewLayout.
                    settingsViewLayout.findViewById(R.id.settings_view_layout_container).startAnimation(animation);
                }
            }
        });

        TextView deleteAllButtonText = (TextView)findViewById(R.id.delete_all_button_text);
        deleteAllButtonText.setTypeface(DataManager.sharedManager().appFont);

        TextView showLinksButtonText = (TextView)findViewById(R.id.show_links_button_text);
        showLinksButtonText.setTypeface(DataManager.sharedManager().appFont);

        TextView supportButtonText = (TextView)findViewById(R.id.support_button_text);
        supportButtonText.setTypeface(DataManager.sharedManager().appFont);

        TextView aboutButtonText = (TextView)findViewById(R.id.about_button_text);
        aboutButtonText.setTypeface(DataManager.sharedManager().appFont);

        TextView logoutButtonText = (TextView)findViewById(R.id.logout_button_text);
        logoutButtonText.setTypeface(DataManager.sharedManager().appFont);

        final LinearLayout settings_view_layout_background = (LinearLayout) findViewById(R.id.settings_view_layout_background);
        // A tap outside the panel closes it the same way. The menu button also triggers this
        // through performClick so that two overlays are never open together.
        settings_view_layout_background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(settingsViewLayout.getVisibility() == View.VISIBLE){
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_up_settings);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            settingsViewLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    settingsViewLayout.findViewById(R.id.settings_view_layout_container).startAnimation(animation);
                }
            }
        });

        // Tapping the dimmed area behind the side menu slides it away and sets it to GONE once the
        // animation ends.
        menuSettingsLayout.findViewById(R.id.menu_settings_layout_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_in_right);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        menuSettingsLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                menuSettingsLayout.findViewById(R.id.menu_settings_layout_container).startAnimation(animation);
            }
        });

        // Toggles the settings panel. Visibility GONE means closed; any other state, including
        // VISIBLE during a hide animation, takes the close branch.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opening sets VISIBLE before the slide-down starts, because an animation on a
                // GONE view is not drawn.
                if(settingsViewLayout.getVisibility() == View.GONE){
                    settingsViewLayout.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_down);
                    settingsViewLayout.findViewById(R.id.settings_view_layout_container).startAnimation(animation);

                    TextView deleteAllButtonText = (TextView)findViewById(R.id.delete_all_button_text);
                    // The delete-all label follows the active tab: on the saved pages tab it
                    // deletes saved pages, and on any other tab it deletes issues. This matches
                    // the two branches of the delete-all handler.
                    if(my_favorites_button.getTag().equals("1")){
                        deleteAllButtonText.setText(R.string.delete_all_saved_pages);
                    }
                    else{
                        deleteAllButtonText.setText(R.string.delete_all_issues);
                    }

                    // Opening settings hides the side menu at once, without animation.
                    if(menuSettingsLayout.getVisibility() == View.VISIBLE){
                        menuSettingsLayout.setVisibility(View.GONE);
                    }
                }
                else{

                    // Closing waits for the slide-up to finish before setting GONE.
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_up_settings);

                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            settingsViewLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    settingsViewLayout.findViewById(R.id.settings_view_layout_container).startAnimation(animation);
                }

            }
        });
        // Toggles the side menu. The store, library and saved pages branches of onClick call this
        // through performClick.
        menuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(menuSettingsLayout.getVisibility() == View.GONE){

                    // The menu is made visible before the slide-in animation starts; the GONE
                    // branch never runs an end listener.
                    menuSettingsLayout.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_out_left);
                    menuSettingsLayout.findViewById(R.id.menu_settings_layout_container).startAnimation(animation);

                    // Closes the settings panel if it is open; when it is not VISIBLE, the
                    // background handler does nothing.
                    settings_view_layout_background.performClick();
                }
                else{

                    // Hiding only takes effect in onAnimationEnd, so right after this branch the
                    // menu still reports VISIBLE.
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_in_right);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            menuSettingsLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    menuSettingsLayout.findViewById(R.id.menu_settings_layout_container).startAnimation(animation);
                }


            }
        });

        // end of menu image view button



        DataManager.sharedManager().trackView("Store");

        // Init Ad View
        final WebView webView = (WebView) findViewById(R.id.ad_webview);
        // Loads a bundled ad page into a transparent WebView.
        webView.setVisibility(View.VISIBLE);
        // Both branches return true, so the WebView never navigates by itself. Only URLs
        // containing the given marker string are handed to an external ACTION_VIEW activity; any
        // other URL is dropped.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("http://clicking.adserver.example/?keyplane")) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                    return true;
                } else {
                    return true;
                }
            }
        });
        // JavaScript and DOM storage are enabled for the local asset page that ad.html loads.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.loadUrl("file:///android_asset/ad.html");
        webView.setBackgroundColor(Color.TRANSPARENT);
        // end of init the Ad View


        RelativeLayout show_links_button = (RelativeLayout)findViewById(R.id.show_links_button);
        // Taps on the row go to onClick, which flips the switch; flipping it fires the listener
        // below, which saves the choice.
        show_links_button.setOnClickListener(this);

        Switch showLinks = (Switch)findViewById(R.id.show_links_switch);
        // Fires for user taps and for setChecked calls from onResume and onClick alike.
        showLinks.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor editore = DataManager.sharedManager().prefManager.edit();
                // Stored as the strings "1" and "0", not as a boolean. Readers compare with "0"
                // and default to "0", so a missing key means links are off.
                editore.putString("show_links", b ? "1" : "0");
                editore.apply();
            }
        });

        RelativeLayout about_button = (RelativeLayout) findViewById(R.id.about_button);
        // Routed to onClick, whose about branch does nothing.
        about_button.setOnClickListener(this);

        // Logout button
        findViewById(R.id.logout_button).setOnClickListener(this);

        store_button = (RelativeLayout)findViewById(R.id.store_button);
        store_button.setOnClickListener(this);

        my_library_button = (RelativeLayout)findViewById(R.id.my_library_button);
        my_library_button.setOnClickListener(this);

        my_favorites_button = (LinearLayout) findViewById(R.id.my_favorites_button);
        my_favorites_button.setOnClickListener(this);

        videos_button = (LinearLayout) findViewById(R.id.videos_button);
        videos_button.setOnClickListener(this);

        // The store tab starts active. Each tab branch in onClick sets all four tags, so exactly
        // one of them is "1" afterwards.
        store_button.setTag("1");
        my_library_button.setTag("0");
        my_favorites_button.setTag("0");
        videos_button.setTag("0");

        // set the font to Menu view buttons text
        TextView storeButtonText = (TextView)findViewById(R.id.store_button_text);
        storeButtonText.setTypeface(DataManager.sharedManager().appFont);

        TextView myLibraryButtonText = (TextView)findViewById(R.id.my_library_button_text);
        myLibraryButtonText.setTypeface(DataManager.sharedManager().appFont);

        TextView myFavoritesButtonText = (TextView)findViewById(R.id.my_favorites_button_text);
        myFavoritesButtonText.setTypeface(DataManager.sharedManager().appFont);

        TextView videosButtonText = (TextView)findViewById(R.id.videos_button_text);
        videosButtonText.setTypeface(DataManager.sharedManager().appFont);

        // Obtain handle to issues to list
        issues_table = (ListView)findViewById(R.id.issues_list);
        // Lets rows hold focusable children that take their own clicks.
        issues_table.setClickable(true);
        issues_table.setItemsCanFocus(true);

        // Asks DataManager for the issue list of every known publication, using the paperkey as
        // the key. The list is shown later, when onResume calls refresh.
        List<Publication> pubs = DataManager.sharedManager().publications;

        for(Publication publication : pubs) {
            DataManager.sharedManager().getIssuesList(publication.paperkey);
        }


        deleteAllButton = (RelativeLayout)findViewById(R.id.delete_all_button);
        // Deletes all issues or all saved pages, depending on the active tab, after a
        // confirmation.
        deleteAllButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // A click handler runs on the UI thread, so runOnUiThread executes this Runnable
                // immediately.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // A tag of "0" means store, library or videos is active, so issues are
                        // deleted; otherwise saved pages are deleted.
                        if(my_favorites_button.getTag().equals("0")){

                            final AlertDialog dialog = new AlertDialog.Builder(IssueTableActivity.this).create();

                            dialog.setTitle(getResources().getString(R.string.confirm_delete));
                            dialog.setMessage(getResources().getString(R.string.remove_all_saved_issues));
                            // Not cancelable, so the user must choose Yes or Cancel; back and
                            // outside taps are ignored.
                            dialog.setCancelable(false);
                            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // deleting all saved Issues //
                                    List<Issue> issuesArray = new Select().from(Issue.class).execute();
                                    // Each issue's files live in a folder named after its issue_id
                                    // under the external files folder. Only folders that exist are
                                    // removed, and the Issue rows in the database are kept.
                                    for (Issue issue : issuesArray){
                                        File issueDir = new File(getExternalFilesDir(""), "" + issue.issue_id);

                                        if (issueDir.exists()) {
                                            DataManager.sharedManager().deleteFiles(issueDir.getPath());
                                            // Removes the saved position of each issue whose folder
                                            // is deleted; the settings stay.
                                            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(DataManager.sharedManager().issue_table_context);
                                            // Uses the issue_id itself as the preference key.
                                            sharedPrefs.edit().remove(issue.issue_id).apply();
                                        }
                                    }
                                    // Rescans the folder after deleting to decide whether
                                    // delete-all stays visible. Example: folders "101", "102" and
                                    // "favoritePages" yield "101,102", so the query becomes
                                    // issue_id IN (101,102).
                                    ArrayList<String> fileNamesArray = new ArrayList<String>();
                                    File downloadedPath = new File(getExternalFilesDir(""), "");
                                    File[] filesInFolder = downloadedPath.listFiles();
                                    if (filesInFolder != null) {
                                        for (File file : filesInFolder) {
                                            if(file.isDirectory()) {
                                                fileNamesArray.add(file.getName());
                                            }
                                        }
                                    }
                                    // The saved pages folder sits next to the issue folders but is
                                    // not an issue, so its name is dropped before building the IN
                                    // list.
                                    fileNamesArray.remove("favoritePages");
                                    String fileNames = TextUtils.join(",", fileNamesArray);
                                    List<Issue> downloadedIssues = new Select().from(Issue.class).where("issue_id IN (" + fileNames + ")").execute();
                                    // If no folder name matches an issue_id, the button is hidden.
                                    if (downloadedIssues.size() != 0) {
                                        deleteAllButton.setVisibility(View.VISIBLE);
                                    } else {
                                        deleteAllButton.setVisibility(View.GONE);
                                    }

                                    // Go To the Store Tab
                                    IssueTableActivity.this.onClick(store_button);

                                    // end of deleting all saved Issues //
                                }
                            });

                            // The neutral button just closes the dialog, so nothing is deleted.
                            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialog.dismiss();
                                }
                            });

                            dialog.show();
                        }
                        else{

                            // Saved pages tab branch: removes every saved page file and its
                            // database row.
                            final AlertDialog dialog = new AlertDialog.Builder(IssueTableActivity.this).create();

                            dialog.setTitle(getResources().getString(R.string.confirm_delete));
                            dialog.setMessage(getResources().getString(R.string.permanently_remove_the_saved_pages));
                            dialog.setCancelable(false);
                            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // deleting all saved pages //
                                    List<FavoritePages> favoritePagesArrayList = new Select().from(FavoritePages.class).execute();
                                    // Each saved page is stored as favoritePages/<page_id> under
                                    // the external files folder. The file is deleted only if it
                                    // exists, but the row is deleted either way.
                                    for (FavoritePages favoritePages : favoritePagesArrayList){

                                        // delete the saved page file
                                        String favoriteFilePath = "favoritePages/" + favoritePages.page_id;
                                        File favoriteFile = new File(getExternalFilesDir(""), favoriteFilePath);
                                        if(favoriteFile.exists()){
                                            favoriteFile.delete();
                                        }
                                        // delete from the database
                                        favoritePages.delete();
                                    }
                                    // Go To the Store Tab
                                    IssueTableActivity.this.onClick(store_button);
                                    // end of deleting all saved pages //
                                }
                            });

                            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialog.dismiss();
                                }
                            });

                            dialog.show();
                        }

                    }
                });
            }
        });

        // Handled by the separate support check at the end of onClick.
        supportButtonLayout.setOnClickListener(this);
        ///// END OF MENU VIEW
    }

    // Reloads the data each time the activity is opened
    @Override
    public void onResume() {
        // Each return to this screen repeats the folder scan, rebuilds the saved pages list and
        // reloads the current tab.
        super.onResume();
        // Same folder-to-IN-list scan as the delete-all handler. A directory name that is not an
        // issue_id simply matches no row.
        ArrayList<String> fileNamesArray = new ArrayList<String>();
        File downloadedPath = new File(getExternalFilesDir(""), "");
        File[] filesInFolder = downloadedPath.listFiles();
        if (filesInFolder != null) {
            for (File file : filesInFolder) {
                if(file.isDirectory()) {
                    fileNamesArray.add(file.getName());
                }
            }
        }
        fileNamesArray.remove("favoritePages");
        String fileNames = TextUtils.join(",", fileNamesArray);
        // issue_id values come only from folder names under the app's own files folder.
        List<Issue> downloadedIssues = new Select().from(Issue.class).where("issue_id IN ("+fileNames+")").execute();
        if (downloadedIssues.size() != 0) {
            deleteAllButton.setVisibility(View.VISIBLE);
        } else {
            deleteAllButton.setVisibility(View.GONE);
        }
        // Rebuilds issueFavorites before refresh and before the saved pages tab check below.
        issueFavorites = new ArrayList<Issue>();
        List<Issue> issueArrayList = getAll();
        List<FavoritePages> favoritePagesList = new Select().from(FavoritePages.class).execute();
        // Compares every issue with every saved page. The contains check keeps an issue with
        // several saved pages to a single entry. Example: pages for issue 7 twice and issue 3
        // once, with issue 7 newer, give [7, 3], since getAll sorts newest first.
        for (int x=0;x<issueArrayList.size();x++){
            Issue issue = issueArrayList.get(x);
            FavoritePages favoritePages;
            for(int pageIndex=0; pageIndex<favoritePagesList.size(); pageIndex++){
                favoritePages = favoritePagesList.get(pageIndex);
                if(issue.issue_id.equals(favoritePages.issue_id) && !issueFavorites.contains(issue)){
                    issueFavorites.add(issue);
                }
            }
        }
        // With no saved pages the favorites tab has nothing to show, so if it is the tab on show
        // the view switches to the store tab. issue_table_context is this activity, as set in
        // onCreate.
        if( favoritePagesList.size() == 0 && my_favorites_button.getTag().equals("1") ){
            ((IssueTableActivity)DataManager.sharedManager().issue_table_context).onClick(store_button);
        }
        // The receiver gets this activity as its context while registered. onPause clears the
        // context and unregisters it, so each register here needs that matching call.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        DataManager.sharedManager().networkReceiver.context = this;
        registerReceiver(DataManager.sharedManager().networkReceiver, filter);
        // updateDevice is a static receiver on DataManager that listens for the UPDATE_DEVICE
        // action defined above.
        registerReceiver(DataManager.updateDevice, new IntentFilter(UPDATE_DEVICE));
        // Runs after the receivers are registered and the favorites are rebuilt, so the list
        // matches the current tab and the current files.
        refresh();

        // show or hide the links option checking
        String show_what_links = DataManager.sharedManager().prefManager.getString("show_links", "0");

        Switch showLinks = (Switch)findViewById(R.id.show_links_switch);

        // Brings the switch in line with the stored value. setChecked fires the change listener,
        // which writes the same value back.
        if (show_what_links.equals("0")){

            showLinks.setChecked(false);
        }
        else{
            showLinks.setChecked(true);
        }
        // end of showing or hide the links option checking

    }

    // Stop listening for network changes while the activity is paused.
    @Override
    public void onPause() {
        // Must pair with the registrations in onResume. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        super.onPause();
        // Cleared first, so the shared receiver no longer refers to this paused activity.
        DataManager.sharedManager().networkReceiver.context = null;
        unregisterReceiver(DataManager.sharedManager().networkReceiver);
        unregisterReceiver(DataManager.updateDevice);
    }

    public void hasInternetConnection() {
        // Hides the offline banner; internetConnectionLost shows it again.
        connectionText.setVisibility(View.GONE);
    }

    public void internetConnectionLost() {
        connectionText.setVisibility(View.VISIBLE);
    }

    /**
     * Reloads the list for the active tab, checking tags in this order: saved pages, then library,
     * then everything else. The else branch also covers the videos tab, which then gets the store
     * list.
     */
    public void refresh(){
        // The loading overlay is hidden first, if it is on screen.
        if(progressBar!=null){
            if(progressBar.isShown()){
                progressBar.setVisibility(View.GONE);
            }
        }
        if(my_favorites_button.getTag().equals("1")){
            // Rebuilds issueFavorites, then wraps it in a new adapter.
            refreshFavorites();
            favorite_adapter = new MyFavoritesAdapter(this, issueFavorites);
            issues_table.setAdapter(favorite_adapter);
        }
        else if(my_library_button.getTag().equals("1")){
            getDownloadedIssues();
            // The overlay is hidden at once, although the library list is still loading on a
            // background thread; getDownloadedIssues hides it again when it finishes.
            progressBar.setVisibility(View.GONE);
        }
        else{
            issues_adapter = new IssuesAdapter(this, getAll());
            issues_table.setAdapter(issues_adapter);
        }
    }

    /**
     * The folder scan runs on a new thread. The database query, adapter swap and button update are
     * posted back to the UI thread, because views must only be touched there.
     */
    public void getDownloadedIssues(){
        Thread parsingThread= new Thread() {
            public void run() {
                try{
                    // Final so that the UI Runnable can read it after the background thread fills
                    // it.
                    final ArrayList<String> fileNamesArray = new ArrayList<String>();
                    File downloadedPath = new File(getExternalFilesDir(""), "");
                    File[] filesInFolder = downloadedPath.listFiles();
                    if (filesInFolder != null) {
                        for (File file : filesInFolder) {
                            if(file.isDirectory()) {
                                fileNamesArray.add(file.getName());
                            }
                        }
                    }
                    fileNamesArray.remove("favoritePages");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Same IN-list query as onResume. The result is kept in the
                            // downloadedIssues field, not a local variable.
                            String fileNames = TextUtils.join(",", fileNamesArray);
                            downloadedIssues = new Select().from(Issue.class).where("issue_id IN ("+fileNames+")").execute();
                            issues_adapter = new IssuesAdapter(IssueTableActivity.this, downloadedIssues);
                            issues_table.setAdapter(issues_adapter);
                            issues_adapter.notifyDataSetChanged();
                            // Delete-all is shown only when at least one downloaded issue matched.
                            if (downloadedIssues.size() != 0) {
                                deleteAllButton.setVisibility(View.VISIBLE);
                            } else {
                                deleteAllButton.setVisibility(View.GONE);
                            }
                            // Looks up the same overlay that the progressBar field refers to.
                            RelativeLayout progressBar = (RelativeLayout)findViewById(R.id.progress_bar_relative);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Notifies whatever list is currently shown before the new one arrives. issues_adapter
        // must be non-null here; refresh or the store branch of onClick sets it.
        issues_adapter.notifyDataSetChanged();
        parsingThread.start();
    }

    /**
     * Builds the same list as onResume, then updates delete-all. When no issue has saved pages, it
     * switches to the store tab through onClick on the registered context.
     */
    public void refreshFavorites(){
        issueFavorites = new ArrayList<Issue>();
        List<Issue> issueArrayList = getAll();
        List<FavoritePages> favoritePagesList = new Select().from(FavoritePages.class).execute();
        for (int x=0;x<issueArrayList.size();x++){
            Issue issue = issueArrayList.get(x);
            FavoritePages favoritePages;
            for(int pageIndex=0; pageIndex<favoritePagesList.size(); pageIndex++){
                favoritePages = favoritePagesList.get(pageIndex);
                // equals on issue_id is called on the Issue side, so every Issue needs a non-null
                // issue_id here.
                if(issue.issue_id.equals(favoritePages.issue_id) && !issueFavorites.contains(issue)){
                    issueFavorites.add(issue);
                }
            }
        }
        if(issueFavorites.size() != 0) {
            deleteAllButton.setVisibility(View.VISIBLE);
        }else{
            deleteAllButton.setVisibility(View.GONE);
            ((IssueTableActivity)DataManager.sharedManager().issue_table_context).onClick(store_button);
        }
    }

    /**
     * Handles the views registered with this listener. The tab branches and the other branches
     * form one if-else chain; the support check after the chain runs separately.
     */
    @Override
    public void onClick(View view) {
        //MENU BUTTONS
        if(view == store_button){
            // After this performClick the menu reports VISIBLE in every case, because its own hide
            // only finishes at animation end. The else branch below then slides it away, and it
            // ends GONE.
            menuImageView.performClick();
            if(menuSettingsLayout.getVisibility() == View.GONE){
                menuSettingsLayout.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_out_left);
                menuSettingsLayout.findViewById(R.id.menu_settings_layout_container).startAnimation(animation);
            }
            else{
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_in_right);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        menuSettingsLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // startAnimation replaces any slide already running on the container, and this
                // listener sets GONE when it ends.
                menuSettingsLayout.findViewById(R.id.menu_settings_layout_container).startAnimation(animation);
            }

            // Marks the store tab active; refresh and the settings label read these tags.
            store_button.setTag("1");
            my_library_button.setTag("0");
            my_favorites_button.setTag("0");
            videos_button.setTag("0");

            // The store tab shows every issue from getAll, newest first.
            issues_adapter = new IssuesAdapter(this, getAll());
            issues_table.setAdapter(issues_adapter);
            issues_adapter.notifyDataSetChanged();

            // Repeats the folder scan so delete-all reflects what is on disk, not what the store
            // list shows.
            final ArrayList<String> fileNamesArray = new ArrayList<String>();
            File downloadedPath = new File(getExternalFilesDir(""), "");
            File[] filesInFolder = downloadedPath.listFiles();
            if (filesInFolder != null) {
                for (File file : filesInFolder) {
                    if(file.isDirectory()) {
                        fileNamesArray.add(file.getName());
                    }
                }
            }
            fileNamesArray.remove("favoritePages");
            String fileNames = TextUtils.join(",", fileNamesArray);
            List<Issue> downloadedIssues = new Select().from(Issue.class).where("issue_id IN ("+fileNames+")").execute();
            if (downloadedIssues.size() != 0) {
                deleteAllButton.setVisibility(View.VISIBLE);
            } else {
                deleteAllButton.setVisibility(View.GONE);
            }

        }
        else if (view == my_library_button){

            // Closes the menu the same way as the store branch.
            menuImageView.performClick();
            if(menuSettingsLayout.getVisibility() == View.GONE){
                menuSettingsLayout.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_out_left);
                menuSettingsLayout.findViewById(R.id.menu_settings_layout_container).startAnimation(animation);
            }
            else{
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_in_right);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        menuSettingsLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                menuSettingsLayout.findViewById(R.id.menu_settings_layout_container).startAnimation(animation);
            }

            store_button.setTag("0");
            my_library_button.setTag("1");
            my_favorites_button.setTag("0");
            videos_button.setTag("0");
            // The library list loads asynchronously; the tags are set first, so a refresh during
            // the load also takes the library branch.
            getDownloadedIssues();
        }
        else if (view == my_favorites_button){

            menuImageView.performClick();
            if(menuSettingsLayout.getVisibility() == View.GONE){
                menuSettingsLayout.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_out_left);
                menuSettingsLayout.findViewById(R.id.menu_settings_layout_container).startAnimation(animation);
            }
            else{

                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_in_right);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        menuSettingsLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                menuSettingsLayout.findViewById(R.id.menu_settings_layout_container).startAnimation(animation);
            }
            store_button.setTag("0");
            my_library_button.setTag("0");
            my_favorites_button.setTag("1");
            videos_button.setTag("0");
            // Clears the list before refreshFavorites, which may switch to the store tab when no
            // saved pages remain.
            issues_table.setAdapter(null);

            refreshFavorites();
            favorite_adapter = new MyFavoritesAdapter(this, issueFavorites);
            issues_table.setAdapter(favorite_adapter);

            favorite_adapter.notifyDataSetChanged();

            // Visibility follows issueFavorites as it stands after refreshFavorites has run.
            if(issueFavorites.isEmpty()){
                deleteAllButton.setVisibility(View.GONE);
            }
            else{
                deleteAllButton.setVisibility(View.VISIBLE);
            }
        }
        else if ((view.getId() == R.id.videos_button) ){
            if(videos_button.getTag().equals("0")) {
                store_button.setTag("0");
                my_library_button.setTag("0");
                my_favorites_button.setTag("0");
                videos_button.setTag("1");
                issues_table.setAdapter(null);

                ArrayList<File> arr = new ArrayList<File>();
                File root = Environment.getExternalStorageDirectory();
                // The folder name comes from the third dot-separated part of the package name
                // followed by "favoritePages/". For example, "a.b.c" gives <external
                // storage>/cfavoritePages/. A package name with fewer than three parts throws
                // ArrayIndexOutOfBoundsException.
                root = new File(root + "/" + getApplicationInfo().packageName.split("[.]")[2] + "favoritePages/");
                File[] filelist = root.listFiles();
                // listFiles returns null when the folder is missing or unreadable, so arr is then
                // left empty.
                if (filelist != null) {
                    Collections.addAll(arr, filelist);
                }
                // The adapter is built from this activity alone.
                videos_adapter = new VideosAdapter(this);
                issues_table.setAdapter(videos_adapter);
                videos_adapter.notifyDataSetChanged();
            }
        }
        else if(view == settingsViewLayout || view.getId() == R.id.settings_view_layout){
            // Syncs the switch from the stored "0"/"1" value, the same way onResume does.
            String show_what_links = DataManager.sharedManager().prefManager.getString("show_links", "0");

            Switch showLinks = (Switch)findViewById(R.id.show_links_switch);

            if (show_what_links.equals("0")){

                showLinks.setChecked(false);
            }
            else{
                showLinks.setChecked(true);
            }
        }
        else if (view.getId() == R.id.show_links_button){
            // handle the links switch
            Switch showLinks = (Switch)view.findViewById(R.id.show_links_switch);
            if (showLinks.isChecked()){

                showLinks.setChecked(false);
            }
            else{
                showLinks.setChecked(true);
            }
        }
        else if (view.getId() == R.id.about_button){

            // About button
        }
        else if (view.getId() == R.id.share_button) {

            // On the saved pages tab, the files to share come from two parallel lists:
            // current_array holds the files, and current_array_selected holds 1 for each chosen
            // index. Example: files [a, b, c] with flags [1, 0, 1] share a and c.
            if(my_favorites_button.getTag().equals("1")){
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("text/plain");
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (int i = 0; i < DataManager.sharedManager().current_array.size(); i++) {
                    if(DataManager.sharedManager().current_array_selected.get(i)==1) {
                        File fileIn = DataManager.sharedManager().current_array.get(i);
                        fileIn.setReadable(true, false);
                        Uri u = Uri.fromFile(fileIn);
                        uris.add(u);
                    }
                }
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            }else{
                // On the other tabs, the current issue's url is shared as plain text. currentIssue
                // must be set, otherwise this throws NullPointerException.
                String share_text = DataManager.sharedManager().currentIssue.url;
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, share_text);
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            }
        }

        // support
        if(view == supportButtonLayout){
            // Support opens an email chooser addressed to the app's support address, with the
            // About string as the subject and an empty body.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"appsupport@publisher.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.About));
            i.putExtra(Intent.EXTRA_TEXT   , "");

            // If the chooser cannot be started, the exception is caught and a dialog says that
            // email is not available.
            try {
                startActivity(Intent.createChooser(i, "Send email"));
            } catch (Exception e1) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IssueTableActivity.this);

                alertDialogBuilder.setTitle("");

                alertDialogBuilder
                        .setMessage(getString(R.string.email_is_not_available))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.Ok),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // cancel the dialog box
                                dialog.cancel();
                            }
                        }
                        );

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();

                // end of support
            }
        }

    }


    /**
     * Asks for confirmation, deletes the issue's folder, shows a blocking progress dialog for 3000
     * ms, and then reloads the current tab on the UI thread.
     */
    public void deleteIssue(final Issue issue){
        final AlertDialog dialog = new AlertDialog.Builder(IssueTableActivity.this).create();

        dialog.setTitle("");
        dialog.setMessage(getString(R.string.are_you_sure_you_want_to_delete));
        dialog.setCancelable(false);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.Yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // Records the delete event using the issue's pub_date; -1 is passed as the value.
                DataManager.sharedManager().trackEvent("Issue", "delete", issue.pub_date, -1);
                try {
                    File issueDir = new File(getExternalFilesDir(""), "" + issue.issue_id);
                    DataManager.sharedManager().deleteFiles(issueDir.getPath());

                    // The confirmation dialog is dismissed first. The ProgressDialog below is a
                    // new local that shadows the outer dialog within this block.
                    dialog.dismiss();
                    final ProgressDialog dialog = ProgressDialog.show(IssueTableActivity.this, getString(R.string.Loading___), getString(R.string.please_wait), true);
                    dialog.setCancelable(false);

                    // The Timer runs its task once, on the Timer's own thread, after 3000 ms. The
                    // task cancels the Timer, which ends that thread, and posts the list update to
                    // the UI thread.
                    Timer time = new Timer();

                    time.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            time.cancel();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Stuff that updates the UI
                                    issue.isDownloaded(issue);
                                    // refresh reloads the list for the active tab, so on the
                                    // library tab the deleted issue drops out, because its folder
                                    // is gone.
                                    refresh();
                                }
                            });
                        }
                    }, 3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel just closes the dialog, so nothing is deleted.
                dialog.dismiss();
            }
        });

        dialog.show();
    }




    /**
     * Opens DataManager's currentIssue, which must be set before this call.
     */
    public void viewIssueDetails() {

        Issue issue = DataManager.sharedManager().currentIssue;

        File issueDir = new File(getExternalFilesDir(""), "" + issue.issue_id );
        File zipFile = new File(getExternalFilesDir(""), issue.issue_id + "/" + issue.issue_id + ".zip");
        File article_list_json = new File(getExternalFilesDir(""), issue.issue_id + "/articles_list.json");
        File publication_list_json = new File(getExternalFilesDir(""), issue.issue_id + "/publication_list.json");
        File regions_list_json = new File(getExternalFilesDir(""), issue.issue_id + "/regions_list.json");
        File images_dir = new File(getExternalFilesDir(""), issue.issue_id + "/images");

        // A folder counts as complete only when the zip is gone and articles_list.json,
        // publication_list.json, regions_list.json and the images folder all exist. In any other
        // state the folder is deleted. Example: a folder that still holds <issue_id>.zip is
        // removed, and the details screen opens.
        if(!zipFile.exists() && article_list_json.exists() && publication_list_json.exists() && regions_list_json.exists() && images_dir.exists()){
        }else{
            issue.isDownloaded(issue);
            DataManager.sharedManager().deleteFiles(issueDir.getPath());
        }

        // issueDir was built before the delete, but exists() checks the disk now, so it sees the
        // deletion above.
        if(issueDir.exists()){
            DataManager.sharedManager().trackEvent("Issue", "read", issue.pub_date, -1);
            DataManager.sharedManager().currentIssue = issue;
            Intent pushIntent = new Intent(this, CurlActivity.class);
            startActivity(pushIntent);
        }else {
            // The side menu is hidden at once, so it is not left open over the details screen on
            // return.
            menuSettingsLayout.setVisibility(View.GONE);
            Intent intent = new Intent(this, IssueDetails.class);
            startActivity(intent);
        }
    }



    /**
     * Loads every Issue and sorts them newest first by pub_date read as yyyy-MM-dd, so
     * "2021-03-05" comes before "2020-12-31". The parsed Date is kept in pub_real_date on each
     * issue. A pub_date that is null or fails to parse leaves pub_real_date null, and such issues
     * come last.
     */
    public static List<Issue> getAll(){
        List<Issue> tempList = new Select().from(Issue.class).execute();
        // Parses with the default locale. The numeric yyyy-MM-dd pattern reads pub_date text such
        // as "2020-12-31".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        for (Issue issue : tempList){
            try {
                // parse(String) reads from the start and may ignore trailing text, so
                // "2021-03-05T10:00" yields March 5. The format is lenient, so "2021-13-01" rolls
                // over to January 1, 2022.
                issue.pub_real_date =  simpleDateFormat.parse(issue.pub_date);
            } catch (ParseException | NullPointerException ignored) { }
        }
        Collections.sort(tempList, new Comparator<Issue>() {
            @Override
            public int compare(final Issue object1, final Issue object2) {
                // The arguments are compared in reverse order (object2 against object1), which
                // gives descending order, newest first. Issues without a date go last.
                if (object1.pub_real_date == null || object2.pub_real_date == null)
                    return (object1.pub_real_date == null ? 1 : 0) - (object2.pub_real_date == null ? 1 : 0);
                // Equal dates return 0, and Collections.sort is stable, so issues with the same
                // date keep their database order.
                return object2.pub_real_date.compareTo(object1.pub_real_date);
            }
        });
        return tempList;
    }

    public void viewIssueFavoriteDetails(){

        // Opens the saved page screen; that activity decides which page to show.
        Intent intent = new Intent(this, FavoritePageActivity.class);
        startActivity(intent);
    }

    /**
     * Shows a failure message. Pressing OK hides the loading overlay, while a back press closes
     * the dialog without touching the overlay, since the dialog is cancelable.
     */
    public void downloadFailed(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.somenthing_went_wrong));
        builder.setCancelable(true);

        builder.setPositiveButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                IssueTableActivity.this.progressBar.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
