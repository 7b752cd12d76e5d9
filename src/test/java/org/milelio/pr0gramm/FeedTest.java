/*
 * Drives the main feed screen against the StubServer's seeded items and checks what the feed lists
 * and how it pages, refreshes, filters, searches and follows settings. Most tests start from
 * frontpage(), act through the drawer, toolbar menu or dialogs, then run the main looper until
 * MainActivity.elements reaches the size they expect. The private expected() recomputes from
 * site.items the ids that a feed query should return, so the assertions follow whatever the server
 * holds rather than fixed lists. Preferences are the state carried between steps, and they are
 * written before frontpage() or launch() builds the activity that reads them.
 */
package org.milelio.pr0gramm;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import org.junit.Test;
import org.milelio.pr0gramm.activities.MainActivity;
import org.milelio.pr0gramm.activities.ProfileActivity;
import org.milelio.pr0gramm.activities.Settings;
import org.milelio.pr0gramm.activities.SlideActivity;
import org.milelio.pr0gramm.api.Methods;
import org.milelio.pr0gramm.api.getter.GetItems;
import org.milelio.pr0gramm.app.Element;
import org.milelio.pr0gramm.stub.StubServer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedTest extends AppTest {

    /**
     * Maps elements to their ids in list order, so two feeds compare by id sequence; an empty list
     * gives an empty list.
     */
    private static List<Long> ids(List<Element> elements) {
        List<Long> ids = new ArrayList<>();
        for (Element element : elements) ids.add(element.id);
        return ids;
    }

    /** The stand-in's items that pass the test, newest (promotion) first, one page. */
    private List<Long> expected(boolean promoted, int flags, String tag) {
        // Walking site.items from its last index down yields newest first, as the feed does, and
        // the loop stops at 120 ids, one page, even when more items would pass.
        List<Long> expected = new ArrayList<>();
        for (int i = site.items.size() - 1; i >= 0 && expected.size() < 120; i--) {
            StubServer.Item item = site.items.get(i);
            // tagged starts true when tag is null, so a null tag accepts every item; otherwise one
            // matching tag sets it, and |= never clears it again.
            boolean tagged = tag == null;
            for (StubServer.Tag t : item.tags) tagged |= t.tag.equals(tag);
            // An item passes when promotion isn't asked for or promoted > 0, when it shares at
            // least one bit with flags, and when tagged; flags 7 thus accepts items flagged 1, 2
            // or 4, while flags 1 accepts only those with bit 1 set.
            if ((!promoted || item.promoted > 0) && (item.flags & flags) != 0 && tagged) expected.add(item.id);
        }
        return expected;
    }

    @Test
    public void frontpageShowsPromotedSfwItemsNewestPromotionFirst() {
        MainActivity main = frontpage();
        // Logged out, the filter is 1 whatever is stored, as
        // filterSumsTheStoredFlagsOnlyWhenLoggedIn checks.
        assertEquals(1, Methods.getFilter(main));
        assertEquals(expected(true, 1, null), ids(main.elements));
        // the grid shows them once the repost check has answered
        waitFor(() -> main.grid.getCount() == 120 && main.grid.getChildCount() > 0);
    }

    @Test
    public void drawerSwitchesBetweenNeuAndBeliebt() {
        final MainActivity main = frontpage();
        // Drawer position 3 is Neu and position 2 Beliebt; the title is checked right after the
        // tap, while the new page is only awaited after it.
        drawer(main, 3);
        assertEquals("Neu", main.toolbar.getTitle().toString());
        waitFor(() -> main.elements.size() == 120);
        // Neu skips the promotion test, so its first page is expected(false, ...) and differs from
        // Beliebt's; waiting on size 120 alone works because each full page holds 120.
        assertEquals(expected(false, 1, null), ids(main.elements));

        drawer(main, 2);
        assertEquals("Beliebt", main.toolbar.getTitle().toString());
        waitFor(() -> main.elements.size() == 120);
        assertEquals(expected(true, 1, null), ids(main.elements));
    }

    @Test
    public void pullToRefreshLoadsTheFeedAgain() throws Exception {
        final MainActivity main = frontpage();
        // Taking the promotion from site.items entry 399 changes which item leads the feed, so the
        // wait below can tell the reloaded page, headed by id 398, from the page already shown.
        site.items.get(399).promoted = 0;
        // The pull gesture ends in an animation that only a drawn frame finishes: call its listener.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.swipeLayout)).onRefresh();
        // onRefresh empties the list and shows the spinner before any answer, so both hold before
        // the looper runs again.
        assertEquals(0, main.elements.size());
        assertTrue(main.swipeLayout.isRefreshing());
        waitFor(() -> main.elements.size() == 120 && main.elements.get(0).id == 398);
        assertEquals(expected(true, 1, null), ids(main.elements));
    }

    @Test
    public void loadMoreAppendsTheNextPageOlderThanTheLastItem() throws Exception {
        final MainActivity main = frontpage();
        View loadMore = main.findViewById(R.id.loadMore);
        // The load-more button stays hidden until the grid shows its last cell, position 119 of
        // the 120-item page.
        assertEquals(View.GONE, loadMore.getVisibility());
        main.grid.setSelection(119);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, loadMore.getVisibility());

        // The next page asks for items older than the last loaded promotion, so every appended
        // element must carry a smaller promoted value.
        long lastPromotion = main.elements.get(119).promoted;
        click(loadMore);
        // A following page holds 59 items, so the first load brings the list to 120 + 59 = 179.
        waitFor(() -> main.elements.size() == 179);
        for (Element element : main.elements.subList(120, 179)) {
            assertTrue(element.promoted < lastPromotion);
        }
        List<Long> expected = new ArrayList<>();
        for (StubServer.Item item : site.items) {
            // Collects the promoted items with flags exactly 1 that are older than the last shown
            // one; inserting at index 0 reverses site.items, so the list runs newest first like
            // the feed.
            if (item.promoted > 0 && item.promoted < lastPromotion && item.flags == 1) expected.add(0, item.id);
        }
        assertEquals(expected.subList(0, 59), ids(main.elements.subList(120, 179)));

        // on to the feed's end: the last page is shorter than 59 items and is appended whole
        while (main.elements.size() < 120 + expected.size()) {
            // Each round waits only for growth, not a fixed size, since the final page is shorter
            // than 59.
            final int before = main.elements.size();
            click(loadMore);
            waitFor(() -> main.elements.size() > before);
        }
        // The remainder proves the final page was short: with 150 older items, 150 - 59 = 91 and
        // 91 % 59 = 32, which is above 0.
        assertTrue((expected.size() - 59) % 59 > 0);
        assertEquals(expected, ids(main.elements.subList(120, main.elements.size())));

        // auto-load asks for the next page once, though the grid scrolls and lays out again while it loads
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoLoad", true).apply();
        final MainActivity auto = frontpage();
        // site.hold keeps the answer back while the grid is scrolled to its end three times, each
        // of which could start an auto-load; the final assertion requires that only one page of 59
        // ids was appended.
        site.hold();
        for (int i = 0; i < 3; i++) {
            auto.grid.setSelection(119 - i);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        site.release();
        waitFor(() -> auto.elements.size() >= 179);
        // The sleep and idle give any second request time to arrive, so a duplicate page would
        // show as more than 59 appended ids.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(expected.subList(0, 59), ids(auto.elements.subList(120, auto.elements.size())));
    }

    @Test
    public void filterPopupNeedsLoginThenStoresTheFlagsAndReloads() {
        MainActivity out = frontpage();
        // Logged out, the filter button only brings up the not-logged-in dialog.
        click(out.findViewById(R.id.menu_sfw));
        assertEquals("Nicht eingeloggt.", message(dialog()));

        login("cha0s", "geheim");
        // frontpage() builds a fresh activity that starts after the login.
        final MainActivity main = frontpage();
        click(main.findViewById(R.id.menu_sfw));
        PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        // Ticking nsfw and nsfl stores 2 and 4 beside 1, so the filter sums to 1 + 2 + 4 = 7 and
        // the menu title turns to all.
        click(content.findViewById(R.id.nsfw));
        click(content.findViewById(R.id.nsfl));
        click(content.findViewById(R.id.save));

        assertEquals(new HashSet<>(Arrays.asList("1", "2", "4")),
                PreferenceManager.getDefaultSharedPreferences(app).getStringSet("filter", null));
        assertEquals(7, Methods.getFilter(main));
        assertEquals("all", main.toolbar.getMenu().findItem(R.id.menu_sfw).getTitle().toString());
        // Under filter 7 the feed is led by id 400, which tells the reloaded page apart from the
        // sfw one shown before.
        waitFor(() -> main.elements.size() == 120 && main.elements.get(0).id == 400);
        assertEquals(expected(true, 7, null), ids(main.elements));
    }

    @Test
    public void searchDialogFindsTagsOrOpensAProfile() {
        MainActivity main = frontpage();
        click(main.findViewById(R.id.menu_search));
        android.app.AlertDialog search = dialog();
        ((EditText) search.findViewById(R.id.et_search)).setText("blau");
        click(search.getButton(android.app.AlertDialog.BUTTON_POSITIVE));
        // next() builds the MainActivity the dialog started, carrying action search and the tag as
        // its title.
        final MainActivity found = next(main);
        assertEquals("search", found.getIntent().getAction());
        assertEquals("blau", found.toolbar.getTitle().toString());
        waitFor(() -> found.elements.size() > 0);
        assertEquals(expected(true, 1, "blau"), ids(found.elements));

        // A tag with spaces, an umlaut and an ampersand, given to item 392 alone, checks that the
        // query carries the text whole: only that item may match.
        site.item(392).tags.add(new StubServer.Tag(9999, "Käse & Brot", 0.5));
        click(main.findViewById(R.id.menu_search));
        ((EditText) dialog().findViewById(R.id.et_search)).setText("Käse & Brot");
        click(dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE));
        final MainActivity cheese = next(main);
        waitFor(() -> cheese.elements.size() > 0);
        assertEquals(Arrays.asList(392L), ids(cheese.elements));

        click(main.findViewById(R.id.menu_search));
        search = dialog();
        ((EditText) search.findViewById(R.id.et_search)).setText("holzmann");
        LinearLayout options = (LinearLayout) search.findViewById(R.id.optionContainer);
        // The option container's second child switches the search to a user name, which starts
        // ProfileActivity with the name in its user extra instead of a feed.
        click(options.getChildAt(1));
        click(search.getButton(android.app.AlertDialog.BUTTON_POSITIVE));
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("holzmann", profile.getStringExtra("user"));
    }

    @Test
    public void originalContentShowsTheItemsTaggedSo() {
        final MainActivity main = frontpage();
        drawer(main, 5);
        assertEquals("OC", main.toolbar.getTitle().toString());
        // The wait holds once the head item's id is a multiple of 13, which the test takes as the
        // sign that the OC page has replaced the frontpage.
        waitFor(() -> main.elements.size() > 0 && main.elements.get(0).id % 13 == 0);
        assertEquals(expected(true, 1, "original content"), ids(main.elements));
    }

    @Test
    public void excludedTagsAreRemovedAndRepostsMarked() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("excludedTags", "blau, gruen").apply();
        final MainActivity main = launch();
        List<Long> expected = expected(true, 1, null);
        int size = expected.size();
        expected.removeAll(expected(true, 1, "blau"));
        // Each count is what its own removal takes out: blau is the size lost to the first
        // removal, gruen what the second removes on top, so an item with both tags counts only
        // under blau.
        int blau = size - expected.size();
        expected.removeAll(expected(true, 1, "gruen"));
        int gruen = size - blau - expected.size();
        waitFor(() -> main.elements.size() == expected.size());
        assertEquals(expected, ids(main.elements));
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast may report either count, so both texts are accepted.
        assertTrue(toast, toast.equals(blau + " Element(e) entfernt.") || toast.equals(gruen + " Element(e) entfernt."));
        // Repost marks arrive after the page, so the test waits for any marked element before
        // checking each flag against the repost tag.
        waitFor(() -> {
            for (Element element : main.elements) if (element.isRepost) return true;
            return false;
        });
        for (Element element : main.elements) {
            assertEquals(expected(true, 1, "repost").contains(element.id), element.isRepost);
        }
    }

    @Test
    public void settingsScreenHoldsTheDefaultsAndChangesTheGrid() {
        MainActivity main = frontpage();
        drawer(main, 8);
        Settings settings = next(main);
        // These defaults are read from a fresh settings screen opened from drawer position 8.
        String[] checked = {"showVideos", "showGifs", "checkReposts", "showExtensions", "immersive", "mobileMode", "useSize", "preload_Info"};
        for (String key : checked) assertTrue(key, ((CheckBoxPreference) settings.findPreference(key)).isChecked());
        for (String key : new String[]{"autoLoad", "colorNames", "directlyPlayWEBM"}) {
            assertFalse(key, ((CheckBoxPreference) settings.findPreference(key)).isChecked());
        }
        String[][] texts = {{"columnNumberPortrait", "3"}, {"columnNumberLand", "5"}, {"cacheLimitSize", "200"},
                {"cacheLimitCount", "120"}, {"immersiveDelay", "5"}, {"tagNumber", "4"}, {"excludedTags", ""}};
        for (String[] text : texts) {
            assertEquals(text[1], ((android.preference.EditTextPreference) settings.findPreference(text[0])).getText());
        }

        ((CheckBoxPreference) settings.findPreference("showExtensions")).setChecked(false);
        ((CheckBoxPreference) settings.findPreference("showGifs")).setChecked(false);
        ((android.preference.EditTextPreference) settings.findPreference("columnNumberPortrait")).setText("4");
        // frontpage() launches a new activity that reads the changed preferences: four portrait
        // columns, no file-type label on cells and no .gif elements.
        final MainActivity changed = frontpage();
        assertEquals(4, changed.grid.getNumColumns());
        waitFor(() -> changed.grid.getChildCount() > 0);
        assertEquals(View.GONE, changed.grid.getChildAt(0).findViewById(R.id.fileType).getVisibility());
        for (Element element : changed.elements) assertFalse(element.extension.equals(".gif"));
    }

    @Test
    public void feedbackOpensTheMailChooser() {
        MainActivity main = frontpage();
        // Drawer position 9 starts a chooser wrapping a message/rfc822 intent with a prefilled
        // text.
        drawer(main, 9);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Mein Feeback zu Pr0gramm:\n\n", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void thumbnailOpensTheItemViewAtItsIndex() {
        MainActivity main = frontpage();
        GridView grid = main.grid;
        // Clicking cell 4 passes its index and the feed's element list to SlideActivity, which
        // gets the same ids in the same order.
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        Intent slide = shadowOf(main).getNextStartedActivity();
        assertEquals(SlideActivity.class.getName(), slide.getComponent().getClassName());
        assertEquals(4, slide.getIntExtra("index", -1));
        assertEquals(ids(main.elements), ids((List<Element>) slide.getSerializableExtra("elements")));
    }

    @Test
    public void filterSumsTheStoredFlagsOnlyWhenLoggedIn() {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // With loggedIn false getFilter returns 1 whatever the set holds; logged in it sums the
        // stored flags, 1 + 4 = 5, and an empty or removed set falls back to 1.
        prefs.edit().putStringSet("filter", new HashSet<>(Arrays.asList("1", "4"))).putBoolean("loggedIn", false).apply();
        assertEquals(1, Methods.getFilter(app));
        prefs.edit().putBoolean("loggedIn", true).apply();
        assertEquals(5, Methods.getFilter(app));
        prefs.edit().putStringSet("filter", new HashSet<String>()).apply();
        assertEquals(1, Methods.getFilter(app));
        prefs.edit().remove("filter").apply();
        assertEquals(1, Methods.getFilter(app));
    }

    @Test
    public void getItemsBuildsTheQueryOfEachMode() {
        MainActivity main = frontpage();
        // user set to cha0s makes the favourites query for that same name add self=true, while the
        // query for gamb does not.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("user", "cha0s").apply();
        // Each GetItems constructor writes its link into main.lastLink: older= appears only for a
        // nonzero id, promoted=1 only in normal and tag queries, not in user or favourites
        // queries.
        new GetItems(main, "0", GetItems.NORMAL_QUERY, GetItems.MAINACTIVITY);
        assertEquals("items/get?flags=1&promoted=1", main.lastLink);
        new GetItems(main, "77", GetItems.NORMAL_QUERY, GetItems.MAINACTIVITY);
        assertEquals("items/get?older=77&flags=1&promoted=1", main.lastLink);
        new GetItems(main, "blau", GetItems.SEARCH_BY_TAG, GetItems.MAINACTIVITY);
        assertEquals("items/get?flags=1&tags=blau&promoted=1", main.lastLink);
        new GetItems(main, "gamb", GetItems.SEARCH_BY_NAME, GetItems.MAINACTIVITY);
        assertEquals("items/get?flags=1&user=gamb", main.lastLink);
        new GetItems(main, "gamb", GetItems.SEARCH_FAVS, GetItems.MAINACTIVITY);
        assertEquals("items/get?flags=1&likes=gamb", main.lastLink);
        new GetItems(main, "cha0s", GetItems.SEARCH_FAVS, GetItems.MAINACTIVITY);
        assertEquals("items/get?flags=1&likes=cha0s&self=true", main.lastLink);
    }
}
