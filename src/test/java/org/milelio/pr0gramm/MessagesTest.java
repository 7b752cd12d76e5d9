/*
 * Checks the inbox, replies, uploads, preloading and message rendering against the StubServer,
 * driving the screens through AppTest's helpers. inbox() logs in, waits for the drawer header's
 * unread count and opens MessageActivity from it, while tab() and list() reach each ViewPager page
 * through the fragment tag FragmentPagerAdapter gives it. Upload tests pick a file by answering
 * the picker intent with a content URI registered in the shadow content resolver. Assertions read
 * back the site's lists of items, messages, comments and sessions to see what the app sent.
 */
package org.milelio.pr0gramm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.milelio.pr0gramm.activities.MainActivity;
import org.milelio.pr0gramm.activities.MessageActivity;
import org.milelio.pr0gramm.activities.UploadActivity;
import org.milelio.pr0gramm.api.Host;
import org.milelio.pr0gramm.app.Element;
import org.milelio.pr0gramm.app.Message;
import org.milelio.pr0gramm.stub.StubServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends AppTest {

    private static View tab(MessageActivity messages, int position) {
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>; if that
        // page's fragment isn't there, findFragmentByTag gives null and the test fails with an
        // exception.
        return messages.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    private static LinearLayout list(MessageActivity messages, int position) {
        return (LinearLayout) tab(messages, position).findViewById(R.id.messages);
    }

    private MessageActivity inbox(String name, String password) {
        // The frontpage is paused and resumed before the wait for the header's inbox count;
        // tapping that count starts MessageActivity, and the progress bar turning GONE marks its
        // load as done.
        login(name, password);
        MainActivity main = frontpage();
        comeBack(main);
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.left_drawer);
        TextView count = (TextView) drawer.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.header_inboxCount);
        waitFor(() -> count.getVisibility() == View.VISIBLE);
        click(count);
        MessageActivity messages = next(main);
        waitFor(() -> messages.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        return messages;
    }

    @Test
    public void inboxTabsShowTheMessagesAndAnEmptyTabSaysSo() throws Exception {
        // The unread count is taken before the inbox is opened, since it is expected to be 0
        // afterwards.
        int unread = site.unread(site.users.get("cha0s"));
        MessageActivity messages = inbox("cha0s", "geheim");
        // Tabs 0 and 1 each show one row per unread message, tab 2 shows two rows.
        waitFor(() -> list(messages, 0).getChildCount() == unread && list(messages, 1).getChildCount() == unread
                && list(messages, 2).getChildCount() == 2);
        View first = list(messages, 0).getChildAt(0);
        StubServer.Message latest = site.messages.get(0);
        assertEquals(latest.from, ((TextView) first.findViewById(R.id.user)).getText().toString());
        assertEquals(latest.message, ((TextView) first.findViewById(R.id.content)).getText().toString());
        // The first row shows the first entry of site.messages, labelled as a private message.
        assertEquals(messages.getString(R.string.message_private), ((TextView) first.findViewById(R.id.type)).getText().toString());

        View comment = list(messages, 1).getChildAt(1);
        assertEquals(messages.getString(R.string.message_comment), ((TextView) comment.findViewById(R.id.type)).getText().toString());
        // A comment row's thumbnail starts an intern_invoke intent carrying a positive item id.
        click(comment.findViewById(R.id.thumb));
        Intent open = shadowOf(messages).getNextStartedActivity();
        assertEquals("intern_invoke", open.getAction());
        assertTrue(open.getLongExtra("itemId", 0) > 0);
        assertEquals(0, site.unread(site.users.get("cha0s")));

        // gamb has nothing for tab 2, so its noMessages view shows and the list holds no rows.
        MessageActivity empty = inbox("gamb", "passwort");
        waitFor(() -> tab(empty, 2).findViewById(R.id.noMessages).getVisibility() == View.VISIBLE);
        assertEquals(0, list(empty, 2).getChildCount());
    }

    @Test
    public void repliesGoToTheSenderOrUnderTheComment() {
        MessageActivity messages = inbox("cha0s", "geheim");
        waitFor(() -> list(messages, 2).getChildCount() == 2);
        View received = list(messages, 2).getChildAt(1);
        // replyInit opens the row's reply box and reply sends it; the box turning GONE marks the
        // site's answer.
        click(received.findViewById(R.id.replyInit));
        ((EditText) received.findViewById(R.id.message)).setText("Antwort privat");
        click(received.findViewById(R.id.reply));
        waitFor(() -> received.findViewById(R.id.replyBox).getVisibility() == View.GONE);
        // The last entry of site.messages is the one sent, from the logged-in user to the row's
        // sender.
        StubServer.Message sent = site.messages.get(site.messages.size() - 1);
        assertEquals("cha0s", sent.from);
        assertEquals("holzmann", sent.to);
        assertEquals("Antwort privat", sent.message);

        waitFor(() -> list(messages, 1).getChildCount() > 1);
        View comment = list(messages, 1).getChildAt(1);
        click(comment.findViewById(R.id.replyInit));
        ((EditText) comment.findViewById(R.id.message)).setText("Antwort im Kommentar");
        click(comment.findViewById(R.id.reply));
        waitFor(() -> comment.findViewById(R.id.replyBox).getVisibility() == View.GONE);
        // A reply to a comment lands in site.comments with a parent id, not in site.messages.
        StubServer.Comment reply = site.comments.get(site.comments.size() - 1);
        assertEquals("Antwort im Kommentar", reply.content);
        assertEquals("cha0s", reply.name);
        assertTrue(reply.parent > 0);

        // Clearing loggedIn alone makes replyInit refuse with the not-logged-in dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("loggedIn", false).apply();
        click(comment.findViewById(R.id.replyInit));
        assertEquals("Nicht eingeloggt.", message(dialog()));
    }

    private UploadActivity uploadScreen() {
        // Drawer position 6 opens UploadActivity once logged in; logged out it shows the
        // not-logged-in dialog, as the upload test checks.
        login("cha0s", "geheim");
        MainActivity main = frontpage();
        drawer(main, 6);
        return next(main);
    }

    private void pick(Activity upload, String name, byte[] content) throws Exception {
        // Answers the picker as a file app would: the URI is registered with the given bytes in
        // the shadow resolver, then returned as RESULT_OK data.
        click(upload.findViewById(R.id.pick));
        Intent picker = shadowOf(upload).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri picked = Uri.parse("content://files.example/" + name);
        shadowOf(app.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(content));
        shadowOf(upload).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void uploadSendsThePictureAndTheNewItemIsInTheFeed() throws Exception {
        MainActivity out = frontpage();
        drawer(out, 6);
        assertEquals("Nicht eingeloggt.", message(dialog()));

        UploadActivity upload = uploadScreen();
        java.io.ByteArrayOutputStream picture = new java.io.ByteArrayOutputStream();
        // Reads 1.jpg from Host.img() so the upload carries the bytes of an image the site serves.
        try (InputStream in = new URL(Host.img() + "i/1.jpg").openStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) picture.write(buffer, 0, n);
        }
        pick(upload, "urlaub.jpg", picture.toByteArray());
        assertTrue(upload.findViewById(R.id.upload).isEnabled());
        // Ticking nsfw makes the new item's flags 2, as asserted below.
        click(upload.findViewById(R.id.nsfw));
        ((EditText) upload.findViewById(R.id.tags)).setText("urlaub, strand");
        click(upload.findViewById(R.id.upload));
        waitFor(() -> "Upload erfolgreich!".equals(message(dialog())));

        StubServer.Item item = site.items.get(site.items.size() - 1);
        assertEquals("cha0s", item.user);
        assertEquals(2, item.flags);
        assertEquals("urlaub", item.tags.get(0).tag);
        assertEquals("strand", item.tags.get(1).tag);

        // promoted false and the filter set to 1 and 2 let the new, unpromoted item with flags 2
        // lead the feed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("promoted", false)
                .putStringSet("filter", new HashSet<>(Arrays.asList("1", "2"))).apply();
        MainActivity neu = frontpage();
        Element first = neu.elements.get(0);
        assertEquals(item.id, first.id);
        assertEquals(".jpg", first.extension);
    }

    @Test
    public void uploadThatTheSiteRefusesSaysSo() throws Exception {
        UploadActivity upload = uploadScreen();
        // The .txt file is refused, and site.items keeps its size.
        pick(upload, "notiz.txt", "kein Bild".getBytes("UTF-8"));
        int items = site.items.size();
        click(upload.findViewById(R.id.upload));
        waitFor(() -> message(dialog()).startsWith("Upload nicht erfolgreich!"));
        assertEquals(items, site.items.size());

        // the session is gone, so the site refuses the file itself
        site.sessions.clear();
        // With no session, the refusal text carries the site's Nicht angemeldet reason after the
        // failure prefix.
        pick(upload, "urlaub.jpg", "kein Bild".getBytes("UTF-8"));
        click(upload.findViewById(R.id.upload));
        waitFor(() -> message(dialog()).contains("Nicht angemeldet"));
        assertTrue(message(dialog()).startsWith("Upload nicht erfolgreich!"));
    }

    @Test
    public void preloadCachesEveryItemWithItsInformation() {
        MainActivity main = frontpage();
        drawer(main, 7);
        AlertDialog preload = dialog();
        TextView status = (TextView) preload.findViewById(R.id.status);
        // The status turns to the completed message once all 120 items are downloaded.
        waitFor(() -> status.getText().toString().startsWith("Preloading abgeschlossen!"));
        assertEquals("Preloading abgeschlossen!\n\n120 Elemente (inkl. der Tags und Kommentare) wurden heruntergeladen.\n",
                status.getText().toString());
        assertEquals("Schließen", preload.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        for (Element element : main.elements) {
            // Each cached file is named id plus extension in getCacheDir.
            assertTrue(new File(main.getCacheDir(), element.id + element.extension).exists());
        }
        // Tags and comments of the last element may fill in after the files, so they are waited
        // on.
        waitFor(() -> !main.elements.get(119).tags.isEmpty() && !main.elements.get(119).comments.isEmpty());
    }

    @Test
    public void preloadStopsOnAbbruchAndNeedsAGrid() throws Exception {
        MainActivity main = frontpage();
        // site.hold keeps the first download waiting so that the cancel comes before any file is
        // written; the sleep lets that download start.
        site.hold();
        drawer(main, 7);
        AlertDialog preload = dialog();
        Button cancel = preload.getButton(AlertDialog.BUTTON_NEGATIVE);
        Thread.sleep(300); // the first download waits for its answer
        click(cancel);
        site.release();
        // Waiting until AsyncTask's pool has no active task ensures no download finishes after the
        // count below.
        waitFor(() -> ((java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        int cached = 0;
        for (Element element : main.elements) {
            if (new File(main.getCacheDir(), element.id + element.extension).exists()) cached++;
        }
        assertEquals(0, cached);

        Intent search = new Intent(app, MainActivity.class).setAction("search")
                .putExtra("searchString", "gibtsnicht").putExtra("mode", 2).putExtra("type", 1);
        MainActivity empty = start(MainActivity.class, search);
        drawer(empty, 7);
        assertTrue(message(dialog()).startsWith("Es sind keine Elemente verf"));
    }

    @Test
    public void messageCategoryFollowsItsKeys() throws Exception {
        MainActivity main = frontpage();
        Message privat = new Message(new JSONObject("{\"id\":1,\"created\":1,\"message\":\"m\",\"sent\":true,"
                + "\"senderId\":2,\"senderName\":\"absender\",\"senderMark\":1}"));
        View view = privat.prepareView(main);
        assertEquals("absender", ((TextView) view.findViewById(R.id.user)).getText().toString());
        assertEquals(main.getString(R.string.message_private), ((TextView) view.findViewById(R.id.type)).getText().toString());
        assertEquals(main.getResources().getColor(R.color.pro_background),
                ((android.graphics.drawable.ColorDrawable) view.findViewById(R.id.rootContainer).getBackground()).getColor());

        Message comment = new Message(new JSONObject("{\"id\":3,\"itemId\":4,\"thumb\":\"t/4.jpg\",\"name\":\"kommentator\","
                + "\"mark\":2,\"senderId\":5,\"score\":7,\"created\":1,\"message\":\"k\"}"));
        view = comment.prepareView(main);
        assertTrue(comment.isComment);
        assertEquals("kommentator", ((TextView) view.findViewById(R.id.user)).getText().toString());
        assertTrue(((TextView) view.findViewById(R.id.timeLabel)).getText().toString().endsWith("| 7 Punkte"));

        Message inbox = new Message(new JSONObject("{\"id\":3,\"itemId\":0,\"thumb\":null,"
                + "\"mark\":2,\"senderId\":5,\"score\":0,\"created\":1,\"message\":\"k\"}"));
        assertEquals(false, inbox.isComment);
        view = inbox.prepareView(main);
        assertEquals("k", ((TextView) view.findViewById(R.id.content)).getText().toString());
    }
}
