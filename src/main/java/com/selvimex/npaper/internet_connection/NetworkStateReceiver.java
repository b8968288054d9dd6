/*
 * Reacts to connectivity broadcasts by checking the active network, recording the result in
 * DataManager's shared hasInternet flag, and notifying the receiving context. A context is only
 * notified if it is an IssueTableActivity, CurlActivity, IssueDetails or MyArticleView; each gets
 * hasInternetConnection or internetConnectionLost. The context passed to onReceive is the one
 * notified, not the public field.
 */
package com.selvimex.npaper.internet_connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selvimex.npaper.IssueDetails;
import com.selvimex.npaper.IssueTableActivity;
import com.selvimex.npaper.curl.CurlActivity;
import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.smallviews.MyArticleView;

public class NetworkStateReceiver extends BroadcastReceiver
{


	/**
	 * MyArticleView sets this in onResume and clears it in onPause, but onReceive uses its own
	 * parameter instead.
	 */
	public Context context;
	@Override
	public void onReceive(Context context, Intent intent)
	{

		// A broadcast without extras is ignored entirely, and the hasInternet flag keeps its
		// previous value.
		if(intent.getExtras() != null)
		{
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(connectivityManager != null) {
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				// With no active network, getActiveNetworkInfo returns null, which counts as lost,
				// the same as any state other than CONNECTED.
				if(networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
					DataManager.sharedManager().hasInternet = true;
					// The type checks are independent ifs, so a context that matches none of them
					// only gets the shared flag updated.
					if (context instanceof IssueTableActivity){
						((IssueTableActivity) context).hasInternetConnection();
					}
					if (context instanceof CurlActivity) {
						((CurlActivity) context).hasInternetConnection();
					}
					if (context instanceof IssueDetails) {
						((IssueDetails) context).hasInternetConnection();
					}
					if (context instanceof MyArticleView) {
						((MyArticleView) context).hasInternetConnection();
					}

				}
				else{
					DataManager.sharedManager().hasInternet = false;
					if (context instanceof IssueTableActivity){
						((IssueTableActivity) context).internetConnectionLost();
					}
					if (context instanceof CurlActivity) {
						((CurlActivity) context).internetConnectionLost();
					}
					if (context instanceof IssueDetails) {
						((IssueDetails) context).internetConnectionLost();
					}
					if (context instanceof MyArticleView) {
						((MyArticleView) context).internetConnectionLost();
					}
				}

			}
		}
	}
}
