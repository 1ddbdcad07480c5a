/*
 * An AsyncTask that chooses a fetch by type: 12 saves "link" to "target_file", 101 is a plain GET,
 * and anything else goes through HttpUtil.request with the whole map. callback.process receives
 * the result on the background thread, and its int reaches onProgress on the UI thread.
 */
package com.beldedex.adlib.http;

import android.os.AsyncTask;

import java.io.File;
import java.util.Map;

public class DownloadTask extends AsyncTask<Map<String, String>, Integer, Integer> {

	public interface Callback {
		public int process(int type, String result);

		public void onProgress(int type, int percent);
	}

	private Callback callback;
	private int type;

	public DownloadTask(int type, Callback callback) {
		this.type = type;
		this.callback = callback;
	}

	@Override
	protected Integer doInBackground(Map<String, String>... params) {

		String link = (String) params[0].get("link");
		String r = null;

		if (type == 12) {
			String targetFile = (String) params[0].get("target_file");
			r = HttpUtil.downloadFile(new File(targetFile), link);
		} else if (type == 101) {
			r = HttpUtil.get(link);
		} else {
			// request removes "link" from this same map.
			r = HttpUtil.request(0, link, params[0]);
		}

		return callback == null ? Integer.valueOf(0) : Integer.valueOf(callback.process(type, r));

	}

	@Override
	protected void onPostExecute(Integer result) {
		if (callback != null) {
			callback.onProgress(type, result.intValue());
		}
	}

}
