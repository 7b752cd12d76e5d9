/*
 * Confirms an upload as a background task: it posts the key returned by the file upload, together
 * with the chosen sfw status and tags, to items/post. onPreExecute checks the connection first.
 * doInBackground makes the blocking HTTP call with the stored login cookies and nonce.
 * onPostExecute parses the JSON reply on the UI thread and shows a success or failure dialog.
 */
package org.milelio.pr0gramm.api.uploader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.milelio.pr0gramm.api.Host;
import org.milelio.pr0gramm.api.Methods;
import org.milelio.pr0gramm.app.DialogParser;
import org.json.JSONException;
import org.json.JSONObject;

class Upload_Confirm extends AsyncTask<String, Integer, String> {
	private final String tags;
	private final String sfwstatus;
	private final Context context;
	private final String key;

	public Upload_Confirm(Context context, String sfwstatus, String tags, String key) {
		this.context = context;
		this.tags = tags;
		this.sfwstatus = sfwstatus;
		this.key = key;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Methods.checkConnectionState(context, this);
	}

	@Override
	protected String doInBackground(String... sUrl) {
		// This stays empty if any step throws, since the catch swallows every Throwable.
		// onPostExecute then fails to parse the empty string and shows the error dialog.
		String quelltext = "";
		HttpURLConnection connection = null;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String me = prefs.getString("userCookie", "");
			String pp = prefs.getString("userPP", "");
			String nonce = prefs.getString("nonce", "");
			String cookies = "me=" + me + ";pp=" + pp;

			URL url = new URL(Host.api() + "items/post");
			// checkSimilar is always sent as 0.
			String postdata = "sfwstatus=" + URLEncoder.encode(sfwstatus, "UTF-8") + "&tags=" + URLEncoder.encode(tags, "UTF-8") + "&checkSimilar=0&key=" + URLEncoder.encode(key, "UTF-8") + "&_nonce=" + nonce;

			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Connection", "Keep-alive");
			// getBytes uses the platform default charset, the same one the OutputStreamWriter
			// below uses, so the declared length matches the bytes that are written.
			connection.setRequestProperty("Content-Length", Integer.toString(postdata.getBytes().length));
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Accept-Encoding", "gzip,deflate,sdch");
			connection.setRequestProperty("Accept-Language", "de-DE,de;q=0.8,en-US;q=0.6,en;q=0.4");
			connection.setRequestProperty("Cookie", cookies);

			OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
			writer.write(postdata);
			writer.flush();
			writer.close();

			quelltext = Methods.getContent(context, connection);
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			// connection is still null if building the URL or opening the connection threw, hence
			// the check.
			if (connection != null) {
				connection.disconnect();
			}
		}
		return quelltext;
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			JSONObject reader = new JSONObject(result);
			// Success means the reply has no error key or its value is JSON null. Any other error
			// value puts the raw reply into the failure dialog.
			boolean success = reader.isNull("error");
			if (success) {
				DialogParser.ShowDialog(context, "Upload erfolgreich!");
			} else {
				DialogParser.ShowDialog(context, "Upload nicht erfolgreich!\n\n(" + result + ")");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			DialogParser.ShowErrorDialog(context, e);
		}
	}
}
