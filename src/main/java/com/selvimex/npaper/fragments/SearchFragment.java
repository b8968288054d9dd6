/*
 * Shows search results in a list backed by an IssueSearchAdapter. When the view is created, the
 * fragment stores itself and its activity in DownloadManager's static fields and stores its
 * context in DataManager as the search context, which the adapter is built from. onResume and
 * finishDownload redraw the list, and refreshDownloadHistory starts a search for the word of the
 * selected history entry.
 */
package com.selvimex.npaper.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selvimex.npaper.R;
import com.selvimex.npaper.adapters.IssueSearchAdapter;
import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.download_manager.DownloadManager;

public class SearchFragment extends Fragment{

	ListView searchListView;
	IssueSearchAdapter issueSearchAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.search_fragment, container, false);

		// These fields are static, so every DownloadManager instance sees this fragment and
		// activity, including the one refreshDownloadHistory creates.
		DownloadManager.fragment = this;
		DownloadManager.context = this.getActivity();

		DataManager.sharedManager().searchContext = this.getContext();

		searchListView = (ListView)view.findViewById(R.id.list_view_search);
		issueSearchAdapter = new IssueSearchAdapter(DataManager.sharedManager().searchContext);
		searchListView.setAdapter(issueSearchAdapter);

		return view;

	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws rows from whatever the adapter reads now, since data may have changed while the
		// fragment was hidden.
		issueSearchAdapter.notifyDataSetChanged();
	}

	public void refreshDownloadHistory(){
		DownloadManager searchDetailsManager = new DownloadManager();
		// selectedHistory must already be set in DataManager, or this throws a
		// NullPointerException.
		searchDetailsManager.searchDetails(DataManager.sharedManager().selectedHistory.word);
	}

	public void finishDownload(){
		issueSearchAdapter.notifyDataSetChanged();
	}

	public void downloadFailed(){

	}
	
}
