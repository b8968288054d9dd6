/*
 * Feeds a horizontal RecyclerView of page thumbnails for DataManager's currentIssue inside
 * CurlActivity. The item count and page data come from currentIssue.pages, and each image is read
 * from "<issue_id>/images/<n>.jpg" under external files. The selected position plays a scale-up
 * animation. A tap reports the page to CurlActivity, stores it as selectedPosition and rebinds all
 * items so the highlight moves. A favorite marker appears when the page's id is among the
 * FavoritePages rows for the issue.
 */
package com.selvimex.npaper.adapters;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.bumptech.glide.Glide;
import com.selvimex.npaper.R;
import com.selvimex.npaper.curl.CurlActivity;
import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.data_manager.FavoritePages;
import com.selvimex.npaper.data_manager.Page;

import java.io.File;
import java.util.List;

public class HorizontalImageAdapter extends RecyclerView.Adapter<HorizontalImageAdapter.MyViewHolder> {

    public Page selectedPage;
    /**
     * Zero-based position of the highlighted thumbnail. It starts at the first page and changes on
     * taps; it is public, so other code may read or set it.
     */
    public int selectedPosition = 0;
    private CurlActivity context;

    public HorizontalImageAdapter(CurlActivity c) {
        context = c;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ImageView favoriteImage;
        TextView textView;
        RelativeLayout numberPageLayout;
        RelativeLayout smallGalleryLayout;

        MyViewHolder(View view) {
            super(view);

            favoriteImage = (ImageView) view.findViewById(R.id.favorite_image);
            smallGalleryLayout = (RelativeLayout) view.findViewById(R.id.small_gallery_layout);
            imageView = (ImageView) view.findViewById(R.id.icon_image);
            textView = (TextView) view.findViewById(R.id.number_page);
            numberPageLayout = (RelativeLayout) view.findViewById(R.id.number_page_layout);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // Labels are one-based: position 0 shows "1".
        holder.textView.setText(position + 1 + "");
        // Image files are one-based too: position 2 loads "<issue_id>/images/3.jpg".
        File image_file = new File(context.getExternalFilesDir(""), DataManager.sharedManager().currentIssue.issue_id + "/images/" + (position + 1) + ".jpg");

        // Only the selected item animates. Each tap calls notifyDataSetChanged, so the selected
        // holder is bound again and its animation starts over.
        if (selectedPosition == position) {
            final Animation myAnim = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.scale_up);
            holder.smallGalleryLayout.startAnimation(myAnim);

            myAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    animation.setBackgroundColor(Color.TRANSPARENT);
                    holder.smallGalleryLayout.setOnClickListener(null);
                    holder.smallGalleryLayout.performClick();

                    animation.setFillAfter(true);
                    animation.isFillEnabled();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        // The background is reset on every bind because holders are recycled between positions.
        holder.smallGalleryLayout.setBackgroundColor(Color.TRANSPARENT);

        Glide.with(context).load(image_file).into(holder.imageView);

        // The position is kept as a string tag and parsed back in the click handler, so one
        // listener body serves every item.
        holder.smallGalleryLayout.setTag(position + "");
        holder.smallGalleryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = Integer.parseInt((String) v.getTag());

                // CurlActivity is told about the page before selectedPosition changes and the list
                // is rebound.
                context.onSmallGalleryItemClick(position);
                selectedPosition = position;
                // Rebinds every item, so both the old and new selection redraw, along with every
                // favorite marker.
                notifyDataSetChanged();
            }
        });

        Page page = DataManager.sharedManager().currentIssue.pages.get(position);
        // One database query runs per bound item. It loads all favorites of the issue and scans
        // them for this page's page_id; only presence matters, so the sort order does not change
        // the outcome.
        List<FavoritePages> favoritePagesArrayList = new Select().from(FavoritePages.class).where("issue_id = ?", DataManager.sharedManager().currentIssue.issue_id).orderBy("page_num DESC").execute();

        boolean found = false;

        for (FavoritePages favoritePages : favoritePagesArrayList) {

            if (favoritePages.page_id.equals(page.page_id)) {
                found = true;
                break;
            }
        }

        // The marker is set to GONE in the other branch, so a recycled holder never keeps a marker
        // from a previous page.
        if (found) {
            holder.favoriteImage.setVisibility(View.VISIBLE);
            holder.favoriteImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.save_button_fill));
        } else
            holder.favoriteImage.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return DataManager.sharedManager().currentIssue.pages.size();
    }
}
