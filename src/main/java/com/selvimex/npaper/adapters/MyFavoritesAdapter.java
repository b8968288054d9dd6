/*
 * Lists issues that have favorite pages, one cell per Issue, showing its name and a horizontal
 * strip of saved page images. Each cell queries the FavoritePages rows for its issue and loads
 * each image from "favoritePages/<page_id>" under external files, the folder SplashActivity
 * creates. An empty list yields one placeholder row with a no-favourites message. Tapping any
 * thumbnail sets DataManager's currentIssue to that thumbnail's issue and asks the activity to
 * show its favorite details.
 */
package com.selvimex.npaper.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.bumptech.glide.Glide;
import com.selvimex.npaper.IssueTableActivity;
import com.selvimex.npaper.R;
import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.data_manager.FavoritePages;
import com.selvimex.npaper.data_manager.Issue;

import java.io.File;
import java.util.List;

public class MyFavoritesAdapter extends BaseAdapter implements View.OnClickListener {

	public int selectedPosition;
	private LayoutInflater inflater;
	private IssueTableActivity context;
	private List<Issue> issuesFavoriteArray;

	public MyFavoritesAdapter(IssueTableActivity c, List<Issue> array) {
		context = c;
		inflater = LayoutInflater.from(c);
		issuesFavoriteArray = array;

		selectedPosition = 0;
	}

	public int getCount() {
		// Reporting one row for an empty list keeps the placeholder visible, and getView checks
		// the same condition before indexing.
		if (issuesFavoriteArray.size() == 0)
			return 1;
		else
			return issuesFavoriteArray.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		if (issuesFavoriteArray.size() == 0) {
			View v = inflater.inflate(R.layout.cell_issue_empty, null);

			TextView textView = (TextView) v.findViewById(R.id.issue_title_view);
			textView.setText(context.getString(R.string.sorry_there_are_no_favourite_pages_to_display));

			return v;
		} else {
			View v = inflater.inflate(R.layout.cell_issue_favorites, null);
			Issue issue = issuesFavoriteArray.get(position);

			TextView favoriteIssueText = (TextView) v.findViewById(R.id.issue_title_text);

			// Ascending order lays the thumbnails out left to right by page number, for example
			// pages 2, 7, 12.
			List<FavoritePages> favoritePagesArrayList = new Select().from(FavoritePages.class).where("issue_id = ?", issue.issue_id).orderBy("page_num ASC").execute();

			LinearLayout horizontalLayout = (LinearLayout) v.findViewById(R.id.horizontal_layout);
			horizontalLayout.removeAllViews();

			for (int i = 0; i < favoritePagesArrayList.size(); i++) {
				FavoritePages favoritePages = favoritePagesArrayList.get(i);

				View v2 = inflater.inflate(R.layout.horizontal_scroll_view_items, null);
				ImageView horizontalLayoutImage = (ImageView) v2.findViewById(R.id.event_image_1);

				// The file name is the bare page_id with no extension added.
				String filePath = "favoritePages/" + favoritePages.page_id;
				File favoriteDirectory = new File(context.getExternalFilesDir(""), filePath);
				Glide.with(context).load(favoriteDirectory).into(horizontalLayoutImage);

				horizontalLayout.addView(v2);
				// Every thumbnail in a cell carries the same Issue tag. A tap records only the
				// issue, not which page was touched.
				v2.setTag(issue);

				v2.setOnClickListener(this);
			}
			favoriteIssueText.setText(issue.name);

			return v;
		}
	}

	@Override
	public void onClick(View view) {

		Issue issue = (Issue) view.getTag();
		DataManager.sharedManager().currentIssue = issue;
		context.viewIssueFavoriteDetails();
	}
}
