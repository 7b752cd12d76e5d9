/*
 * Represents one comment and renders it into a sub_comment row, wiring different controls
 * depending on the activity that hosts the row. prepareView inflates a fresh row and hands it to
 * setContents. setContents caches the child views in a CommentViewHolder stored as the view's tag,
 * so a reused row skips the lookups. In SlideActivity, the plus, minus and fav handlers change the
 * shared vote, upvotes and downvotes fields before each VoteComment request. Favorites are kept as
 * a Gson JSON list in the "comments" preferences, which the FavoritesActivity delete button
 * rewrites.
 */
package org.milelio.pr0gramm.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.milelio.pr0gramm.R;
import org.milelio.pr0gramm.activities.FavoritesActivity;
import org.milelio.pr0gramm.activities.MainActivity;
import org.milelio.pr0gramm.activities.SlideActivity;
import org.milelio.pr0gramm.api.Methods;
import org.milelio.pr0gramm.api.poster.PostComment;
import org.milelio.pr0gramm.api.poster.VoteComment;
import org.milelio.pr0gramm.ui.FontTextView;

public class Comment implements Serializable, Comparable {

    public final long id;
    public final long created;
    /**
     * An empty string means the row shows no thumbnail; a non-empty value is used as the image
     * URL.
     */
    public String thumb = "";
    private final long parent;
    private final String content;
    private final String user;
    private final int color;
    /**
     * Local vote state; the click handlers change it before each VoteComment request, and
     * removeFavoriteStatus resets it.
     */
    public int vote;
    private long itemid = -1;
    private int upvotes;
    private int downvotes;

    public Comment(long id, long itemid, long parent, String content, long created, int up, int down, String user, int mark, String thumb) {
        this.id = id;
        this.itemid = itemid;
        this.parent = parent;
        this.content = content;
        // The constructor takes seconds and stores milliseconds, the unit DateUtils expects in
        // getAgo; for example, 1500 is stored as 1500000.
        this.created = 1000 * created;
        this.upvotes = up;
        this.downvotes = down;
        this.user = user;
        this.thumb = thumb;

        // The colour is computed once here; setContents uses it either for the user name text or
        // for the ribbon layer.
        this.color = Methods.parseMark(mark);
    }

    /**
     * Replaces the whole stored list, so callers must pass the complete list they want kept, not
     * just the changed entry.
     */
    public static void saveFavorites(Context context, ArrayList<Comment> comments) {
        SharedPreferences prefs = context.getSharedPreferences("comments", 0);
        prefs.edit().putString("fav_comments", new Gson().toJson(comments)).apply();
    }

    public static ArrayList<Comment> loadFavorites(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("comments", 0);
        String json = prefs.getString("fav_comments", "");
        Type commentListType = new TypeToken<List<Comment>>() {
        }.getType();
        // An empty stored string means nothing was saved yet and gives a new empty list; otherwise
        // Gson rebuilds the list, using an ArrayList for the List type.
        return (json.equals("")) ? new ArrayList<Comment>() : new Gson().fromJson(json, commentListType);
    }

    /**
     * Every branch inflates the same sub_comment layout, so the host activity does not change the
     * layout that is used.
     */
    private static View inflateView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (context instanceof SlideActivity) {
            return inflater.inflate(R.layout.sub_comment, null, false);
        } else if (context instanceof FavoritesActivity) {
            return inflater.inflate(R.layout.sub_comment, null, false);
        } else {
            return inflater.inflate(R.layout.sub_comment, null, false);
        }
    }

    public View prepareView(final Context context) {
        View rowView = inflateView(context);
        setContents(context, rowView);
        return rowView;
    }

    public void setContents(final Context context, final View view) {
        ImageView thumbnail;
        final TextView tv_content, tv_user, tv_time, btnReplyInit, btnReply, btnCancel;
        final EditText editbox;
        final RelativeLayout waiting;
        final FontTextView plus, minus, fav, delete;
        final View plate;
        final LinearLayout vote_container;
        final SharedPreferences prefs;

        // A null tag means this row has not been bound before, so the views are looked up once and
        // cached; later binds of the same row read them from the holder instead.
        if (view.getTag() == null) {
            thumbnail = (ImageView) view.findViewById(R.id.thumb);
            tv_content = (TextView) view.findViewById(R.id.content);
            tv_user = (TextView) view.findViewById(R.id.user);
            tv_time = (TextView) view.findViewById(R.id.timeLabel);
            plate = view.findViewById(R.id.plate);
            btnReplyInit = (TextView) view.findViewById(R.id.replyInit);
            btnReply = (TextView) view.findViewById(R.id.reply);
            btnCancel = (TextView) view.findViewById(R.id.cancel);
            editbox = (EditText) view.findViewById(R.id.message);
            waiting = (RelativeLayout) view.findViewById(R.id.waiting);
            vote_container = (LinearLayout) view.findViewById(R.id.vote_container);
            plus = (FontTextView) view.findViewById(R.id.plus);
            minus = (FontTextView) view.findViewById(R.id.minus);
            fav = (FontTextView) view.findViewById(R.id.fav);
            delete = (FontTextView) view.findViewById(R.id.delete);
            CommentViewHolder holder = new CommentViewHolder(view);
            holder.thumbnail = thumbnail;
            holder.tv_content = tv_content;
            holder.tv_user = tv_user;
            holder.tv_time = tv_time;
            holder.plate = plate;
            holder.btnReplyInit = btnReplyInit;
            holder.btnReply = btnReply;
            holder.btnCancel = btnCancel;
            holder.editbox = editbox;
            holder.waiting = waiting;
            holder.vote_container = vote_container;
            holder.plus = plus;
            holder.minus = minus;
            holder.fav = fav;
            holder.delete = delete;
            view.setTag(holder);
        } else {
            CommentViewHolder holder = (CommentViewHolder) view.getTag();
            thumbnail = holder.thumbnail;
            tv_content = holder.tv_content;
            tv_user = holder.tv_user;
            tv_time = holder.tv_time;
            plate = holder.plate;
            btnReplyInit = holder.btnReplyInit;
            btnReply = holder.btnReply;
            btnCancel = holder.btnCancel;
            editbox = holder.editbox;
            waiting = holder.waiting;
            vote_container = holder.vote_container;
            plus = holder.plus;
            minus = holder.minus;
            fav = holder.fav;
            delete = holder.delete;
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        tv_content.setText(content);
        tv_content.setMovementMethod(Pr0LinkHandler.getInstance(context));
        tv_user.setText(user);
        // The score is upvotes minus downvotes, and the replace turns a singular score into
        // "Punkt"; for example, 5 up and 4 down gives "1 Punkte", which becomes "1 Punkt".
        tv_time.setText((getAgo() + " | " + (upvotes - downvotes) + " Punkte").replace("1 Punkte", "1 Punkt"));

        // The click opens MainActivity with the item id, the comment id and the action
        // "intern_invoke". The debug drawable is the placeholder while the image loads and after a
        // failed load.
        if (!thumb.equals("")) {
            thumbnail.setVisibility(View.VISIBLE);
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, MainActivity.class);
                    i.putExtra("itemId", itemid);
                    i.putExtra("commentId", id);
                    i.setAction("intern_invoke");
                    context.startActivity(i);
                }
            });

            ImageLoader.getInstance().displayImage(thumb, thumbnail, new SimpleImageLoadingListener() {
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

        // With colorNames on, the plate is hidden and the name itself is tinted. Otherwise the
        // plate background must be a LayerDrawable with a GradientDrawable layer R.id.ribbon, or
        // the casts fail.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("colorNames", false)) {
            plate.setVisibility(View.GONE);

            tv_user.setTextColor(this.color);
        } else {
            LayerDrawable bgDrawable = (LayerDrawable) plate.getBackground();
            final GradientDrawable shape = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.ribbon);
            shape.setColor(this.color);
        }

        // Vote controls are shown and wired only when the host is SlideActivity.
        if (context instanceof SlideActivity) {
            final SlideActivity slide = (SlideActivity) context;
            final LinearLayout sView = (LinearLayout) view;

            vote_container.setVisibility(View.VISIBLE);

            // The user's own comments start with vote set to UP and plus coloured, so a first tap
            // on plus retracts the vote instead of adding one.
            if (user.equals(prefs.getString("user", ""))) {
                int textColorPrimary = ContextCompat.getColor(context, R.color.pro_orange);

                plus.setTextColor(textColorPrimary);
                vote = Vote.UP;
            }

            // Indentation is 20 pixels per nesting level among the comments of the element on the
            // current pager page. A top-level comment (parent 0) gets 0, and a reply to a
            // top-level comment gets 20.
            Element elem = slide.elements.get(SlideActivity.mViewPager.getCurrentItem());
            sView.findViewById(R.id.root).setPadding(getLevel(parent, elem.comments, 0) * 20, 0, 0, 0);

            plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Runnable runner = new Runnable() {
                        @Override
                        public void run() {
                            // A repeat tap on an upvoted or favorited comment returns it to
                            // neutral; a downvote is first taken back and then replaced. For
                            // example, 3 up, 1 down and vote DOWN become 4 up, 0 down, and the
                            // score goes from 2 to 4.
                            if (vote == Vote.UP || vote == Vote.FAVORITE) {
                                upvotes--;
                                vote = Vote.NEUTRAL;
                            } else {
                                if (vote == Vote.DOWN) {
                                    downvotes--;
                                }
                                upvotes++;

                                vote = Vote.UP;
                            }
                            // The counts and the vote are changed before the request, so
                            // VoteComment receives this comment already holding its new vote. The
                            // label is then updated locally without waiting for a reply.
                            new VoteComment(slide, Comment.this, view).execute();

                            tv_time.setText((getAgo() + " | " + (upvotes - downvotes) + " Punkte").replace("1 Punkte", "1 Punkt"));
                        }
                    };

                    // When the user is not logged in, the vote is not applied here; the runner is
                    // handed to the not-logged-in dialog.
                    if (prefs.getBoolean("loggedIn", false)) {
                        runner.run();
                    } else {
                        DialogParser.ShowNotLoggedInDialog(slide, runner);
                    }
                }
            });

            minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Runnable runner = new Runnable() {
                        @Override
                        public void run() {
                            // Mirror of plus: a repeat tap retracts, switching from an upvote
                            // or favorite removes it first.
                            if (vote == Vote.DOWN) {
                                downvotes--;
                                vote = Vote.NEUTRAL;
                            } else {
                                if (vote == Vote.UP || vote == Vote.FAVORITE) {
                                    upvotes--;
                                }
                                downvotes++;
                                vote = Vote.DOWN;
                            }
                            // As with plus, the request gets the comment after vote has changed,
                            // and the label shows the local count.
                            new VoteComment(slide, Comment.this, view).execute();

                            tv_time.setText((getAgo() + " | " + (upvotes - downvotes) + " Punkte").replace("1 Punkte", "1 Punkt"));
                        }
                    };

                    if (prefs.getBoolean("loggedIn", false)) {
                        runner.run();
                    } else {
                        DialogParser.ShowNotLoggedInDialog(slide, runner);
                    }
                }
            });

            fav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Favoriting needs a login, as plus and minus do.
                    if (!prefs.getBoolean("loggedIn", false)) {
                        DialogParser.ShowNotLoggedInDialog(slide, null);
                        return;
                    }
                    // Unfavoriting only drops to vote 1, keeping the upvote, and leaves the label
                    // as is; the request takes the comment off the favorites.
                    if (vote == Vote.FAVORITE) {
                        vote = Vote.UP;
                        new VoteComment(slide, Comment.this, view).execute();
                    } else {
                        // Favoriting implies an upvote; one is added only if not already upvoted,
                        // and a downvote is taken back.
                        if (vote == Vote.DOWN)
                            downvotes--;
                        // Worked cases: from NEUTRAL, upvotes goes up by 1; from UP, the counts
                        // stay the same; from DOWN, downvotes goes down by 1 and upvotes up by 1.
                        // The net change to the score is +1, 0 or +2.
                        if (vote != Vote.UP)
                            upvotes++;

                        vote = Vote.FAVORITE;

                        tv_time.setText((getAgo() + " | " + (upvotes - downvotes) + " Punkte").replace("1 Punkte", "1 Punkt"));

                        new VoteComment(slide, Comment.this, view).execute();
                    }
                }
            });
        } else if (context instanceof FavoritesActivity) {
            // In FavoritesActivity the row has no vote controls, only a delete button.
            delete.setVisibility(View.VISIBLE);

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This removes the comment from the stored list and sets vote to UP.
                    removeFavoriteStatus(context);
                    // The four getParent steps depend on how deeply the delete button is nested in
                    // the layout; changing that nesting breaks this cast.
                    LinearLayout commentlayout = (LinearLayout) delete.getParent().getParent().getParent().getParent();
                    // The list is reloaded from preferences after removeFavoriteStatus has saved
                    // it, so the redisplay no longer includes this comment.
                    List<Comment> comments = Comment.loadFavorites(context);
                    ((FavoritesActivity) context).comments.displayComments(commentlayout, comments);
                }
            });
        }

        // This runs on every bind, so a reused row starts with the waiting overlay hidden.
        waiting.setVisibility(View.GONE);
        editbox.setBackgroundColor(Color.TRANSPARENT);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HideReplyBox(view);
            }
        });

        btnReplyInit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable runner = new Runnable() {
                    @Override
                    public void run() {
                        ShowReplyBox(view);
                    }
                };

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                if (prefs.getBoolean("loggedIn", false)) {
                    runner.run();
                } else {
                    // The context must be an Activity here, or the cast fails.
                    DialogParser.ShowNotLoggedInDialog((Activity) context, runner);
                }
            }
        });

        btnReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay is shown before the text is read and PostComment is started.
                waiting.setVisibility(View.VISIBLE);
                String answer = editbox.getText().toString();
                reply(context, answer, view);
            }
        });
    }

    private void ShowReplyBox(View view) {
        TextView btnReplyInit = (TextView) view.findViewById(R.id.replyInit);
        LinearLayout replyBox = (LinearLayout) view.findViewById(R.id.replyBox);

        btnReplyInit.setVisibility(View.GONE);
        replyBox.setVisibility(View.VISIBLE);

        // The alpha is set to 0 before animating to 1, so the box fades in instead of appearing at
        // once.
        replyBox.setAlpha(0);

        replyBox.animate().alpha(1);
    }

    private void HideReplyBox(View view) {
        TextView btnReplyInit = (TextView) view.findViewById(R.id.replyInit);
        LinearLayout replyBox = (LinearLayout) view.findViewById(R.id.replyBox);
        EditText message = (EditText) view.findViewById(R.id.message);

        replyBox.setVisibility(View.GONE);
        // The typed text is cleared, so reopening the box starts empty.
        message.setText("");

        btnReplyInit.setVisibility(View.VISIBLE);
    }

    // Nesting depth of a comment; 0 if a parent in the chain is not in the list
    private int getLevel(long parentID, List<Comment> comments, int counter) {
        if (parentID != 0) {
            for (Comment com : comments) {
                if (com.id == parentID) {
                    // Each step up the chain adds one. For example, with A (parent 0), B (parent
                    // A) and C (parent B), getLevel(B.id, …, 0) calls getLevel(A.id, …, 1), which
                    // calls getLevel(0, …, 2) and returns 2.
                    return getLevel(com.parent, comments, counter + 1);
                }
            }
            return 0;
        }

        return counter;
    }

    private void removeFavoriteStatus(Context context) {
        ArrayList<Comment> comments = loadFavorites(context);

        for (Comment c : comments) {
            // The break ends the loop right after the removal; going on iterating after remove
            // would throw ConcurrentModificationException. If no match is found, the unchanged
            // list is still saved.
            if (c.id == this.id) {
                vote = Vote.UP;
                comments.remove(c);
                Log.i("FAVORITE", "Comment removed");
                break;
            }
        }

        saveFavorites(context, comments);
    }

    private String getAgo() {
        // The relative span is measured against the current time. The zero-minute German wording
        // is replaced with "gerade".
        return DateUtils.getRelativeTimeSpanString(created).toString().replace("vor 0 Minuten", "gerade");
    }

    private void reply(Context context, String answer, View view) {
        ProgressBar bar = (ProgressBar) view.findViewById(R.id.progressbar);
        // The spinner is tinted orange before the reply is posted with this comment's id and item
        // id.
        bar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.pro_orange), PorterDuff.Mode.SRC_IN);
        new PostComment(context, answer, this.id, this.itemid, view).execute();
    }

    @Override
    public int compareTo(@NonNull Object another) {
        // The arguments are reversed, so sorting puts newer comments first. Passing a non-Comment
        // throws ClassCastException.
        return Long.compare(((Comment) another).created, this.created);
    }

    /**
     * Used as the view tag by setContents to cache child views; any row passed to setContents with
     * a non-null tag must carry one of these.
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public TextView tv_content;
        public TextView tv_user;
        public TextView tv_time;
        public View plate;
        public TextView btnReplyInit;
        public TextView btnReply;
        public TextView btnCancel;
        public EditText editbox;
        public RelativeLayout waiting;
        public FontTextView plus;
        public FontTextView minus;
        public FontTextView fav;
        public FontTextView delete;
        public LinearLayout vote_container;

        public CommentViewHolder(View itemView) {
            super(itemView);
        }
    }
}
