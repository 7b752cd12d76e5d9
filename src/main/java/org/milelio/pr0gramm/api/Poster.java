/*
 * Base for POST requests to the site API. A subclass sets params, and the address when the
 * one-argument constructor was used, then calls execute. execute posts to Host.api() plus the
 * address with cookies from a persistent store, and passes the response text to finish on success
 * and on failure alike. getNonce derives a short token from the stored session cookie.
 */
package org.milelio.pr0gramm.api;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.net.URLDecoder;
import java.nio.charset.Charset;

import org.json.JSONObject;

public abstract class Poster {

    /**
     * One client per Poster; each execute call sets a fresh persistent cookie store on it.
     */
    private final AsyncHttpClient client = new AsyncHttpClient();
    protected final Context context;
    protected RequestParams params;
    protected String adress;

    protected Poster(Context context){
        this.context = context;
    }

    protected Poster(Context context, String adress){
        this.context = context;
        this.adress = adress;
    }

    /**
     * params must be set before this call, because it is logged first. On a failure without a
     * body, finish gets the status code and the error message on two lines; any body is decoded as
     * UTF-8.
     */
    public void execute(){
        Log.i("POSTING", adress + ", " + params.toString());

        PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
        client.setCookieStore(myCookieStore);

        client.post(Host.api() + adress, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody == null){
                    finish("");
                }else{
                    finish(new String(responseBody, Charset.forName("UTF-8")));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseBody == null){
                    finish(statusCode + "\n" + error.getMessage());
                }else{
                    finish(new String(responseBody, Charset.forName("UTF-8")));
                }
            }
        });

    }

    /**
     * Takes the first stored cookie, URL-decodes it, reads it as JSON and returns the first 16
     * characters of its id. On any failure, such as no stored cookie or a shorter id, the
     * exception message is returned instead.
     */
    protected String getNonce() {
        String nonce;
        try{
            PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
            String cookie = myCookieStore.getCookies().get(0).getValue();
            cookie = URLDecoder.decode(cookie, "UTF-8");
            JSONObject reader = new JSONObject(cookie);
            String fullHash = reader.getString("id");
            nonce = fullHash.substring(0,16);
        }catch(Exception e){
            e.printStackTrace();
            nonce = e.getMessage();
        }
        return nonce;
    }

    protected abstract void finish(String response);

}
