/*
 * Shows the video list that DataManager shares. The list is read afresh on every call instead of
 * being copied, so after videosArray changes, a redraw shows the new list. A null or empty list
 * yields one row holding the empty-issue cell in the app font. Otherwise each row shows a video's
 * title and its thumbnail loaded by Glide.
 */
package com.selvimex.npaper.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selvimex.npaper.IssueTableActivity;
import com.selvimex.npaper.R;
import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.data_manager.Video;

import java.util.List;

/**
 * One row per video of DataManager.videosArray; a null or empty list shows the placeholder cell.
 */
public class VideosAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private IssueTableActivity context;

	public VideosAdapter(IssueTableActivity c) {
		inflater = LayoutInflater.from(c);
		context = c;
	}

	private List<Video> videos() {
		return DataManager.sharedManager().videosArray;
	}

	public int getCount() {
		// Returns one rather than zero so the placeholder cell gets a row. getView tests the same
		// condition, so the two checks must change together.
		if (videos() == null || videos().size() == 0)
			return 1;
		else
			return videos().size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (videos() == null || videos().size() == 0) {
			View v = inflater.inflate(R.layout.cell_issue_empty, null);
			TextView textView = (TextView) v.findViewById(R.id.issue_title_view);
			textView.setTypeface(DataManager.sharedManager().appFont);
			return v;
		} else {
			// The position is in range here because, for a non-empty list, getCount returned the
			// list's size.
			Video video = videos().get(position);
			View v = inflater.inflate(R.layout.search_article_item, null);
			((TextView) v.findViewById(R.id.issue_title_text)).setText(video.title);
			Glide.with(context).load(video.thumbnail).into((ImageView) v.findViewById(R.id.issue_image_view));
			return v;
		}
	}
}
