/*
 * BaseAdapter that turns a list of Comment objects into rows, leaving the binding to each Comment.
 * getView reuses a row through setContents or builds a new one through prepareView, then starts a
 * thumbnail load. When the host is CommentActivity, the constructor sorts the list newest first.
 * When the host is SlideActivity, it fades in the show button and fades out the waiting label on
 * the current pager page.
 */
package org.milelio.pr0gramm.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.List;

import org.milelio.pr0gramm.R;
import org.milelio.pr0gramm.activities.CommentActivity;
import org.milelio.pr0gramm.activities.SlideActivity;

public class CommentAdapter extends BaseAdapter {

    private final Activity context;
    private final List<Comment> commentList;

    public CommentAdapter(Activity context, final List<Comment> commentList) {
        this.context = context;
        this.commentList = commentList;

        if (context instanceof CommentActivity) {
            // This sorts the caller's list in place using Comment.compareTo, newest first.
            Collections.sort(commentList);
        }

        if (context instanceof SlideActivity) {
            // The pager's current page must contain btn_show and waiting. The label is set to GONE
            // only once its fade-out ends, so it stays laid out during the animation.
            final ImageView btnShow = (ImageView) SlideActivity.mViewPager.getCurrentView().findViewById(R.id.btn_show);
            final TextView waiting = (TextView) SlideActivity.mViewPager.getCurrentView().findViewById(R.id.waiting);

            btnShow.animate().alpha(1);
            waiting.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    waiting.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public int getCount() {
        return commentList.size();
    }

    @Override
    public Comment getItem(int position) {
        return commentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row is rebound with this comment; otherwise a new row is inflated and bound.
        if (convertView != null) {
            getItem(position).setContents(context, convertView);
        } else {
            convertView = getItem(position).prepareView(context);
        }

        // setContents has already started a load for this URL into the same view; this starts
        // another with the same placeholder handling.
        if (!getItem(position).thumb.equals("")) {
            final ImageView thumbnail = (ImageView) convertView.findViewById(R.id.thumb);

            thumbnail.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(commentList.get(position).thumb, thumbnail, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    thumbnail.setImageResource(R.drawable.debug);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    thumbnail.setImageResource(R.drawable.debug);
                }
            });
        }

        return convertView;
    }
}
