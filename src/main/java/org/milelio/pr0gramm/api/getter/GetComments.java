/*
 * Loads one page of a user's comments from the profile comments endpoint, either before or after a
 * given time, and shows them in the given list. The constructor builds the relative address from
 * the name, the content filter and the cut timestamp. finish parses the JSON reply into Comment
 * objects carrying the user and mark from the constructor, shows or hides the showOlder and
 * showNewer controls by the reply flags, and replaces the list adapter.
 */
package org.milelio.pr0gramm.api.getter;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import org.milelio.pr0gramm.api.Host;
import org.milelio.pr0gramm.R;
import org.milelio.pr0gramm.activities.CommentActivity;
import org.milelio.pr0gramm.api.Getter;
import org.milelio.pr0gramm.api.Methods;
import org.milelio.pr0gramm.app.Comment;
import org.milelio.pr0gramm.app.CommentAdapter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetComments extends Getter {
    private final String user;
    private final int mark;
    private final ListView commentContainer;

    public GetComments(CommentActivity activity, ListView commentContainer, long ID, boolean before, String user, int mark) {
        super(activity);
        this.user = user;
        this.mark = mark;
        this.commentContainer = commentContainer;

        // An ID with fewer than ten digits makes substring throw; 1460000000123 becomes
        // 1460000000.
        long cutted = Long.parseLong(String.valueOf(ID).substring(0, 10)); //Keep only the first ten digits (seconds)
        if (before) {
            // Uri.encode escapes the name, so spaces or "&" in it cannot split the query.
            adress = "profile/comments?name=" + Uri.encode(user) + "&flags=" + Methods.getFilter(activity) + "&before=" + cutted;
        } else {
            adress = "profile/comments?name=" + Uri.encode(user) + "&flags=" + Methods.getFilter(activity) + "&after=" + cutted;
        }
    }


    @Override
    public void finish(String result) {
        Log.d("", "Getting Information: " + result);
        try {
            JSONObject commentRoot = new JSONObject(result);
            boolean hasOlder = commentRoot.getBoolean("hasOlder");
            boolean hasNewer = commentRoot.getBoolean("hasNewer");

            JSONArray comments = commentRoot.getJSONArray("comments");

            ArrayList<Comment> commentList = new ArrayList<>();

            for (int j = 0; j < comments.length(); j++) {
                JSONObject c = comments.getJSONObject(j);

                long id = c.getLong("id");
                long itemid = c.getLong("itemId");
                // The parent is 0 for every comment, because no parent field is read from this
                // reply.
                long parent = 0;
                String content = c.getString("content");
                long created = c.getLong("created");
                // The reply's relative thumb path is appended to the thumbnail host base.
                String thumbnail = Host.thumb() + c.getString("thumb");
                int up = c.getInt("up");
                int down = c.getInt("down");

                Log.w("NEW COMMENT", "ID: " + id + " / ITEM-ID: " + itemid);
                commentList.add(new Comment(id, itemid, parent, content, created, up, down, user, mark, thumbnail));
            }

            // INVISIBLE rather than GONE keeps the buttons' space in the layout.
            if (hasOlder) {
                ((Activity) context).findViewById(R.id.showOlder).setVisibility(View.VISIBLE);
            } else {
                ((Activity) context).findViewById(R.id.showOlder).setVisibility(View.INVISIBLE);
            }

            if (hasNewer) {
                ((Activity) context).findViewById(R.id.showNewer).setVisibility(View.VISIBLE);
            } else {
                ((Activity) context).findViewById(R.id.showNewer).setVisibility(View.INVISIBLE);
            }

            CommentAdapter adapter = new CommentAdapter((Activity) context, commentList);
            commentContainer.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
