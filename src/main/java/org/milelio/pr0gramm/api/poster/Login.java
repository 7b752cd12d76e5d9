/*
 * Sends the user's name and password to "user/login" and handles the JSON answer once the base
 * Poster delivers it to finish. A failed login shows a dialog, with the ban end date and reason
 * when the answer holds a ban object. A successful login writes the username into preferences,
 * copies the "me" and "pp" cookies into preferences, and then starts GetUserInfo. GetUserInfo
 * reads the name back from the "user" preference, so that write has to happen first.
 */
package org.milelio.pr0gramm.api.poster;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.milelio.pr0gramm.R;
import org.milelio.pr0gramm.activities.LoginActivity;
import org.milelio.pr0gramm.api.Poster;
import org.milelio.pr0gramm.api.getter.GetUserInfo;
import org.milelio.pr0gramm.app.DialogParser;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the informations given by the user to get a new token.
 * 
 * @see org.milelio.pr0gramm.activities.LoginActivity
 */
public class Login extends Poster {
	/**
	 * Spinner shown while the request runs; finish hides it before it looks at the answer.
	 */
	private final ProgressBar progressbar;
    private final String user;

    /**
     * Constructor
     * 
     * @param context context in which to execute
     * @param user username of the user to login
     * @param password password of the user to login
     * @param progressbar {@code ProgressBar} to display the current status of logging in
     */
    public Login(LoginActivity context, String user, String password, ProgressBar progressbar) {
        super(context);

        this.user = user;
        this.progressbar = progressbar;
        // The spinner is tinted in the app's orange here, before any request starts.
        progressbar.getIndeterminateDrawable()
                .setColorFilter(ContextCompat.getColor(context, R.color.pro_orange), PorterDuff.Mode.SRC_IN);

        RequestParams params = new RequestParams();

        // Name and password travel as plain form parameters; the password is not kept in any
        // field.
        params.put("name", user);
        params.put("password", password);

        this.params = params;
        adress = "user/login";
    }

    @Override
    public void finish(String result) {
        // Hidden first so the spinner stops on every outcome, including the error dialogs below.
        progressbar.setVisibility(View.INVISIBLE);

        // An empty body counts as a failed login and never reaches the JSON parser.
        if (!result.equals("")) {

            try {
                JSONObject object = new JSONObject(result);
                Log.w("RESULT", object.toString());

                // A missing "success" key throws JSONException, so "loggedIn" is left unchanged
                // and the generic failure dialog appears.
                boolean status = object.getBoolean("success");

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Written on failure too, so a rejected login leaves the user marked as logged
                // out.
                prefs.edit().putBoolean("loggedIn",status).apply();

                if (!status)
                {
                    if(!object.isNull("ban"))
                    {
                        JSONObject ban = object.getJSONObject("ban");

                        String banMessage = ban.getString("reason");
                        // The server gives "till" in seconds and Date needs milliseconds, so
                        // 1,500,000,000 seconds becomes 1,500,000,000,000 ms.
                        long banTillU = ban.getLong("till") * 1000;
                        // The German locale prints weekday and month names in German, to match the
                        // dialog text.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy",Locale.GERMANY);

                        DialogParser.ShowDialog(context,"Login nicht erfolgreich. Du bist gebannt.\n\nBis: "+dateFormat.format(new Date(banTillU))+"\n\nGrund: "+banMessage);
                    }
                    else {
                        DialogParser.ShowDialog(context,"Login nicht erfolgreich.\n\n Ungültige Anmededaten?");
                    }
                }
                else {
                    // Überschreibt den aktuellen Nutzer
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("user", user).apply();
                    // Erstellt eine Standard Verifizierung
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("nonce", user).apply();
                    // Keeps the session cookies for the upload, which sends them itself
                    for (Cookie cookie : new PersistentCookieStore(context).getCookies()) {
                        // The cookie store is read only after this response, and only the "me" and
                        // "pp" cookie values are copied.
                        if (cookie.getName().equals("me")) prefs.edit().putString("userCookie", cookie.getValue()).apply();
                        if (cookie.getName().equals("pp")) prefs.edit().putString("userPP", cookie.getValue()).apply();
                    }

                    // GetUserInfo uses the no-name constructor, which reads the "user" preference
                    // written just above.
                    new GetUserInfo(context).execute();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                DialogParser.ShowDialog(context,"Login nicht erfolgreich.");
            }

        } else {
            Log.w("", "Error at login no success.");
            DialogParser.ShowDialog(context,"Login nicht erfolgreich.");
        }
    }
}
