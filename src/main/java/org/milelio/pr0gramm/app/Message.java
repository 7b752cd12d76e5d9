/*
 * Wraps one entry of a JSON message list and picks its kind from the keys present, parsing the
 * matching fields in the constructor. prepareView inflates a row from those fields and attaches a
 * thumbnail that opens the commented item. It also colours either the user name or a ribbon with
 * the mark colour. reply sends an answer as a comment or a private message depending on the kind.
 * ShowReplyBox and HideReplyBox toggle the reply form inside the same row view.
 */
package org.milelio.pr0gramm.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;

import org.milelio.pr0gramm.api.Host;
import org.milelio.pr0gramm.R;
import org.milelio.pr0gramm.activities.MainActivity;
import org.milelio.pr0gramm.activities.MessageActivity;
import org.milelio.pr0gramm.api.Methods;
import org.milelio.pr0gramm.api.poster.PostComment;
import org.milelio.pr0gramm.api.poster.PostMessage;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class Message implements Serializable {

    public boolean isComment;
    public long senderId;
    /**
     * Fixed at construction to INBOX, ALL or PRIVATE, and it selects both the parsing branch and
     * the row layout.
     */
    private final int category;
    /**
     * Stays empty unless the entry has a non-null thumb, and prepareView only makes the thumbnail
     * clickable when it is non-empty.
     */
    private String thumb = "";
    private long itemId;
    private long id;
    private String name;
    private String senderName;
    private int color;
    private int score;
    private long created;
    private String message;
    private boolean sent;
    private static final int INBOX = 0;
    private static final int ALL = 1;
    private static final int PRIVATE = 2;

    public Message(JSONObject object) {
        // The order of the tests matters: an object with both "sent" and "name" counts as PRIVATE,
        // and one with neither counts as INBOX.
        if (object.has("sent"))
            category = PRIVATE;
        else if (object.has("name"))
            category = ALL;
        else
            category = INBOX;

        // A missing or mistyped key stops the branch at that key. Fields read before it keep their
        // values, the rest stay at their defaults, and the raw object is logged.
        try {
            switch (category) {
                case INBOX: {
                    // A null "thumb" marks a private message rather than a comment in these lists.
                    isComment = !object.isNull("thumb");
                    id = object.getLong("id");
                    itemId = object.getLong("itemId");

                    if (isComment)
                        thumb = Host.thumb() + object.getString("thumb");
                    // An inbox entry is the one without a "name", so it stays empty.
                    name = object.optString("name");
                    int mark = object.getInt("mark");
                    senderId = object.getLong("senderId");
                    score = object.getInt("score");
                    // The server gives seconds, and multiplying by 1000 gives the milliseconds
                    // DateUtils expects, e.g. 1500000000 becomes 1500000000000.
                    created = object.getLong("created") * 1000;
                    message = object.getString("message");
                    // Only the colour that Methods.parseMark derives from the mark is kept.
                    color = Methods.parseMark(mark);
                    break;
                }
                case ALL: {
                    isComment = !object.isNull("thumb");
                    id = object.getLong("id");
                    itemId = object.getLong("itemId");

                    if (isComment)
                        thumb = Host.thumb() + object.getString("thumb");
                    name = object.getString("name");
                    int mark = object.getInt("mark");
                    senderId = object.getLong("senderId");
                    score = object.getInt("score");
                    created = object.getLong("created") * 1000;
                    message = object.getString("message");
                    color = Methods.parseMark(mark);
                    break;
                }
                // Private-message entries read no thumb or item, so isComment stays false and
                // thumb stays empty.
                case PRIVATE: {
                    id = object.getLong("id");
                    // Rows whose "sent" is true get a distinct background in prepareView.
                    sent = object.getBoolean("sent");
                    senderName = object.getString("senderName");
                    int mark = object.getInt("senderMark");
                    senderId = object.getLong("senderId");
                    created = object.getLong("created") * 1000;
                    message = object.getString("message");
                    color = Methods.parseMark(mark);
                    break;
                }
            }
        } catch (JSONException e) {
            Log.w("Message-Error: ", object.toString());
            e.printStackTrace();
        }
    }

    public View prepareView(final Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated without a parent, so the caller must add it to a container.
        LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.sub_message, null, false);
        TextView type = (TextView) view.findViewById(R.id.type);
        TextView content = (TextView) view.findViewById(R.id.content);
        TextView user = (TextView) view.findViewById(R.id.user);
        TextView time = (TextView) view.findViewById(R.id.timeLabel);
        View plate = view.findViewById(R.id.plate);
        LinearLayout root = (LinearLayout) view.findViewById(R.id.rootContainer);

        switch (category) {
            case ALL: {
                user.setText(name);
                if (isComment) {
                    type.setText(context.getResources().getText(R.string.message_comment));
                    // Comments also show their score next to the relative time.
                    time.setText(getAgo() + " | " + score + " Punkte");
                } else {
                    type.setText(context.getResources().getText(R.string.message_private));
                    time.setText(getAgo());
                }
                break;
            }
            case INBOX: {
                user.setText(name);
                if (isComment) {
                    type.setText(context.getResources().getText(R.string.message_comment));
                    time.setText(getAgo() + " | " + score + " Punkte");
                } else {
                    type.setText(context.getResources().getText(R.string.message_private));
                    time.setText(getAgo());
                }
                break;
            }
            case PRIVATE: {
                if (sent)
                    root.setBackgroundColor(ContextCompat.getColor(context, R.color.pro_background));
                user.setText(senderName);
                time.setText(getAgo());
                type.setText(context.getResources().getText(R.string.message_private));
                break;
            }
        }
        content.setText(message);

        // A comment row loads its thumbnail here; the tap handler below depends only on thumb
        // being non-empty.
        if (isComment) {
            ImageView thumbnail = (ImageView) view.findViewById(R.id.thumb);
            ImageLoader.getInstance().displayImage(thumb, thumbnail);
        }
        if (!thumb.equals(""))
            view.findViewById(R.id.thumb).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, MainActivity.class);
                    i.putExtra("itemId", itemId);
                    i.putExtra("commentId", id);
                    // The item and comment ids travel as extras, together with the action
                    // "intern_invoke", for MainActivity to read.
                    i.setAction("intern_invoke");
                    context.startActivity(i);
                }
            });

        // With the colorNames preference on, the ribbon plate is hidden and the name itself takes
        // the mark colour. Otherwise the colour goes to the ribbon layer of the plate's layered
        // background.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("colorNames", false)) {
            plate.setVisibility(View.GONE);
            user.setTextColor(color);
        } else {
            GradientDrawable shape = (GradientDrawable) ((LayerDrawable) plate.getBackground()).findDrawableByLayerId(R.id.ribbon);
            shape.setColor(color);
        }
        return view;
    }

    private String getAgo() {
        // Gives the relative time in the device language. Only the German phrase for a zero-minute
        // span is swapped for "gerade", so other locales see the text unchanged.
        return DateUtils.getRelativeTimeSpanString(created).toString().replace("in 0 Minuten", "gerade");
    }

    /**
     * The progress bar is only tinted here. Comments are posted with the message and item ids,
     * while private replies pass this message, its list index and both views to PostMessage.
     */
    public void reply(final MessageActivity context, String body, int index, View messageView, View fragment) {
        ProgressBar bar = (ProgressBar) messageView.findViewById(R.id.progressbar);
        bar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.pro_orange), PorterDuff.Mode.SRC_IN);

        if (isComment)
            new PostComment(context, body, id, itemId, messageView).execute();
        else
            new PostMessage(context, this, body, index, messageView, fragment).execute();
    }

    public void ShowReplyBox(View view) {
        TextView btnReplyInit = (TextView) view.findViewById(R.id.replyInit);
        LinearLayout replyBox = (LinearLayout) view.findViewById(R.id.replyBox);

        btnReplyInit.setVisibility(View.GONE);
        replyBox.setVisibility(View.VISIBLE);
        replyBox.setAlpha(0f);
        // Starting from alpha 0 makes the box fade in instead of appearing at once.
        replyBox.animate().alpha(1f);
    }

    public void HideReplyBox(View view) {
        TextView btnReplyInit = (TextView) view.findViewById(R.id.replyInit);
        LinearLayout replyBox = (LinearLayout) view.findViewById(R.id.replyBox);
        EditText message = (EditText) view.findViewById(R.id.message);

        replyBox.setVisibility(View.GONE);
        // Clears the draft so the box starts empty when reopened.
        message.setText("");
        btnReplyInit.setVisibility(View.VISIBLE);
    }
}
