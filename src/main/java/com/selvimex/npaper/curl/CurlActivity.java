/*
 * Runs a page-curl reader for the DataManager's current issue, with tappable region hotspots, a
 * thumbnail strip, favourites and sharing. CurlView asks the inner PageProvider for page textures,
 * which are drawn from JPEG files under the issue's id in the app's external files directory.
 * SizeChangedObserver switches between one page in portrait and two-page spreads in landscape,
 * converting the curl index between them. When a curl comes to rest, onPageTurn shows static page
 * images, builds one hotspot per region, highlights the thumbnail and saves the position under the
 * issue id. onCreate reads that position back, and processRegion acts on a tapped hotspot.
 */
package com.selvimex.npaper.curl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.selvimex.npaper.IssueTableActivity;
import com.selvimex.npaper.R;
import com.selvimex.npaper.adapters.HorizontalImageAdapter;
import com.soundcloud.android.crop.Crop;
import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.data_manager.FavoritePages;
import com.selvimex.npaper.data_manager.Issue;
import com.selvimex.npaper.data_manager.Page;
import com.selvimex.npaper.data_manager.Region;
import com.selvimex.npaper.smallviews.MyArticleView;
import com.selvimex.npaper.smallviews.MyLinearLayout;
import com.selvimex.npaper.smallviews.RegionsLayout;
import com.selvimex.npaper.utils.RecyclingImageView;
import com.selvimex.npaper.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the shared click listener for the support, about, share, crop and add buttons, which
 * onClick(View) tells apart by view id.
 */
public class CurlActivity extends Activity implements OnClickListener {

	/**
	 * The page-curl renderer; the static image views get a reference to it in onCreate, and every
	 * index conversion in this class goes through its current index.
	 */
	public CurlView mCurlView;
	/**
	 * theLayout holds the portrait hotspots, and theLayout1 and theLayout2 hold those of the left
	 * and right landscape pages. Each is cast to RegionsLayout in onCreate, so the layout must
	 * declare that type for these ids.
	 */
	public RelativeLayout theLayout,theLayout1,theLayout2;
	/**
	 * Static image of the single portrait page, shown over the curl view while no curl is in
	 * progress and hidden with its bitmap released once one starts.
	 */
	RecyclingImageView portratiView;
	LinearLayout landscapeParent;
	/**
	 * Static images of the left and right pages of a landscape spread, shown and hidden as a pair
	 * inside landscapeParent.
	 */
	RecyclingImageView landscapeView1,landscapeView2;
	/**
	 * Default shared preferences, in which each issue's last selected page list position is stored
	 * under the issue_id key.
	 */
	SharedPreferences preferences;
	/**
	 * Destination of the square crop started from the crop button; the same file is used on each
	 * crop.
	 */
	public Uri uri_output;
	RelativeLayout settingsViewCurl,removeClick;
	/**
	 * Length in milliseconds of the bar slide-in and slide-out animations.
	 */
	int animation_duration=300;
	RelativeLayout bars_view,topBarLayout,bottomLayout;
	ImageView hide_show_bars ,backButton;
	SeekBar smallPagerSeekbar;
	/**
	 * Filled from the window's display metrics in onCreate; the thumbnail scroll listener uses a
	 * local of the same name instead.
	 */
	int screenWidth, screenHeight;
	ImageView shareViewCurl, shareIconViewCurl, backButtonCurl;
	RecyclerView small_gallery;
	HorizontalImageAdapter imageAdapter;
	TextView detailsText, settingsTextView;
	/**
	 * Page whose favourite state the add icon shows. It is set by onPageTurn and by thumbnail
	 * clicks, and it stays null until one of them runs.
	 */
	Page selectedPage;
	boolean firstRun = false;
	ImageView settingsButtonView;
	TextView cancelButtonView;
	RelativeLayout deleteSavedIssue;
	LinearLayout logoutButton;
	TextView deleteSavedIssueText;
	TextView logoutText;
	TextView showLinksText;
	TextView supportText;
	TextView aboutText;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// requestWindowFeature has to come before setContentView, because Android rejects window
		// features once content has been added.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_issue);

		// Publishes this activity on the DataManager singleton.
		DataManager.sharedManager().curlActivity = this;

		settingsButtonView = (ImageView)findViewById(R.id.settings_button_image_view);
		cancelButtonView = (TextView)findViewById(R.id.cancel_button_view);
		deleteSavedIssue = (RelativeLayout)findViewById(R.id.delete_saved_issue_button);
		logoutButton = (LinearLayout) findViewById(R.id.logout_button);
		backButton = (ImageView)findViewById(R.id.back_button);
		settingsTextView = (TextView)findViewById(R.id.settings_button_view);
		deleteSavedIssueText=(TextView)findViewById(R.id.delete_saved_issue_text);
		showLinksText = (TextView)findViewById(R.id.show_links_text);
		supportText = (TextView)findViewById(R.id.support_text);
		settingsViewCurl = (RelativeLayout)findViewById(R.id.settings_view_layout_curl);
		aboutText = (TextView)findViewById(R.id.about_text);
		logoutText = (TextView)findViewById(R.id.logout_button_view);

		// Every settings label takes the shared typeface held by DataManager.
		cancelButtonView.setTypeface(DataManager.sharedManager().appFont);
		settingsTextView.setTypeface(DataManager.sharedManager().appFont);
		deleteSavedIssueText.setTypeface(DataManager.sharedManager().appFont);
		showLinksText.setTypeface(DataManager.sharedManager().appFont);
		supportText.setTypeface(DataManager.sharedManager().appFont);
		aboutText.setTypeface(DataManager.sharedManager().appFont);
		logoutText.setTypeface(DataManager.sharedManager().appFont);

		backButtonCurl = (ImageView)findViewById(R.id.back_button_curl);
		bottomLayout = (RelativeLayout)findViewById(R.id.bottom_bar_layout);
		shareIconViewCurl = (ImageView)findViewById(R.id.share_icon_view_curl);
		detailsText = (TextView)findViewById(R.id.details_text);

		removeClick = (RelativeLayout)findViewById(R.id.remove_click_settings);
		topBarLayout = (RelativeLayout)findViewById(R.id.top_bar_layout);
		// The thumbnail strip is a horizontal RecyclerView; its adapter's selectedPosition is the
		// page list position used by the crop and add buttons.
		imageAdapter = new HorizontalImageAdapter(this);
		small_gallery = (RecyclerView)findViewById(R.id.small_pager);
		LinearLayoutManager horizontalLayoutManagaer
				= new LinearLayoutManager(CurlActivity.this, LinearLayoutManager.HORIZONTAL, false);
		small_gallery.setLayoutManager(horizontalLayoutManagaer);
		small_gallery.setAdapter(imageAdapter);

		// Toggles the settings panel: slide down when it is gone, slide up otherwise. The empty
		// listener set on removeClick makes that layout clickable, so it consumes taps rather than
		// passing them on.
		settingsButtonView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				if (settingsViewCurl.getVisibility() == View.GONE) {
					Animation slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
					settingsViewCurl.startAnimation(slideDown);
					settingsViewCurl.setVisibility(View.VISIBLE);
				} else {
					Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_settings);
					settingsViewCurl.startAnimation(slideUp);
					settingsViewCurl.setVisibility(View.GONE);

					removeClick.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {

						}
					});
				}
			}
		});

		// Shares the current issue's url as plain text through the system chooser.
		shareIconViewCurl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String share_text = DataManager.sharedManager().currentIssue.url;
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, share_text);
				startActivity(Intent.createChooser(shareIntent, "Share via"));
			}
		});

		cancelButtonView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_settings);
				settingsViewCurl.startAnimation(slideUp);
				settingsViewCurl.setVisibility(View.GONE);
			}
		});
		// Returns to the issue table and finishes, so this reader is not left beneath it on the
		// back stack.
		backButtonCurl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(CurlActivity.this, IssueTableActivity.class);
				startActivity(intent);
				finish();
			}
		});
		// Hides the bars and the settings panel at once, with no animation, unlike the show/hide
		// toggle.
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				bars_view.setVisibility(View.GONE);
				topBarLayout.setVisibility(View.GONE);
				settingsViewCurl.setVisibility(View.GONE);
			}
		});

	// Deletion is not immediate; deleteIssue first asks for confirmation.
	deleteSavedIssue.setOnClickListener(new OnClickListener() {

		@Override
		public void onClick(View view) {

			deleteIssue(DataManager.sharedManager().currentIssue);
		}
	});

		portratiView = (RecyclingImageView) findViewById(R.id.portrait_view);
		portratiView.setTag("1");
		landscapeParent = (LinearLayout) findViewById(R.id.landscape_parent);
		landscapeView1 = (RecyclingImageView) findViewById(R.id.landscape_view_1);
		landscapeView1.setTag("1");
		landscapeView2 = (RecyclingImageView) findViewById(R.id.landscape_view_2);
		landscapeView2.setTag("2");

		DataManager.sharedManager().setIssueContext(this);
		DataManager.sharedManager().prepareDataForCurrentIssue();
		DataManager.sharedManager().trackView("Issue");

		// Each hotspot container gets a back-reference to this activity.
		theLayout = (RelativeLayout) findViewById(R.id.relativee);
		theLayout1 = (RelativeLayout) findViewById(R.id.relativee1);
		theLayout2 = (RelativeLayout) findViewById(R.id.relativee2);

		((RegionsLayout) theLayout).theActivity = this;
		((RegionsLayout) theLayout1).theActivity = this;
		((RegionsLayout) theLayout2).theActivity = this;

		theLayout = (RelativeLayout) findViewById(R.id.relativee);
		((RegionsLayout) theLayout).theActivity = this;

		mCurlView = (CurlView) findViewById(R.id.curl);
		mCurlView.setPageProvider(new PageProvider());
		preferences= PreferenceManager.getDefaultSharedPreferences(this);
		// The stored value is the page list position written by onPageTurn, or -1 when the issue
		// has none. In landscape, SizeChangedObserver later converts it into a spread index.
		int selectedPosition = preferences.getInt(DataManager.sharedManager().currentIssue.issue_id, -1);
		mCurlView.setCurrentIndex(selectedPosition);

		// The observer picks one- or two-page mode from the orientation whenever the curl view's
		// size changes.
		mCurlView.setSizeChangedObserver(new SizeChangedObserver());

		mCurlView.setBackgroundColor(0xFF202830);
		portratiView.curlView = mCurlView;
		landscapeView1.curlView = mCurlView;
		landscapeView2.curlView = mCurlView;

		mCurlView.setEnableTouchPressure(true);
		DataManager.sharedManager().trackView("Issue");

		RelativeLayout support_button = (RelativeLayout) findViewById(R.id.support_button);
		support_button.setOnClickListener(this);

		// show_links is stored as the string "0" or "1"; any value other than "0" counts as on,
		// both here and in onPageTurn.
		String string = DataManager.sharedManager().prefManager.getString("show_links", "0");

		Switch showLinksSwitch = (Switch) findViewById(R.id.show_links_switch);
		if (string.equals("0"))
			showLinksSwitch.setChecked(false);
		else
			showLinksSwitch.setChecked(true);

		// Persists the switch state. apply writes asynchronously, and onPageTurn reads the value
		// the next time hotspots are built.
		showLinksSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				SharedPreferences.Editor editore = DataManager.sharedManager().prefManager.edit();
				editore.putString("show_links", isChecked ? "1" : "0");
				editore.apply();
			}
		});

		// These four buttons share the activity's onClick(View).
		RelativeLayout about_button = (RelativeLayout) findViewById(R.id.about_button);
		about_button.setOnClickListener(this);
		ImageView share_button = (ImageView) findViewById(R.id.share_button);
		share_button.setOnClickListener(this);
		ImageView crop_button = (ImageView) findViewById(R.id.crop_button);
		crop_button.setOnClickListener(this);
		ImageView add_button = (ImageView) findViewById(R.id.add_button);
		add_button.setOnClickListener(this);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;

		// Fullscreen hides the status bar, so the page fills the whole display measured above.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		bars_view = (RelativeLayout) findViewById(R.id.bars_view_over);
		hide_show_bars = (ImageView) findViewById(R.id.show_hide_button);

		// Shows or hides the top and bottom bars. It first clears the hotspots for the current
		// orientation, and onPageTurn rebuilds them when the next curl comes to rest. An open
		// settings panel is also slid away.
		hide_show_bars.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				if (CurlActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
					theLayout.removeAllViews();
				else {
					theLayout1.removeAllViews();
					theLayout2.removeAllViews();
				}
				if(settingsViewCurl.getVisibility() == View.VISIBLE){
					Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
					settingsViewCurl.startAnimation(slideUp);
					settingsViewCurl.setVisibility(View.GONE);
				}

				// When hiding, both animations share one listener, so onAnimationEnd runs twice.
				// Setting GONE twice has no further effect.
				if (bars_view.getVisibility() == View.VISIBLE) {
					AnimationListener animation_listener = new AnimationListener() {

						@Override
						public void onAnimationEnd(Animation animation) {

							bars_view.setVisibility(View.GONE);
							topBarLayout.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}
					};
					// Slides the top bar up by its own height (0 to -1.0 relative to itself),
					// while animation2 slides the bottom bar down by its own height.
					TranslateAnimation animation1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, -1.0f);
					animation1.setDuration(animation_duration);
					TranslateAnimation animation2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 1.0f);
					animation2.setDuration(animation_duration);
					animation1.setAnimationListener(animation_listener);
					animation2.setAnimationListener(animation_listener);
					// The bars are hidden when the slide-out animations end
					topBarLayout.startAnimation(animation1);
					bottomLayout.startAnimation(animation2);
				} else {
					// The bars are made visible first so that the slide-in animations have
					// something to draw.
					bars_view.setVisibility(View.VISIBLE);
					topBarLayout.setVisibility(View.VISIBLE);

					// In landscape the strip scrolls to the spread's left page, at list position
					// index*2-1; spread 3 scrolls to thumbnail 5.
					if (CurlActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
						small_gallery.scrollToPosition(mCurlView.getCurrentIndex());
					else
						small_gallery.scrollToPosition((mCurlView.getCurrentIndex() * 2) - 1);

					RelativeLayout top_view = (RelativeLayout) findViewById(R.id.top_bar_layout);
					RelativeLayout bottom_view = (RelativeLayout) bars_view.findViewById(R.id.bottom_bar_layout);
					// The reverse of the hide animations: each bar slides in from one own height
					// beyond its edge back to 0.
					TranslateAnimation animation1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
							Animation.RELATIVE_TO_SELF, 0.0f);
					animation1.setDuration(animation_duration);

					TranslateAnimation animation2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
							Animation.RELATIVE_TO_SELF, 0.0f);
					animation2.setDuration(animation_duration);
					top_view.startAnimation(animation1);
					bottom_view.startAnimation(animation2);

				}
				// Favourites may have changed while the bars were hidden, so the icon and the
				// thumbnails are refreshed on every toggle.
				updateFavoriteIcon();
				small_gallery.getAdapter().notifyDataSetChanged();
			}
		});

		// A tap on the middle area closes the bars through the same toggle, so the same cleanup
		// and animations run; it does nothing when they are hidden.
		RelativeLayout mid_bars = (RelativeLayout) findViewById(R.id.mid_bar_layout);

		mid_bars.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				if (bars_view.getVisibility() == View.VISIBLE)
					hide_show_bars.performClick();
			}
		});

		firstRun = false;

		// This local screenWidth, from Display.getSize, is the one the scroll listener captures.
		Display display = getWindowManager().getDefaultDisplay();

		Point size = new Point();

		display.getSize(size);
		int screenWidth = size.x;

		// Maps the strip's scroll offset to a 0–100 seek bar, assuming 140dp per thumbnail. With
		// 20 pages at 280px each on a 1080px screen, maxWidth is 5600-1080 = 4520, and an offset
		// of 2260 gives 2260*100/4520 = 50. When all thumbnails fit, maxWidth falls back to the
		// screen width.
		onScrollListener = new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

				super.onScrolled(recyclerView, dx, dy);

				int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, getResources().getDisplayMetrics());
				int maxWidth = DataManager.sharedManager().currentIssue.pages.size() * px - screenWidth;
				if (maxWidth < 0)
					maxWidth = screenWidth;

				int newValue = recyclerView.computeHorizontalScrollOffset() * smallPagerSeekbar.getMax() / maxWidth;

				// The seek listener is detached while progress is set, so this update is not
				// turned back into a strip scroll; it is reattached right after.
				smallPagerSeekbar.setOnSeekBarChangeListener(null);
				smallPagerSeekbar.setProgress(newValue);
				smallPagerSeekbar.setOnSeekBarChangeListener(onSeekBarChangeListener);
			}
		};

		// The three callbacks all run processSeek, so a touch, a drag and a release each
		// reposition the strip.
		onSeekBarChangeListener = new OnSeekBarChangeListener() {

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

			// Maps progress back to a thumbnail position, using the full strip width with no
			// screen subtraction. With 20 pages at 280px, progress 50 gives 5600*50/100 = 2800,
			// and 2800/280 = position 10. The scroll listener is removed around the jump so that
			// it does not rewrite the progress.
			void processSeek(SeekBar seekBar) {

				int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, getResources().getDisplayMetrics());
				int maxWidth = DataManager.sharedManager().currentIssue.pages.size() * px;

				int newValue = seekBar.getProgress() * maxWidth / smallPagerSeekbar.getMax();

				small_gallery.removeOnScrollListener(onScrollListener);
				small_gallery.scrollToPosition(newValue / px);
				small_gallery.addOnScrollListener(onScrollListener);
			}
		};

		// The scroll listener reads smallPagerSeekbar, which is assigned on the next line, before
		// any user scroll can happen.
		small_gallery.addOnScrollListener(onScrollListener);
		smallPagerSeekbar = (SeekBar) findViewById(R.id.seek_bar_horizontal_view);
		// MULTIPLY tints the progress drawable with the submenu title colour.
		smallPagerSeekbar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(getResources().getColor(
				R.color.submenu_title_text), PorterDuff.Mode.MULTIPLY));
		// A maximum of 100 makes progress a percentage, which is what both the scroll listener and
		// processSeek assume.
		smallPagerSeekbar.setMax(100);
		smallPagerSeekbar.setOnSeekBarChangeListener(onSeekBarChangeListener);

		detailsText.setVisibility(View.VISIBLE);

		// selectedPage is still null here, so the unfilled icon is shown.
		updateFavoriteIcon();
	}

	/**
	 * Both listeners are assigned in onCreate, and each one removes and re-adds the other around
	 * its own update.
	 */
	RecyclerView.OnScrollListener onScrollListener;
	SeekBar.OnSeekBarChangeListener onSeekBarChangeListener;

	/**
	 * Takes a page list position from the thumbnail strip. In portrait it is used as the curl
	 * index. In landscape an odd position maps to position/2+1 and an even one to position/2, so 5
	 * becomes 3 and 4 becomes 2; SizeChangedObserver and processRegion use the same rule.
	 */
	public void onSmallGalleryItemClick(int position) {

		selectedPage = DataManager.sharedManager().currentIssue.pages.get(position);
		updateFavoriteIcon();
		imageAdapter.notifyDataSetChanged();

		if (CurlActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			mCurlView.setCurrentIndex(position);
		else {
			if (position % 2 == 1)
				mCurlView.setCurrentIndex(position / 2 + 1);
			else
				mCurlView.setCurrentIndex(position / 2);
		}
	}

	void updateFavoriteIcon() {

		// Shows the filled icon only if selectedPage's page_id is among this issue's favourites;
		// selectedPage is null until the first page has been shown.
		ImageView add_button = (ImageView) findViewById(R.id.add_button);
		// Each call queries the issue's favourites from the database afresh. The ordering does not
		// affect the match, which compares page_id only.
		List<FavoritePages> favoritePagesArrayList =
				new Select().from(FavoritePages.class).where("issue_id = ?", DataManager.sharedManager().currentIssue.issue_id).
						orderBy("page_num ASC").execute();

		boolean found = false;
		for (FavoritePages favoritePages : favoritePagesArrayList) {
			if (selectedPage != null && favoritePages.page_id.equals(selectedPage.page_id)) {
				found = true;
				break;
			}
		}
		if (found) {
			add_button.setImageDrawable(ContextCompat.getDrawable(CurlActivity.this, R.drawable.save_button_fill));
		} else
			add_button.setImageDrawable(ContextCompat.getDrawable(CurlActivity.this, R.drawable.save_button));
	}

	/**
	 * Runs on the UI thread. Once the curl state is nonzero, it hides the static image overlay of
	 * the current mode and releases its bitmap so the curl view shows through. It then calls
	 * onPageTurn, which does work only when the state is 0.
	 */
	public void onPageMovement() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (mCurlView.mViewMode == CurlView.SHOW_ONE_PAGE) {
					if (portratiView.getVisibility() == View.VISIBLE && mCurlView.mCurlState != 0) {
						portratiView.setVisibility(View.GONE);
						portratiView.setImageBitmap(null);
					}
				} else if (mCurlView.mViewMode == CurlView.SHOW_TWO_PAGES) {
					if (landscapeView1.getVisibility() == View.VISIBLE &&
							landscapeView2.getVisibility() == View.VISIBLE && mCurlView.mCurlState != 0) {
						landscapeParent.setVisibility(View.GONE);
						landscapeView1.setVisibility(View.GONE);
						landscapeView1.setImageBitmap(null);
						landscapeView2.setVisibility(View.GONE);
						landscapeView2.setImageBitmap(null);
					}
				}
			}
		});
		onPageTurn();
	}

	/**
	 * Rebuilds the static images and region hotspots for the page or spread at the curl's current
	 * index, then records the selected list position.
	 */
	public void onPageTurn() {

		// This check runs on the calling thread before anything is posted; a nonzero curl state
		// returns at once.
		if (mCurlView.mCurlState != 0)
			return;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// This 0 is what gets highlighted and saved if neither view mode matches.
				int selectedPosition = 0;
				if (mCurlView.mViewMode == CurlView.SHOW_ONE_PAGE && mCurlView.mCurlState == 0) {
					// Old hotspots are cleared first. An index past the page list returns right
					// after, leaving no hotspots and not updating the saved position.
					theLayout.removeAllViews();
					if (mCurlView.getCurrentIndex() >= DataManager.sharedManager().currentIssue.pages.size()) {
						return;
					}
					portratiView.setVisibility(View.VISIBLE);
					landscapeParent.setVisibility(View.INVISIBLE);
					Page thisPage = DataManager.sharedManager().currentIssue.pages.get(mCurlView.getCurrentIndex());
					selectedPage = thisPage;
					selectedPosition = mCurlView.getCurrentIndex();
					DisplayMetrics displayMetrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

					// Page width and height are strings parsed as doubles; a non-numeric value
					// throws NumberFormatException on the UI thread.
					double y = displayMetrics.heightPixels;
					double x = displayMetrics.widthPixels;
					double a = Double.parseDouble(thisPage.width);
					double b = Double.parseDouble(thisPage.height);
					double imgRatio = a / b;
					double maxRatio = x / y;

					// Fit the page into the screen, keeping its aspect ratio
					if (imgRatio != maxRatio) {
						// Example: a 1080x1920 screen (ratio 0.5625) and an 800x1200 page (ratio
						// 0.667). The page is relatively wider, so width fills: the scale is
						// 1080/800 = 1.35, a = 1080, b = 1620, and (1920-1620)/2 = 150px is left
						// above and below.
						if (imgRatio < maxRatio) {
							imgRatio = y / b;
							b = y;
							a = a * imgRatio;
						} else {
							imgRatio = x / a;
							a = x;
							b = b * imgRatio;
						}
					} else {
						b = y;
						a = x;
					}
					// Region position and size are fractions of the page, scaled by the fitted a
					// and b and offset by the centring gap. With the page above, a region at (0.1,
					// 0.2) sized 0.5x0.1 becomes 540x162 at left 108 and top 324+150 = 474. Its
					// tag is the region index plus 100.
					for (int i = 0; i < thisPage.regions.size(); i++) {
						Region region = thisPage.regions.get(i);

						double new_width = region.width*a;
						double new_height = region.height*b;
						double xpos = region.pos_x*a;
						double ypos = region.pos_y*b;
						RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams((int) new_width, (int) new_height);

						params2.setMargins(((int) xpos) + (((int) ((x - a) / 2))), (((int) ((y - b) / 2))) + ((int) ypos), 0, 0);

						MyLinearLayout view_l = new MyLinearLayout(CurlActivity.this);

						view_l.setLayoutParams(params2);
						view_l.setTag(i + 100);
						theLayout.addView(view_l);
					}

					// Every child can be cast to MyLinearLayout, because the layout was cleared
					// and filled with them just above.
					String string = DataManager.sharedManager().prefManager.getString("show_links", "0");
					if (!string.equals("0")) {

						for (int i = 0; i < theLayout.getChildCount(); i++) {
							MyLinearLayout linear = (MyLinearLayout) theLayout.getChildAt(i);
							linear.startTheMostBeautifullAnimation();
						}
					}

					// Portrait image files are 1-based, so curl index 4 loads 5.jpg, the same
					// naming loadBitmap uses. If the file is missing, the view keeps its previous
					// bitmap, which may be null after onPageMovement.
					File image_file_left = new File(getExternalFilesDir(""), DataManager.sharedManager().currentIssue.issue_id +
							"/images" + "/" + (mCurlView.getCurrentIndex()+1) + ".jpg");

					if (image_file_left.exists()) {

						// The image is decoded at the curl view's page bitmap size.
						Bitmap myBitmap_left = Utils.decodeSampledBitmapFromResource(image_file_left, mCurlView.mPageBitmapWidth,
								mCurlView.mPageBitmapHeight);

						RecyclingImageView theImage = (RecyclingImageView) findViewById(R.id.portrait_view);
						theImage.setImageBitmap(myBitmap_left);
					}

				} else if (mCurlView.mViewMode == CurlView.SHOW_TWO_PAGES) {
					theLayout1.removeAllViews();
					theLayout2.removeAllViews();
					// The portrait image is only made INVISIBLE here, so it still takes up layout
					// space.
					portratiView.setVisibility(View.INVISIBLE);

					landscapeParent.setVisibility(View.VISIBLE);
					landscapeView1.setVisibility(View.VISIBLE);
					landscapeView2.setVisibility(View.VISIBLE);
					DisplayMetrics displayMetrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

					// Each page is scaled against the full screen ratio but centred within a
					// half-width slot, which is why the horizontal offset below uses x/2 - a.
					double y = displayMetrics.heightPixels;
					double x = displayMetrics.widthPixels;

					// The left page is at list position index*2-1, so spread 3 uses position 5 and
					// spread 0 has no left page. The right page below is at index*2, position 6
					// for spread 3.
					if ((mCurlView.getCurrentIndex() * 2 - 1) >= 0) {
						Page thisPage = DataManager.sharedManager().currentIssue.pages.get(mCurlView.getCurrentIndex() * 2 - 1);
						selectedPage = thisPage;
						selectedPosition = mCurlView.getCurrentIndex() * 2 - 1;
						double a = Double.parseDouble(thisPage.width);
						double b = Double.parseDouble(thisPage.height);
						double imgRatio = a / b;
						double maxRatio = x / y;

						if (imgRatio != maxRatio) {
							if (imgRatio < maxRatio) {
								imgRatio = y / b;
								b = y;
								a = a * imgRatio;
							} else {
								imgRatio = x / a;
								a = x;
								b = b * imgRatio;
							}
						} else {
							b = y;
							a = x;
						}
						for (int i = 0; i < thisPage.regions.size(); i++) {
							Region region = thisPage.regions.get(i);

							double new_width = region.width * a;
							double new_height = region.height * b;
							double xpos = region.pos_x * a;
							double ypos = region.pos_y * b;
							RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams((int) new_width, (int) new_height);

							params2.setMargins(((int) xpos) + ((int) (((x / 2) - a) / 2)), ((int) ((y - b) / 2)) + ((int) ypos), 0, 0);

							MyLinearLayout view_l = new MyLinearLayout(CurlActivity.this);

							view_l.setLayoutParams(params2);
							view_l.setTag(i + 100);
							theLayout1.addView(view_l);
						}
					}

					// When both pages are present, selectedPage and selectedPosition end up on the
					// right page, because it is assigned last.
					if (mCurlView.getCurrentIndex() < mCurlView.mPageProvider.getPageCount()) {
						Page thisPage = DataManager.sharedManager().currentIssue.pages.get(mCurlView.getCurrentIndex() * 2);
						selectedPage = thisPage;
						selectedPosition = mCurlView.getCurrentIndex() * 2;
						double a = Double.parseDouble(thisPage.width);
						double b = Double.parseDouble(thisPage.height);
						double imgRatio = a / b;
						double maxRatio = x / y;

						if (imgRatio != maxRatio) {
							if (imgRatio < maxRatio) {
								imgRatio = y / b;
								b = y;
								a = a * imgRatio;
							} else {
								imgRatio = x / a;
								a = x;
								b = b * imgRatio;
							}
						} else {
							b = y;
							a = x;
						}
						for (int i = 0; i < thisPage.regions.size(); i++) {
							Region region = thisPage.regions.get(i);
							double new_width = region.width * a;
							double new_height = region.height * b;
							double xpos = region.pos_x * a;
							double ypos = region.pos_y * b;
							RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams((int) new_width, (int) new_height);

							params2.setMargins(((int) xpos) + ((int) (((x / 2) - a) / 2)), ((int) ((y - b) / 2)) + ((int) ypos), 0, 0);

							MyLinearLayout view_l = new MyLinearLayout(CurlActivity.this);

							view_l.setLayoutParams(params2);
							view_l.setTag(i + 100);
							theLayout2.addView(view_l);
						}
					}

					RecyclingImageView imgView_left = (RecyclingImageView) findViewById(R.id.landscape_view_1);
					RecyclingImageView imgView_right = (RecyclingImageView) findViewById(R.id.landscape_view_2);

					imgView_left.setVisibility(View.VISIBLE);
					imgView_right.setVisibility(View.VISIBLE);

					// These files are index*2 and index*2+1, so spread 3 loads 6.jpg and 7.jpg.
					// Both must exist, or neither image is replaced.
					File image_file_left = new File(getExternalFilesDir(""), DataManager.sharedManager().currentIssue.issue_id +
							"/images" + "/" + (mCurlView.getCurrentIndex() * 2) + ".jpg");
					File image_file_right = new File(getExternalFilesDir(""), DataManager.sharedManager().currentIssue.issue_id +
							"/images" + "/" + (mCurlView.getCurrentIndex() * 2 + 1) + ".jpg");

					if (image_file_left.exists() && image_file_right.exists()) {

						Bitmap myBitmap_left = Utils.decodeSampledBitmapFromResource(image_file_left, mCurlView.mPageBitmapWidth,
								mCurlView.mPageBitmapHeight);
						Bitmap myBitmap_right = Utils.decodeSampledBitmapFromResource(image_file_right, mCurlView.mPageBitmapWidth,
								mCurlView.mPageBitmapHeight);

						imgView_left.setImageBitmap(myBitmap_left);
						imgView_right.setImageBitmap(myBitmap_right);
					}

					String string = DataManager.sharedManager().prefManager.getString("show_links", "0");
					if (!string.equals("0")) {

						if (theLayout1 != null) {
							for (int i = 0; i < theLayout1.getChildCount(); i++) {
								MyLinearLayout linear = (MyLinearLayout) theLayout1.getChildAt(i);
								linear.startTheMostBeautifullAnimation();
							}
						}
						if (theLayout2 != null) {
							for (int i = 0; i < theLayout2.getChildCount(); i++) {
								MyLinearLayout linear = (MyLinearLayout) theLayout2.getChildAt(i);
								linear.startTheMostBeautifullAnimation();
							}
						}
					}
				}
				// Highlights the thumbnail and shows the issue name with a 1-based page number;
				// position 5 reads "page: 6".
				if (small_gallery != null) {

					imageAdapter.selectedPosition = selectedPosition;
					imageAdapter.notifyDataSetChanged();

					detailsText.setText(DataManager.sharedManager().currentIssue.name + " , page: " + (selectedPosition + 1));
				}

				// Saved under the issue id, which onCreate reads back to reopen at this position.
				// deleteIssue removes the entry.
				SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(CurlActivity.this);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(DataManager.sharedManager().currentIssue.issue_id, selectedPosition);
				editor.apply();
			}
		});
	}

	/**
	 * reg is the index within the page's regions. In landscape the page is index*2 + plus, so plus
	 * selects the page of the spread. The region is stored on DataManager before any action runs.
	 */
	public void processRegion(int reg, int plus) {

		if (CurlActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			DataManager.sharedManager().currentRegion = DataManager.sharedManager().currentIssue.pages.get(mCurlView.getCurrentIndex()).regions
					.get(reg);
		else
			DataManager.sharedManager().currentRegion = DataManager.sharedManager().currentIssue.pages
					.get(mCurlView.getCurrentIndex() * 2 + plus).regions.get(reg);

		Region region = DataManager.sharedManager().currentRegion;

		// Action "5" jumps to the region's page_num: portrait uses it directly; landscape uses
		// page/2 for even pages and page/2+1 for odd ones, so page 7 becomes spread 4. The
		// hotspots are cleared first, and onPageTurn rebuilds them.
		if (region.action.equals("5")) {
			DataManager.sharedManager().trackEvent("Region", "hit", "JumpToPage", -1);
			int page = Integer.parseInt(region.page_num);
			if (CurlActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				theLayout.removeAllViews();
				mCurlView.setCurrentIndex(page);
			} else {
				theLayout1.removeAllViews();
				theLayout2.removeAllViews();
				if (page % 2 == 0) {
					mCurlView.setCurrentIndex(page / 2);
				} else {
					mCurlView.setCurrentIndex(page / 2 + 1);
				}
			}

		} else if (region.action.equals("6")) {

			// Actions "6" and "3" both open MyArticleView with no extras.
			Intent pushIntent = new Intent(this, MyArticleView.class);
			startActivity(pushIntent);
		} else if (region.action.equals("3")) {
			Intent pushIntent = new Intent(this, MyArticleView.class);
			startActivity(pushIntent);
		} else if (region.action.equals("7")) {
			DataManager.sharedManager().trackEvent("Region", "hit", "OpenURL", -1);
			// Action "7" opens the region's url with whatever app handles ACTION_VIEW for it.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DataManager.sharedManager().currentRegion.url));
			startActivity(browserIntent);
		} else if (region.action.equals("4")) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The menu key toggles the bars through the same click handler and consumes the event.
		if (keyCode == KeyEvent.KEYCODE_MENU) {

			hide_show_bars.performClick();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onPause() {
		super.onPause();
		// This must stay paired with the register call in onResume, because unregistering a
		// receiver that is not registered throws IllegalArgumentException. The receiver's context
		// is cleared first.
		DataManager.sharedManager().networkReceiver.context = null;
		unregisterReceiver(DataManager.sharedManager().networkReceiver);
		// The curl view is paused along with the activity and resumed in onResume.
		mCurlView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Listens for connectivity changes only while the activity is in the foreground, with this
		// activity set as the receiver's context.
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		DataManager.sharedManager().networkReceiver.context = this;
		registerReceiver(DataManager.sharedManager().networkReceiver, filter);
		mCurlView.onResume();
		// Re-reads favourites so the icon and thumbnails match the database on return.
		updateFavoriteIcon();
		imageAdapter.notifyDataSetChanged();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the curl index across a configuration change as a boxed Integer.
		return mCurlView.getCurrentIndex();
	}

	public void hasInternetConnection() {
	}

	public void internetConnectionLost() {

		// A non-cancelable notice with a single OK button that only closes it.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setMessage(getResources().getString(R.string.connection_lost)).setCancelable(false)
				.setNeutralButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	@Override
	public void onClick(View view) {

		// Opens a mail chooser addressed to the publisher. If starting it throws, a dialog reports
		// that no mail client is installed.
		if (view.getId() == R.id.support_button) {

			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { "info@publisher.example" });
			i.putExtra(Intent.EXTRA_SUBJECT, "About");
			i.putExtra(Intent.EXTRA_TEXT, "");

			try {
				startActivity(Intent.createChooser(i, "Send email"));
			} catch (Exception e1) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle("");
				alertDialogBuilder.setMessage(getResources().getString(R.string.no_email_clients_installed)).setCancelable(false)
						.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();

			}
		} else if (view.getId() == R.id.show_links_switch) {

			Switch showLinksSwitch = (Switch) view.findViewById(R.id.show_links_switch);
			SharedPreferences.Editor editore = DataManager.sharedManager().prefManager.edit();

			if (showLinksSwitch.isChecked()) {
				showLinksSwitch.setChecked(false);
				editore.putString("show_links", "0");
			} else {
				showLinksSwitch.setChecked(true);
				editore.putString("show_links", "1");
			}
			editore.apply();
		} else if (view.getId() == R.id.about_button) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { "info@publisher.example" });
			i.putExtra(Intent.EXTRA_SUBJECT, "About");
			i.putExtra(Intent.EXTRA_TEXT, "");

			try {
				startActivity(Intent.createChooser(i, "Send email"));
			} catch (Exception e1) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle("");
				alertDialogBuilder.setMessage(getResources().getString(R.string.no_email_clients_installed)).setCancelable(false)
						.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();

			}
		} else if (view.getId() == R.id.share_button) {
			// Shares the selected page's pdfPath as plain text.
			String share_text = selectedPage.pdfPath;
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, share_text);
			startActivity(Intent.createChooser(shareIntent, "Share via"));

		} else if (view.getId() == R.id.crop_button) {

				// The selected page's list position, as the curl index counts spreads in landscape.
				Uri uri = Uri.fromFile(new File(getExternalFilesDir(""), DataManager.sharedManager().currentIssue.issue_id + "/images/" +
						(imageAdapter.selectedPosition + 1) + ".jpg"));

			// cropped.jpg in the external files root receives each new crop. asSquare fixes a 1:1
			// aspect ratio, and the result comes back in onActivityResult under Crop.REQUEST_CROP.
			uri_output = Uri.fromFile(new File(getExternalFilesDir(""),"cropped.jpg"));
			Crop.of(uri,uri_output).asSquare().start(this);

		} else if (view.getId() == R.id.add_button) {

			try {
				Page page = DataManager.sharedManager().currentIssue.pages.get(imageAdapter.selectedPosition);
				// All favourites across all issues are loaded, and the match is by page_id alone.
				List<FavoritePages> favoritePagesList = new Select().from(FavoritePages.class).execute();
				FavoritePages favoritePages = new FavoritePages();
				favoritePages.page_id = page.page_id;
				favoritePages.image_url = page.image_url;
				favoritePages.date_modified = page.date_modified;
				favoritePages.hd = page.hd;
				favoritePages.height = page.height;
				favoritePages.page_name = page.page_name;
				favoritePages.page_num = Integer.parseInt(page.page_num);
				favoritePages.pdfPath = page.pdfPath;
				favoritePages.issue_id = DataManager.sharedManager().currentIssue.issue_id;

				boolean isFound = false;
				FavoritePages favoritePagesFound = new FavoritePages();

				for (int a = 0; a < favoritePagesList.size(); a++) {
					FavoritePages savedPage = favoritePagesList.get(a);
					if (savedPage.page_id.equals(page.page_id)) {
						isFound = true;
						favoritePagesFound = savedPage;
						break;
					}
				}
				// Removing a favourite deletes the image copy if present and then the row.
				if (isFound) {
					String favoriteFilePath = "favoritePages/" + favoritePages.page_id;
					File favoriteFile = new File(getExternalFilesDir(""), favoriteFilePath);
					if (favoriteFile.exists()) {
						favoriteFile.delete();
					}
					favoritePagesFound.delete();
				} else {
					// The source image is named by selectedPage.page_num. The row is saved only
					// after a successful copy, so a failed copy, for example into a missing
					// favoritePages directory, throws before save and leaves no row.
					String path = DataManager.sharedManager().currentIssue.issue_id + "/images" + "/" + selectedPage.page_num + ".jpg";
					File image_file = new File(getExternalFilesDir(""), path);
					if (image_file.isFile()) {
						String favoriteFilePath = "favoritePages/" + favoritePages.page_id;
						File favoriteFile = new File(getExternalFilesDir(""), favoriteFilePath);
						copy(image_file, favoriteFile);
						favoritePages.save();
					}
				}
			} catch (Exception e1) {
				// Any failure is only printed, and the icon and thumbnails are refreshed
				// regardless.
				e1.printStackTrace();
			}
			updateFavoriteIcon();
			imageAdapter.notifyDataSetChanged();
		}
	}

	public void copy(File src, File dst) throws Exception {
		// FileOutputStream truncates dst, so an existing favourite copy is overwritten. The whole
		// file is sent with one transferTo call from offset 0; both streams close on a failure too.
		try (FileInputStream inStream = new FileInputStream(src);
			 FileOutputStream outStream = new FileOutputStream(dst)) {

			FileChannel inChannel = inStream.getChannel();
			FileChannel outChannel = outStream.getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a successful crop leads to sharing the cropped image.
		if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK) {

			Intent emailIntent=new Intent(Intent.ACTION_SEND);
			emailIntent.setType("image/*");
			emailIntent.putExtra(Intent.EXTRA_DONT_KILL_APP,  true);
			try {
				Intent viewIntent = new Intent();
				viewIntent.setAction(Intent.ACTION_VIEW);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					File file = new File(Crop.getOutput(data).getPath());
					Uri contentUri = FileProvider.getUriForFile(CurlActivity.this,
							"com.your.package"+".fileProvider",
							file);
					emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
				} else {
					emailIntent.putExtra(Intent.EXTRA_STREAM, Crop.getOutput(data));
				}
				startActivity(Intent.createChooser(emailIntent, "Send email..."));
			} catch (Exception e) {
				Toast.makeText(Cache.getContext(), "No activity found to open this attachment.", Toast.LENGTH_LONG).show();
			}
		}
		if (requestCode == 212 && data != null) {
			data.getExtras();

			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { "info@publisher.example" });
			i.putExtra(Intent.EXTRA_SUBJECT, "About");
			i.putExtra(Intent.EXTRA_TEXT, "");
		}

		// The superclass still receives every result, after the handling above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Supplies CurlView with its page count and textures, switching on orientation. For
	 * number_pages 21, portrait reports 20 pages and landscape reports 10 spreads.
	 */
	private class PageProvider implements CurlView.PageProvider {

		@Override
		public int getPageCount() {

			int number_of_pages = 0;

			if (CurlActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				number_of_pages = Integer.parseInt(DataManager.sharedManager().currentIssue.number_pages) - 1;
			else
				number_of_pages = Integer.parseInt(DataManager.sharedManager().currentIssue.number_pages) / 2;

			return number_of_pages;
		}

		/**
		 * Renders file index+1 into a white ARGB bitmap of the requested size, decoding it at 80%
		 * of that size. Margin and border are zero, so the image is fitted to the full bitmap. For
		 * a 1000x1400 target and an 800x1000 image, width fills: height 1250, top (1400-1250)/2 =
		 * 75, rect (0,75,1000,1325).
		 */
		private Bitmap loadBitmap(int width, int height, int index) {

			Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			b.eraseColor(Color.WHITE);
			Canvas c = new Canvas(b);
			File image_file = new File(getExternalFilesDir(""), DataManager.sharedManager().currentIssue.issue_id +
					"/images" + "/" + (index+1) + ".jpg");

			Bitmap myBitmap = Utils.decodeSampledBitmapFromResource(image_file,(int)(width*0.8),(int)(height*0.8));
			Drawable d = new BitmapDrawable(CurlActivity.this.getResources(), myBitmap);

			int margin = 0;
			int border = 0;
			Rect r = new Rect(margin, margin, width - margin, height - margin);

			int imageWidth = r.width() - (border * 2);
			// If the scaled height overflows, height fills instead and the width is derived from
			// it.
			int imageHeight = imageWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth();
			if (imageHeight > r.height() - (border * 2)) {
				imageHeight = r.height() - (border * 2);
				imageWidth = imageHeight * d.getIntrinsicWidth() / d.getIntrinsicHeight();
			}

			r.left += ((r.width() - imageWidth) / 2) - border;
			r.right = r.left + imageWidth + border + border;
			r.top += ((r.height() - imageHeight) / 2) - border;
			r.bottom = r.top + imageHeight + border + border;

			// With a zero border, this grey rectangle has exactly the image's bounds, so the image
			// covers it completely.
			Paint p = new Paint();
			p.setColor(0xFFC0C0C0);
			c.drawRect(r, p);
			r.left += border;
			r.right -= border;
			r.top += border;
			r.bottom -= border;

			d.setBounds(r);
			d.draw(c);

			return b;
		}

		/**
		 * Portrait gives each page its image on the front and plain white on the back. Landscape
		 * puts index*2 on the front and index*2+1 on the back; through loadBitmap's +1, spread 3
		 * uses 7.jpg and 8.jpg.
		 */
		@Override
		public void updatePage(CurlPage page, int width, int height, int index) {

			Bitmap front, back;

			if (CurlActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				front = loadBitmap(width, height, index);
				page.setTexture(front, CurlPage.SIDE_FRONT);
				page.setColor(Color.WHITE, CurlPage.SIDE_BACK);
			} else {
				front = loadBitmap(width, height, index * 2);
				back = loadBitmap(width, height, index * 2 + 1);
				page.setTexture(front, CurlPage.SIDE_FRONT);
				page.setTexture(back, CurlPage.SIDE_BACK);
			}
		}
	}

	/**
	 * On landscape it switches to two pages, hides and clears the portrait image, and converts the
	 * page index into a spread: even indexes halve and odd ones become index/2+1, so 5 becomes 3
	 * and 4 becomes 2, while 0 stays 0. On portrait it switches to one page and re-applies the
	 * current index unchanged.
	 */
	private class SizeChangedObserver implements CurlView.SizeChangedObserver {

		@Override
		public void onSizeChanged(int w, int h) {

			if (CurlActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mCurlView.setViewMode(CurlView.SHOW_TWO_PAGES);
				landscapeParent.setVisibility(View.VISIBLE);
				portratiView.setVisibility(View.GONE);
				portratiView.setImageBitmap(null);

				if (mCurlView.getCurrentIndex() != 0) {
					if (mCurlView.getCurrentIndex() % 2 == 0) {
						mCurlView.setCurrentIndex(mCurlView.getCurrentIndex() / 2);
					} else {
						mCurlView.setCurrentIndex(mCurlView.getCurrentIndex() / 2 + 1);

					}

				}
			} else {
				mCurlView.setViewMode(CurlView.SHOW_ONE_PAGE);

				if (mCurlView.getCurrentIndex() != 0) {

					mCurlView.setCurrentIndex(mCurlView.getCurrentIndex());
				}
			}
		}
	}

	/**
	 * Asks before deleting an issue's downloaded files. On Yes it tracks the event, deletes the
	 * directory named by the issue id and drops the saved position. It then shows a 3-second
	 * progress dialog and finishes the activity from the UI thread.
	 */
	public void deleteIssue(Issue issue) {

		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(getResources().getString(R.string.confirm_delete));
		dialog.setMessage(getResources().getString(R.string.permanently_remove_this_saved_issue));
		dialog.setCancelable(false);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {


				DataManager.sharedManager().trackEvent("Issue", "delete", issue.pub_date, -1);
				try {
					// The directory is the same issue_id folder under which the page images were
					// read.
					File issueDir = new File(getExternalFilesDir(""), "" + issue.issue_id);
					DataManager.sharedManager().deleteFiles(issueDir.getPath());
					// Only this issue's saved position goes with it.
					preferences.edit().remove(issue.issue_id).apply();
					dialog.dismiss();

					final ProgressDialog dialog = ProgressDialog.show(CurlActivity.this,
							"Deleting...", "Please wait", true);
					dialog.setCancelable(false);
					// The Timer runs its task once after 3000 ms on its own thread. cancel ends
					// that thread, and finish is posted back to the UI thread.
					Timer time = new Timer();
					time.schedule(new TimerTask() {

						@Override
						public void run() {

							dialog.dismiss();
							time.cancel();
							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									finish();
								}
							});
						}
					}, 3000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Cancel only closes the dialog, and nothing is deleted.
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}
