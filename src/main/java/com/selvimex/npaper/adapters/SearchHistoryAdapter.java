/*
 * Shows each stored search word as a plain one-line row. Each row keeps its SearchHistory entry as
 * its tag and uses the adapter itself as its click listener. A tap copies that entry into
 * DataManager's shared selectedHistory and then calls SearchActivity.refresh, so refresh reads the
 * choice from shared state rather than from an argument.
 */
package com.selvimex.npaper.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvimex.npaper.SearchActivity;
import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.data_manager.SearchHistory;

import java.util.List;

/**
 * One row per stored search word. A tap searches that word again.
 */
public class SearchHistoryAdapter extends BaseAdapter implements View.OnClickListener {

	private LayoutInflater inflater;
	private SearchActivity context;
	private List<SearchHistory> history;

	public SearchHistoryAdapter(SearchActivity c, List<SearchHistory> array) {
		inflater = LayoutInflater.from(c);
		context = c;
		history = array;
	}

	public int getCount() {
		return history.size();
	}

	public Object getItem(int position) {
		return history.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		TextView textView = (TextView) v.findViewById(android.R.id.text1);
		textView.setText(history.get(position).word);
		// Because the tag carries the entry itself, onClick needs no position lookup and gets the
		// entry this row was drawn with.
		v.setTag(history.get(position));
		v.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View view) {
		// This is set before refresh so that refresh sees the tapped entry.
		DataManager.sharedManager().selectedHistory = (SearchHistory) view.getTag();
		context.refresh();
	}
}
