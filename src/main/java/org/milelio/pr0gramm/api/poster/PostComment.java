package org.milelio.pr0gramm.api.poster;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import org.milelio.pr0gramm.R;
import org.milelio.pr0gramm.activities.SlideActivity;
import org.milelio.pr0gramm.api.Methods;
import org.milelio.pr0gramm.api.Poster;
import org.milelio.pr0gramm.app.Element;

/**
 * Posts a comment for an element.
 * 
 * @see SlideActivity
 */
public class PostComment extends Poster {
	private final View commentView;

	/**
     * Constructor
     *
	 * @param context
	 *            context in which to execute
	 * @param comment
	 *            actual comment
	 * @param parentID
	 *            {@code 0} if the comment is the parent (top commentView in hierarchy) or
	  *            ID of parent commentView if this is one of the sub-comments
	 * @param itemID
	 *            ID of the element to comment
	 * @param commentView a {@code view} for the comment
	 */
	public PostComment(Context context, String comment, long parentID, long itemID, View commentView) {
        super(context,"comments/post");

		RequestParams params = new RequestParams();

		params.put("comment",	comment);
		params.put("parentId",	parentID);
		params.put("itemId",	itemID);
		// The nonce is read while the request is being built, so it must be stored before the
		// comment is posted.
		params.put("_nonce",	super.getNonce());

		this.commentView = commentView;
		this.params = params;

		// Only top-level comments, those with parent 0, are logged.
		if (parentID == 0) {
			Log.i("Post comment to element", "Element ID:" + itemID);
		}
	}


	@Override
	public void finish(String result) {
		Log.d("", "Success getting Comment: " + result);

		if(context instanceof SlideActivity) {
			// The comment list is applied to the element currently shown in the pager, which is
			// assumed to be the one that was commented on.
			Element elem = ((SlideActivity) context).elements.get(SlideActivity.mViewPager.getCurrentItem());
			Methods.setCommentsToElement(context,result,elem);
			// Display comments
			((SlideActivity)context).displayInformation(elem, SlideActivity.mViewPager.getCurrentView());
		}

		final TextView btnReplyInit = (TextView) commentView.findViewById(R.id.replyInit);
		final LinearLayout replyBox	= (LinearLayout) commentView.findViewById(R.id.replyBox);
		final EditText message = (EditText)commentView.findViewById(R.id.message);

		// The reply box slides up by the full height of the comment view while it fades out.
		replyBox.animate()
				.alpha(0)
				.translationY(-commentView.getHeight())
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						replyBox.setVisibility(View.GONE);
						message.setText("");
						// The listener is removed so later animations on this box do not run this
						// reset again.
						replyBox.animate().setListener(null);
						commentView.findViewById(R.id.waiting).setVisibility(View.GONE);
						btnReplyInit.setVisibility(View.VISIBLE);
					}
				});
	}
}
