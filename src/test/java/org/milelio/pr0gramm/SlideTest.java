/*
 * Robolectric tests that drive the item view (SlideActivity) and compare what it shows and sends
 * with the stub site held in `site`. Most tests open an item from the front-page grid with `tap`
 * or `open`. They then read the current page through the static `SlideActivity.mViewPager`.
 * Finally they check views, the cache directory, started intents or the stub's users, items and
 * comments. Several helpers wait on a condition before they return, so a test only reads a page,
 * list or dialog once it has been built. The last tests call the comment parser and the site text
 * view directly, without opening an item.
 */
package org.milelio.pr0gramm;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.milelio.pr0gramm.activities.MainActivity;
import org.milelio.pr0gramm.activities.ProfileActivity;
import org.milelio.pr0gramm.activities.SlideActivity;
import org.milelio.pr0gramm.api.Methods;
import org.milelio.pr0gramm.app.Comment;
import org.milelio.pr0gramm.app.Element;
import org.milelio.pr0gramm.stub.StubServer;
import org.milelio.pr0gramm.ui.AsyncTaskView;
import org.milelio.pr0gramm.ui.VideoTextureView;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Relies on helpers inherited from AppTest (frontpage, next, waitFor, click, dialog, message,
 * login, connect, drawer, start) and on its `app` and `site` fields.
 */
public class SlideTest extends AppTest {

    /**
     * Reads the static pager, so it reflects whichever SlideActivity set it last. It can return
     * null before a page is attached, which is why `tap` waits for a non-null page.
     */
    private static AsyncTaskView page() {
        return SlideActivity.mViewPager.getCurrentView();
    }

    /** Taps the first thumbnail of that type in the grid and waits for its page to load. */
    private SlideActivity open(MainActivity main, String extension) {
        // Waiting for the progress bar to be GONE is what separates `open` from `tap`: after it,
        // the item's content has finished loading.
        SlideActivity slide = tap(main, extension);
        waitFor(() -> page().findViewById(R.id.progressbar).getVisibility() == View.GONE);
        return slide;
    }

    /**
     * Scans from the start of the grid for the first element with that extension. It has no bound,
     * so a feed without one throws IndexOutOfBoundsException. The click passes the index as both
     * position and id, and `next` yields the SlideActivity the grid started.
     */
    private SlideActivity tap(MainActivity main, String extension) {
        int index = 0;
        while (!main.elements.get(index).extension.equals(extension)) index++;
        main.grid.performItemClick(null, index, index);
        SlideActivity slide = next(main);
        // Does not wait for loading, so callers can still see a page that stops before
        // downloading, such as the mobile-data warning.
        waitFor(() -> page() != null);
        return slide;
    }

    /**
     * The pager's current item index is also the position in the activity's own element list, so
     * both must stay in step.
     */
    private static Element shown(SlideActivity slide) {
        return slide.elements.get(SlideActivity.mViewPager.getCurrentItem());
    }

    private static ListView comments() {
        // Waits for an adapter and at least one laid-out row, so callers can use getChildAt(0) at
        // once.
        final ListView list = (ListView) page().findViewById(R.id.comments);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    /**
     * Reads from the adapter rather than the child views, so rows not yet laid out still count and
     * the order is the display order.
     */
    private static List<Long> commentIds(ListView list) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(((Comment) list.getAdapter().getItem(i)).id);
        return ids;
    }

    private static String text(int id) {
        return ((TextView) page().findViewById(id)).getText().toString();
    }

    /** The content fades in to be drawn whole: the view and its image fully opaque. */
    private static void assertFadedIn() {
        final ImageView content = (ImageView) page().findViewById(R.id.content);
        waitFor(() -> content.getAlpha() == 1f);
        assertEquals(255, content.getImageAlpha());
    }

    @Test
    public void pictureShowsUploaderScoreImageTagsAndThreadedComments() {
        SlideActivity slide = open(frontpage(), ".jpg");
        Element element = shown(slide);
        StubServer.Item item = site.item(element.id);
        assertEquals(item.user, text(R.id.user));
        // The score shown is up minus down, e.g. 12 up and 3 down shows "9".
        assertEquals(String.valueOf(item.up - item.down), text(R.id.value));
        BitmapDrawable picture = (BitmapDrawable) ((ImageView) page().findViewById(R.id.content)).getDrawable();
        assertEquals(256, picture.getBitmap().getWidth());
        assertFadedIn();
        // Downloaded content is cached as `<id><extension>` directly in the cache directory.
        assertTrue(new File(slide.getCacheDir(), element.id + ".jpg").exists());

        LinearLayout tags = (LinearLayout) page().findViewById(R.id.tagPreview);
        waitFor(() -> tags.getChildCount() > 0);
        // The preview shows at most four tags: 6 tags show 4, and 2 tags show 2.
        assertEquals(Math.min(4, item.tags.size()), tags.getChildCount());
        assertEquals(item.tags.get(0).tag, ((TextView) tags.getChildAt(0)).getText().toString());

        // Builds the expected thread order: top-level comments in stub order, then each reply
        // inserted directly after its parent. With top-level 10 and 20 and replies 11 then 12 to
        // comment 10, the list goes [10,20] → [10,11,20] → [10,12,11,20], so a newer reply sits
        // above an older one.
        List<Long> expected = new ArrayList<>();
        for (StubServer.Comment c : site.comments) {
            if (c.itemId == element.id && c.parent == 0) expected.add(c.id);
        }
        for (StubServer.Comment c : site.comments) {
            if (c.itemId == element.id && c.parent != 0) expected.add(expected.indexOf(c.parent) + 1, c.id);
        }
        assertEquals(expected, commentIds(comments()));
    }

    @Test
    public void pageWithoutCommentsSaysSo() {
        MainActivity main = frontpage();
        // Loads a feed until exactly 120 elements are present before searching it.
        drawer(main, 3);
        waitFor(() -> main.elements.size() == 120);
        int index = 0;
        while (main.elements.get(index).id % 3 != 0 || !main.elements.get(index).extension.equals(".jpg")) index++;
        main.grid.performItemClick(null, index, index);
        next(main);
        ListView list = comments();
        // An item without comments still yields one row, which holds the German notice instead of
        // a comment.
        assertEquals(1, list.getAdapter().getCount());
        TextView content = (TextView) list.getChildAt(0).findViewById(R.id.content);
        assertEquals("Bisher wurden keine Kommentare geschrieben.", content.getText().toString());
    }

    @Test
    public void gifPlaysWithItsControls() throws Exception {
        open(frontpage(), ".gif");
        GifDrawable gif = (GifDrawable) ((ImageView) page().findViewById(R.id.content)).getDrawable();
        // The stub GIF runs 2500 ms, and the seek bar's maximum equals that duration in
        // milliseconds.
        assertEquals(2500, gif.getDuration());
        assertFadedIn();
        SeekBar progress = (SeekBar) page().findViewById(R.id.progress);
        assertEquals(2500, progress.getMax());
        assertTrue(gif.isPlaying());

        click(page().findViewById(R.id.play_pause));
        assertFalse(gif.isPlaying());
        int paused = gif.getCurrentPosition();
        click(page().findViewById(R.id.ff));
        // Fast-forward moves 250 ms ahead from the paused position.
        assertEquals(paused + 250, gif.getCurrentPosition());
        click(page().findViewById(R.id.rew));
        click(page().findViewById(R.id.rew));
        // One forward and two rewinds give paused − 250, clamped at zero. Paused at 600 gives 850
        // → 600 → 350; paused at 100 gives 350 → 100 → 0.
        assertEquals(Math.max(0, paused - 250), gif.getCurrentPosition());

        // Calls the seek listener directly with fromUser true, as a drag to 2000 ms would.
        shadowOf(progress).getOnSeekBarChangeListener().onProgressChanged(progress, 2000, true);
        assertEquals(2000, gif.getCurrentPosition());
        click(page().findViewById(R.id.play_pause));
        assertTrue(gif.isPlaying());
        // The total of 2500 ms is shown as 00:02, so the label drops the partial second.
        waitFor(() -> text(R.id.timeLabel).endsWith(" / 00:02"));
    }

    @Test
    public void videoIsDownloadedAndHandedToThePlayer() {
        SlideActivity slide = open(frontpage(), ".webm");
        Element element = shown(slide);
        VideoTextureView video = (VideoTextureView) page().findViewById(R.id.content);
        assertEquals(View.VISIBLE, video.getVisibility());
        // A surface texture listener on the view shows that it has been wired to receive a surface
        // for playback.
        assertTrue(video.getSurfaceTextureListener() != null);
        assertTrue(new File(slide.getCacheDir(), element.id + ".webm").exists());
    }

    @Test
    public void videoPlaysDirectlyFromTheAddressWhenSet() {
        // With direct playback on, the video is streamed and no copy is written to the cache.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("directlyPlayWEBM", true).apply();
        SlideActivity slide = open(frontpage(), ".webm");
        VideoTextureView video = (VideoTextureView) page().findViewById(R.id.content);
        assertTrue(video.getSurfaceTextureListener() != null);
        assertFalse(new File(slide.getCacheDir(), shown(slide).id + ".webm").exists());
    }

    @Test
    public void cacheIsTrimmedOldestFirstAndACachedItemNotFetchedAgain() throws Exception {
        MainActivity main = frontpage();
        File cache = main.getCacheDir();
        // Deletes only plain files, leaving subdirectories, so the sizes below are the only cache
        // content.
        for (File f : cache.listFiles()) if (f.isFile()) f.delete();
        int index = 0;
        while (!main.elements.get(index).extension.equals(".jpg")) index++;
        Element element = main.elements.get(index);
        // A 3-byte fake of the item with a current timestamp. If the app fetched it again, the
        // length would change, so the length check below proves it was reused.
        File cached = new File(cache, element.id + ".jpg");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[]{1, 2, 3});
        }
        cached.setLastModified(System.currentTimeMillis());
        for (int i = 0; i < 4; i++) {
            File old = new File(cache, "old" + i);
            try (FileOutputStream out = new FileOutputStream(old)) {
                out.write(new byte[1024 * 1024]);
            }
            // Modification times of 1,000,000 to 4,000,000 ms make old0 the oldest and old3 the
            // newest of the four 1 MiB files.
            old.setLastModified(1000000L * (i + 1));
        }
        // With this size limit, opening the item must trim the oldest files first, and the asserts
        // expect old0 to old2 gone while old3 stays.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cacheLimitSize", "2").apply();
        main.grid.performItemClick(null, index, index);
        next(main);
        // Inline form of `open`'s wait, since this test clicks the grid itself.
        waitFor(() -> page() != null && page().findViewById(R.id.progressbar).getVisibility() == View.GONE);
        assertFalse(new File(cache, "old0").exists());
        assertFalse(new File(cache, "old1").exists());
        assertFalse(new File(cache, "old2").exists());
        assertTrue(new File(cache, "old3").exists());
        assertEquals(3, cached.length());

        // Switching from a size limit to a count limit of 1 must remove old3 as well on the next
        // opening.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useSize", false).putString("cacheLimitCount", "1").apply();
        main.grid.performItemClick(null, index, index);
        next(main);
        waitFor(() -> !new File(cache, "old3").exists());
    }

    @Test
    public void reloadFetchesAgainAndAFailedDownloadSaysSoAndLeavesNoFile() {
        SlideActivity slide = open(frontpage(), ".jpg");
        Element element = shown(slide);
        File file = new File(slide.getCacheDir(), element.id + ".jpg");
        // An artificial old timestamp, so that a rewrite by reload shows up as a larger
        // lastModified.
        file.setLastModified(1000);
        click(page().findViewById(R.id.reload));
        waitFor(() -> page() != null && file.exists() && file.lastModified() > 1000);

        String path = "img/" + site.item(element.id).image;
        // Removing the image from the stub makes the next download fail.
        site.removeFile(path);
        click(page().findViewById(R.id.reload));
        waitFor(() -> dialog() != null && message(dialog()).startsWith("Der Download war fehlerhaft"));
        // The failed download must leave no partial file behind in the cache.
        assertFalse(file.exists());
    }

    @Test
    public void mobileConnectionWarnsBeforeAnUncachedGif() {
        connect(ConnectivityManager.TYPE_MOBILE);
        // Uses `tap`, not `open`: on mobile data an uncached GIF stops at the warning and would
        // never hide its progress bar.
        SlideActivity slide = tap(frontpage(), ".gif");
        ImageView warning = (ImageView) page().findViewById(R.id.warning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        File file = new File(slide.getCacheDir(), shown(slide).id + ".gif");
        assertFalse(file.exists());
        // Tapping the warning is what starts the download and then shows the decoded GIF.
        click(warning);
        waitFor(file::exists);
        waitFor(() -> ((ImageView) page().findViewById(R.id.content)).getDrawable() instanceof GifDrawable);
    }

    /** Starts the app with the intent and returns the intent it opens the item view with. */
    private Intent opens(Intent intent) {
        MainActivity main = start(MainActivity.class, intent);
        // peekNextStartedActivity only looks, so the following getNextStartedActivity still
        // returns that same intent.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    private Intent link(String path) {
        return opens(new Intent(Intent.ACTION_VIEW, Uri.parse("https://pr0gramm.com/new/" + path)));
    }

    @SuppressWarnings("unchecked")
    private static List<Element> elements(Intent intent) {
        // The element list travels as a serializable extra, so the cast cannot be checked at
        // runtime.
        return (List<Element>) intent.getSerializableExtra("elements");
    }

    private static long opened(Intent intent) {
        // With no "index" extra the default −1 makes get throw, so a missing index fails the test.
        return elements(intent).get(intent.getIntExtra("index", -1)).id;
    }

    @Test
    public void linkOpensTheItemAmongItsNeighbours() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("movementNoti", true).apply();
        // The `:comment77` suffix selects item 200 and arrives as the "comment" extra 77.
        Intent intent = link("200:comment77");
        List<Element> elements = elements(intent);
        assertEquals(200, opened(intent));
        assertEquals(77, intent.getIntExtra("comment", 0));
        assertEquals(118, elements.size());
        // The neighbours come sorted by strictly falling id, newest first.
        for (int i = 1; i < elements.size(); i++) assertTrue(elements.get(i - 1).id > elements.get(i).id);

        // the item just below 217 is nsfw, so the logged-out feed leaves it out
        assertEquals(2, site.item(216).flags);
        assertEquals(217, opened(link("217")));
        // among the newest and the oldest items, a short answer gives what there is
        intent = link("399");
        assertEquals(399, opened(intent));
        assertEquals(400, elements(intent).get(0).id);
        intent = link("31");
        assertEquals(31, opened(intent));
        assertEquals(1, elements(intent).get(elements(intent).size() - 1).id);

        // The internal action carries the item as a long "itemId" extra instead of a link.
        Intent invoke = new Intent(app, MainActivity.class).setAction("intern_invoke").putExtra("itemId", 250L).putExtra("commentId", 0L);
        assertEquals(250, opened(opens(invoke)));
    }

    @Test
    public void votingTheItemNeedsLoginThenCountsAndReachesTheSite() {
        SlideActivity out = open(frontpage(), ".jpg");
        click(page().findViewById(R.id.upvote_menu));
        // Voting while logged out only shows a dialog.
        assertEquals("Nicht eingeloggt.", message(dialog()));

        login("gamb", "passwort");
        SlideActivity slide = open(frontpage(), ".jpg");
        Element element = shown(slide);
        int score = element.up - element.down;
        SwipeLayout menu = (SwipeLayout) page().findViewById(R.id.menu_slider);
        // The menu slider opens on the menu button and must close again after a vote.
        click(page().findViewById(R.id.menu));
        assertEquals(SwipeLayout.Status.Open, menu.getOpenStatus());
        click(page().findViewById(R.id.upvote_menu));
        assertEquals(SwipeLayout.Status.Close, menu.getOpenStatus());
        // The score updates at once. The "+" on the menu button is awaited separately, as is the
        // stored vote of 1 on the site.
        assertEquals(String.valueOf(score + 1), text(R.id.value));
        int orange = slide.getResources().getColor(R.color.pro_orange);
        assertEquals(orange, ((TextView) page().findViewById(R.id.upvote_menu)).getCurrentTextColor());
        waitFor(() -> text(R.id.menu).equals("+"));
        assertEquals(Integer.valueOf(1), site.users.get("gamb").itemVotes.get(element.id));

        // Favouriting also counts as an upvote, so an item already upvoted keeps score + 1. From
        // score 10 the display goes 11 (up), 11 (fav), 9 (down), 11 (fav).
        click(page().findViewById(R.id.favorite_menu));
        waitFor(() -> site.users.get("gamb").likes.contains(element.id));
        assertEquals(String.valueOf(score + 1), text(R.id.value));
        click(page().findViewById(R.id.downvote_menu));
        assertEquals(String.valueOf(score - 1), text(R.id.value));
        waitFor(() -> text(R.id.menu).equals("-"));
        // A downvote replaces the upvote on the site and removes the favourite.
        assertEquals(score - 1, site.item(element.id).up - site.item(element.id).down);
        assertFalse(site.users.get("gamb").likes.contains(element.id));
        click(page().findViewById(R.id.favorite_menu));
        assertEquals(String.valueOf(score + 1), text(R.id.value));
        waitFor(() -> site.users.get("gamb").likes.contains(element.id));
        // Favouriting from a downvote lifts the site's score straight back to score + 1.
        assertEquals(score + 1, site.item(element.id).up - site.item(element.id).down);
    }

    @Test
    public void tagPopupVotesTagsAndTheAddDialogAddsOne() {
        login("gamb", "passwort");
        SlideActivity slide = open(frontpage(), ".jpg");
        Element element = shown(slide);
        LinearLayout preview = (LinearLayout) page().findViewById(R.id.tagPreview);
        waitFor(() -> preview.getChildCount() > 0);
        // Tapping the preview opens a popup with one row per tag of the element.
        click(preview);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        LinearLayout root = (LinearLayout) popup.getContentView().findViewById(R.id.tagRoot);
        assertEquals(element.tags.size(), root.getChildCount());
        click(root.getChildAt(0).findViewById(R.id.plus));
        long tagId = element.tags.get(0).id;
        // Tag votes are stored per tag id. Plus records 1 and turns orange.
        waitFor(() -> Integer.valueOf(1).equals(site.users.get("gamb").tagVotes.get(tagId)));
        assertEquals(slide.getResources().getColor(R.color.pro_orange),
                ((TextView) root.getChildAt(0).findViewById(R.id.plus)).getCurrentTextColor());
        popup.dismiss();

        click(page().findViewById(R.id.btn_tag));
        AlertDialog add = dialog();
        ((EditText) add.findViewById(R.id.input)).setText("neu1, neu2");
        click(add.getButton(AlertDialog.BUTTON_POSITIVE));
        // The site's count is read after the click, and the element's local list must catch up to
        // it, with the last tag entered ending up last.
        int before = site.item(element.id).tags.size();
        waitFor(() -> element.tags.size() == before);
        assertEquals("neu2", element.tags.get(element.tags.size() - 1).tag);
    }

    @Test
    public void writingAndReplyingPutTheCommentInItsPlace() {
        login("cha0s", "geheim");
        SlideActivity slide = open(frontpage(), ".jpg");
        Element element = shown(slide);
        ListView list = comments();
        // The comment count before writing, so the new comment's expected position is the old end
        // of the list.
        int count = list.getAdapter().getCount();
        click(page().findViewById(R.id.btn_comment));
        AlertDialog write = dialog();
        ((EditText) write.findViewById(R.id.input)).setText("Mein Kommentar");
        click(write.getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor(() -> list.getAdapter().getCount() == count + 1);
        StubServer.Comment mine = site.comments.get(site.comments.size() - 1);
        assertEquals("Mein Kommentar", mine.content);
        // A comment written from the page button is top-level, with parent 0.
        assertEquals(0, mine.parent);
        assertEquals(mine.id, commentIds(list).get(count).longValue());

        View first = list.getChildAt(0);
        long parent = ((Comment) list.getAdapter().getItem(0)).id;
        // The reply box is hidden inside each row until "replyInit" opens it.
        click(first.findViewById(R.id.replyInit));
        assertEquals(View.VISIBLE, first.findViewById(R.id.replyBox).getVisibility());
        ((EditText) first.findViewById(R.id.message)).setText("Meine Antwort");
        click(first.findViewById(R.id.reply));
        waitFor(() -> list.getAdapter().getCount() == count + 2);
        StubServer.Comment reply = site.comments.get(site.comments.size() - 1);
        assertEquals(parent, reply.parent);
        // The reply appears at index 1, directly under its parent, as in the threading rule
        // checked in the first test.
        assertEquals(reply.id, commentIds(list).get(1).longValue());
    }

    @Test
    public void votingACommentAndFavouritingIt() {
        login("gamb", "passwort");
        SlideActivity slide = open(frontpage(), ".jpg");
        ListView list = comments();
        View row = list.getChildAt(0);
        Comment comment = (Comment) list.getAdapter().getItem(0);
        StubServer.Comment stored = null;
        for (StubServer.Comment c : site.comments) if (c.id == comment.id) stored = c;
        // The score comes from the stub's stored comment, so the label checks compare against the
        // site's numbers.
        int score = stored.up - stored.down;
        TextView time = (TextView) row.findViewById(R.id.timeLabel);
        click(row.findViewById(R.id.minus));
        // The label ends in "Punkte" or the singular "Punkt", so both are accepted.
        assertTrue(time.getText().toString().endsWith("| " + (score - 1) + " Punkte") || time.getText().toString().endsWith("| " + (score - 1) + " Punkt"));
        waitFor(() -> Integer.valueOf(-1).equals(site.users.get("gamb").commentVotes.get(comment.id)));

        // A second minus on an existing downvote withdraws it, leaving a stored vote of 0.
        click(row.findViewById(R.id.minus));
        waitFor(() -> Integer.valueOf(0).equals(site.users.get("gamb").commentVotes.get(comment.id)));
        // Favouriting a comment saves it locally in loadFavorites and also records an upvote of 1,
        // so the label shows score + 1.
        click(row.findViewById(R.id.fav));
        waitFor(() -> Comment.loadFavorites(slide).size() == 1);
        assertEquals(comment.id, Comment.loadFavorites(slide).get(0).id);
        assertEquals(Integer.valueOf(1), site.users.get("gamb").commentVotes.get(comment.id));
        assertTrue(time.getText().toString().contains("| " + (score + 1) + " Punkt"));

        // from a downvote, favouriting takes it back
        click(row.findViewById(R.id.minus));
        waitFor(() -> Comment.loadFavorites(slide).isEmpty());
        click(row.findViewById(R.id.fav));
        assertTrue(time.getText().toString().contains("| " + (score + 1) + " Punkt"));
        waitFor(() -> Comment.loadFavorites(slide).size() == 1);
        assertEquals(Integer.valueOf(1), site.users.get("gamb").commentVotes.get(comment.id));
    }

    @Test
    public void shareSaveAndSourceSearchStartTheirIntentsOrWriteTheFile() {
        SlideActivity slide = open(frontpage(), ".png");
        Element element = shown(slide);
        click(page().findViewById(R.id.share_menu));
        // The positive button shares the image address as both subject and text.
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        Intent chooser = shadowOf(slide).getNextStartedActivity();
        assertEquals(element.image, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(element.image, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        click(page().findViewById(R.id.share_menu));
        click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        chooser = shadowOf(slide).getNextStartedActivity();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT).endsWith("/" + element.id));
        // The negative button shares the item's link instead: the subject ends in the id and the
        // text in /top/<id>.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith("/top/" + element.id));
        click(page().findViewById(R.id.share_menu));
        // The neutral button shares the file itself with MIME type image/png, after copying it to
        // pr0gramm/shared on external storage.
        click(dialog().getButton(AlertDialog.BUTTON_NEUTRAL));
        Intent file = shadowOf(slide).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", file.getType());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "pr0gramm/shared/" + element.id + ".png").exists());

        click(page().findViewById(R.id.save_menu));
        // Save writes the file directly under pr0gramm on external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "pr0gramm/" + element.id + ".png").exists());

        click(page().findViewById(R.id.searchSource_menu));
        Intent search = shadowOf(slide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        // Source search opens a VIEW intent whose address ends with the image path.
        assertTrue(search.getDataString().endsWith(element.image));
    }

    @Test
    public void uploaderOpensTheProfileAndBackFirstCollapsesThePanel() {
        SlideActivity slide = open(frontpage(), ".jpg");
        click(page().findViewById(R.id.user));
        Intent profile = shadowOf(slide).getNextStartedActivity();
        // Tapping the uploader opens ProfileActivity with the name in the "user" extra.
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(shown(slide).user, profile.getStringExtra("user"));

        // The page view is itself the sliding panel.
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) page();
        // The panel slides in computeScroll, which only a drawn frame calls.
        View window = slide.getWindow().getDecorView();
        // A bitmap the size of the window, so each poll below can draw a whole frame and let the
        // panel move.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                window.getWidth(), window.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        click(page().findViewById(R.id.btn_show));
        waitFor(() -> {
            window.draw(canvas);
            return panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
        });
        // The first back press collapses the expanded panel and must not finish the activity. Only
        // the second one finishes it.
        slide.onBackPressed();
        waitFor(() -> {
            window.draw(canvas);
            return panel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED;
        });
        assertFalse(slide.isFinishing());
        slide.onBackPressed();
        assertTrue(slide.isFinishing());
    }

    @Test
    public void commentsAreThreadedUnderTheirParentsWithTheUploadersFirst() throws Exception {
        Element element = new Element(1, 0, "op", 0, "x.jpg", "x.jpg", "", ".jpg", 0, 0, 1, 0);
        // Comments 2 and 7 are by "op", the same name given to the Element. Comment 6 points to
        // parent 99, which is not in the list.
        String json = "{\"comments\":["
                + "{\"id\":1,\"parent\":0,\"content\":\"a\",\"created\":1,\"up\":0,\"down\":0,\"mark\":0,\"name\":\"x\"},"
                + "{\"id\":2,\"parent\":0,\"content\":\"b\",\"created\":2,\"up\":0,\"down\":0,\"mark\":0,\"name\":\"op\"},"
                + "{\"id\":3,\"parent\":1,\"content\":\"c\",\"created\":3,\"up\":0,\"down\":0,\"mark\":0,\"name\":\"y\"},"
                + "{\"id\":4,\"parent\":3,\"content\":\"d\",\"created\":4,\"up\":0,\"down\":0,\"mark\":0,\"name\":\"x\"},"
                + "{\"id\":5,\"parent\":1,\"content\":\"e\",\"created\":5,\"up\":0,\"down\":0,\"mark\":0,\"name\":\"z\"},"
                + "{\"id\":6,\"parent\":99,\"content\":\"f\",\"created\":6,\"up\":0,\"down\":0,\"mark\":0,\"name\":\"z\"},"
                + "{\"id\":7,\"parent\":0,\"content\":\"g\",\"created\":7,\"up\":0,\"down\":0,\"mark\":0,\"name\":\"op\"}]}";
        Methods.setCommentsToElement(app, json, element);
        long[] order = new long[element.comments.size()];
        for (int i = 0; i < order.length; i++) order[i] = element.comments.get(i).id;
        // Comments by "op" come first, newest first (7, then 2). Then come the rest, with each
        // reply under its parent and newer replies first: 1, then 5 and 3, and 4 under 3. Comment
        // 6, whose parent is absent, is dropped.
        assertArrayEquals(new long[]{7, 2, 1, 5, 3, 4}, order);

        // An empty list still leaves one entry, which is the placeholder row for an item without
        // comments.
        Methods.setCommentsToElement(app, "{\"comments\":[]}", element);
        assertEquals(1, element.comments.size());
        // Input that is not JSON does not throw and also leaves a single entry.
        Methods.setCommentsToElement(app, "kaputt", element);
        assertEquals(1, element.comments.size());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void commentLinksOpenItemsInTheAppAndOthersInTheBrowser() {
        frontpage();
        ProfileActivity profile = start(ProfileActivity.class, new Intent(app, ProfileActivity.class).putExtra("user", "gamb"));
        LinearLayout comments = (LinearLayout) profile.findViewById(R.id.comments);
        waitFor(() -> comments.getChildCount() > 0);
        TextView content = (TextView) comments.getChildAt(0).findViewById(R.id.content);
        waitFor(() -> content.getLayout() != null);
        android.text.Spannable text = (android.text.Spannable) content.getText();
        // The profile's first comment must hold exactly two links: one to the site and one
        // elsewhere.
        android.text.style.URLSpan[] links = text.getSpans(0, text.length(), android.text.style.URLSpan.class);
        assertEquals(2, links.length);
        String[] opened = new String[2];
        for (int i = 0; i < 2; i++) {
            // Aims two characters into the link so the touch lands inside it, not on its edge.
            int offset = text.getSpanStart(links[i]) + 2;
            android.text.Layout layout = content.getLayout();
            int line = layout.getLineForOffset(offset);
            int inside = 0;
            while (layout.getOffsetForHorizontal(line, inside) < text.getSpanStart(links[i])) inside++;
            float x = inside + 1 + content.getTotalPaddingLeft();
            float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + content.getTotalPaddingTop();
            // An ACTION_UP through the movement method is what makes the link span handle a tap.
            content.getMovementMethod().onTouchEvent(content, text,
                    android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, y, 0));
            Intent intent = shadowOf(profile).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // An explicit component means the app handled the link itself, and none means it was
            // left to the browser.
            opened[i] = (intent.getComponent() == null ? "browser " : "app ") + intent.getDataString();
        }
        assertEquals("app https://pr0gramm.com/new/5", opened[0]);
        assertEquals("browser https://example.org/", opened[1]);
    }

    @Test
    public void siteTextViewKeepsPlainTextAndLinksTheSite() {
        // The site text view keeps markup characters as plain text and shortens site addresses.
        org.milelio.pr0gramm.ui.pr0TextView view = new org.milelio.pr0gramm.ui.pr0TextView(app);
        view.setText("a <b> & c\nsiehe www.pr0gramm.com/new/5 und pr0gramm.com/top");
        assertEquals("a <b> & c\nsiehe new/5 und top", view.getText().toString());
        android.text.Spanned text = (android.text.Spanned) view.getText();
        android.text.style.URLSpan[] links = text.getSpans(0, text.length(), android.text.style.URLSpan.class);
        // Only new/5 becomes a link, with the full https address. "top" is shortened but not
        // linked.
        assertEquals(1, links.length);
        assertEquals("https://pr0gramm.com/new/5", links[0].getURL());
        assertEquals("new/5", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
    }
}
