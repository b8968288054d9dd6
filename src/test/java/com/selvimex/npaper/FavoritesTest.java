/*
 * Robolectric tests of FavoritePageActivity, each run against a fresh news server. setUp saves
 * three pages of issue 101 out of order and opens the store's favourites tab. It then taps the
 * issue's first thumbnail and moves to the new screen with next, which pauses the store. The tests
 * drive the thumbnail strip, the delete dialogs, the crop and share intents, the settings panel
 * and the back button. The small helpers read the details text, the strip and the saved database
 * rows, and delete presses the delete button and then a dialog button.
 */
package com.selvimex.npaper;

import static com.selvimex.npaper.AppHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.selvimex.npaper.adapters.RecyclerViewFavoriteAdapter;
import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.data_manager.FavoritePages;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    FavoritePageActivity f;

    /** Saves pages 3, 1 and 2 of issue 101, then opens them from the store's favourites tab. */
    @Before
    public void setUp() throws Exception {
        startServer();
        IssueTableActivity store = openStore();
        // Saving in the order 3, 1, 2 means the page order asserted later must come from sorting,
        // not from insertion order.
        for (int page : new int[]{3, 1, 2}) savePage(store, "101", page);
        store.findViewById(R.id.my_favorites_button).performClick();
        // getView builds a fresh cell from the adapter rather than finding one on screen. The
        // first child of its horizontal_layout is then clicked to open the saved pages.
        View cell = store.issues_table.getAdapter().getView(0, null, store.issues_table);
        ((LinearLayout) cell.findViewById(R.id.horizontal_layout)).getChildAt(0).performClick();
        f = next(store, FavoritePageActivity.class);
        // Runs the new screen's posted work and animations before the tests read it.
        idle(100);
    }

    @After
    public void tearDown() {
        stopServer();
    }

    private String details() {
        return ((TextView) f.findViewById(R.id.details_text_view)).getText().toString();
    }

    private RecyclerView strip() {
        return f.findViewById(R.id.small_pager);
    }

    private List<FavoritePages> saved() {
        return new Select().from(FavoritePages.class).execute();
    }

    /**
     * which is an AlertDialog button constant. The row counts in the tests show that
     * BUTTON_NEUTRAL leaves the page and BUTTON_POSITIVE deletes it.
     */
    private void delete(int which) {
        f.findViewById(R.id.delete_button_favorite).performClick();
        clickDialog(which);
        idle(100);
    }

    @Test
    public void opensWithTheSavedPagesInPageOrder() {
        // Page 1 is shown first even though page 3 was saved first, so the strip is ordered by
        // page number.
        assertEquals("The Harbour Herald , page: 1", details());
        assertEquals(3, strip().getAdapter().getItemCount());
        // Position 1 shows page 2, which confirms the order 1, 2, 3. Position 0, the initial
        // selection, carries the marker.
        assertEquals("2", ((TextView) strip().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.number_page)).getText().toString());
        assertEquals(View.VISIBLE, strip().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.favorite_image).getVisibility());
    }

    @Test
    public void tappingAThumbnailSelectsIt() {
        // After tapping position 2, the details show page 3, selectedPosition is 2, and only that
        // cell keeps the marker.
        strip().findViewHolderForAdapterPosition(2).itemView.performClick();
        idle(100);
        assertEquals("The Harbour Herald , page: 3", details());
        assertEquals(2, ((RecyclerViewFavoriteAdapter) strip().getAdapter()).selectedPosition);
        assertEquals(View.VISIBLE, strip().findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.favorite_image).getVisibility());
        assertEquals(View.GONE, strip().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.favorite_image).getVisibility());
    }

    @Test
    public void deleteOneKeepsThePositionClampedAndTheLastClosesTheScreen() {
        // Trace: select position 2 (page 3). Neutral keeps 3 rows. Positive deletes page 3 and its
        // file 1013, and with two pages left the details move to page 2, the new last one.
        // Selecting position 0 (page 1) and deleting it leaves page 2 shown. Deleting that last
        // page empties the table and finishes the screen.
        f.onSmallGalleryItemClick(2);
        delete(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(3, saved().size());
        delete(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, saved().size());
        assertFalse(new File(f.getExternalFilesDir(""), "favoritePages/1013").exists());
        assertEquals("The Harbour Herald , page: 2", details());
        f.onSmallGalleryItemClick(0);
        delete(AlertDialog.BUTTON_POSITIVE);
        assertEquals("The Harbour Herald , page: 2", details());
        delete(AlertDialog.BUTTON_POSITIVE);
        assertTrue(saved().isEmpty());
        assertTrue(f.isFinishing());
    }

    @Test
    public void deleteAllAfterYesOnly() {
        // Neutral here must leave every row. Only Positive clears them.
        f.findViewById(R.id.delete_all_button).performClick();
        clickDialog(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(3, saved().size());
        f.findViewById(R.id.delete_all_button).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(saved().isEmpty());
        // Delete all also empties the favoritePages folder, not just the table.
        assertEquals(0, new File(f.getExternalFilesDir(""), "favoritePages").list().length);
        assertTrue(f.isFinishing());
    }

    @Test
    public void cropAndShareTheSelectedPage() {
        // Position 1 is page 2. The crop source is therefore its file 1012, and the shared text is
        // the pdfPath that savePage gave page 2.
        f.onSmallGalleryItemClick(1);
        f.findViewById(R.id.crop_button_favorite).performClick();
        Intent crop = shadowOf(f).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertTrue(crop.getData().getPath().endsWith("favoritePages/1012"));
        assertTrue(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath().endsWith("cropped.jpg"));
        f.findViewById(R.id.share_button_favorite).performClick();
        assertEquals("https://npaper.example/101/page-2.pdf", chosen(f).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsPanelOpensClosesAndItsRowsWork() {
        View panel = f.findViewById(R.id.settings_view_layout);
        // Each of the three close controls is tried in turn. idle(1000) lets the closing animation
        // end before the visibility is checked.
        for (int close : new int[]{R.id.settings_button_image_view_favorite, R.id.cancel_menu_button, R.id.settings_view_layout_background}) {
            f.findViewById(R.id.settings_button_image_view_favorite).performClick();
            assertEquals(View.VISIBLE, panel.getVisibility());
            f.findViewById(close).performClick();
            idle(1000);
            assertEquals(View.GONE, panel.getVisibility());
        }
        // opened, the switch shows the stored "1"
        f.findViewById(R.id.settings_button_image_view_favorite).performClick();
        assertTrue(((Switch) f.findViewById(R.id.show_links_switch)).isChecked());
        // Each tap toggles the stored show_links value, from 1 to 0 and back.
        f.findViewById(R.id.show_links_button).performClick();
        assertEquals("0", DataManager.sharedManager().prefManager.getString("show_links", ""));
        f.findViewById(R.id.show_links_button).performClick();
        assertEquals("1", DataManager.sharedManager().prefManager.getString("show_links", ""));
        // Both rows start a chooser, and chosen unwraps the intent inside it.
        f.findViewById(R.id.about_button).performClick();
        assertEquals("support@mail.example", chosen(f).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        f.findViewById(R.id.support_button).performClick();
        assertEquals("message/rfc822", chosen(f).getType());
    }

    @Test
    public void backClosesTheScreen() {
        // The back button finishes the screen without a dialog.
        f.findViewById(R.id.back_button_favorite).performClick();
        assertTrue(f.isFinishing());
    }
}
