/*
 * Sends a vote for a comment to "comments/vote" and then keeps the locally stored list of favorite
 * comments in step with it. The constructor recolours the plus, minus and favorite indicators from
 * the comment's current vote, records whether that vote is FAVORITE, and then sends a favorite as
 * a plain up vote. When the response arrives, finish uses the recorded flag either to add the
 * comment to the saved favorites, skipping one whose id is already there, or to remove it by id.
 */
package org.milelio.pr0gramm.api.poster;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.milelio.pr0gramm.R;
import org.milelio.pr0gramm.activities.SlideActivity;
import org.milelio.pr0gramm.api.Poster;
import org.milelio.pr0gramm.app.Comment;
import org.milelio.pr0gramm.app.Vote;
import org.milelio.pr0gramm.ui.FontTextView;

/**
 * Posts a vote for a comment and updates its local favorite-status.
 * 
 * @see SlideActivity
 */
public class VoteComment extends Poster {
    /**
     * Captured before the constructor turns a FAVORITE vote into UP, so finish still knows it was
     * a favorite.
     */
    private final boolean faved;
    private final Comment com;

    /**
     * Constructor
     *
     * @param context context in which to execute
     * @param comment comment to vote on
     * @param view {@code View} for the comment line
     */
    public VoteComment(SlideActivity context, Comment comment, View view) {
		super(context,"comments/vote");

		RequestParams params = new RequestParams();
		params.put("id",comment.id);
		params.put("_nonce", super.getNonce());
		
		this.com = comment;

		//Set item color for vote
        FontTextView plus = (FontTextView) view.findViewById(R.id.plus);
        FontTextView minus = (FontTextView) view.findViewById(R.id.minus);
        FontTextView fav = (FontTextView) view.findViewById(R.id.fav);
        int orange = ContextCompat.getColor(context, R.color.pro_orange);
        int text_grey = ContextCompat.getColor(context, R.color.pro_grey_text);
        this.faved = comment.vote == Vote.FAVORITE;

        // There is no default branch, so a vote value outside these four leaves the indicator
        // colours as they were.
        switch (comment.vote) {
            case Vote.FAVORITE:
                plus.setTextColor(orange);
                minus.setTextColor(text_grey);
                fav.setTextColor(orange);
                break;
            case Vote.UP:
                plus.setTextColor(orange);
                minus.setTextColor(text_grey);
                fav.setTextColor(text_grey);
                break;
            case Vote.NEUTRAL:
                plus.setTextColor(text_grey);
                minus.setTextColor(text_grey);
                fav.setTextColor(text_grey);
                break;
            case Vote.DOWN:
                plus.setTextColor(text_grey);
                minus.setTextColor(orange);
                fav.setTextColor(text_grey);
                break;
        }

        // This changes the caller's Comment object itself, not just the request: after this line
        // its vote reads UP.
        if(comment.vote == Vote.FAVORITE)
            comment.vote = Vote.UP;
		
		params.put("vote", comment.vote);
		this.params = params;
	}

    @Override
	public void finish(String result) {
        // The server's answer is not checked; the local favorites list is updated whatever it
        // returns.
        setFavoriteStatus(context, faved);
	}

    private void setFavoriteStatus(Context context, boolean faved) {
        ArrayList<Comment> favorites = Comment.loadFavorites(context);

        if(faved)
        {
            boolean existent = false;
            for (Comment c:favorites) {
                // Duplicates are found by id, because the loaded list holds separate Comment
                // objects.
                if(c.id == com.id) {
                    existent = true;
                    break;
                }
            }

            if(!existent)
            {
                favorites.add(com);
                Log.i("FAVORITE","Comment added");
            }
            else {
                Log.i("FAVORITE","Comment already existent");
            }
        } else
        {
            for (Comment c:favorites) {
                if(c.id == com.id) {
                    // A comment taken off the favorites keeps an upvote, 1, instead of the
                    // favorite value; a neutral or down vote stays.
                    if (com.vote == Vote.FAVORITE)
                        com.vote = Vote.UP;
                    favorites.remove(c);
                    Log.i("FAVORITE","Comment removed");
                    // The loop stops right after the removal, so the modified list is never
                    // iterated further.
                    break;
                }
            }
        }

        // The list is saved in both branches, even when nothing was added or removed.
        Comment.saveFavorites(context,favorites);
    }
}
