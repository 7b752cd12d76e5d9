/*
 * Fetches one inbox listing chosen by mode (unread, all or private messages), hides the activity's
 * progress bar, and hands the parsed messages and the target view to MessageActivity.addMessages.
 */
package org.milelio.pr0gramm.api.getter;

import android.util.Log;
import android.view.View;

import org.milelio.pr0gramm.R;
import org.milelio.pr0gramm.activities.MessageActivity;
import org.milelio.pr0gramm.api.Getter;
import org.milelio.pr0gramm.api.Methods;

public class GetMessages extends Getter {
    /**
     * Any other mode leaves the address empty.
     */
    private static final int MODE_UNREAD = 0, MODE_ALL = 1, MODE_PRIVATE = 2;
    /**
     * The container passed back to addMessages, so the messages land in the view that started the
     * request.
     */
    private final View view;

    public GetMessages(MessageActivity messageActivity, int mode, View view) {
        super(messageActivity);
        this.view = view;

        String url = "";
        // The mode constants are private, so callers pass the raw values 0 to 2.
        switch(mode){
            case MODE_UNREAD:
                url = "inbox/unread";
                break;
            case MODE_ALL:
                url = "inbox/all";
                break;
            case MODE_PRIVATE:
                url = "inbox/messages";
                break;
        }

        adress = url;
    }

    @Override
    public void finish(String result) {
        Log.d("GETTING", "Messages: " + result);
        ((MessageActivity)context).findViewById(R.id.progressbar).setVisibility(View.GONE);
        ((MessageActivity)context).addMessages(view, Methods.GetMessagesFromSource(result));
    }
}
