/*
 * Robolectric tests of the account features against the stub site: login, its errors, password
 * reset, logout, the sync of inbox count and votes, profiles, comment paging, favourites, badge
 * parsing and the sync log's vote codes. Each test drives the real activities through AppTest's
 * helpers (frontpage, drawer, next, click, waitFor, login, start). It compares what the screen
 * shows with the stub's own data in site, so most expectations follow the stub's contents rather
 * than fixed numbers.
 */
package org.milelio.pr0gramm;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.PersistentCookieStore;

import org.json.JSONObject;
import org.junit.Test;
import org.milelio.pr0gramm.activities.CommentActivity;
import org.milelio.pr0gramm.activities.FavoritesActivity;
import org.milelio.pr0gramm.activities.LoginActivity;
import org.milelio.pr0gramm.activities.MainActivity;
import org.milelio.pr0gramm.activities.ProfileActivity;
import org.milelio.pr0gramm.api.Methods;
import org.milelio.pr0gramm.app.Badge;
import org.milelio.pr0gramm.app.Comment;
import org.milelio.pr0gramm.app.Element;
import org.milelio.pr0gramm.app.User;
import org.milelio.pr0gramm.app.Vote;
import org.milelio.pr0gramm.stub.StubServer;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The drawer's header is adapter position 0; the lookup finds it only once the list has laid
     * it out.
     */
    private static View header(MainActivity main) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.left_drawer);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    /**
     * Positions count the header as 0, so position 1 is the first row, the login or logout entry.
     */
    private static String entry(MainActivity main, int position) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.left_drawer);
        return text(list.findViewHolderForAdapterPosition(position).itemView, R.id.row_text);
    }

    /**
     * Taps drawer row 1, which is "Anmelden" when logged out, and returns the activity that tap
     * started.
     */
    private LoginActivity loginScreen(MainActivity main) {
        drawer(main, 1);
        return next(main);
    }

    private static void type(LoginActivity login, String name, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        click(login.findViewById(R.id.login_but));
    }

    @Test
    public void loginFromTheDrawerStoresTheSessionAndShowsTheUser() throws Exception {
        MainActivity main = frontpage();
        LoginActivity login = loginScreen(main);
        type(login, "cha0s", "geheim");
        // A successful login closes the login screen, so its finishing marks the end of the
        // request.
        waitFor(login::isFinishing);

        // The first stored cookie holds URL-encoded JSON whose "id" must be a session the stub
        // issued for cha0s.
        String me = new PersistentCookieStore(app).getCookies().get(0).getValue();
        String session = new JSONObject(URLDecoder.decode(me, "UTF-8")).getString("id");
        assertEquals("cha0s", site.sessions.get(session));
        assertEquals(me, PreferenceManager.getDefaultSharedPreferences(app).getString("userCookie", ""));
        assertEquals("cha0s", User.load(app).getName());

        // Resuming the front page fetches the user again; the header shows "m " plus the stub's
        // unread count once the data is back.
        comeBack(main);
        String inbox = "m " + site.unread(site.users.get("cha0s"));
        waitFor(() -> text(header(main), R.id.header_inboxCount).equals(inbox));
        assertEquals("cha0s", text(header(main), R.id.header_user));
        assertEquals("Altschwuchtel", text(header(main), R.id.header_title));
        assertEquals(String.valueOf(User.load(app).getBenis()), text(header(main), R.id.header_benis));
        assertEquals("Abmelden", entry(main, 1));
    }

    @Test
    public void wrongPasswordAndBanAreReported() {
        LoginActivity login = loginScreen(frontpage());
        type(login, "cha0s", "falsch");
        waitFor(() -> dialog() != null && message(dialog()).contains("Ungültige Anmededaten?"));
        assertFalse(login.isFinishing());
        // The default is true, so this passes only if false was actually stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("loggedIn", true));

        type(login, "spammer", "spam");
        waitFor(() -> message(dialog()).startsWith("Login nicht erfolgreich. Du bist gebannt."));
        // banTill is in seconds, hence * 1000, and the dialog is expected to show it as a German
        // date.
        String till = new java.text.SimpleDateFormat("EEE, dd MMM yyyy", java.util.Locale.GERMANY)
                .format(new java.util.Date(site.users.get("spammer").banTill() * 1000));
        assertTrue(message(dialog()).endsWith("Bis: " + till + "\n\nGrund: Spam"));
    }

    @Test
    public void passwordResetAnswersForKnownAndUnknownAddresses() {
        LoginActivity login = loginScreen(frontpage());
        click(login.findViewById(R.id.forgot_password));
        assertEquals(View.VISIBLE, login.findViewById(R.id.email_container).getVisibility());
        ((EditText) login.findViewById(R.id.email)).setText("gamb@example.org");
        click(login.findViewById(R.id.forgot_but));
        waitFor(() -> text(login.getWindow().getDecorView(), R.id.resetanswer).equals(login.getString(R.string.resetSuccessfull)));
        ((EditText) login.findViewById(R.id.email)).setText("niemand@example.org");
        click(login.findViewById(R.id.forgot_but));
        waitFor(() -> text(login.getWindow().getDecorView(), R.id.resetanswer).equals(login.getString(R.string.resetError)));
        click(login.findViewById(R.id.forgot_back));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_container).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.email_container).getVisibility());
    }

    @Test
    public void logoutResetsTheDrawerAndTheNextStartStaysLoggedOut() throws Exception {
        login("cha0s", "geheim");
        MainActivity main = frontpage();
        assertEquals("Abmelden", entry(main, 1));
        // The user info and the sync it starts have come back, as the user sees the inbox count.
        String inbox = "m " + site.unread(site.users.get("cha0s"));
        waitFor(() -> text(header(main), R.id.header_inboxCount).equals(inbox));
        // Tapping row 1 while logged in logs out, and the header returns to its logged-out state.
        drawer(main, 1);
        assertEquals("Anmelden", entry(main, 1));
        assertEquals("Nicht eigeloggt", text(header(main), R.id.header_user));
        assertEquals(View.GONE, header(main).findViewById(R.id.header_benis).getVisibility());

        // A fresh front page checks that the logout persisted across starts.
        MainActivity next = frontpage();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("loggedIn", true));
        assertEquals("Anmelden", entry(next, 1));
    }

    @Test
    public void syncOnResumeBringsTheInboxCountAndTheUsersVotes() throws Exception {
        login("cha0s", "geheim");
        MainActivity main = frontpage();
        Element voted = main.elements.get(2);
        long tag = site.item(voted.id).tags.get(0).id;
        // The log holds {id, code} pairs. Code 3 on the item becomes an up vote and code 7 on its
        // first tag a down vote, the same mapping syncLogMapsActionCodesToVotes traces.
        site.users.get("cha0s").itemVotes.put(voted.id, 1);
        site.users.get("cha0s").log.add(new long[]{voted.id, 3});
        site.users.get("cha0s").log.add(new long[]{tag, 7});
        comeBack(main);
        waitFor(() -> User.load(app).voteList.size() == 2);
        assertEquals("m " + site.unread(site.users.get("cha0s")), text(header(main), R.id.header_inboxCount));

        main.grid.performItemClick(null, 2, 2);
        next(main);
        // The slide screen's pager is read statically and returns the page of its current item.
        View page = org.milelio.pr0gramm.activities.SlideActivity.mViewPager.getCurrentView();
        assertEquals("+", text(page, R.id.menu));
        LinearLayout tags = (LinearLayout) page.findViewById(R.id.tagPreview);
        waitFor(() -> tags.getChildCount() > 0);
        // The down vote on the tag turns its label grey, the colour Tag.prepareView uses for
        // Vote.DOWN.
        assertEquals(app.getResources().getColor(R.color.pro_grey_text), ((TextView) tags.getChildAt(0)).getCurrentTextColor());
    }

    @Test
    public void profileShowsTheUserAndSendsAMessage() {
        login("cha0s", "geheim");
        MainActivity main = frontpage();
        drawer(main, 0);
        // Drawer position 0, the header, opens the own profile.
        ProfileActivity own = next(main);
        waitFor(() -> text(own.getWindow().getDecorView(), R.id.name).equals("cha0s"));

        ProfileActivity profile = start(ProfileActivity.class, new Intent(app, ProfileActivity.class).putExtra("user", "holzmann"));
        View root = profile.getWindow().getDecorView();
        waitFor(() -> text(root, R.id.name).equals("holzmann"));
        assertEquals(Methods.parseMark(5), ((TextView) root.findViewById(R.id.name)).getCurrentTextColor());
        assertEquals("Moderator", text(root, R.id.title));
        assertEquals(1, ((LinearLayout) root.findViewById(R.id.badges)).getChildCount() - 1);
        assertEquals(7, ((LinearLayout) root.findViewById(R.id.uploads)).getChildCount());
        assertTrue(((LinearLayout) root.findViewById(R.id.comments)).getChildCount() > 0);
        assertTrue(text(root, R.id.counts).startsWith("133 Uploads"));

        click(((LinearLayout) root.findViewById(R.id.uploads)).getChildAt(0));
        Intent item = shadowOf(profile).getNextStartedActivity();
        assertEquals("intern_invoke", item.getAction());
        long newest = 0;
        // The loop keeps the last matching upload in site.items, which the first thumbnail is
        // expected to open.
        for (StubServer.Item upload : site.items) if (upload.user.equals("holzmann") && upload.flags == 1) newest = upload.id;
        assertEquals(newest, item.getLongExtra("itemId", 0));

        ((EditText) root.findViewById(R.id.sendMessage_input)).setText("Hallo holzmann");
        click(root.findViewById(R.id.sendMessage_send));
        // An empty input field marks the send as finished.
        waitFor(() -> text(root, R.id.sendMessage_input).isEmpty());
        StubServer.Message sent = site.messages.get(site.messages.size() - 1);
        assertEquals("cha0s", sent.from);
        assertEquals("holzmann", sent.to);
        assertEquals("Hallo holzmann", sent.message);
        assertEquals(View.GONE, root.findViewById(R.id.sendMessage_progressbar).getVisibility());

        ProfileActivity unknown = start(ProfileActivity.class, new Intent(app, ProfileActivity.class).putExtra("user", "niemand"));
        waitFor(() -> unknown.findViewById(R.id.errorView).getVisibility() == View.VISIBLE);
        assertEquals("Benutzer \"niemand\" existiert nicht.", text(unknown.getWindow().getDecorView(), R.id.errorView));
    }

    @Test
    public void usersCommentsPageByTime() {
        frontpage();
        ProfileActivity profile = start(ProfileActivity.class, new Intent(app, ProfileActivity.class).putExtra("user", "gamb"));
        waitFor(() -> text(profile.getWindow().getDecorView(), R.id.name).equals("gamb"));
        click(profile.findViewById(R.id.showComments));
        CommentActivity comments = next(profile);
        ListView list = (ListView) comments.findViewById(R.id.profile_comments);
        waitFor(() -> list.getAdapter() != null);
        List<StubServer.Comment> all = new ArrayList<>();
        for (StubServer.Comment c : site.comments) {
            // Comments are gathered from items with flags 1 and sorted newest first, giving the
            // order the pages are expected to follow.
            if (c.name.equals("gamb") && site.item(c.itemId).flags == 1) all.add(0, c);
        }
        all.sort((a, b) -> Long.compare(b.created, a.created));
        assertEquals(all.get(0).id, ((Comment) list.getAdapter().getItem(0)).id);
        // The first page shows 10 comments. Older ones exist, so showOlder is visible, while
        // showNewer stays hidden on the newest page.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, comments.findViewById(R.id.showOlder).getVisibility());
        assertEquals(View.INVISIBLE, comments.findViewById(R.id.showNewer).getVisibility());

        click(comments.findViewById(R.id.showOlder));
        // The older page starts with the eleventh comment, all.get(10); showNewer then leads back
        // to the first.
        waitFor(() -> ((Comment) list.getAdapter().getItem(0)).id == all.get(10).id);
        assertEquals(View.VISIBLE, comments.findViewById(R.id.showNewer).getVisibility());
        click(comments.findViewById(R.id.showNewer));
        waitFor(() -> ((Comment) list.getAdapter().getItem(0)).id == all.get(0).id);
        assertEquals(View.INVISIBLE, comments.findViewById(R.id.showNewer).getVisibility());
    }

    @Test
    public void favouritesShowItemsAndCommentsOfTheOwnUserOnly() {
        login("cha0s", "geheim");
        // Likes 100 and 200 exist only on the stub; the two comments saved below are stored
        // locally through Comment.saveFavorites.
        site.users.get("cha0s").likes.add(100L);
        site.users.get("cha0s").likes.add(200L);
        MainActivity main = frontpage();
        ArrayList<Comment> saved = new ArrayList<>();
        saved.add(new Comment(5, 100, 0, "gemerkt", 1, 0, 0, "gamb", 1, ""));
        saved.add(new Comment(6, 200, 0, "auch gemerkt", 1, 0, 0, "gamb", 1, ""));
        Comment.saveFavorites(app, saved);

        drawer(main, 4);
        FavoritesActivity favorites = next(main);
        assertEquals("Meine Favoriten", ((android.support.v7.widget.Toolbar) favorites.findViewById(R.id.tool_bar)).getTitle().toString());
        ViewPager pager = (ViewPager) favorites.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        waitFor(() -> favorites.content.elements.size() == 2);
        waitFor(() -> ((android.widget.GridView) favorites.findViewById(R.id.thumbGrid)).getChildCount() == 2);
        // The like added last is expected first in the grid.
        assertEquals(200, favorites.content.elements.get(0).id);

        pager.setCurrentItem(1);
        waitFor(() -> favorites.comments != null && favorites.findViewById(R.id.comments) != null);
        LinearLayout list = (LinearLayout) favorites.findViewById(R.id.comments);
        assertEquals(2, list.getChildCount());
        // Deleting a saved comment removes it both from storage and from the list on screen.
        click(list.getChildAt(0).findViewById(R.id.delete));
        assertEquals(1, Comment.loadFavorites(app).size());
        assertEquals(6, Comment.loadFavorites(app).get(0).id);
        assertEquals(1, list.getChildCount());

        // turned: the system builds both tabs again from their empty constructors
        FavoritesActivity turned = recreate(favorites);
        waitFor(() -> ((android.widget.GridView) turned.findViewById(R.id.thumbGrid)).getChildCount() == 2);
        assertEquals(200, turned.content.elements.get(0).id);
        assertEquals(1, ((LinearLayout) turned.findViewById(R.id.comments)).getChildCount());

        // Another user's favourites show a single tab and that user's name in the title.
        FavoritesActivity other = start(FavoritesActivity.class, new Intent(app, FavoritesActivity.class).putExtra("user", "holzmann"));
        assertEquals(1, ((ViewPager) other.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("Favoriten von holzmann", ((android.support.v7.widget.Toolbar) other.findViewById(R.id.tool_bar)).getTitle().toString());
    }

    @Test
    public void badgesFollowCommentsYearsAndImageNames() throws Exception {
        MainActivity main = frontpage();
        // Registered 800 days ago, which is two full years, so the years badge is expected to read
        // "2".
        long registered = System.currentTimeMillis() / 1000 - 800 * 86400L;
        String json = "{\"user\":{\"id\":9,\"name\":\"x\",\"registered\":" + registered + ",\"score\":1,\"mark\":2},"
                + "\"badges\":[{\"image\":\"social-share.png\"},{\"image\":\"secret-santa-2016\"},"
                + "{\"image\":\"bad_secret-santa-2014\"},{\"image\":\"keyboard.png\"},{\"image\":\"unbekannt.png\"}],"
                + "\"commentCount\":2500,\"uploadCount\":0,\"likeCount\":0,\"tagCount\":0,\"likesArePublic\":false,"
                + "\"uploads\":[],\"likes\":[],\"comments\":[]}";
        Methods.GetUserInformation(main, json);
        List<Badge> badges = User.load(app).badges;
        // Four of the five image names map to drawables with or without ".png", and
        // "unbekannt.png" yields no badge. The comments badge and the years badge follow, giving
        // six badges.
        int[] types = {R.drawable.badge_social_share, R.drawable.badge_secret_santa, R.drawable.badge_bad_secret_santa,
                R.drawable.badge_keyboard, R.drawable.badge_comments, R.drawable.badge_years};
        assertEquals(types.length, badges.size());
        for (int i = 0; i < types.length; i++) {
            TextView view = badges.get(i).getView(app);
            assertEquals(types[i], shadowOf(view.getBackground()).getCreatedFromResId());
        }
        // A commentCount of 2500 is expected to show as "2k".
        assertEquals("2k", badges.get(4).getView(app).getText().toString());
        assertEquals("2", badges.get(5).getView(app).getText().toString());
    }

    @Test
    public void syncLogMapsActionCodesToVotes() {
        MainActivity main = frontpage();
        // The log is read as {id, code} pairs. Codes 1, 2, 3, 4, 6, 7, 9 and 10 become -1, 0, 1,
        // -1, 1, -1, 1 and 2, and the unpaired trailing 19 is dropped, leaving eight votes for ids
        // 11 to 18.
        Methods.GetUserSync(main, "{\"inboxCount\":3,\"lastId\":12,\"log\":[11,1,12,2,13,3,14,4,15,6,16,7,17,9,18,10,19]}");
        User user = User.load(app);
        assertEquals(3, user.inboxCount);
        assertEquals(12, user.lastID);
        int[] values = {-1, 0, 1, -1, 1, -1, 1, 2};
        assertEquals(values.length, user.voteList.size());
        for (int i = 0; i < values.length; i++) {
            Vote vote = user.voteList.get(i);
            assertEquals(11 + i, vote.id);
            assertEquals(values[i], vote.value);
        }
    }
}
