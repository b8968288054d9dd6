/*
 * Lists issues in IssueTableActivity, one cell per Issue, with the cover loaded by Glide. An empty
 * list still yields one row, a placeholder cell styled with the shared app font. Issues for which
 * isDownloaded returns true show the read label. Tapping a cell puts its Issue into DataManager's
 * currentIssue and asks the activity to show its details.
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
import com.selvimex.npaper.data_manager.Issue;

import java.util.List;

public class IssuesAdapter extends BaseAdapter implements View.OnClickListener {

	private LayoutInflater inflater;
	private IssueTableActivity context;
	private List<Issue> issues;

	public IssuesAdapter(IssueTableActivity c, List<Issue> array) {
		inflater = LayoutInflater.from(c);
		context = c;
		issues = array;
	}

	public int getCount() {
		// Reporting one row for an empty list keeps the placeholder visible. getView tests the
		// same condition, so position 0 never indexes the empty list.
		if (issues.size() == 0)
			return 1;
		else
			return issues.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		if (issues.size() == 0) {
			View v = inflater.inflate(R.layout.cell_issue_empty, null);
			TextView textView = (TextView) v.findViewById(R.id.issue_title_view);
			textView.setTypeface(DataManager.sharedManager().appFont);

			return v;
		} else {
			Issue issue = issues.get(position);

			View v = inflater.inflate(R.layout.cell_issue, null);
			ImageView event_image = (ImageView) v.findViewById(R.id.event_image);
			TextView readTextView = (TextView) v.findViewById(R.id.read_text_view);

			if(issue.isDownloaded(issue)) {
				readTextView.setVisibility(View.VISIBLE);
				readTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});
			} else
				readTextView.setVisibility(View.GONE);

			v.setOnClickListener(this);
			// The Issue is stored as the tag so that the single shared onClick below can tell
			// which cell was tapped.
			v.setTag(issue);

			event_image.setImageBitmap(null);
			Glide.with(context).load(issue.bigthumb).into(event_image);

			return v;
		}
	}

	@Override
	public void onClick(View view) {
		Issue issue = (Issue) view.getTag();
		DataManager.sharedManager().currentIssue = issue;
		context.viewIssueDetails();
	}
}
