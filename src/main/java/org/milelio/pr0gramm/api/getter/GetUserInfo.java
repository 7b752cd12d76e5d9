package org.milelio.pr0gramm.api.getter;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import org.milelio.pr0gramm.api.Getter;
import org.milelio.pr0gramm.api.Methods;

/**
 * Get the information about the specified user.
 * 
 * @see org.milelio.pr0gramm.activities.ProfileActivity
 */
public class GetUserInfo extends Getter{

    /**
     * Constructor
     * 
     * @param context context in which to execute
     * @param name username to get the informations about
     */
    public GetUserInfo(Context context, String name){
        super(context);
        
        //Flags
        int flags = Methods.getFilter(context);
        // The name is URL-encoded, so it reaches the site exactly as given.
        this.adress = "profile/info?name="+Uri.encode(name)+"&flags="+flags;
    }

    /**
     * Constructor for the current user.
     *
     * @param context context in which to execute
     */
    public GetUserInfo(Context context){
        super(context);

        //Flags
        int flags = Methods.getFilter(context);

        // Get the username
        SharedPreferences prefs    = PreferenceManager.getDefaultSharedPreferences(context);
        // If no user is stored, the name is empty and the request is sent with "name=" and no
        // value.
        String user        = prefs.getString("user", "");

        this.adress = "profile/info?name="+Uri.encode(user)+"&flags="+flags;
    }

    @Override
    public void finish(String result) {
        Log.i("", "Getting Information: "+result);
        // Parsing and applying the result happen entirely in Methods.GetUserInformation.
        Methods.GetUserInformation(context,result);
    }
}
