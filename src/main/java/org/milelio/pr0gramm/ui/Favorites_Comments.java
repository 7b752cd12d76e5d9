/*
 * A fragment that lists the favourite comments stored on the device, with a notice when there are
 * none. The activity keeps a reference to it in its comments field and can call displayComments
 * again with fresh data.
 */
package org.milelio.pr0gramm.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.milelio.pr0gramm.R;
import org.milelio.pr0gramm.activities.FavoritesActivity;
import org.milelio.pr0gramm.app.Comment;

public class Favorites_Comments extends Fragment {

    private FavoritesActivity context;

    private static final String ARG_POSITION = "position";
    private TextView empty;

    /**
     * Registers itself on the activity so the activity can refresh the list; when the system
     * recreates the fragment, onCreateView takes the context and the registration from the
     * activity it is attached to.
     */
    public static Favorites_Comments newInstance(FavoritesActivity context, int position) {
        Favorites_Comments instance = new Favorites_Comments();
        context.comments = instance;

        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        instance.setArguments(b);

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        context = (FavoritesActivity) getActivity();
        // Rebinding here keeps the activity's reference on the live fragment after the fragment is
        // recreated.
        context.comments = this;
        View fragmentView = inflater.inflate(R.layout.favorites_comments, container, false);

        empty = (TextView) fragmentView.findViewById(R.id.empty);
        LinearLayout commentLayout = (LinearLayout) fragmentView.findViewById(R.id.comments);

        // Loaded synchronously each time the view is created.
        List<Comment> comments = Comment.loadFavorites(context);

        displayComments(commentLayout, comments);

        return fragmentView;
    }

    /**
     * Clears the layout before adding rows, so repeated calls do not duplicate entries. The empty
     * label must already be set by onCreateView before this runs.
     */
    public void displayComments(LinearLayout commentLayout, List<Comment> comments) {
        if (comments.isEmpty()) {
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
        commentLayout.removeAllViews();
        for (Comment comment : comments) {
            commentLayout.addView(comment.prepareView(context));
        }

    }
}
