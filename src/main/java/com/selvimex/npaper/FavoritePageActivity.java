/*
 * Shows the favorite pages saved for the current issue in a horizontal thumbnail strip, with a
 * seek bar kept in step with the strip's scroll position and a label naming the selected page. The
 * selected page can be cropped, shared or deleted, and a slide-down settings panel offers a stored
 * "show_links" switch, a delete-all action and email links. The page list, the selected page and
 * the adapter's selectedPosition are shared state that onSmallGalleryItemClick keeps in step. The
 * scroll listener and the seek listener each detach the other while they make their own
 * programmatic update, so neither triggers the other.
 */
package com.selvimex.npaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.selvimex.npaper.adapters.RecyclerViewFavoriteAdapter;
import com.soundcloud.android.crop.Crop;
import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.data_manager.FavoritePages;

import java.io.File;
import java.util.List;

/**
 * Implements View.OnClickListener so that settings rows registered with "this" share one
 * dispatcher, onClick, which switches on the view id.
 */
public class FavoritePageActivity extends Activity implements View.OnClickListener{


    ImageView backImageView;
    ImageView deleteImageView;
    ImageView cropImageView;
    ImageView shareImageView;
    ImageView settingsImageView;
    RecyclerView smallPagerFavorite;
    SeekBar seekBarFavorite;
    RelativeLayout settings_view_layout;

    /**
     * Loaded once in onCreate and shrunk in place when a page is deleted; its order, ascending
     * page_num, is the order of the strip.
     */
    List<FavoritePages> favoritePagesList;
    /**
     * The page that the crop, share and delete buttons act on; it must stay equal to the list
     * entry at the adapter's selectedPosition.
     */
    FavoritePages selectedFavoritePage;
    RecyclerViewFavoriteAdapter recyclerViewFavoriteAdapter;
    TextView detailsText;

    RecyclerView.OnScrollListener onScrollListener;
    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener;

    /**
     * Destination of the last crop request; it is overwritten by every crop because the file name
     * is fixed.
     */
    public Uri uri_output;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_favorite_page);

        backImageView = (ImageView) findViewById(R.id.back_button_favorite);
        deleteImageView = (ImageView) findViewById(R.id.delete_button_favorite);
        cropImageView = (ImageView) findViewById(R.id.crop_button_favorite);
        shareImageView = (ImageView) findViewById(R.id.share_button_favorite);
        settingsImageView = (ImageView) findViewById(R.id.settings_button_image_view_favorite);
        detailsText = (TextView) findViewById(R.id.details_text_view);

        settings_view_layout = (RelativeLayout) findViewById(R.id.settings_view_layout);

        settingsImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            }
        });


        TextView settingsMenuButtonView = (TextView) findViewById(R.id.settings_menu_button_view);
        settingsMenuButtonView.setTypeface(DataManager.sharedManager().appFont);

        TextView settingsText = (TextView) findViewById(R.id.cancel_menu_button);
        settingsText.setTypeface(DataManager.sharedManager().appFont);
        settingsText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Hides the panel only when it is showing; the panel is set GONE after the
                // slide-up ends, so it stays visible for the whole animation.
                if(settings_view_layout.getVisibility()==View.VISIBLE) {

                    Animation slideUP = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_settings);
                    slideUP.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            settings_view_layout.setVisibility(View.GONE);
                        }
                    });

                    View layout = settings_view_layout.findViewById(R.id.settings_view_layout_container);
                    layout.startAnimation(slideUP);

                }
            }
        });

        settingsText = (TextView) findViewById(R.id.delete_all_button_text);
        settingsText.setTypeface(DataManager.sharedManager().appFont);
        settingsText = (TextView) findViewById(R.id.show_links_button_text);
        settingsText.setTypeface(DataManager.sharedManager().appFont);
        settingsText = (TextView) findViewById(R.id.support_button_text);
        settingsText.setTypeface(DataManager.sharedManager().appFont);
        settingsText = (TextView) findViewById(R.id.about_button_text);
        settingsText.setTypeface(DataManager.sharedManager().appFont);
        settingsText = (TextView) findViewById(R.id.logout_button_text);
        settingsText.setTypeface(DataManager.sharedManager().appFont);

        // A tap on the dim area behind the panel closes it the same way the cancel row does.
        LinearLayout settings_view_layout_background = (LinearLayout) findViewById(R.id.settings_view_layout_background);
        settings_view_layout_background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(settings_view_layout.getVisibility()==View.VISIBLE) {

                    Animation slideUP = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_settings);
                    slideUP.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            settings_view_layout.setVisibility(View.GONE);
                        }
                    });

                    View layout = settings_view_layout.findViewById(R.id.settings_view_layout_container);
                    layout.startAnimation(slideUP);
                }
            }
        });

        settingsImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Opening makes the panel visible before sliding it down; closing slides it up
                // first and hides it when the animation ends. The call to this.onClick lands in
                // the settings_view_layout branch, which reads the stored preference into the
                // switch.
                if(settings_view_layout.getVisibility()==View.GONE) {
                    settings_view_layout.setVisibility(View.VISIBLE);
                    // the switch shows the stored value
                    FavoritePageActivity.this.onClick(settings_view_layout);
                    Animation slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
                    View layout = settings_view_layout.findViewById(R.id.settings_view_layout_container);
                    layout.startAnimation(slideDown);
                }
                else
                {
                    Animation slideUP = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_settings);
                    slideUP.setAnimationListener(new Animation.AnimationListener(){
                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            settings_view_layout.setVisibility(View.GONE);
                        }
                    });

                    View layout = settings_view_layout.findViewById(R.id.settings_view_layout_container);
                    layout.startAnimation(slideUP);
                }
            }
        });




        RelativeLayout show_links_button = (RelativeLayout) findViewById(R.id.show_links_button);
        show_links_button.setOnClickListener(this);
        final Switch show_links_switch = (Switch) findViewById(R.id.show_links_switch);
        // Stores the flag as the strings "1" and "0", not as a boolean; apply writes in the
        // background. setChecked calls made from onClick also fire this listener and write the
        // value again.
        show_links_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {
                if(isChecked) {
                    SharedPreferences.Editor editore = DataManager.sharedManager().prefManager.edit();
                    editore.putString("show_links","1");
                    editore.apply();
                }
                else
                {
                    SharedPreferences.Editor editore = DataManager.sharedManager().prefManager.edit();
                    editore.putString("show_links","0");
                    editore.apply();
                }
            }
        });

        RelativeLayout about_button = (RelativeLayout) findViewById(R.id.about_button);
        about_button.setOnClickListener(this);

        findViewById(R.id.logout_button).setOnClickListener(this);
        findViewById(R.id.support_button).setOnClickListener(this);

        RelativeLayout delete_all_button = (RelativeLayout) findViewById(R.id.delete_all_button);
        delete_all_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog dialog = new AlertDialog.Builder(FavoritePageActivity.this).create();

                dialog.setTitle(getResources().getString(R.string.confirm_delete));
                dialog.setMessage(getResources().getString(R.string.permanently_remove_saved_pages_from_this_issue));
                dialog.setCancelable(false);

                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes each page of this issue: the image file under
                        // favoritePages/<page_id> in the app's external files dir is deleted only
                        // if it exists, then the database row, and then the activity closes
                        // because nothing is left to show.
                        for(FavoritePages item: favoritePagesList)
                        {
                            String favoriteFilePath = "favoritePages" + "/" + item.page_id + "";
                            File favoriteFile = new File(getExternalFilesDir(""), favoriteFilePath);
                            if (favoriteFile.exists())
                                favoriteFile.delete();
                            item.delete();
                        }
                        finish();
                    }
                });

                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });






        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        smallPagerFavorite = (RecyclerView)findViewById(R.id.small_pager);
        seekBarFavorite = (SeekBar)findViewById(R.id.seek_bar_horizontal_view_favorite);

        seekBarFavorite.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.submenu_title_text), PorterDuff.Mode.MULTIPLY));

        // Builds the where clause by appending the current issue_id to the text. The ascending
        // order makes index 0 the lowest page number, and get(0) requires at least one saved page
        // for this issue.
        favoritePagesList = new Select().from(FavoritePages.class).where("issue_id = " + DataManager.sharedManager().currentIssue.issue_id).orderBy("page_num ASC").execute();
        selectedFavoritePage = favoritePagesList.get(0);

        LinearLayoutManager horizontalLayoutManagaer
                = new LinearLayoutManager(FavoritePageActivity.this, LinearLayoutManager.HORIZONTAL, false);
        smallPagerFavorite.setLayoutManager(horizontalLayoutManagaer);

        // The adapter gets the same list object that the delete handler later shrinks, and it
        // reads its highlight from selectedPosition.
        recyclerViewFavoriteAdapter = new RecyclerViewFavoriteAdapter(FavoritePageActivity.this, favoritePagesList);
        smallPagerFavorite.setAdapter(recyclerViewFavoriteAdapter);
        smallPagerFavorite.performClick();
        recyclerViewFavoriteAdapter.notifyDataSetChanged();
        detailsText.setText(DataManager.sharedManager().currentIssue.name + " , " + "page: " + selectedFavoritePage.page_num);

        cropImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The source file follows the same favoritePages/<page_id> path scheme used by the
                // delete handlers. asSquare fixes the crop frame at 1:1, and start launches the
                // crop screen from this activity.
                String favoriteFilePath = "favoritePages" + "/" + selectedFavoritePage.page_id + "";
                File favoriteFile = new File(getExternalFilesDir(""), favoriteFilePath);
                Uri uri = Uri.fromFile(favoriteFile);
                uri_output = Uri.fromFile(new File(getExternalFilesDir(""), "cropped.jpg"));
                Crop.of(uri, uri_output).asSquare().start(FavoritePageActivity.this );
            }
        });

        deleteImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog dialog = new AlertDialog.Builder(FavoritePageActivity.this).create();

                dialog.setTitle(getResources().getString(R.string.confirm_delete));
                dialog.setMessage(getResources().getString(R.string.permanently_remove_this_saved_page));
                dialog.setCancelable(false);

                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {

                            // File.delete returns false rather than throwing when the file is
                            // missing. The page is removed from the list before the next position
                            // is worked out, so the size used below is already the shortened one.
                            String favoriteFilePath = "favoritePages"+"/"+selectedFavoritePage.page_id+"";
                            File favoriteFile = new File(getExternalFilesDir(""),favoriteFilePath);
                            favoriteFile.delete();
                            favoritePagesList.remove(selectedFavoritePage);
                            selectedFavoritePage.delete();


                            // Keep the same position selected, clamped to the shortened list
                            int nextSelectedPgae = recyclerViewFavoriteAdapter.selectedPosition;
                            // Example: with three pages and position 2 deleted, the size becomes 2
                            // and the position is clamped to 1. If position 0 is deleted, it stays
                            // 0 and now selects the page that was second.
                            if (nextSelectedPgae >= favoritePagesList.size()) {
                                nextSelectedPgae = favoritePagesList.size() - 1;
                            }

                            // If the last remaining page is deleted, the activity closes;
                            // otherwise onSmallGalleryItemClick refreshes the selection, label and
                            // highlight.
                            if (favoritePagesList.size() != 0) {

                                onSmallGalleryItemClick(nextSelectedPgae);
                            } else {
                                finish();
                            }

                            dialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                dialog.show();


            }
        });

        shareImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shares the page's pdfPath as plain text, not the image file.
                String share_text = selectedFavoritePage.pdfPath;
                Intent shareIntent= new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, share_text);
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            }
        });


        // Screen width in pixels, captured by the scroll listener to work out how far the strip
        // can scroll.
        Display display =getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;



        onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Treats each thumbnail as 140dp wide. The scrollable range is all thumbnails
                // minus one screen width; when the thumbnails fit on screen the range would be
                // negative, so the screen width is used instead. Example: at a density of 2, ten
                // pages make 2800px, and minus a 1080px screen that is 1720.
                int totalWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, getResources().getDisplayMetrics());
                totalWidth = totalWidth * favoritePagesList.size();
                totalWidth -= screenWidth;
                if(totalWidth < 0) totalWidth = screenWidth;
                int startSeekBarValue = recyclerView.computeHorizontalScrollOffset();

                // Multiplying before dividing keeps integer precision. Example: an offset of 860
                // with max 100 and a range of 1720 gives progress 50.
                startSeekBarValue = startSeekBarValue * seekBarFavorite.getMax() / totalWidth;
                // Detach the seek listener so the programmatic update doesn't scroll the pager back
                seekBarFavorite.setOnSeekBarChangeListener(null);
                seekBarFavorite.setProgress(startSeekBarValue);
                seekBarFavorite.setOnSeekBarChangeListener(onSeekBarChangeListener);

            }
        };

        // The scroll listener reads this field each time it runs, so it finds this listener even
        // though it was built first.
        onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                processSeek(seekBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                processSeek(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                processSeek(seekBar);
            }

            // All three seek callbacks come here. Progress is mapped onto the full strip width and
            // then divided by one thumbnail width to get an item index. Example: with ten 280px
            // thumbnails, progress 50 of 100 gives 1400px, which is item 5. The scroll listener is
            // removed around scrollToPosition so it does not rewrite the progress.
            void processSeek(SeekBar seekBar) {
                int totalWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, getResources().getDisplayMetrics());
                totalWidth = totalWidth * favoritePagesList.size() ;
                int startPage = seekBar.getProgress() * totalWidth / seekBarFavorite.getMax();
                smallPagerFavorite.removeOnScrollListener(onScrollListener);
                smallPagerFavorite.scrollToPosition(startPage / (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, getResources().getDisplayMetrics()));
                smallPagerFavorite.addOnScrollListener(onScrollListener);


            }
        };

        smallPagerFavorite.addOnScrollListener(onScrollListener);
        // Sets the range to 0..100, which both mappings read back through getMax, before the seek
        // listener is attached.
        seekBarFavorite.setMax(100);
        seekBarFavorite.setOnSeekBarChangeListener(onSeekBarChangeListener);


    }

    /**
     * The position must be a valid index into favoritePagesList. It updates the selected page and
     * the label, and notifyDataSetChanged redraws the strip so the adapter can move its highlight.
     */
    public void onSmallGalleryItemClick(int new_position)
    {
        selectedFavoritePage = favoritePagesList.get(new_position);
        detailsText.setVisibility(View.VISIBLE);
        detailsText.setText(DataManager.sharedManager().currentIssue.name + " , " + "page: " + selectedFavoritePage.page_num);
        recyclerViewFavoriteAdapter.selectedPosition = new_position;
        recyclerViewFavoriteAdapter.notifyDataSetChanged();
    }



    @Override
    public void onClick(View v) {

        // Reached only by the direct call made when the settings panel opens. It copies the stored
        // flag into the switch, and a missing key counts as "0", so the switch is off.
        if (v.getId() == R.id.settings_view_layout) {

            String show_links = DataManager.sharedManager().prefManager.getString("show_links", "0");
            Switch show_links_switch = (Switch) findViewById(R.id.show_links_switch);

            if (show_links.equals("0"))
            {
                show_links_switch.setChecked(false);
            }
            else
                show_links_switch.setChecked(true);
        }
        else if (v.getId() == R.id.support_button)
        {
            // The message/rfc822 type narrows the chooser to mail apps. If starting it throws, a
            // dialog with only an OK button reports that email is not available.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@mail.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.About));
            i.putExtra(Intent.EXTRA_TEXT   , "");
            try {
                startActivity(Intent.createChooser(i, "Send email"));
            } catch (Exception ex) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setTitle("");

                alertDialogBuilder
                        .setMessage(getString(R.string.email_is_not_available))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.Ok),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });


                AlertDialog alertDialog = alertDialogBuilder.create();


                alertDialog.show();
            }
        }
        else if (v.getId() == R.id.show_links_button)
        {
            // Searches inside the clicked row, so the switch must be a descendant of
            // show_links_button. Toggling it fires the change listener, which stores the new
            // value.
            Switch show_links_switch = (Switch) v.findViewById(R.id.show_links_switch);

            if (show_links_switch.isChecked())
            {
                show_links_switch.setChecked(false);
            }
            else
            {
                show_links_switch.setChecked(true);
            }
        }
        else if (v.getId() == R.id.about_button)
        {
            // Sends the same email intent as the support branch, with the same subject and the
            // same fallback dialog.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@mail.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.About));
            i.putExtra(Intent.EXTRA_TEXT   , "");
            try {
                startActivity(Intent.createChooser(i, "Send email"));
            } catch (Exception ex) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setTitle("");

                alertDialogBuilder
                        .setMessage(getString(R.string.email_is_not_available))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.Ok),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });


                AlertDialog alertDialog = alertDialogBuilder.create();


                alertDialog.show();
            }
        }
    }
}
