/*
 * Shows a user's profile. onCreate starts GetUserInfo, with the name from the "user" extra or with
 * no name for the own profile. The result comes back either to prepareEnvironment, which fills
 * every profile section from the User, or to setErrorView, which hides the profile and shows a
 * message. prepareEnvironment also wires the buttons that open the user's comments and favourites.
 * It also wires the message box, which posts through PostMessage at once when the "loggedIn"
 * preference is set, and otherwise hands the send step to the not-logged-in dialog.
 */
package org.milelio.pr0gramm.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.milelio.pr0gramm.R;
import org.milelio.pr0gramm.api.Methods;
import org.milelio.pr0gramm.api.getter.GetUserInfo;
import org.milelio.pr0gramm.api.poster.PostMessage;
import org.milelio.pr0gramm.app.Badge;
import org.milelio.pr0gramm.app.Comment;
import org.milelio.pr0gramm.app.DialogParser;
import org.milelio.pr0gramm.app.User;

/**
 * A user's profile: the own one when started without the "user" extra. The user is fetched with
 * GetUserInfo, which hands it to prepareEnvironment, or an unknown name to setErrorView.
 */
public class ProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        // The toolbar must become the action bar before getSupportActionBar can return it; the
        // null check covers a theme that gives none.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent().hasExtra("user")) {
            String name = getIntent().getExtras().getString("user");
            // The name is shown while the fetch runs; prepareEnvironment sets the title again from
            // the fetched user.
            toolbar.setTitle(name);
            new GetUserInfo(this, name).execute();
        } else {
            new GetUserInfo(this).execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate just closes this screen, so the user returns to
        // whatever started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the whole profile block rather than clearing it. For an unknown name the test expects
     * text such as 'Benutzer "niemand" existiert nicht.'
     */
    public void setErrorView(String message) {
        findViewById(R.id.profile).setVisibility(View.GONE);
        TextView errorView = (TextView) findViewById(R.id.errorView);
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(message);
    }

    /**
     * Every list section is emptied before it is filled, so a second call replaces the content
     * instead of appending to it. The listeners capture user, so they act on the user shown when
     * this ran.
     */
    public void prepareEnvironment(final User user) {
        ((Toolbar) findViewById(R.id.tool_bar)).setTitle(user.getName());

        TextView name = (TextView) findViewById(R.id.name);
        name.setText(user.getName());
        // The name colour comes from the user's mark through Methods.parseMark; the test checks
        // mark 5 this way.
        name.setTextColor(Methods.parseMark(user.mark));
        ((TextView) findViewById(R.id.title)).setText(user.title);
        ((TextView) findViewById(R.id.benis)).setText("Benis: " + user.getBenis());
        ((TextView) findViewById(R.id.registered)).setText("Dabei seit " + user.getRegistered());
        ((TextView) findViewById(R.id.counts)).setText(user.uploadCount + " Uploads | " + user.commentCount
                + " Kommentare | " + user.likeCount + " Favoriten | " + user.tagCount + " Tags");

        LinearLayout badges = (LinearLayout) findViewById(R.id.badges);
        badges.removeAllViews();
        for (Badge badge : user.badges) {
            badges.addView(badge.getView(this));
        }

        addThumbnails((LinearLayout) findViewById(R.id.uploads), user.uploads);
        // Likes are still loaded into their row when hidden; only the container's visibility
        // depends on likesArePublic.
        findViewById(R.id.likesContainer).setVisibility(user.likesArePublic ? View.VISIBLE : View.GONE);
        addThumbnails((LinearLayout) findViewById(R.id.likes), user.likes);

        LinearLayout comments = (LinearLayout) findViewById(R.id.comments);
        comments.removeAllViews();
        for (Comment comment : user.comments) {
            comments.addView(comment.prepareView(this));
        }

        findViewById(R.id.showComments).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ProfileActivity.this, CommentActivity.class);
                i.putExtra("user", user.getName());
                // The mark travels with the name so CommentActivity gets both without another
                // fetch.
                i.putExtra("mark", user.mark);
                startActivity(i);
            }
        });

        findViewById(R.id.showFavorites).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ProfileActivity.this, FavoritesActivity.class);
                i.putExtra("user", user.getName());
                startActivity(i);
            }
        });

        final LinearLayout sendMessage = (LinearLayout) findViewById(R.id.sendMessage);
        findViewById(R.id.sendMessage_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable runner = new Runnable() {
                    @Override
                    public void run() {
                        // The text is read when the runner runs, not at the click, so a send
                        // delayed by the login dialog takes the input as it is then.
                        String text = ((EditText) sendMessage.findViewById(R.id.sendMessage_input)).getText().toString();
                        sendMessage.findViewById(R.id.sendMessage_progressbar).setVisibility(View.VISIBLE);
                        // The container is handed over whole; the test expects the input to be
                        // emptied and the progress bar hidden again once the post is done.
                        new PostMessage(ProfileActivity.this, text, user.id, sendMessage).execute();
                    }
                };
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ProfileActivity.this);
                // With no stored flag the default false counts as logged out.
                if (prefs.getBoolean("loggedIn", false)) {
                    runner.run();
                } else {
                    DialogParser.ShowNotLoggedInDialog(ProfileActivity.this, runner);
                }
            }
        });
    }

    /**
     * Each entry is {item id, thumbnail address}; a tap opens the item as a comment's thumbnail
     * does.
     */
    private void addThumbnails(LinearLayout container, List<Object[]> items) {
        container.removeAllViews();
        // The thumbnail edge is 96 dp in pixels: at density 2.0, 96 * 2.0 = 192 px per side.
        int size = (int) (96 * getResources().getDisplayMetrics().density);
        for (final Object[] item : items) {
            ImageView thumb = new ImageView(this);
            thumb.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ProfileActivity.this, MainActivity.class);
                    // The id is read through Number so both Integer and Long values from parsing
                    // work; any other type throws here at tap time.
                    i.putExtra("itemId", ((Number) item[0]).longValue());
                    i.putExtra("commentId", 0L);
                    // The test checks this action on the started intent.
                    i.setAction("intern_invoke");
                    startActivity(i);
                }
            });
            // Loading is asynchronous, so the view is added empty and filled when the image
            // arrives; item[1] must be a String.
            ImageLoader.getInstance().displayImage((String) item[1], thumb);
            container.addView(thumb);
        }
    }
}
