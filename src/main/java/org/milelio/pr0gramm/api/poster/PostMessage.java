package org.milelio.pr0gramm.api.poster;

import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import org.milelio.pr0gramm.R;
import org.milelio.pr0gramm.activities.MessageActivity;
import org.milelio.pr0gramm.activities.ProfileActivity;
import org.milelio.pr0gramm.api.Poster;
import org.milelio.pr0gramm.app.Message;

/**
 * Posts a message of the current user to another user.
 * 
 * @see MessageActivity
 */
public class PostMessage extends Poster {
    private View messageView;
    private View fragment;
    private Message message;
    private int position;
    private LinearLayout sendMessageContainer;

    /**
     * Constructor
     * 
     * @param context context in which to execute
     * @param message clicked message
     * @param comment comment to post
     * @param position position of the message in the list
     * @param holder clicked {@code view}
     * @param fragment underlying {@code fragment} (inbox, sent messages)
     */
    public PostMessage(MessageActivity context, Message message, String comment, int position, View holder, View fragment) {
        super(context,"inbox/post");

        RequestParams params = new RequestParams();

        params.put("comment",	    comment);
        // parentId and itemId are sent empty for inbox replies. The recipient is the sender of the
        // clicked message.
        params.put("parentId",	    "");
        params.put("itemId",	    "");
        params.put("recipientId",   message.senderId);
        params.put("_nonce",	    super.getNonce());

        this.messageView    = holder;
        this.fragment       = fragment;
        this.message        = message;
        this.position       = position;
        this.params         = params;
    }

    /**
     * Constructor
     *
     * @param context context in which to execute
     * @param comment comment to post
     * @param receiverId ID of the receiver
     * @param container container with the {@code views} for sending to change
     */
    public PostMessage(ProfileActivity context, String comment, long receiverId, LinearLayout container) {
        // This constructor sets no message view, fragment or message, so finish relies on the
        // context type to avoid touching them.
        super(context,"inbox/post");

        this.sendMessageContainer = container;

        RequestParams params = new RequestParams();

        params.put("comment",	    comment);
        params.put("recipientId",   receiverId);
        params.put("_nonce",	    super.getNonce());

        this.params = params;
    }

    @Override
    public void finish(String result) {
        Log.d("", "Success getting Message: " + result);

        // Only a MessageActivity context has messageView and fragment. Any other context must have
        // come from the profile constructor and its container.
        if(context instanceof MessageActivity) {
            ((MessageActivity)context).addMessage(message,fragment,position);

            final TextView btnReplyInit = (TextView) messageView.findViewById(R.id.replyInit);
            final LinearLayout replyBox = (LinearLayout) messageView.findViewById(R.id.replyBox);
            final EditText message = (EditText) messageView.findViewById(R.id.message);

            // The reply box is hidden straight away, with no animation, unlike PostComment.
            replyBox.setVisibility(View.GONE);
            message.setText("");
            btnReplyInit.setVisibility(View.VISIBLE);
        }
        else {
            ((EditText)sendMessageContainer.findViewById(R.id.sendMessage_input)).setText("");
            sendMessageContainer.findViewById(R.id.sendMessage_progressbar).setVisibility(View.GONE);
        }
    }
}
