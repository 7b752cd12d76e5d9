/*
 * Shows a swipeable full-screen pager over the elements passed in the intent, with one
 * AsyncTaskView page per element. onCreate reads the list and start index and attaches
 * TouchImageAdapter. For each page the adapter inflates a layout by element type and wires the
 * menu bar for votes, favorite, share, save, image search and reload. It then either fetches tags
 * and comments with GetElementInfo or shows the ones already held, and starts the page's download
 * runner. Page selection refreshes comments and plays only the current page's video, while
 * immersive mode is re-entered on resume and after a delay whenever the system bars reappear.
 */
package org.milelio.pr0gramm.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.milelio.pr0gramm.R;
import org.milelio.pr0gramm.api.Methods;
import org.milelio.pr0gramm.api.getter.DownloadTask;
import org.milelio.pr0gramm.api.getter.GetElementInfo;
import org.milelio.pr0gramm.api.poster.VoteItem;
import org.milelio.pr0gramm.app.CommentAdapter;
import org.milelio.pr0gramm.app.DialogParser;
import org.milelio.pr0gramm.app.Element;
import org.milelio.pr0gramm.app.ExtendedViewPager;
import org.milelio.pr0gramm.app.Tag;
import org.milelio.pr0gramm.app.User;
import org.milelio.pr0gramm.app.Vote;
import org.milelio.pr0gramm.ui.AsyncTaskView;
import org.milelio.pr0gramm.ui.FontTextView;
import org.milelio.pr0gramm.ui.VideoTextureView;

/**
 * The element list, preferences and static pager are shared by the adapter, the page listeners and
 * the click handlers; because the pager is static, other code can reach it as
 * SlideActivity.mViewPager, and each onCreate replaces it.
 */
public class SlideActivity extends AppCompatActivity {

    /**
     * Filled from the "elements" intent extra in onCreate; the adapter count and every position
     * lookup index into it, so it must be set before the adapter is attached.
     */
    public List<Element> elements;
    public SharedPreferences prefs;
    /**
     * Created only once in onCreate, when still null and an "index" extra is present; also handed
     * out by onRetainCustomNonConfigurationInstance.
     */
    private TouchImageAdapter adapter;
    public static ExtendedViewPager mViewPager;
    /**
     * The activity itself, set in onCreate and used by inner classes wherever a Context is needed.
     */
    private SlideActivity context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start time for the TIMER log written at the end of onCreate.
        long current = System.currentTimeMillis();

        setContentView(R.layout.slide_main);

        // Loaded before the translucency check below, which reads the "immersive" flag (default
        // true).
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //translucent status and navigation bars
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && prefs.getBoolean("immersive", true))   {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Must be set before the adapter is built, because TouchImageAdapter's user field calls
        // User.load(context) when the adapter is constructed.
        context = this;
        mViewPager = (ExtendedViewPager) findViewById(R.id.viewpager);

        //refresh comments on swipe
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The element is captured now, because the comment refresh runs later, after the
                // delay.
                final Element elem = elements.get(position);
                // The work runs 600 ms after selection and reads the pager's current view at that
                // time, not at the moment of selection.
                mViewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AsyncTaskView current = mViewPager.getCurrentView();
                        displayComments(elem,current);
                        //Deactivate all videoviews except current
                        Log.w("CHILDCOUNT",""+SlideActivity.mViewPager.getChildCount());
                        // Walks every page the pager currently holds; with an offscreen limit of 1
                        // this is usually the current page and its neighbours.
                        for (int i = 0; i < mViewPager.getChildCount(); i++) {
                            View content = mViewPager.getChildAt(i).findViewById(R.id.content);
                            // Only video pages whose player mp already exists are touched; image,
                            // GIF and still-loading video pages are skipped.
                            if (content instanceof VideoTextureView && ((VideoTextureView) content).mp != null) {
                                if (mViewPager.getChildAt(i) == mViewPager.getCurrentView()) {
                                    ((VideoTextureView) content).start();
                                } else {
                                    ((VideoTextureView) content).pause();
                                }
                            }
                        }
                    }
                }, 600);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        //Getting image list and delivering it to the viewPager
        elements = (List) getIntent().getExtras().getSerializable("elements");
        // The null check keeps an existing adapter, and without an "index" extra no adapter is
        // attached and the pager stays empty.
        if (adapter == null && getIntent().hasExtra("index")) {
            int index = getIntent().getExtras().getInt("index");
            adapter = new TouchImageAdapter();
            mViewPager.setAdapter(adapter);
            // Keeps one page loaded on each side of the current one; destroyItem releases any page
            // beyond that.
            mViewPager.setOffscreenPageLimit(1);
            // Set after setAdapter so the index refers to the elements list; for example, index 3
            // opens the fourth element.
            mViewPager.setCurrentItem(index);
        }

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // A value of 0 means no system UI flags are set, i.e. the bars have come back (for
                // example after a swipe in non-sticky immersive mode).
                if (visibility == 0) {
                    getWindow().getDecorView().setSystemUiVisibility(0);
                    // The preference holds seconds as a string, default "5", which gives a 5000 ms
                    // wait; "0" leaves the bars visible until the next onResume.
                    final int delay = Integer.parseInt(prefs.getString("immersiveDelay", "5"));
                    // Tags are dimmed to 0.3 while the bars are visible; this expects the pager to
                    // have a current view.
                    mViewPager.getCurrentView().findViewById(R.id.tags).setAlpha(0.3f);
                    if (delay != 0)
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                enterImmersive();
                                // Full opacity is restored 200 ms after immersive mode is
                                // re-entered.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mViewPager.getCurrentView().findViewById(R.id.tags).setAlpha(1f);
                                    }
                                }, 200);
                            }
                        }, delay * 1000);
                }
            }
        });
        Log.i("TIMER", System.currentTimeMillis() - current + "ms, onCreate Finished");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Immersive mode is applied again every time the activity returns to the foreground.
        enterImmersive();
    }

    /**
     * The immersive flags need API 19, hence the annotation; the method changes nothing when the
     * "immersive" preference is off.
     */
    @TargetApi(19)
    private void enterImmersive() {
        // The LAYOUT_ flags lay content out as if the bars were hidden, so it does not jump when
        // they appear; plain IMMERSIVE lets a swipe bring the bars back, which triggers the
        // listener set up in onCreate.
        if (prefs.getBoolean("immersive", true))
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the adapter to the framework to be held across a configuration change.
        return adapter;
    }

    /**
     * Takes a View so it can serve as a click handler; opens ProfileActivity for the user of the
     * element currently shown.
     */
    public void searchForUser(View view) {
        Element elem = elements.get(mViewPager.getCurrentItem());
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("user",elem.user);
        context.startActivity(intent);
    }

    /**
     * Closes the swipe menu, then colours the vote buttons: the active choice is orange and the
     * rest grey, and FAVORITE lights both plus and favorite because a favorite also counts as an
     * upvote. An unknown vote value leaves the colours unchanged, though the menu is still closed.
     */
    private void setVoteImage(View view, int vote) {
        ((SwipeLayout)view.findViewById(R.id.menu_slider)).close();
        FontTextView plus = (FontTextView)view.findViewById(R.id.upvote_menu);
        FontTextView minus = (FontTextView)view.findViewById(R.id.downvote_menu);
        FontTextView fav = (FontTextView)view.findViewById(R.id.favorite_menu);
        int orange = ContextCompat.getColor(context,R.color.pro_orange);
        int text_grey = ContextCompat.getColor(context, R.color.pro_grey_text);
        switch (vote) {
            case Vote.DOWN:
                plus.setTextColor(text_grey);
                minus.setTextColor(orange);
                fav.setTextColor(text_grey);
                break;
            case Vote.NEUTRAL:
                plus.setTextColor(text_grey);
                minus.setTextColor(text_grey);
                fav.setTextColor(text_grey);
                break;
            case Vote.UP:
                plus.setTextColor(orange);
                minus.setTextColor(text_grey);
                fav.setTextColor(text_grey);
                break;
            case Vote.FAVORITE:
                plus.setTextColor(orange);
                minus.setTextColor(text_grey);
                fav.setTextColor(orange);
                break;
            default:
                break;
        }
    }

    /**
     * Copies the cached file named id plus extension from the cache directory to a pr0gramm folder
     * on external storage under the same name; it needs the file to be cached already, and any
     * exception, such as a missing file, goes to the error dialog.
     */
    private void saveToExternalStorage(Element elem) {
        try {
            InputStream in = new FileInputStream(context.getCacheDir().getPath() + '/' + elem.id + elem.extension);
            File directory = new File(Environment.getExternalStorageDirectory()+"/pr0gramm/");
            // The result of mkdirs is not checked; if the folder already exists it simply returns
            // false.
            directory.mkdirs();
            OutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory()+"/pr0gramm/" + elem.id + elem.extension);
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            // The toast names the destination folder.
            Toast.makeText(context,"Unter "+Environment.getExternalStorageDirectory()+"/pr0gramm/ gespeichert.",Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            DialogParser.ShowErrorDialog(context,e);
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press collapses an expanded panel. Otherwise it cancels the page's
        // download task and closes the activity, and with no current view it just finishes.
        AsyncTaskView view = mViewPager.getCurrentView();
        if (view != null) {
            SlidingUpPanelLayout panel = (SlidingUpPanelLayout) view.findViewById(R.id.root);
            if (panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED)
                panel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            else {
                view.cancelTask();
                finish();
            }
        } else
            finish();
    }

    /**
     * Checks the cache directory for the id and extension joined with no separator, the same name
     * saveToExternalStorage reads from; a false result feeds the mobile-data warning in
     * instantiateItem.
     */
    private boolean fileExist(Element elem) {
        File directory = new File(context.getCacheDir().getPath());
        File outFile = new File(directory, elem.id + elem.extension);
        return outFile.exists();
    }

    /**
     * Tags are always drawn, but comments only on the current page; neighbours get their comments
     * when they are selected, through onPageSelected.
     */
    public void displayInformation(Element elem, AsyncTaskView view) {
        displayTags(elem, view);
        if (view == mViewPager.getCurrentView()) {
            displayComments(elem, view);
        }
    }

    /**
     * Nothing is downloaded until the user taps the warning icon, which hides it and starts the
     * page's stored runner.
     */
    private void displayWarning(final AsyncTaskView view) {
        final ImageView warning = (ImageView) view.findViewById(R.id.warning);
        warning.setVisibility(View.VISIBLE);
        warning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warning.setVisibility(View.GONE);
                view.runner.run();
            }
        });
    }

    /**
     * The first call builds a CommentAdapter over elem.comments; later calls only notify that
     * adapter, so changes appear only if they are in the list it was built with.
     */
    private void displayComments(Element elem, AsyncTaskView view) {
        ListView listView = (ListView) view.findViewById(R.id.comments);

        if (listView.getAdapter() == null) {
            listView.setAdapter(new CommentAdapter(context, elem.comments));
        } else {
            ((CommentAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * The add-tag button and the preview both capture this page's element and view, so each dialog
     * acts on the page it was opened from.
     */
    private void displayTags(final Element elem, final AsyncTaskView view) {
        view.findViewById(R.id.btn_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogParser.ShowAddTagDialog(context,elem,view);
            }
        });

        LinearLayout tagList = (LinearLayout) view.findViewById(R.id.tagPreview);

        User user = User.load(context);

        // Number of tags in the preview, stored as a string with default "4"; with 10 tags and
        // "4", only the first four are shown.
        int maxTags = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("tagNumber","4"));

        // Cleared first so calling this again for the same page does not duplicate the tag views.
        tagList.removeAllViews();
        for(int i = 0; i < elem.tags.size() && i<maxTags;i++) {
            Tag tag = elem.tags.get(i);
            tagList.addView(tag.prepareView(context,user));
        }

        // Tapping the preview opens the full tag dialog, anchored to the page's tags view.
        tagList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogParser.ShowTagDialog(context,elem, view.findViewById(R.id.tags));
            }
        });
    }


    /**
     * Builds and tears down the pager pages; each page is an AsyncTaskView whose stored runner
     * starts its DownloadTask.
     */
    private class TouchImageAdapter extends PagerAdapter {

        /**
         * Loaded once, when the adapter is built; its voteList sets each element's vote in
         * prepareEnvironment.
         */
        final User user = User.load(context);

        @Override
        public int getCount() {
            return elements.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all pages, which
            // the reload button relies on to load an element again.
            return POSITION_NONE;
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {

            final Element elem = elements.get(position);
            Log.i("DISPLAYING","TYPE: "+elem.type);

            final AsyncTaskView view = createPagerView(elem, container);

            // The position is stored as the view's tag.
            view.setTag(position);

            //Menu bar implementation
            prepareEnvironment(view, elem, position);

            // Added at full size; the same view is returned below as the page's key object.
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // If either tags or comments are missing, both are fetched in the background;
            // otherwise the held ones are shown at once.
            if (elem.tags.isEmpty() || elem.comments.isEmpty()) {
                Log.i("STARTED", "INFORMATION DOWNLOAD");
                new GetElementInfo(context, elem, view).execute();
            } else {
                displayInformation(elem, view);
            }


            //DOWNLOAD
            int state = Methods.checkConnectionState(context, null);
            // warn before downloading uncached content over a mobile or other connection
            boolean mobileWarning = prefs.getBoolean("mobileMode", true) && (state == Methods.MOBILE || state == Methods.OTHER) && !fileExist(elem);
            // Pictures always load at once; videos and GIFs wait behind the warning when on a
            // mobile or other connection, mobile mode is on and the file is not cached yet.
            if (!mobileWarning || elem.type == Element.PNG || elem.type == Element.JPG) {
                Log.w("TIMER", "STARTING RUNNER");
                view.runner.run();
            } else {
                // On the warning path the page stays empty until the warning icon is tapped.
                displayWarning(view);
            }



            return view;
        }

        /**
         * Wires every control on the page. All listeners capture this page's view and element, so
         * each vote changes only that element's counts.
         */
        private void prepareEnvironment(final AsyncTaskView view, final Element elem, final int position) {
            final FontTextView btn_menu = (FontTextView) view.findViewById(R.id.menu);
            final ImageView btn_show = (ImageView)view.findViewById(R.id.btn_show);

            final TextView btn_comment = (TextView)view.findViewById(R.id.btn_comment);

            final ImageView reload = (ImageView)view.findViewById(R.id.reload);

            final FontTextView plus = (FontTextView)view.findViewById(R.id.upvote_menu);
            final FontTextView minus = (FontTextView)view.findViewById(R.id.downvote_menu);
            final FontTextView favorite = (FontTextView)view.findViewById(R.id.favorite_menu);
            final FontTextView search = (FontTextView)view.findViewById(R.id.searchSource_menu);

            final ImageView share = (ImageView)view.findViewById(R.id.share_menu);
            final ImageView save = (ImageView)view.findViewById(R.id.save_menu);

            final SwipeLayout menu_slider = (SwipeLayout)view.findViewById(R.id.menu_slider);

            ProgressBar bar = (ProgressBar)view.findViewById(R.id.progressbar);
            // Tints the loading spinner orange.
            bar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context,R.color.pro_orange), PorterDuff.Mode.SRC_IN);
            if (position == mViewPager.getAdapter().getCount()-1) {
                Log.i("","Last position in ViewPager reached");
            }


            reload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deleting the cached file and notifying the adapter rebuilds all pages (see
                    // getItemPosition); because fileExist is now false, the download runs again,
                    // or the warning shows for a video on mobile data.
                    elem.deleteFromPrivateStorage(context);
                    adapter.notifyDataSetChanged();
                }
            });

            final SlidingUpPanelLayout panel = (SlidingUpPanelLayout) view.findViewById(R.id.root);

            //ADJUST HEADER PLATE TO UNDERSTAIRS
            view.findViewById(R.id.header).measure(0,0);
            // measure(0,0) asks for the header's natural height, which becomes the collapsed panel
            // height so only the header shows.
            panel.setPanelHeight(view.findViewById(R.id.header).getMeasuredHeight());
            panel.setOverlayed(true);

            View filler = view.findViewById(R.id.filler);
            // The filler is given the same height as the header; setLayoutParams is called again
            // so the changed height takes effect.
            filler.getLayoutParams().height = view.findViewById(R.id.header).getMeasuredHeight();
            filler.setLayoutParams(filler.getLayoutParams());

            //PANEL
            btn_show.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a collapsed panel is expanded; any other state, such as anchored,
                    // collapses it.
                    if (panel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED)
                        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    else
                        panel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            });

            panel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View view, float slideOffset) {
                    // The arrow turns from 0 to 180 degrees as the panel slides open.
                    btn_show.setRotation(180 * slideOffset);
                }

                @Override
                public void onPanelCollapsed(View view) {
                }

                @Override
                public void onPanelExpanded(View view) {
                }

                @Override
                public void onPanelAnchored(View view) {
                }

                @Override
                public void onPanelHidden(View view) {
                }
            });

            //SET VOTE
            for(Vote vote : user.voteList) {
                // The last matching entry wins, and without a match the element keeps the vote it
                // already had.
                if(vote.id == elem.id)
                    elem.vote = vote.value;
            }

            int orange = ContextCompat.getColor(context,R.color.pro_orange);
            int grey = ContextCompat.getColor(context, R.color.pro_grey_text);
            // The menu button shows "-" for a downvote and "+" for an upvote; "*" is grey for
            // neutral and orange for a favorite.
            switch (elem.vote) {
                case Vote.DOWN:
                    btn_menu.setTextColor(orange);
                    btn_menu.setText("-");
                    break;
                case Vote.NEUTRAL:
                    btn_menu.setTextColor(grey);
                    btn_menu.setText("*");
                    break;
                case Vote.UP:
                    btn_menu.setTextColor(orange);
                    btn_menu.setText("+");
                    break;
                case Vote.FAVORITE:
                    btn_menu.setTextColor(orange);
                    btn_menu.setText("*");
                    break;
                default:
                    break;
            }

            btn_comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Runnable runner = new Runnable() {
                        @Override
                        public void run() {
                            DialogParser.ShowRootCommentDialog(context,elem);
                        }
                    };

                    // Logged-in users comment at once; otherwise the same runnable is passed to
                    // the not-logged-in dialog.
                    if(prefs.getBoolean("loggedIn",false)) {
                        runner.run();
                    } else {
                        DialogParser.ShowNotLoggedInDialog(context,runner);
                    }
                }
            });

            final TextView user = (TextView) view.findViewById(R.id.user);
            final TextView value = (TextView) view.findViewById(R.id.value);
            final View plate = view.findViewById(R.id.plate);
            //ADJUST UP/DOWN VALUE
            user.setText(elem.user);
            // The score is up minus down; for example, 120 up and 20 down shows "100".
            value.setText("" + (elem.up - elem.down));

            //adjust the plate/ribbon color
            GradientDrawable shape = (GradientDrawable)
                    ((LayerDrawable) plate.getBackground())
                            .findDrawableByLayerId(R.id.ribbon).mutate();
            // mutate() gives this page its own copy of the ribbon drawable, so the element's
            // colour does not carry over to other pages that share it.
            shape.setColor(elem.color);

            // With both turned off, taps on the menu do not close it; it opens and closes only
            // through btn_menu.
            menu_slider.setClickToClose(false);
            menu_slider.setClickable(false);

            btn_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (menu_slider.getOpenStatus() == SwipeLayout.Status.Open)
                        menu_slider.close();
                    else
                        menu_slider.open();
                }
            });

            plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Runnable runnable_upvote = new Runnable() {
                        @Override
                        public void run() {
                            // Toggles the upvote. Clicking plus with UP and up=10 gives up=9 and
                            // NEUTRAL, and this also clears a favorite. From DOWN with up=10 and
                            // down=3 it gives down=2, up=11 and UP.
                            if (elem.vote == Vote.UP || elem.vote == Vote.FAVORITE) {
                                elem.up--;
                                elem.vote = Vote.NEUTRAL;
                            } else {
                                if (elem.vote == Vote.DOWN)
                                    elem.down--;
                                elem.up++;
                                elem.vote = Vote.UP;
                            }
                            setVoteImage(view, elem.vote);
                            // The new vote is sent to the server only after the local counts and
                            // colours have changed.
                            new VoteItem(context,elem.vote,elem.id, btn_menu).execute();
                            value.setText("" + (elem.up - elem.down));
                        }
                    };

                    if(prefs.getBoolean("loggedIn",false)) {
                        runnable_upvote.run();
                    } else {
                        DialogParser.ShowNotLoggedInDialog(context,runnable_upvote);
                    }
                }
            });

            minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Runnable runnable_downvote = new Runnable() {
                        @Override
                        public void run() {
                            // Mirrors the upvote handler: a second downvote returns to NEUTRAL,
                            // and a downvote from UP or FAVORITE first removes that upvote.
                            if (elem.vote == Vote.DOWN) {
                                elem.down--;
                                elem.vote = Vote.NEUTRAL;
                            } else {
                                if (elem.vote == Vote.UP || elem.vote == Vote.FAVORITE)
                                    elem.up--;
                                elem.down++;
                                elem.vote = Vote.DOWN;
                            }

                            setVoteImage(view, elem.vote);
                            new VoteItem(context,elem.vote,elem.id, btn_menu).execute();
                            value.setText("" + (elem.up - elem.down));
                        }
                    };

                    if(prefs.getBoolean("loggedIn",false)) {
                        runnable_downvote.run();
                    } else {
                        DialogParser.ShowNotLoggedInDialog(context,runnable_downvote);
                    }
                }
            });

            favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Runnable runnable_favorite = new Runnable() {
                        @Override
                        public void run() {
                            // Unfavoriting keeps the upvote (2 becomes 1) and leaves the counts
                            // unchanged; favoriting adds an upvote only when there was none,
                            // because a favorite already counts as one, and takes back a downvote.
                            if (elem.vote == Vote.FAVORITE)
                                elem.vote = Vote.UP;
                            else {
                                // Example: from DOWN with up=5 and down=2, favoriting gives
                                // down=1, up=6 and FAVORITE; from UP the counts stay as they are.
                                if (elem.vote == Vote.DOWN)
                                    elem.down--;
                                if (elem.vote != Vote.UP)
                                    elem.up++;
                                elem.vote = Vote.FAVORITE;
                            }
                            setVoteImage(view, elem.vote);
                            new VoteItem(context,elem.vote,elem.id, btn_menu).execute();
                            value.setText("" + (elem.up - elem.down));
                        }
                    };

                    if(prefs.getBoolean("loggedIn",false)) {
                        runnable_favorite.run();
                    } else {
                        DialogParser.ShowNotLoggedInDialog(context,runnable_favorite);
                    }
                }
            });

            search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // elem.image is appended to the query as it is.
                    String uri = "https://www.google.com/searchbyimage?hl=en&safe=off&site=search&image_url=" + elem.image;
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                }
            });

            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogParser.ShowShareDialog(context,elem);
                }
            });

            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveToExternalStorage(elem);
                }
            });
            // Colours the vote buttons for the element's starting vote; this also closes the menu.
            setVoteImage(view, elem.vote);
        }

        /**
         * Chooses the layout and download mode by element type, and stores a runner that starts
         * the download only when it is run.
         */
        private AsyncTaskView createPagerView(final Element elem, ViewGroup container) {
            final AsyncTaskView runView;
            long current = System.currentTimeMillis();
            LayoutInflater inflater = (LayoutInflater) container.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final int runMode;

            // Videos use the video layout and GIFs the GIF layout. Every other type falls back to
            // the image layout.
            switch (elem.type) {
                case Element.VIDEO:
                    runView = (AsyncTaskView) inflater.inflate(R.layout.content_videoview, container, false);
                    runMode=DownloadTask.VIDEO;
                    break;
                case Element.GIF:
                    runView = (AsyncTaskView) inflater.inflate(R.layout.content_gifview, container, false);
                    runMode=DownloadTask.GIF;
                    break;
                default:
                    runView = (AsyncTaskView) inflater.inflate(R.layout.content_imageview, container, false);
                    runMode=DownloadTask.IMG;
            }
            Log.i("TIMER", System.currentTimeMillis() - current + "ms, inflated");
            // The runner is stored, not run; instantiateItem or the warning tap decides when it
            // runs. setTask keeps the running task so cancelTask can stop it on back or destroy.
            runView.runner = new Runnable() {
                @Override
                public void run() {
                    runView.setTask((DownloadTask) new DownloadTask(context, elem, runView, runMode).execute());
                }
            };
            return runView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Stops the page's download before the view is released.
            final AsyncTaskView view = (AsyncTaskView) object;
            view.cancelTask();
            unbindDrawables(view);
            // Removes the page from the static pager.
            mViewPager.removeView(view);
            System.gc();
        }

        /**
         * Clears the callback of every background in the tree, depth first, so the drawables no
         * longer refer back to the discarded views.
         */
        void unbindDrawables(View view) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view itself is used as the key object returned by instantiateItem.
            return view == object;
        }
    }
}
