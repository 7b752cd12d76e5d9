/*
 * Uploads a local file as multipart form data to items/upload and keeps a progress dialog in step
 * with the bytes sent. On success it passes the key from the reply to Upload_Confirm, which posts
 * the sfw status and tags to finish the upload. On failure it closes the dialog and shows the
 * server's reply, or the status and error message when no body arrived.
 */
package org.milelio.pr0gramm.api.uploader;

import android.app.ProgressDialog;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;

import org.milelio.pr0gramm.api.Host;
import org.milelio.pr0gramm.activities.UploadActivity;
import org.milelio.pr0gramm.app.DialogParser;
import org.json.JSONException;
import org.json.JSONObject;

public class Upload_Send {
	public static final String MIME_IMAGE_JPG = "image/jpeg";
	public static final String MIME_IMAGE_PNG = "image/png";
	public static final String MIME_VIDEO_WEBM = "video/webm";
	/**
	 * The client is static, so every instance shares it. cancel() on any instance aborts all
	 * requests in flight on it.
	 */
	private static final AsyncHttpClient client = new AsyncHttpClient();
	private final String sfwstatus;
	private final UploadActivity context;
	private final File file;
	private final String tags;
	private final ProgressDialog progressDiag;


	public Upload_Send(UploadActivity context, File filepath, ProgressDialog progDiag, String sfw, String tags) {
		this.context = context;
		this.sfwstatus = sfw;
		this.tags = tags;
		this.progressDiag = progDiag;
		this.file = filepath;
	}

	public void cancel() {
		client.cancelAllRequests(true);
	}

	public void uploadFileExecute() {
		RequestParams params = new RequestParams();

		String me = context.prefs.getString("userCookie", "");
		String pp = context.prefs.getString("userPP", "");
		String cookies = "me=" + me + ";pp=" + pp;
		// The header is set on the shared client, so it also applies to later requests from any
		// instance.
		client.addHeader("Cookie", cookies);

		try {
			// If the file is missing, the exception is only logged and the request is still posted
			// without the image part.
			params.put("image", file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		client.post(Host.api() + "items/upload", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody, Charset.forName("UTF-8"));
				Log.i("UploadFile", "SUCCESS! " + response);
				// When the reply has no key, getKey returns the literal "error", and that string
				// is still passed on as the key.
				new Upload_Confirm(context, sfwstatus, tags, getKey(response)).execute();
			}


			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// No body is delivered when the connection itself failed, so the error says why
				String response = responseBody == null ? statusCode + "\n" + error.getMessage() : new String(responseBody, Charset.forName("UTF-8"));
				Log.w("UploadFile", "ERROR! " + response);
				progressDiag.dismiss();
				DialogParser.ShowDialog(context, "Upload nicht erfolgreich!\n\n(" + response + ")");
			}

			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				super.onProgress(bytesWritten, totalSize);
				progressDiag.setIndeterminate(false);
				// The percentage is bytes written over the total. For example, 512 of 2048 bytes
				// gives 0.25 * 100 = 25.
				progressDiag.setProgress((int) (((float) bytesWritten / totalSize) * 100));
				Log.w("", bytesWritten + "/" + totalSize + "= " + ((float) bytesWritten / totalSize));
				// The dialog closes as soon as progress reaches getMax(), before the server has
				// replied. onFailure dismisses it again when an error comes back.
				if (progressDiag.getProgress() == progressDiag.getMax()) {
					progressDiag.dismiss();
				}
			}
		});
	}

	/**
	 * Reads the key field from the upload reply and falls back to "error" when the reply is not
	 * JSON or has no key.
	 */
	private String getKey(String result) {
		String key = "error";
		try {
			JSONObject reader = new JSONObject(result);
			key = reader.getString("key");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return key;
	}
}
