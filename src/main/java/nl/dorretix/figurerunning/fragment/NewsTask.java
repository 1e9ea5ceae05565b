/*
 * Loads home screen news in the background: it tries an online refresh, logs an I/O failure, and
 * returns the cached items either way. The list is then handed to HomeFragment.showNews on the UI
 * thread.
 */
package nl.dorretix.figurerunning.fragment;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.List;

class NewsTask extends AsyncTask<Void, Void, List<String>> {

	private final HomeFragment owner;

	NewsTask(HomeFragment owner) {
		this.owner = owner;
	}

	@Override
	protected List<String> doInBackground(Void... params) {
		return fetchNews(params);
	}

	@Override
	protected void onPostExecute(List<String> news) {
		deliverNews(news);
	}

	protected List<String> fetchNews(Void... params) {
		try {
			owner.newsProvider.fetch();
		} catch (IOException e) {
			Log.e("HomeFragment", "Could not refresh news", e);
		}
		return owner.newsProvider.getCachedItems();
	}

	protected void deliverNews(List<String> news) {
		super.onPostExecute(news);
		// Skips delivery once the fragment is no longer attached to an activity.
		if(owner.getActivity() != null) {
			owner.showNews(news);
		}
	}
	
}
