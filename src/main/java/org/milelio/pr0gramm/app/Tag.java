package org.milelio.pr0gramm.app;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.milelio.pr0gramm.R;

/**
 * One tag of an element with the site's confidence and the user's vote on it (-1, 0 or 1);
 * parcelled with its element.
 */
public class Tag implements Parcelable {
    public static final Creator<Tag> CREATOR = new Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel in) {
            // Reads in the order writeToParcel writes: id, tag, confidence, vote.
            return new Tag(in.readLong(), in.readString(), in.readDouble(), in.readInt());
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };
    public final long id;
    public final String tag;
    private final double confidence;
    /**
     * Neutral until the parcel constructor or prepareView sets it.
     */
    public int vote = Vote.NEUTRAL;

    public Tag(long id, String tag, double confidence) {
        this.id = id;
        this.tag = tag;
        this.confidence = confidence;
    }

    private Tag(long id, String tag, double confidence, int vote) {
        this(id, tag, confidence);
        this.vote = vote;
    }

    /**
     * The tag as a label for the preview row; the user's stored vote overrides the tag's own, as in
     * the tag dialog, and an upvoted tag shows orange, a downvoted one grey.
     */
    public View prepareView(Context context, User user) {
        // The stored vote overwrites the field, so it is kept when the tag is parcelled later.
        // When several entries share the id, the last one wins.
        for (Vote v : user.voteList) {
            if (v.id == id)
                vote = v.value;
        }

        TextView view = new TextView(context);
        view.setText(tag);
        view.setBackgroundResource(R.drawable.tagbackground);
        // Padding and margins are raw pixels, not dp.
        view.setPadding(12, 4, 12, 4);
        int color = R.color.pro_text;
        if (vote == Vote.UP)
            color = R.color.pro_orange;
        else if (vote == Vote.DOWN)
            color = R.color.pro_grey_text;
        view.setTextColor(ContextCompat.getColor(context, color));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 8, 0);
        view.setLayoutParams(params);
        return view;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(tag);
        dest.writeDouble(confidence);
        dest.writeInt(vote);
    }
}
