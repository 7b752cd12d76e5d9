/*
 * Runs the main thumbnail grid. On creation it sets up the toolbar, the navigation drawer and the
 * grid, then fills the grid in one of two ways: it reuses an adapter kept across a configuration
 * change, or it starts a loader picked by the launching intent's action. Tapping a thumbnail sends
 * the whole shared element list and the tapped position to SlideActivity. Paging continues from
 * the last adapter item, through a button or automatically at the end of the grid. The filter
 * popup stores a set of "1", "2" and "4" strings under "filter"; the menu title and a reload then
 * read that set.
 */
package org.milelio.pr0gramm.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.PersistentCookieStore;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.milelio.pr0gramm.R;
import org.milelio.pr0gramm.api.Methods;
import org.milelio.pr0gramm.api.getter.GetItems;
import org.milelio.pr0gramm.api.getter.GetOlderX;
import org.milelio.pr0gramm.api.getter.GetUserInfo;
import org.milelio.pr0gramm.app.CGridAdapter;
import org.milelio.pr0gramm.app.CListAdapter;
import org.milelio.pr0gramm.app.DialogParser;
import org.milelio.pr0gramm.app.Element;
import org.milelio.pr0gramm.app.User;

public class MainActivity extends AppCompatActivity {
    public   SwipeRefreshLayout    swipeLayout;
    public   DrawerLayout          mDrawerLayout;
    public   Toolbar               toolbar;
    public   TextView              errorView;
    public   GridView              grid;
    public   CGridAdapter          adapter;
    /**
     * Shared with the adapter and given to SlideActivity on a tap; after a restore it is replaced
     * by the adapter's own list, so both keep referring to the same items.
     */
    public   List<Element>         elements  = new ArrayList<>();
    /**
     * Passed to GetOlderX as the query base whenever another page is requested.
     */
    public   String                lastLink  = "items/get?";
    public   SharedPreferences     prefs;
    private  RecyclerView          mDrawerList;
    /**
     * Set only by the drawer toggle's open and close callbacks; onBackPressed reads it to decide
     * whether back closes the drawer.
     */
    private  boolean               drawerOpen    = false;
    /**
     * Kept so onResume can retitle the filter item; it stays null until onCreateOptionsMenu has
     * run.
     */
    private  Menu                  menu;
    /** The item count at which auto-load last asked for the next page. */
    private  int                   autoLoadedAt  = 0;

    @Override
    public void onBackPressed() {
        if (drawerOpen) {
            drawerOpen = false;
            mDrawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        this.menu = menu;
        MenuItem item = menu.findItem(R.id.menu_sfw);
        // When logged in, the title shows the saved filter set, which defaults to just "1"; for
        // example {"1","2"} gives "sfw\nnsfw". When not logged in, the title is always "sfw".
        if (prefs.getBoolean("loggedIn", false)){
            HashSet<String> set = new HashSet<>(prefs.getStringSet("filter", new HashSet<>(Collections.singletonList("1"))));
            item.setTitle(getFilterString(set));
        } else {
            item.setTitle("sfw");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.menu_search) {
            Search();
        }

        if (id == R.id.menu_sfw) {
            // The popup is opened at once when logged in; otherwise the runner is handed to the
            // not-logged-in dialog.
            Runnable runner = new Runnable() {
                @Override
                public void run() {
                    // findViewById(id) fetches the action-bar view of the tapped item so the popup
                    // can drop down beneath it.
                    openFilterMenu(item, findViewById(id));
                }
            };
            if (prefs.getBoolean("loggedIn", false)) {
                runner.run();
            } else {
                DialogParser.ShowNotLoggedInDialog(this, runner);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_main);

        /* Init Selectors Menu */
        toolbar = (Toolbar)findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // The drawer toggle binds to the toolbar, so the toolbar must be installed first.
        prepareNavbar();
        errorView = (TextView) findViewById(R.id.errorView);
        // prefs must be assigned before any preference is read here, and before
        // onCreateOptionsMenu and the scroll listener use it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //Show movement notification
        String notice = "Aufgrund der Flutwelle an schlechten Bewertungen vor einigen Monaten möchte ich den Versuch wagen, die App unter einem anderen Namen erneut zu veröffentlichen. Ich erhoffe mir daraus, dass nur noch Kommentare gepostet werden, welche die App unvoreingenommen bewerten." +
                    "\n\nDiese Version der App wird daher nicht mehr weiterentwickelt. Sie wird noch einige Wochen verfügbar bleiben, aber schlussendlich aus dem Playstore entfernt werden." +
                    "\n\nGrüße,\nMaxwell";
        // The notice is shown until the "movementNoti" preference is set; the key is passed so the
        // dialog's checkbox can set it.
        if (!prefs.getBoolean("movementNoti", false)) {
            DialogParser.ShowCheckboxDialog(this, notice, "movementNoti");
        }

        if (prefs.getBoolean("promoted", true)) {
            setTitle("Beliebt");
        } else {
            setTitle("Neu");
        }
        PersistentCookieStore store = new PersistentCookieStore(this);
        // The login flag is recomputed on every creation: it is true exactly when the cookie store
        // holds at least one cookie.
        prefs.edit().putBoolean("loggedIn", store.getCookies().size() > 0).apply();
        try {
            // If loading the stored user throws for any reason, an empty user is saved so that
            // later loads find a record.
            User user = User.load(this);
            String data = ", NAME: " + user.getName() + ", TITLE: " + user.title +
                    ", BENIS: " + user.getBenis();
        } catch (Throwable th) {
            Log.w("USER-VERIFICATION", "WRITING EMPTY USER FILE");
            User user = new User("", 0L, 0L, 0L, 0, 0, 0, 0, 0);
            user.save(this);
        }

        Button loadMore = (Button) findViewById(R.id.loadMore);
        loadMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    LoadMore();
                }
        });

        /* Init Grid of Images */
        prepareGrid();

        // This is non-null only when the activity is recreated and
        // onRetainCustomNonConfigurationInstance handed back the previous adapter.
        adapter = (CGridAdapter)getLastCustomNonConfigurationInstance();
        Intent intent = getIntent();

        if (adapter != null) {
            /* On revert to former acti. */
            grid.setAdapter(adapter);
            elements = adapter.getItems();
            grid.invalidate();
        } else {
            /* When starting the acti. */
            adapter = new CGridAdapter(this, elements);
            grid.setAdapter(adapter);

            // The launching intent must carry an action, since it selects the loader.
            switch (intent.getAction()) {
                case Intent.ACTION_VIEW: {
                    String data = intent.getData().toString();
                    int    id;
                    int    comment = 0;

                    Log.w("INVOKED LINK", data);
                    // The item id is the last path segment. For a link ending in
                    // "12345:comment678", id becomes 12345, and comment becomes 678 by skipping
                    // the 8 characters of ":comment". Without ":comment", comment stays 0. A
                    // segment that is not numeric throws NumberFormatException.
                    if (!data.contains("comment")) {
                        id = Integer.parseInt(data.substring(data.lastIndexOf("/") + 1));
                    } else {
                        id = Integer.parseInt(data.substring((data.lastIndexOf("/") + 1), data.indexOf(":comment")));
                        comment = Integer.parseInt(data.substring((data.indexOf(":comment") + 8)));
                    }

                    Methods.fillElementListAndOpen(this, id, comment, adapter);
                    break;
                }
                case "search": {
                    Bundle extras = intent.getExtras();
                    new GetItems(this, extras.getString("searchString"), extras.getInt("mode"), extras.getInt("type")).execute();
                    setTitle(extras.getString("searchString"));
                    break;
                }
                case "intern_invoke": {
                    // Both ids arrive as longs and are narrowed to int.
                    int commentid = (int) intent.getExtras().getLong("commentId");
                    int itemid    = (int) intent.getExtras().getLong("itemId");

                    Log.w("Adress", itemid + " / " + commentid);

                    Methods.fillElementListAndOpen(this, itemid, commentid, adapter);
                    break;
                }
                default: {
                    Log.i("FRONTPAGE", "Loading Frontpage...");
                    // With no recognised action, the first page is loaded, starting from "0".
                    new GetItems(this, "0", GetItems.NORMAL_QUERY, GetItems.MAINACTIVITY).execute();
                    break;
                }
            }
        }
    }

    private void prepareGrid() {
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        final TextView loadMore = (TextView) findViewById(R.id.loadMore);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ReloadImages();
            }
        });
        grid = (GridView) findViewById(R.id.thumbGrid);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Log.w("ELEMENTS", "" + elements.size());
                Intent i = new Intent(MainActivity.this, SlideActivity.class);
                // The entire list is passed so the slide view can move past the tapped item; the
                // position indexes into that list.
                i.putExtra("elements", (Serializable) elements);
                i.putExtra("index", position);
                startActivity(i);
            }
        });
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging triggers only once at least 30 items are loaded and the last item is
                // visible. The button is hidden while scrolling elsewhere. Auto-load asks once per
                // item count, as onScroll fires again on every layout while the page loads.
                if (totalItemCount >= 30 && ((firstVisibleItem + visibleItemCount) == totalItemCount)) {
                    if (prefs.getBoolean("autoLoad", false)) {
                        // For example, with 60 items the first trigger records 60, and no further
                        // load is asked for until the count changes, say to 120.
                        if (autoLoadedAt != totalItemCount) {
                            autoLoadedAt = totalItemCount;
                            LoadMore();
                        }
                    } else {
                        loadMore.setVisibility(View.VISIBLE);
                    }
                } else {
                    loadMore.setVisibility(View.GONE);
                }
            }
        });
        /* Preset numbers of columns of grid */
        WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display mDisplay = mWindowManager.getDefaultDisplay();
        String numberColumnsPort;
        String numberColumnsLand;
        int number;

        int orient = mDisplay.getRotation();
        // A rotation of 90 or 270 degrees is landscape. The column count is a string preference
        // and must parse as an int.
        if (orient == Surface.ROTATION_90 || orient == Surface.ROTATION_270) {
            numberColumnsLand = prefs.getString("columnNumberLand", "5");
            number = Integer.parseInt(numberColumnsLand);
        }
        else
        {
            numberColumnsPort = prefs.getString("columnNumberPortrait", "3");
            number = Integer.parseInt(numberColumnsPort);
        }

        grid.setNumColumns(number);
    }

    private void prepareNavbar() {
        mDrawerList = (RecyclerView)findViewById(R.id.left_drawer);
        mDrawerList.setHasFixedSize(true);
        // View Adapter for List
        mDrawerList.setAdapter(new CListAdapter(this));

        // Layout Manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mDrawerList.setLayoutManager(mLayoutManager);

        /* Init Drawer Menu */
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        final RelativeLayout frame = (RelativeLayout)findViewById(R.id.root);
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            /** Called if drawer completely open */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                drawerOpen = true;
            }

            public void onDrawerSlide(View drawerView, float slideOffset) {
                // The content moves right by a third of the drawer width times the slide fraction;
                // a 300 px drawer that is fully open shifts it by 100 px.
                float moveFactor = (mDrawerList.getWidth() * slideOffset) * 0.33333334f;
                frame.setTranslationX(moveFactor);
            }

            /** Called if drawer completely closed */
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                drawerOpen = false;
            }
        };
        // Brings the toolbar's drawer icon in line with the drawer's current state.
        mDrawerToggle.syncState();
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * The adapter returned here is read back in onCreate, so loaded thumbnails survive a rotation
     * without a reload.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return adapter;
    }

    @Override
    public void onResume() {
        // On every resume, the filter title is refreshed if the menu exists, the drawer list
        // adapter is rebuilt and the user info is fetched again.
        HashSet<String> set = new HashSet<>(prefs.getStringSet("filter", new HashSet<>(Collections.singletonList("1"))));
        /* Update menu items */
        if (menu != null) {
            menu.hasVisibleItems();
            MenuItem item = menu.findItem(R.id.menu_sfw);
            item.setTitle(prefs.getBoolean("loggedIn", false) ? getFilterString(set) : "sfw");
        }

        mDrawerList.setAdapter(new CListAdapter(this));
        new GetUserInfo(this).execute();
        super.onResume();
    }

    /* ====================================================================================================================================================
     * FUNCTIONS
     */

    private void Search() {
        DialogParser.ShowSearch(this);
    }

    /**
     * Shared by the swipe gesture and the filter save. It empties the grid, shows the spinner and
     * requests the first page again.
     */
    public void ReloadImages() {
        adapter.clear();
        adapter.notifyDataSetChanged();
        // The swipe gesture has already set the refreshing state, so the spinner is switched on
        // only when that did not happen.
        if (!swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(true);
        }
        new GetItems(MainActivity.this, "0", GetItems.NORMAL_QUERY, GetItems.MAINACTIVITY).execute();
    }

    /**
     * The adapter must not be empty, since the last item at getCount() - 1 gives the start point.
     * Both callers act only once at least 30 items are loaded.
     */
    private void LoadMore() {
        int from;
        if (prefs.getBoolean("promoted", true)) {
            // When the "promoted" preference is on (the default), paging starts from the last
            // item's promoted value; otherwise it starts from its id. Either value is narrowed to
            // int.
            from = (int)((Element) adapter.getItem(adapter.getCount() - 1)).promoted;
        } else{
            from = (int) ((Element) adapter.getItem(adapter.getCount() - 1)).id;
        }
        new GetOlderX(this, lastLink, from, 0, adapter, 2).execute();
    }

    /**
     * Puts the drawer back into its logged-out look, drops the login flag, the cookies, the grid
     * items and the stored user data, then loads the first page again.
     */
    public void Logout() {
        ((TextView)getItemView().findViewById(R.id.row_text)).setText("Anmelden");
        ((TextView)getHeader().findViewById(R.id.header_user)).setText("Nicht eigeloggt");
        getHeader().findViewById(R.id.header_benis).setVisibility(View.GONE);
        getHeader().findViewById(R.id.header_title).setVisibility(View.GONE);
        getHeader().findViewById(R.id.header_inboxCount).setVisibility(View.GONE);
        prefs.edit().putBoolean("loggedIn", false).apply();
        // The next start counts any stored cookie as logged in, so the session goes too.
        new PersistentCookieStore(this).clear();
        adapter.clear();
        adapter.notifyDataSetChanged();
        getSharedPreferences("user", 0).edit().clear().apply();
        // Clearing the editor empties the "user" preferences; this line then deletes the XML file
        // behind them, found under the shared_prefs folder next to the app's files directory.
        new File(getApplicationContext().getFilesDir().getParent()+"/shared_prefs/" + "user.xml").delete();
        prefs.edit().putString("user", "").apply();
        new GetItems(this, "0", GetItems.NORMAL_QUERY, GetItems.MAINACTIVITY).execute();
    }

    public void Start_Settings() {
        Intent i = new Intent(this, Settings.class);
        startActivity(i);
    }

    /**
     * isChecked means the view is currently selected: it is switched to grey with tag "0".
     * Otherwise it is switched to orange with tag "1". The save handler reads only the tags.
     */
    private void setFilter(View v, boolean isChecked) {
        if (isChecked) {
            v.setBackgroundColor(ContextCompat.getColor(this, R.color.pro_grey));
            v.setTag("0");
        } else {
            v.setBackgroundColor(ContextCompat.getColor(this, R.color.pro_orange));
            v.setTag("1");
        }
    }

    private void openFilterMenu(final MenuItem anchor, View anchorView) {
        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View popup = inflater.inflate(R.layout.popup_filter, null);
        final  LinearLayout sfw = (LinearLayout)popup.findViewById(R.id.sfw);
        final LinearLayout nsfw = (LinearLayout)popup.findViewById(R.id.nsfw);
        final LinearLayout nsfl = (LinearLayout)popup.findViewById(R.id.nsfl);
        TextView save = (TextView) popup.findViewById(R.id.save);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFilter(v, v.getTag().toString().equals("1"));
            }
        };

        sfw.setOnClickListener(listener);
        nsfw.setOnClickListener(listener);
        nsfl.setOnClickListener(listener);

        // Only the stored values 1, 2 and 4 mark a view as selected; any other value is logged and
        // ignored.
        HashSet<String> set = new HashSet<>(prefs.getStringSet("filter", new HashSet<>(Collections.singletonList("1"))));
        for (String value : set) {
            Log.i("", "Filter option: " + value);
            switch (Integer.parseInt(value)) {
                case 1:
                    sfw.setBackgroundColor(ContextCompat.getColor(this, R.color.pro_orange));
                    sfw.setTag("1");
                    break;
                case 2:
                    nsfw.setBackgroundColor(ContextCompat.getColor(this, R.color.pro_orange));
                    nsfw.setTag("1");
                    break;
                case 4:
                    nsfl.setBackgroundColor(ContextCompat.getColor(this, R.color.pro_orange));
                    nsfl.setTag("1");
                    break;
            }
        }

        final PopupWindow popupWindow = new PopupWindow(popup, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setFocusable(false);
        // With a background drawable set, touches outside the popup dismiss it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.pro_grey)));
        Log.w("FILTER-SET", Arrays.toString(set.toArray()));
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new set is built only from the tags, so deselecting everything stores an
                // empty set and gives an empty menu title.
                HashSet<String> set_new = new HashSet<>();
                if (sfw.getTag().toString().equals("1")) {
                    set_new.add("1");    //1
                }
                if (nsfw.getTag().toString().equals("1")) {
                    set_new.add("2");   //2
                }
                if (nsfl.getTag().toString().equals("1")) {
                    set_new.add("4");   //4
                }

                anchor.setTitle(getFilterString(set_new));

                prefs.edit().putStringSet("filter", set_new).apply();
                ReloadImages();
                Log.w("FILTER-SET", Arrays.toString(set_new.toArray()));
                popupWindow.dismiss();
            }
        });

        popupWindow.showAsDropDown(anchorView);
    }

    /**
     * Joins the selected names with line breaks and drops a trailing break. For example, {"2"}
     * first gives "nsfw\n" and then "nsfw", and {"1","4"} gives "sfw\nnsfl". All three together
     * become "all"; an empty set gives "".
     */
    private String getFilterString(HashSet<String> set_new) {
        String filters = "";
        if (set_new.contains("1")) {
            filters += "sfw\n";
        }
        if (set_new.contains("2")) {
            filters += "nsfw\n";
        }
        if (set_new.contains("4")) {
            filters += "nsfl";
        }
        if (filters.endsWith("\n")) {
            filters = filters.substring(0, filters.lastIndexOf("\n"));
        }

        if (filters.equals("sfw\nnsfw\nnsfl")) {
            filters = "all";
        }
        return filters;
    }

    /* ====================================================================================================================================================
     * HELPERS
     */

    private View getItemView() {
        // View.findViewById matches the view itself, so this is mDrawerList. Child 1 is the row
        // whose text Logout sets, while getHeader takes child 0.
        return ((ViewGroup) mDrawerList.findViewById(R.id.left_drawer)).getChildAt(1);
    }

    private LinearLayout getHeader() {
        return (LinearLayout) ((ViewGroup) mDrawerList.findViewById(R.id.left_drawer)).getChildAt(0);
    }
}
