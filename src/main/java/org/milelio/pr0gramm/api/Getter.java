package org.milelio.pr0gramm.api;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.Charset;

/**
 * Base for GET calls to the API, the twin of Poster: subclasses set adress (path and query below
 * the API address) before execute, and receive the response body or error text in finish.
 */
public abstract class Getter {

    private final AsyncHttpClient client = new AsyncHttpClient();
    protected final Context context;
    protected String adress;

    protected Getter(Context context){
        this.context = context;
    }

    protected Getter(Context context, String adress){
        this.context = context;
        this.adress = adress;
    }

    public void execute(){
        Log.i("GETTING", adress);

        // Uses the persisted cookies so requests are sent with the logged-in session.
        client.setCookieStore(new PersistentCookieStore(context));
        // The getters encode each value themselves; decoding the address again would turn an
        // encoded "&" in a tag back into a separator.
        client.setURLEncodingEnabled(false);

        // Asynchronous: execute returns at once and finish runs later from the response handler.
        client.get(Host.api() + adress, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // An empty body reaches finish as "", never as null.
                finish(responseBody == null ? "" : new String(responseBody, Charset.forName("UTF-8")));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Success and failure both end in finish. Without a body the text is the status
                // code and the error message, e.g. "404\n" followed by the message.
                if (responseBody == null){
                    finish(statusCode + "\n" + error.getMessage());
                }else{
                    finish(new String(responseBody, Charset.forName("UTF-8")));
                }
            }
        });
    }

    protected abstract void finish(String response);

}
