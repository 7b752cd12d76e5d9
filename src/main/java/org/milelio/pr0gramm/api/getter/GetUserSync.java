package org.milelio.pr0gramm.api.getter;

import android.util.Log;

import org.milelio.pr0gramm.activities.MainActivity;
import org.milelio.pr0gramm.api.Getter;
import org.milelio.pr0gramm.api.Methods;
import org.milelio.pr0gramm.app.User;

/**
 * Gets unread informations (comments, new posts, etc.) of the logged in user
 * 
 * @see GetUserInfo
 */
public class GetUserSync extends Getter {
	
    /**
     * Constructor
     *
     * @param context context in which to execute
     */
	public GetUserSync(MainActivity context) {
        super(context);

        // The stored lastID is sent so the sync only reports what is new since that point.
        long lastID = User.load(context).lastID;

        adress = "user/sync?lastId="+lastID;
    }

	@Override
	public void finish(String result) {
		Log.i("","Getting sync:"+result);

		// The cast assumes the Getter keeps the MainActivity that was passed to the constructor.
		Methods.GetUserSync((MainActivity)context, result);
	}
}
