/*
 * Does one-time startup work behind a splash screen and then opens IssueTableActivity after a
 * short delay. It starts ActiveAndroid and Crashlytics. On Android O and later it creates the
 * notification channel if it is missing and clears the notifications already shown. It fills the
 * shared DataManager with the host, tracker and default preferences that other screens read, makes
 * the favoritePages folder, and sets the "show_links" preference on first run. A Timer thread
 * counts the elapsed time and starts the next activity.
 */
package com.selvimex.npaper;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

import com.activeandroid.ActiveAndroid;
import com.crashlytics.android.Crashlytics;
import com.selvimex.npaper.config.Config;
import com.selvimex.npaper.data_manager.DataManager;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {

    /**
     * Elapsed milliseconds. Only the timer task writes it, adding 500 on each tick.
     */
    int total_time = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        ActiveAndroid.initialize(this);
        Fabric.with(this, new Crashlytics());

        // The id is "general_" followed by the name from Config. The same id is looked up before
        // it is created, so later launches reuse the existing channel.
        String NOTIFICATION_CHANNEL_ID = "general_"+ Config.notificationApplicationName;
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // NotificationChannel exists only from API 26, so older devices skip this whole block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try{
                if(notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                            "Notifications", NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setDescription("");
                    notificationChannel.enableLights(false);
                    notificationChannel.setVibrationPattern(new long[]{0, 500, 100, 500});
                    notificationChannel.enableVibration(true);
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                // Runs on every launch and removes each notification this app has posted, whether
                // the channel is new or not.
                notificationManager.cancelAll();

            }catch(Exception e){}
        }

        // Filled here, before IssueTableActivity starts, because other screens read these shared
        // DataManager fields.
        DataManager.sharedManager().host = Config.host;

        DataManager.sharedManager().setTracker(this);
        DataManager.sharedManager().prefManager = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);

        // MyFavoritesAdapter loads saved page images from "favoritePages/<page_id>" inside this
        // folder. mkdir creates only this last level, under the app's external files directory.
        File favoriteDirectory = new File(getExternalFilesDir(""), "favoritePages/");
        if (!favoriteDirectory.exists())
            favoriteDirectory.mkdir();

        String showLinks = DataManager.sharedManager().prefManager.getString("show_links", "");
        // An empty default means the key was never written. The value is stored as the string "1",
        // not as a boolean.
        if (showLinks.equals("")) {
            SharedPreferences.Editor editore = DataManager.sharedManager().prefManager.edit();
            editore.putString("show_links", "1");
            editore.apply();
        }

        // Ticks every 500 ms from 0. total_time is checked before it grows, so it first exceeds
        // 3000 on the eighth tick, at about 3500 ms. That tick cancels the timer, which ends its
        // thread.
        Timer t = new Timer();
        t.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                if(total_time > 3000) {
                    // Cancelling first means no later tick can start a second IssueTableActivity.
                    // The current run still finishes, including the add of 500 below.
                    t.cancel();

                    Intent intent = new Intent(SplashActivity.this, IssueTableActivity.class);
                    startActivity(intent);
                    finish();
                }
                total_time += 500;
            }
        }, 0, 500);
    }
}
