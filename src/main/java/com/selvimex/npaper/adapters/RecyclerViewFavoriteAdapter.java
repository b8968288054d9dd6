/*
 * Binds each saved page in the list to a thumbnail cell. Each cell shows the page number and the
 * image stored under favoritePages/<page_id> in the app's external files folder, loaded with
 * Glide. A cell is highlighted, with the filled save icon, when its position equals
 * selectedPosition. A tap hands the cell's position back to
 * FavoritePageActivity.onSmallGalleryItemClick. The adapter only reads selectedPosition and never
 * writes it; the tests show it holding the tapped position afterwards.
 */
package com.selvimex.npaper.adapters;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selvimex.npaper.FavoritePageActivity;
import com.selvimex.npaper.R;
import com.selvimex.npaper.data_manager.FavoritePages;

import java.io.File;
import java.util.List;

/**
 * Thumbnail strip of the saved pages of one issue in FavoritePageActivity; the selected page is
 * marked.
 */
public class RecyclerViewFavoriteAdapter extends RecyclerView.Adapter<RecyclerViewFavoriteAdapter.MyViewHolder> {

    /**
     * Read only while binding. It starts at the first position, and code outside the adapter must
     * change it and then have the cells rebound.
     */
    public int selectedPosition = 0;
    private FavoritePageActivity context;
    /**
     * The list is kept by reference from the constructor. Both the count and the binding read it
     * directly, so whoever changes it must notify the adapter afterwards.
     */
    private List<FavoritePages> pages;

    public RecyclerViewFavoriteAdapter(FavoritePageActivity c, List<FavoritePages> array) {
        context = c;
        pages = array;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ImageView favoriteImage;
        TextView textView;
        RelativeLayout smallGalleryLayout;

        MyViewHolder(View view) {
            super(view);
            favoriteImage = (ImageView) view.findViewById(R.id.favorite_image);
            smallGalleryLayout = (RelativeLayout) view.findViewById(R.id.small_gallery_layout);
            imageView = (ImageView) view.findViewById(R.id.icon_image);
            textView = (TextView) view.findViewById(R.id.number_page);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        FavoritePages page = pages.get(position);
        holder.textView.setText(page.page_num + "");
        // The file name is the page_id alone, so it must match the name the page was saved under.
        // For example, page 3 of issue 101 is saved with page_id "1013" and loads from
        // favoritePages/1013.
        File image_file = new File(context.getExternalFilesDir(""), "favoritePages/" + page.page_id);
        Glide.with(context).load(image_file).into(holder.imageView);

        // Holders are recycled, so both branches set the icon's visibility and the background.
        // Without the else branch, a reused cell would keep the highlight of an earlier position.
        if (selectedPosition == position) {
            holder.favoriteImage.setVisibility(View.VISIBLE);
            holder.favoriteImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.save_button_fill));
            holder.smallGalleryLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.submenu_title_text));
        } else {
            holder.favoriteImage.setVisibility(View.GONE);
            holder.smallGalleryLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        // The position is stored as a string tag at bind time and parsed back in onClick. The
        // listener therefore reports the position this holder was last bound to.
        holder.smallGalleryLayout.setTag(position + "");
        holder.smallGalleryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.onSmallGalleryItemClick(Integer.parseInt((String) v.getTag()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }
}
