/*
 * Builds the search results list, with one row per entry of DataManager's tempSearchResults. Each
 * row gathers every page hit in searchResultsList that has the same issue_id. The Issue is looked
 * up in the ActiveAndroid table for the cover, name and date, and then a block is added per
 * matching page with its snippets, along with a total count. Tapping a snippet makes it
 * currentSnippet and its issue currentIssue. If the issue's files are complete on disk, the tap
 * opens CurlActivity at the snippet's page. If not, the tap removes the folder and opens
 * SearchPageActivity, which shows the page image from its server address.
 */
package com.selvimex.npaper.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.bumptech.glide.Glide;
import com.selvimex.npaper.R;
import com.selvimex.npaper.SearchPageActivity;
import com.selvimex.npaper.curl.CurlActivity;
import com.selvimex.npaper.data_manager.ArticleSearch;
import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.data_manager.Issue;
import com.selvimex.npaper.data_manager.SearchResults;

import java.io.File;

public class IssueSearchAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;

	public IssueSearchAdapter(Context c) {
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = c;
	}

	public int getCount() {
		// Rows come from tempSearchResults, while the page hits shown inside them come from
		// searchResultsList; both are shared lists in DataManager.
		return DataManager.sharedManager().tempSearchResults.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final SearchResults searchResults = DataManager.sharedManager().tempSearchResults.get(position);

		// convertView is ignored, so every call inflates and fills a fresh row.
		View v = inflater.inflate(R.layout.search_article_item, null);
		ImageView issueImageView = (ImageView) v.findViewById(R.id.issue_image_view);
		TextView issueTitleText = (TextView) v.findViewById(R.id.issue_title_text);
		TextView issueDate = (TextView) v.findViewById(R.id.issue_date);
		TextView issueResults = (TextView) v.findViewById(R.id.issue_results);
		LinearLayout resultsContainer = (LinearLayout) v.findViewById(R.id.results_container);

		// executeSingle looks up the issue row matching the result's issue_id, which supplies the
		// cover and name shown below.
		Issue issue = new Select().from(Issue.class).where("issue_id = ?", searchResults.issue_id).executeSingle();
		issueImageView.setImageDrawable(null);
		Glide.with(context).load(issue.bigthumb).into(issueImageView);

		issueTitleText.setText("");
		issueTitleText.setText(issue.name);

		issueDate.setText("");
		issueDate.setText(searchResults.pub_date);

		resultsContainer.removeAllViews();
		int i = 0;
		int j = 0;
		issueResults.setText("");
		int totalResults = 0;

		// The whole searchResultsList is scanned for every row, so the work grows with rows times
		// hits.
		for (i = 0; i < DataManager.sharedManager().searchResultsList.size(); i++) {
			final SearchResults pageResults = DataManager.sharedManager().searchResultsList.get(i);

			if (searchResults.issue_id.equals(pageResults.issue_id)) {
				View resultsV = inflater.inflate(R.layout.results_item, null);

				// Counts every snippet of the page, including any with the text "null" that are
				// not drawn. For example, a page with 3 snippets adds 3.
				totalResults += pageResults.snippet.size();

				LinearLayout snippetContainer = (LinearLayout) resultsV.findViewById(R.id.snippet_container);
				TextView issuePageNumber = (TextView) resultsV.findViewById(R.id.issue_page_number);

				snippetContainer.removeAllViews();

				for (j = 0; j < pageResults.snippet.size(); j++) {
					final ArticleSearch snippet = pageResults.snippet.get(j);
					// The literal string "null" marks a missing snippet. It sets the whole page
					// block to GONE, including snippets already added to it.
					if (snippet.snippet.equals("null")) {
						resultsV.setVisibility(View.GONE);
					} else {
						View snippetV = inflater.inflate(R.layout.snippet_item, null);
						TextView snippetText = (TextView) snippetV.findViewById(R.id.snippet_text_view);
						LinearLayout snippetSeparator = (LinearLayout) snippetV.findViewById(R.id.snippet_separator);

						// Only the first snippet gets fresh LayoutParams with a 50 px left margin
						// and a 26 px bottom margin.
						if (j == 0) {
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							params.setMargins(50, 0, 0, 26);
							snippetText.setLayoutParams(params);
						}

						if (pageResults.snippet.size() == 1) {
							snippetSeparator.setVisibility(View.GONE);
						} else {
							snippetSeparator.setVisibility(View.VISIBLE);
						}

						// This test decides the separator. It shows only when another snippet
						// follows: with 3 snippets, j 0 and 1 show it and j 2 hides it, and a lone
						// snippet has none.
						if (j + 1 == pageResults.snippet.size()) {
							snippetSeparator.setVisibility(View.GONE);
						} else {
							snippetSeparator.setVisibility(View.VISIBLE);
						}

						// Decoded twice: the first pass turns escaped text like "&lt;b&gt;" into
						// markup, and the second pass renders it.
						snippetText.setText(Html.fromHtml(Html.fromHtml(snippet.snippet).toString()));

						snippetV.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								// snippet is final per loop pass, so each view's listener opens
								// its own snippet.
								DataManager.sharedManager().currentSnippet = snippet;
								final Issue issue = new Select().from(Issue.class).where("issue_id = ?", DataManager.sharedManager().currentSnippet.issue_id).executeSingle();

								DataManager.sharedManager().currentIssue = issue;

								File issueDir = new File(context.getExternalFilesDir(""), "" + issue.issue_id);
								File zipFile = new File(context.getExternalFilesDir(""), issue.issue_id + "/" + issue.issue_id + ".zip");
								File article_list_json = new File(context.getExternalFilesDir(""), issue.issue_id + "/articles_list.json");
								File publication_list_json = new File(context.getExternalFilesDir(""), issue.issue_id + "/publication_list.json");
								File regions_list_json = new File(context.getExternalFilesDir(""), issue.issue_id + "/regions_list.json");
								File images_dir = new File(context.getExternalFilesDir(""), issue.issue_id + "/images");

								// an incomplete or still zipped download is removed
								if (!zipFile.exists() && article_list_json.exists() && publication_list_json.exists() && regions_list_json.exists() && images_dir.exists()) {

								} else {
									issue.isDownloaded(issue);

									// Once the folder is removed, the issueDir check below fails,
									// and the tap opens SearchPageActivity instead of the reader.
									DataManager.sharedManager().deleteFiles(issueDir.getPath());
								}

								// After the deletion above this folder is gone, so only complete
								// downloads reach the reader.
								if (issueDir.exists()) {
									DataManager.sharedManager().trackEvent("Issue", "read", issue.pub_date, -1);
									DataManager.sharedManager().currentIssue = issue;

									SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
									SharedPreferences.Editor editor = sharedPref.edit();
									// Saved under the issue id as a zero-based page index:
									// page_num "5" is stored as 4. parseInt throws if page_num is
									// not a number.
									editor.putInt(issue.issue_id, Integer.parseInt(DataManager.sharedManager().currentSnippet.page_num) - 1);
									editor.apply();

									Intent pushIntent = new Intent(context, CurlActivity.class);
									context.startActivity(pushIntent);
								} else {
									Intent intent = new Intent(context, SearchPageActivity.class);
									context.startActivity(intent);
								}
							}
						});

						snippetContainer.addView(snippetV);
					}
				}
				// The label uses page_num exactly as it appears in the hit.
				issuePageNumber.setText("Page " + pageResults.page_num);

				resultsContainer.addView(resultsV);
			}
		}

		// The total covers all matching pages of the issue, for example "7 results".
		issueResults.setText(totalResults + " results");
		return v;
	}
}
