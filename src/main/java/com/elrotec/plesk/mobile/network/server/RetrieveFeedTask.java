/*
 * Downloads the text at a URL on a background thread and reports the outcome to a
 * NetworkConnectionObserver. doInBackground reads the response into one string or records a
 * CONNECT_ERROR. onPostExecute then hands either that error or the text to the observer.
 */
package com.elrotec.plesk.mobile.network.server;

import android.os.AsyncTask;

import com.elrotec.plesk.mobile.network.MyError;
import com.elrotec.plesk.mobile.network.NetworkConnectionObserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RetrieveFeedTask extends AsyncTask<String, Void, String> {
	private MyError exception = null;
	private NetworkConnectionObserver ncObserver;
	
	public RetrieveFeedTask(NetworkConnectionObserver _observer) {
		ncObserver = _observer;
	}

	/**
	 * Only urls[0] is used, and readLine strips line breaks, so the result is the lines joined
	 * with nothing between them. An empty argument list ends in the generic catch.
	 */
	protected String doInBackground(String... urls) {
		try {
			URL url = new URL(urls[0]);
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					urlConnection.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line = null;
			try {
				while ((line = rd.readLine()) != null) {
					System.out.println(line);
					sb.append(line);
				}
			} finally {
				// Closing in finally releases the reader even when a read fails partway; that
				// IOException then reaches the outer catch.
				rd.close();
			}
			String s = sb.toString();
			// a bare JSON array is wrapped into an object under "system"
			if (s.startsWith("[", 0) == true) {
				s = "{\"system\":" + s + "}";
			}
			return (s);
		} catch (IOException e) {
			exception = new MyError(MyError.CONNECT_ERROR, e.getMessage());
			return null;
		} catch (Exception e) {
			exception = new MyError(MyError.CONNECT_ERROR, e.getMessage());
			return null;
		}
	}

	protected void onPostExecute(String data) {
		// The error is checked first, so onRecv runs only after a successful read.
		if (exception != null)
			ncObserver.onError(exception);
		else if (data != null)
			ncObserver.onRecv(data);
	}
}
