package org.milelio.pr0gramm.api.poster;

import android.util.Log;

import com.loopj.android.http.RequestParams;

import org.milelio.pr0gramm.activities.LoginActivity;
import org.milelio.pr0gramm.api.Poster;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Post the e-mail address of the user to reset the password for.
 * 
 * @see org.milelio.pr0gramm.activities.LoginActivity
 */
public class PasswordReset extends Poster {

    /**
     * Constructor
     *
     * @param context context in which to execute
     * @param email e-mail address to reset password for
     */
    public PasswordReset(LoginActivity context, String email) {
        super(context);

        RequestParams params = new RequestParams();
        params.put("email",email);

        this.params = params;
        adress = "user/sendpasswordresetmail";
    }

    @Override
    public void finish(String result) {
        // This message is logged for every response, even before success has been checked.
        Log.i("", "Success sending reset-query: " + result);

        try {
            JSONObject object = new JSONObject(result);
            Log.w("RESULT", object.toString());
            ((LoginActivity)context).showResetAnswer(object.getBoolean("success"));
        } catch (JSONException e) {
            e.printStackTrace();
            ((LoginActivity)context).showResetAnswer(false);
        }
    }
}
