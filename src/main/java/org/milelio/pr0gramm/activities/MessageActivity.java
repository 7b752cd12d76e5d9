/*
 * Shows messages in three tabs, "Ungelesen", "Alle" and "Privat", through a ViewPager whose
 * fragments come from Messages_Fragment.newInstance with the tab position. addMessages and
 * addMessage take a fragment's root view and fill its "messages" container with views built by
 * each Message. Each message view gets reply handling: opening the reply box needs a login, and
 * sending shows a waiting overlay, then passes the text, the view's index in the container and the
 * fragment to Message.reply.
 */
package org.milelio.pr0gramm.activities;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;

import java.util.List;

import org.milelio.pr0gramm.R;
import org.milelio.pr0gramm.app.DialogParser;
import org.milelio.pr0gramm.app.Message;
import org.milelio.pr0gramm.ui.Messages_Fragment;

public class MessageActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate and used by the pager and the click listeners; it is null before
     * onCreate runs.
     */
    private MessageActivity context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages_main);
        Toolbar      toolbar = (Toolbar)findViewById(R.id.tool_bar);
        toolbar.setTitle("Nachrichten");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        context = this;
        ProgressBar bar = (ProgressBar)findViewById(R.id.progressbar);
        bar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.pro_orange), PorterDuff.Mode.SRC_IN);

        //set up the tab strip
        PagerSlidingTabStrip tabsStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabsStrip.setTextColor(ContextCompat.getColor(context, R.color.pro_text));
        tabsStrip.setIndicatorColor(ContextCompat.getColor(context, R.color.pro_grey));
        tabsStrip.setShouldExpand(true);

        ViewPager pager = (ViewPager)findViewById(R.id.pager);
        // With three pages and a limit of 2, every tab stays loaded once it has been created,
        // whichever tab is showing.
        pager.setOffscreenPageLimit(2);
        MessagePager adapter = new MessagePager(getSupportFragmentManager());
        pager.setAdapter(adapter);
        tabsStrip.setViewPager(pager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isDone;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow simply finishes this activity instead of navigating to a parent.
                super.finish();
                isDone = true;
                break;

            default:
                isDone = super.onOptionsItemSelected(item);
                break;
        }

        return isDone;
    }

    public void addMessage(final Message mess, final View fragment, int position) {
        final LinearLayout messages = (LinearLayout)fragment.findViewById(R.id.messages);

        //Create view
        final View messageView = mess.prepareView(context);

        TextView btnReplyInit = (TextView)messageView.findViewById(R.id.replyInit);
        TextView btnReply     = (TextView)messageView.findViewById(R.id.reply);
        TextView btnCancel    = (TextView)messageView.findViewById(R.id.cancel);
        final EditText  editbox     = (EditText)messageView.findViewById(R.id.message);
        final RelativeLayout waiting = (RelativeLayout)messageView.findViewById(R.id.waiting);

        // The overlay stays hidden until a reply is sent.
        waiting.setVisibility(View.GONE);
        ProgressBar b = (ProgressBar)waiting.findViewById(R.id.progressbar);
        b.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.pro_orange), PorterDuff.Mode.SRC_IN);

        //Add button listeners
        btnCancel.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mess.HideReplyBox(messageView);
            }
        });
        //On reply init
        btnReplyInit.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Runnable runner = new Runnable() {
                    @Override
                    public void run() {
                        mess.ShowReplyBox(messageView);
                    }
                };
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (prefs.getBoolean("loggedIn", false)) {
                    runner.run();
                } else {
                    DialogParser.ShowNotLoggedInDialog(context, runner);
                }
            }
        });
        //on reply
        btnReply.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                waiting.setVisibility(View.VISIBLE);
                String text = editbox.getText().toString();
                /* Check if message or comment */
                if (mess.isComment) {
                    // The view's current index in the container is passed along with the view and
                    // fragment, so the reply can find its place in the list.
                    mess.reply(context, text, messages.indexOfChild(messageView), messageView, fragment);
                } else {
                    mess.reply(context, text, messages.indexOfChild(messageView), messageView, fragment);
                }
            }
        });

        // A position of -1 appends to the end; any other value inserts at that index, for example
        // 0 puts the message at the top.
        if (position != -1) {
            messages.addView(messageView, position);
        } else {
            messages.addView(messageView);
        }
    }

    public void addMessages(View view, List<Message> messageList) {
        for (Message mess : messageList) {
            addMessage(mess, view, -1);
        }
        // An empty list reveals the "noMessages" placeholder; a non-empty list leaves its
        // visibility unchanged.
        if (messageList.isEmpty()) {
            view.findViewById(R.id.noMessages).setVisibility(View.VISIBLE);
        }
    }

    public class MessagePager extends FragmentPagerAdapter {
        /**
         * The array order fixes each tab's position, which is passed to newInstance; getCount
         * follows the array length, so the two cannot disagree.
         */
        private final String[] TITLES = { "Ungelesen", "Alle", "Privat" };

        public MessagePager(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            Log.w("GETTING", "View #" + position);
            // FragmentPagerAdapter calls this only when no fragment for the position already
            // exists in the fragment manager.
            return Messages_Fragment.newInstance(context, position);
        }
    }
}
