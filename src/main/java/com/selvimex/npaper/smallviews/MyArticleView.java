/*
 * Shows one article of the current region in a WebView whose text size the user can change.
 * onCreate builds the WebView, the zoom settings and the buttons, and shows a blocking progress
 * dialog. Content first arrives once onResume registers the shared network receiver, because
 * CONNECTIVITY_ACTION is a sticky broadcast that is delivered right away. It then calls
 * hasInternetConnection or internetConnectionLost. These load the article from the cached file
 * named after the region's content_id, or pass a download request to DownloadManager with this
 * activity. articleComplete writes the article to the cache and renders it; the font buttons call
 * it again with the stored article.
 */
package com.selvimex.npaper.smallviews;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.selvimex.npaper.R;
import com.selvimex.npaper.data_manager.Article;
import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.data_manager.Region;
import com.selvimex.npaper.download_manager.DownloadManager;
import com.selvimex.npaper.file_manager.FileManager;

import java.lang.reflect.InvocationTargetException;

public class MyArticleView extends Activity {

    private WebView webview;

    /**
     * Read once in onCreate; its content_id names the cache file and is sent with the tracking
     * event.
     */
    private Region thisRegion;
    ProgressDialog progressDialog;
    private Article article_data;
    /**
     * Used as a percent for -webkit-text-size-adjust and as a pixel size that replaces inline font
     * sizes. The buttons keep it between 10 and 30 in steps of 5, for example 10 to 15 to 20 to 25
     * to 30.
     */
    private int text_size = 10;
    private int max_width;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisRegion = DataManager.sharedManager().currentRegion;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // FEATURE_PROGRESS has to be requested before setContentView, which is why it comes first.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_webview);

        DataManager.sharedManager().trackView("Article View");
        // Long.parseLong throws a NumberFormatException if content_id is not numeric, which stops
        // onCreate.
        DataManager.sharedManager().trackEvent("Region","hit","Article",Long.parseLong(thisRegion.content_id));

        LinearLayout linear = (LinearLayout)findViewById(R.id.article_big_view);
        webview = new WebView(this);
        linear.addView(webview);

        webview.getSettings().setJavaScriptEnabled(true);
        final Activity activity = this;
        // This dialog is indeterminate and cannot be cancelled; it stays up until articleComplete
        // or internetConnectionLost dismisses it.
        progressDialog = ProgressDialog.show(this, getString(R.string.Loading___), getString(R.string.please_wait), true);
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The WebView reports progress from 0 to 100, while the window progress bar takes
                // 0 to 10000, so a value of 50 becomes 5000.
                activity.setProgress(progress * 100);

            }
        });
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors only show a toast; the progress dialog is not touched here.
                Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }
        });

        Display display = getWindowManager().getDefaultDisplay();
        max_width = display.getWidth();

        ImageView imageView = (ImageView)findViewById(R.id.font_decrease);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps before an article has arrived are ignored, and text_size stays unchanged
                // because the check comes before the change.
                if (text_size > 10){
                    if (article_data != null){
                        text_size -= 5;
                        articleComplete(article_data);
                    }

                }
            }
        });

        imageView = (ImageView)findViewById(R.id.font_increase);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (text_size < 30){
                    if (article_data != null){
                        text_size += 5;
                        articleComplete(article_data);
                    }
                }
            }
        });

        imageView = (ImageView)findViewById(R.id.back_button_webview);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyArticleView.this.finish();
            }
        });

        webview.getSettings().setSupportZoom( true);
        webview.getSettings().setBuiltInZoomControls( true);
        // On Honeycomb and later, setDisplayZoomControls(false) hides the on-screen zoom buttons,
        // while pinch zoom stays on through the built-in controls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            class CallZoom {
                public void zoomOff() {
                    webview.getSettings().setDisplayZoomControls(false);
                }
            }

            CallZoom call = new CallZoom();
            call.zoomOff();
        }
        else{
            // Older WebViews expose the zoom controller only through a hidden method
            ZoomButtonsController zoom_controll = null;
            try {
                zoom_controll = (ZoomButtonsController) webview.getClass().getMethod("getZoomButtonsController").invoke(webview, null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            zoom_controll.getContainer().setVisibility(View.GONE);
        }
    }

    /**
     * Every call, including the font button ones, writes the article to the cache again. It then
     * posts the rendering to the WebView's thread, so it does not depend on the caller's thread.
     */
    public void articleComplete(Article article){
        progressDialog.dismiss();
        article_data = article;
        FileManager filemgr = new FileManager();
        filemgr.writeFileWithObject(MyArticleView.this.getApplicationContext(), thisRegion.content_id + "_article.fis", article_data, Context.MODE_PRIVATE);

        webview.post(new Runnable() {
            @Override
            public void run() {
                // Clears the current page before the new HTML is loaded.
                webview.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);



                String html = "<html><head><style> body {-webkit-text-size-adjust:" + text_size + "%; margin-left: 15px; margin-right: 15px; margin-top:10px;} img{width:auto;height:auto;max-width:100%;margin-left:0px;} a{width:100px;} </style></head><body><h3></h3>" + article_data.content_html + "</body></html>";
                String new_font_size = "font-size:" + text_size + "px;";
                // Changes every inline font-size in the content to the current size. For example,
                // at text_size 20, "font-size:14px;" becomes "font-size:20px;".
                String another_html = html.replaceAll("(font-size:){1}([0-9]+)(px;){1}",new_font_size);
                TextView articleTitle = (TextView)findViewById(R.id.article_title);
                // The title is hidden when it is null, empty or the literal text "null"; nothing
                // shown here makes it visible again.
                if (article_data.title != null && article_data.title.length() != 0 && !article_data.title.equals("null")){
                    articleTitle.setText(article_data.title);
                }
                else{
                    articleTitle.setVisibility(View.GONE);
                }

                webview.loadDataWithBaseURL(null, another_html, "text/html", "utf-8", null);

            }
        });
    }

    public void hasInternetConnection(){
        FileManager filemgr = new FileManager();
        // If a cached article exists, no download is started.
        if (filemgr.readObjectFromFile(MyArticleView.this.getApplicationContext(), thisRegion.content_id + "_article.fis") != null){
            articleComplete((Article) filemgr.readObjectFromFile(MyArticleView.this.getApplicationContext(), thisRegion.content_id + "_article.fis"));
            if (progressDialog.isShowing() && progressDialog!=null){
                progressDialog.dismiss();
            }
        }
        else{
            DownloadManager dwn = new DownloadManager();
            dwn.getArticleDetails(thisRegion.content_id, this);
        }
    }

    /**
     * The dialog cannot be cancelled, so only the OK button closes it. The cached article, if
     * any, is shown, and the loading dialog is closed either way.
     */
    public void internetConnectionLost(){
        // Uses the cached article if there is one, so content already saved stays readable
        // offline.
        Article cached = (Article) new FileManager().readObjectFromFile(MyArticleView.this.getApplicationContext(), thisRegion.content_id + "_article.fis");
        if (cached != null){
            articleComplete(cached);
        }
        progressDialog.dismiss();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle("");

        // set dialog message
        alertDialogBuilder
                .setMessage(getResources().getString(R.string.connection_lost))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.Ok),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    @Override
    public void onResume(){
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is shared through DataManager. Registering here and unregistering in
        // onPause keeps the pair balanced; unregistering a receiver that is not registered throws
        // an IllegalArgumentException.
        DataManager.sharedManager().networkReceiver.context = this;
        registerReceiver(DataManager.sharedManager().networkReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        DataManager.sharedManager().networkReceiver.context=null;
        unregisterReceiver(DataManager.sharedManager().networkReceiver);
    }
}
