/*
 * One tab of the messages screen. newInstance keeps the tab position in the arguments and the
 * activity in a field. onCreateView inflates the tab's layout and hands the activity, the position
 * and that view to GetMessages, which fills it.
 */
package org.milelio.pr0gramm.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.milelio.pr0gramm.R;
import org.milelio.pr0gramm.activities.MessageActivity;
import org.milelio.pr0gramm.api.getter.GetMessages;

/**
 * One tab of the messages screen; the position is GetMessages' mode (0 unread, 1 all, 2 private).
 */
public class Messages_Fragment extends Fragment {

    private static final String ARG_POSITION = "position";
    private MessageActivity context;

    public static Messages_Fragment newInstance(MessageActivity context, int position) {
        Messages_Fragment instance = new Messages_Fragment();
        // The activity is held in a field, not in the arguments, so only instances made by
        // newInstance have it.
        instance.context = context;

        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        instance.setArguments(b);

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.messages_fragment, container, false);
        new GetMessages(context, getArguments().getInt(ARG_POSITION), view).execute();
        return view;
    }
}
