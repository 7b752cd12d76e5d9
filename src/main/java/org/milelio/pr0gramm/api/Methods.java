/*
 * Static helpers that turn JSON text from the site into app objects and push the results into
 * activities. Feed lists become Element lists filtered by the video and GIF settings, item details
 * fill an Element's tags and threaded comments, and profile and sync responses update a stored
 * User and the drawer header. fillElementListAndOpen and fillAdapterWithElements work as a pair
 * through the shared static status counter, so the slide view opens only after enough increments
 * have been counted. The remaining helpers read an HTTP response body, classify the network
 * connection, build the filter sum from preferences, and map a user's mark to a color and a title.
 */
package org.milelio.pr0gramm.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.milelio.pr0gramm.R;
import org.milelio.pr0gramm.activities.LoginActivity;
import org.milelio.pr0gramm.activities.MainActivity;
import org.milelio.pr0gramm.activities.ProfileActivity;
import org.milelio.pr0gramm.activities.SlideActivity;
import org.milelio.pr0gramm.api.getter.DownloadTask;
import org.milelio.pr0gramm.api.getter.GetNewerX;
import org.milelio.pr0gramm.api.getter.GetOlderX;
import org.milelio.pr0gramm.api.getter.GetUserSync;
import org.milelio.pr0gramm.app.Badge;
import org.milelio.pr0gramm.app.CGridAdapter;
import org.milelio.pr0gramm.app.Comment;
import org.milelio.pr0gramm.app.DialogParser;
import org.milelio.pr0gramm.app.Element;
import org.milelio.pr0gramm.app.Message;
import org.milelio.pr0gramm.app.Tag;
import org.milelio.pr0gramm.app.User;
import org.milelio.pr0gramm.app.Vote;
import org.milelio.pr0gramm.ui.AsyncTaskView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Methods {

    /**
     * Increment passed to both tasks started in fillElementListAndOpen; FULL is twice this, so two
     * such increments complete one round.
     */
    public static final int GET_NEWER_OLDER = 1;
    /**
     * Connection kinds returned by checkConnectionState; OFFLINE is also the result for a null
     * context, because the result starts at 0.
     */
    public static final int OFFLINE = 0;
    public static final int MOBILE = 1;
    public static final int WIFI = 2;
    public static final int OTHER = 3;
    public static final int FULL = 2 * GET_NEWER_OLDER;
    /**
     * Sum of increments since the last completed round. It is static, so every caller and every
     * activity shares it, and fillAdapterWithElements resets it to 0 whenever it reaches FULL.
     */
    private static int status = 0;
    /**
     * Maps the action code of the user sync log to a Vote kind: codes 1 to 9 repeat down, neutral,
     * up in three groups, and 10 is a favorite. GetVoteList skips codes that are not in this map.
     */
    private static final Map<Integer, Integer> VOTE_ACTIONS = new HashMap<Integer, Integer>(){
        {
            put(1, Vote.DOWN);
            put(2, Vote.NEUTRAL);
            put(3, Vote.UP);

            put(4, Vote.DOWN);
            put(5, Vote.NEUTRAL);
            put(6, Vote.UP);

            put(7, Vote.DOWN);
            put(8, Vote.NEUTRAL);
            put(9, Vote.UP);

            put(10, Vote.FAVORITE);
        }
    };

    /**
     * Parst den übergebenen Quelltext in die übergebene Liste.
     *
     * @param context Der Kontext.
     * @param source Der String, der den Quelltext enthält.
     * @param result Die zu befüllende Liste.
     * @param errorView Die View, in der die Fehler sichtbar sein sollen.
     * @param reverse Ob die Elemente vorne in die Liste eingefügt werden.
     * @return Die gefüllte Liste.
     */
    private static List<Element> getElementListSub(Activity context, String source, ArrayList<Element> result, TextView errorView, boolean reverse) {
        // A JSON error part way through keeps the elements already added in result and shows the
        // no-connection text instead of the site's error.
        try {
            JSONObject container = new JSONObject(source);
            // The error field is read on every response; org.json returns a JSON null as the text
            // "null", so that text means success.
            String error = container.getString("error");
            if (error.equals("null")) {
                JSONArray jArray = container.getJSONArray("items");
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObject = jArray.getJSONObject(i);

                    // HOLE ALLE DATEN //
                    String user = jObject.getString("user");
                    String src = jObject.getString("source");
                    String image = jObject.getString("image");
                    String thumb = jObject.getString("thumb");
                    long id = jObject.getLong("id");
                    long promoted = jObject.getLong("promoted");
                    int up = jObject.getInt("up");
                    int down = jObject.getInt("down");
                    int flag = jObject.getInt("flags");
                    long created = jObject.getLong("created");
                    int mark = jObject.getInt("mark");
                    // HOLE DATEN ENDE //

                    String extension = image.substring(image.indexOf(".")).toLowerCase();
                    boolean isVideo = false;
                    boolean isGif = false;
                    if (extension.equals(".webm")) {
                        isVideo = true;
                    } else if (extension.equals(".gif")) {
                        isGif = true;
                    }

                    // Preferences are read for each item; videos and GIFs are dropped when their
                    // setting is off, and all other types are always kept.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    if (isVideo) {
                        if (prefs.getBoolean("showVideos", true)) {
                            // With reverse each item goes to index 0, so items A, B, C arrive in
                            // the list as C, B, A.
                            if (reverse){
                                result.add(0, new Element(id, promoted, user, mark, image, thumb, src, extension, up, down, flag, created));
                            }else {
                                result.add(new Element(id, promoted, user, mark, image, thumb, src, extension, up, down, flag, created));
                            }
                        }
                    } else if (isGif) {
                        if (prefs.getBoolean("showGifs", true)) {
                            if (reverse){
                                result.add(0, new Element(id, promoted, user, mark, image, thumb, src, extension, up, down, flag, created));
                            }else {
                                result.add(new Element(id, promoted, user, mark, image, thumb, src, extension, up, down, flag, created));
                            }
                        }
                    } else {
                        if (reverse){
                            result.add(0, new Element(id, promoted, user, mark, image, thumb, src, extension, up, down, flag, created));
                        }else {
                            result.add(new Element(id, promoted, user, mark, image, thumb, src, extension, up, down, flag, created));
                        }
                    }
                }
                // Clearing the error view on success removes any message left by an earlier failed
                // load.
                errorView.setText("");
            }else {
                errorView.setText("Website meldet Fehler:\n\n " + error);
            }
        } catch (JSONException e) {
            errorView.setText("Es steht keine Verbindung zur Verfügung\n\n¯\\_(ツ)_/¯");
        }

        return result;
    }

    /**
     * Returns the parsed list when it has items and otherwise a fresh empty list, so the caller
     * gets an ArrayList either way.
     */
    public static List<Element> getElementList(Activity context, String source, TextView errorView, boolean reverse) {
        List<Element> elementListSub = getElementListSub(context, source, new ArrayList<Element>(), errorView, reverse);
        return elementListSub.size() > 0 ? elementListSub : new ArrayList<Element>();
    }

    public static List<Element> getElementList(Activity context, String source, TextView errorView, int start, int count, boolean reverse) {
        List<Element> result = getElementListSub(context, source, new ArrayList<Element>(), errorView, reverse);
        // The sub-list holds count - 1 elements from start (start 0, count 10 gives indices 0 to
        // 8). On a shorter list it moves back to end with the list's last element, and a list
        // shorter than count - 1 is kept whole.
        int from = Math.max(0, Math.min(start, result.size() - count + 1));
        return result.subList(from, Math.min(result.size(), from + count - 1));
    }

    /**
     * Opens LoginActivity from the given context and returns at once; the login itself happens in
     * that activity.
     */
    public static void Login(Context context, final Runnable runnable){
        Intent i = new Intent(context, LoginActivity.class);
        context.startActivity(i);
    }

    /**
     * Starts one task for newer and one for older items around target, both with the activity's
     * lastLink and the GET_NEWER_OLDER increment; fillAdapterWithElements opens the slide view
     * once two such increments have been counted.
     */
    public static void fillElementListAndOpen(MainActivity context, int target, int comment, CGridAdapter adapter){
        new GetNewerX(context, context.lastLink, target, comment, adapter, GET_NEWER_OLDER).execute();

        new GetOlderX(context, context.lastLink, target, comment, adapter, GET_NEWER_OLDER).execute();
    }

    /**
     * Adds inc to the shared status and acts only when status equals FULL. With inc 1 the first
     * call takes 0 to 1 and does nothing, the second takes it to 2, resets it and opens the slide
     * view. A single call with inc 2 also reaches FULL but only refreshes the adapter.
     */
    public static void fillAdapterWithElements(Context context, long target, int comment, CGridAdapter adapter, int inc) {
        status += inc;
        if (status == FULL){
            status = 0;
            Log.d("","Success adding images to adapter.");
            if (inc == GET_NEWER_OLDER) {
                adapter.callback();
                // On the open path the context must be a MainActivity, since its element list and
                // grid are read.
                MainActivity main = (MainActivity) context;
                Intent i = new Intent(context, SlideActivity.class);

                // put all elements
                i.putExtra("elements", (Serializable) main.elements);

                boolean found = false;
                // Matches by id; indexOf returns the first element equal to the match, and the
                // grid scrolls to that position.
                for (Element elem : main.elements) {
                    Log.w("Found", target + "/" + elem.id);
                    if (elem.id == target) {
                        int index = main.elements.indexOf(elem);
                        Log.d("Found", "Found element index: " + index);
                        main.grid.setSelection(index);
                        found = true;
                        i.putExtra("index", index);
                        break;
                    }
                }

                // When target is not in the list, the slide view starts at the first element.
                if (!found) {
                    i.putExtra("index", 0);
                }
                i.putExtra("comment", comment);
                context.startActivity(i);
            }else{
                adapter.notifyDataSetChangedEX();
            }
        }
    }

    /**
     * Returns the content filter as the sum of the selected values. A logged-in user gets the sum
     * of the saved set, e.g. {"1","2"} gives 3, and a sum of 0 or above 7 falls back to 1. A
     * logged-out user always gets 1.
     */
    public static int getFilter(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int filter = 0;
        if (prefs.getBoolean("loggedIn", false)){
            Set<String> set = prefs.getStringSet("filter", new HashSet<>(Collections.singletonList("1")));
            for(String value : set) {
                filter += Integer.parseInt(value);
            }
            if (filter == 0 || filter > 7){
                filter = 1;
            }
        }else{
            filter = 1;
        }
        return filter;
    }

    /**
     * Reads the tags array of an item info response and replaces the element's tags. On a JSON
     * error the tags read so far stay, and a marker tag with id 0 and confidence 0 is appended.
     */
    public static void setTagsToElement(Context context, String source, Element elem) {

        List<Tag> tagList = new ArrayList<>();

        try {
            JSONObject obj = new JSONObject(source);
            JSONArray tagArray = obj.getJSONArray("tags");

            for (int i = 0; i < tagArray.length(); i++) {

                // HOLE ALLE DATEN //
                JSONObject jObject = tagArray.getJSONObject(i);
                long id = jObject.getLong("id");
                String content = jObject.getString("tag");
                double confidence = jObject.getDouble("confidence");
                // HOLE DATEN ENDE //
                Tag tag = new Tag(id, content, confidence);
                tagList.add(tag);

            }

        } catch (JSONException e) {
            tagList.add(new Tag(0, "<Laden der Tags fehlgeschlagen>", 0.0));
        }

        elem.setTags(tagList);
    }

    /**
     * Orders the comments of an item info response by thread and replaces the element's comments.
     */
    public static void setCommentsToElement(Context context, String source, Element elem) {

        List<Comment> commentList = new ArrayList<>();

        try {
            Log.d("SOURCE", source);
            JSONObject obj = new JSONObject(source);
            JSONArray comments = obj.getJSONArray("comments");

            // First pass: top-level comments (parent 0) in input order. Each one written by the
            // element's uploader goes to the front instead, so the uploader's last one in the
            // input ends up first.
            List<JSONObject> sortedComments = new ArrayList<>();

            for (int i = 0; i < comments.length(); i++) {
                JSONObject comment = comments.getJSONObject(i);
                if (comment.getInt("parent") == 0) {
                    if (comment.getString("name").equals(elem.user)) {
                        sortedComments.add(0, comment);
                    } else {
                        sortedComments.add(comment);
                    }
                }
            }

            int i;

            // Removes each placed top-level comment from the JSON array by id, leaving only
            // replies for the next pass; JSONArray.remove shifts later entries down.
            for (i = 0; i < sortedComments.size(); i++) {
                JSONObject topLevel = sortedComments.get(i);
                for (int j = 0; j < comments.length(); j++) {
                    JSONObject comment = comments.getJSONObject(j);
                    if (topLevel.getInt("id") == comment.getInt("id")) {
                        comments.remove(j);
                        break;
                    }
                }
            }

            // Each reply, taken in input order, is inserted directly after its parent, so replies
            // to the same parent end up in reverse input order: replies r1 then r2 to A give A,
            // r2, r1. A reply whose parent is not yet in the list is removed without being placed.
            while (comments.length() > 0) {
                JSONObject child = comments.getJSONObject(0);
                for (i = 0; i < sortedComments.size(); i++) {
                    JSONObject placed = sortedComments.get(i);
                    if (child.getInt("parent") == placed.getInt("id")) {
                        sortedComments.add(i + 1, child);
                        break;
                    }
                }
                comments.remove(0);
            }

            // Converts the ordered JSON objects to Comment objects tied to the element's id; the
            // last argument, which GetUserInformation fills with a thumb URL, stays empty here.
            for (i = 0; i < sortedComments.size(); i++) {

                // HOLE ALLE DATEN //
                JSONObject jObject = sortedComments.get(i);
                long id = jObject.getLong("id");
                long parent = jObject.getLong("parent");
                String content = jObject.getString("content");
                long created = jObject.getLong("created");
                int up = jObject.getInt("up");
                int down = jObject.getInt("down");
                int mark = jObject.getInt("mark");
                String name = jObject.getString("name");
                // HOLE DATEN ENDE //
                Comment com = new Comment(id, elem.id, parent, content, created, up, down, name, mark, "");
                commentList.add(com);

            }

        } catch (JSONException e) {
            // A JSON error appends a marker comment, which also keeps the placeholder below from
            // being added.
            commentList.add(new Comment(0, 0, 0, "<Laden der Kommentare fehlgeschlagen>", 0, 0, 0, "", 0, ""));
        }

        // An item without comments gets one placeholder from "System" dated now, so the list shown
        // is never empty.
        if (commentList.isEmpty()) {
            commentList.add(new Comment(0, 0, 0, "Bisher wurden keine Kommentare geschrieben.", System.currentTimeMillis(), 0, 0, "System", 0, ""));
        }

        Log.d("","Setting comments to element");
        elem.setComments(commentList);
    }

    /**
     * Parses tags and comments from the same response text; when a view is given, the context must
     * be a SlideActivity, which then shows the element.
     */
    public static void GetElementInformation(Context context, String source, Element elem, AsyncTaskView view) {

        setTagsToElement(context, source, elem);
        setCommentsToElement(context, source, elem);

        if (view != null){
            ((SlideActivity) context).displayInformation(elem, view);
        }

    }

    /**
     * Returns OFFLINE, MOBILE, WIFI or OTHER for the active network, and OFFLINE for a null
     * context. When offline, a task that is not a DownloadTask is cancelled, and the context must
     * then be a MainActivity: its refresh spinner stops and its error view shows the no-connection
     * text.
     */
    public static int checkConnectionState(Context context, AsyncTask task) {
        int result = 0;
        if (context != null) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni == null || !ni.isConnected()) {
                Log.w("","No connection available.");
                if (task != null) {
                    if (!(task instanceof DownloadTask)){
                        task.cancel(true);
                        ((MainActivity) context).swipeLayout.setRefreshing(false);
                        ((MainActivity) context).errorView.setText("Es steht keine Verbindung zur Verfügung\n\n¯\\_(ツ)_/¯");
                    }
                }
                result = OFFLINE;
            } else {
                // Any network type other than mobile and Wi-Fi counts as OTHER.
                switch (ni.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        Log.d("CONNECTION", "Mobile");
                        result = MOBILE;
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        Log.d("CONNECTION", "Wifi");
                        result = WIFI;
                        break;
                    default:
                        Log.d("CONNECTION", "Other (" + ni.getType() + ")");
                        result = OTHER;
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Reads the whole response body as text. On status 200 the input stream is read, and on any
     * other status the error stream; either is unzipped when the Content-Encoding is gzip. Lines
     * are joined with newlines and the result is trimmed. An EOFException shows an error dialog
     * and returns what was read so far; other IOExceptions reach the caller.
     */
    public static String getContent(Context context, HttpURLConnection connection) throws IOException {
        String content = "";

        try {
            InputStream response;
            if (connection.getResponseCode() == 200) {
                if ("gzip".equals(connection.getContentEncoding())) {
                    response = new GZIPInputStream(connection.getInputStream());
                } else {
                    response = connection.getInputStream();
                }
            }else{
                if ("gzip".equals(connection.getContentEncoding())) {
                    response = new GZIPInputStream(connection.getErrorStream());
                } else {
                    response = connection.getErrorStream();
                }
            }
            // Zeilenweises Auslesen.
            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(response));

            String body;
            while ((body = rd.readLine()) != null) {
                content += body + "\n";
            }
            rd.close();
        } catch (EOFException e) {
            DialogParser.ShowErrorDialog(context, e);
        }

        return content.trim();
    }

    /**
     * Applies a sync response to the stored user: the inbox count, last log id and vote list
     * replace the saved values, and the drawer header shows the count. A response without
     * inboxCount changes nothing, and any exception, including a missing field, is only logged
     * together with the source.
     */
    public static void GetUserSync(MainActivity context, String source) {
        try {
            JSONObject obj = new JSONObject(source);
            if (obj.has("inboxCount")) {
                int inboxCount = obj.getInt("inboxCount");
                long lastID = obj.getLong("lastId");

                JSONArray log = obj.getJSONArray("log");
                // User.load reads the saved user, so the new values persist only through the save
                // call below.
                User user = User.load(context);

                user.inboxCount = inboxCount;
                user.lastID = lastID;
                user.voteList = GetVoteList(log);

                user.save(context);

                ((TextView) context.mDrawerLayout.findViewById(R.id.header_inboxCount)).setText("m " + inboxCount);
            }
        } catch (Exception e) {
            Log.w("JSON-Element", source);
        }
    }

    /**
     * The log is a flat array of pairs, id then action code, and only even indexes start a pair.
     * For [123, 3, 456, 10] the result is an up vote for 123 and a favorite for 456. A pair that
     * fails to parse is printed and skipped, and the loop goes on.
     */
    private static List<Vote> GetVoteList(JSONArray log) {
        List<Vote> result = new ArrayList<>();
        for (int i = 0; i < log.length(); i++) {
            if (i % 2 == 0) {
                try {
                    // An action code the map does not know is skipped, not the whole log.
                    Integer action = VOTE_ACTIONS.get(log.getInt(i + 1));
                    if (action != null) {
                        result.add(new Vote(log.getLong(i), action));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Builds one Message per entry of the messages array. A JSON error stops there and returns the
     * messages built so far, or an empty list.
     */
    public static List<Message> GetMessagesFromSource(String response) {
        List<Message> result = new ArrayList<>();
        try {
            JSONObject obj = new JSONObject(response);
            JSONArray messages = obj.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                Message message = new Message(messages.getJSONObject(i));
                result.add(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Parses a profile response into a new User with badges, uploads, likes and comments, then
     * hands it on by context type. A MainActivity saves it, fills the drawer header and starts a
     * sync; a LoginActivity saves it and closes; a ProfileActivity only shows it, without saving.
     * A response carrying an error instead sends its msg to a ProfileActivity, and JSON errors are
     * logged with the source.
     */
    public static void GetUserInformation(Context context, String source) {
        try {
            Log.d("INFO", source);
            JSONObject obj = new JSONObject(source);
            if (obj.has("user")) {
                JSONObject jObject = obj.getJSONObject("user");
                String name = jObject.getString("name");
                long id = jObject.getLong("id");
                long registered = jObject.getLong("registered");
                long score = jObject.getLong("score");
                int mark = jObject.getInt("mark");

                JSONArray uploads = obj.getJSONArray("uploads");
                JSONArray likes = obj.getJSONArray("likes");
                JSONArray badges = obj.getJSONArray("badges");
                JSONArray comments = obj.getJSONArray("comments");
                boolean likesArePublic = obj.getBoolean("likesArePublic");
                int commentCount = obj.getInt("commentCount");
                int uploadCount = obj.getInt("uploadCount");
                int likeCount = obj.getInt("likeCount");
                int tagCount = obj.getInt("tagCount");

                User user = new User(name, id, registered, score, mark, commentCount, uploadCount, likeCount, tagCount);

                // Badges are matched by image file name; image names that match no rule add no
                // badge.
                for (int i = 0; i < badges.length(); i++) {
                    JSONObject badge = badges.getJSONObject(i);
                    if (badge.getString("image").equals("social-share.png")) {
                        user.badges.add(new Badge(R.drawable.badge_social_share));
                    }
                    if (badge.getString("image").startsWith("secret-santa-20")) {
                        user.badges.add(new Badge(R.drawable.badge_secret_santa));
                    }
                    if (badge.getString("image").startsWith("bad_secret-santa-20")) {
                        user.badges.add(new Badge(R.drawable.badge_bad_secret_santa));
                    }
                    if (badge.getString("image").equals("keyboard.png")) {
                        user.badges.add(new Badge(R.drawable.badge_keyboard));
                    }

                }

                if (user.commentCount >= 1000) {
                    // Integer division floors: 2500 comments gives a level 2 badge.
                    int commentBadge = user.commentCount / 1000;
                    user.badges.add(new Badge(R.drawable.badge_comments, commentBadge));
                }

                // Membership age in whole days, treating registered as a millisecond timestamp.
                // Only more than 365 days earns a year badge, at level days / 365: 800 days gives
                // 2, and exactly 365 days gives none.
                long memberTime = System.currentTimeMillis() - user.registered;
                int days = (int) TimeUnit.MILLISECONDS.toDays(memberTime);
                if (days > 365) {
                    Log.i("TAGE", Integer.toString(days));
                    user.badges.add(new Badge(R.drawable.badge_years, days / 365));
                }

                // Uploads, and public likes below, are stored as pairs of item id and full thumb
                // URL built from Host.thumb().
                for (int i = 0; i < uploads.length(); i++) {
                    JSONObject upload = uploads.getJSONObject(i);
                    user.uploads.add(new Object[]{upload.getInt("id"), Host.thumb() + upload.getString("thumb")});
                }

                user.likesArePublic = likesArePublic;
                // When likes are private, the likes list stays as the User constructor left it.
                if (likesArePublic) {
                    for (int i = 0; i < likes.length(); i++) {
                        JSONObject like = likes.getJSONObject(i);
                        user.likes.add(new Object[]{like.getInt("id"), Host.thumb() + like.getString("thumb")});
                    }
                }

                // Profile comments carry the profile's own name and mark, parent 0 and the id of
                // the item they belong to, with that item's thumb URL as the last argument.
                for (int i = 0; i < comments.length(); i++) {
                    JSONObject comment = comments.getJSONObject(i);
                    long comId = comment.getLong("id");
                    long itemId = comment.getLong("itemId");
                    long parent = 0;
                    String content = comment.getString("content");
                    long created = comment.getLong("created");
                    String thumb = Host.thumb() + comment.getString("thumb");
                    int up = comment.getInt("up");
                    int down = comment.getInt("down");

                    Comment com = new Comment(comId, itemId, parent, content, created, up, down, name, mark, thumb);
                    user.comments.add(com);
                }

                // Saves the user before starting the sync task; GetUserSync in this class updates
                // the saved copy through User.load.
                if (context instanceof MainActivity) {
                    user.save(context);
                    ((TextView) ((MainActivity) context).mDrawerLayout.findViewById(R.id.header_benis)).setText(score + "");
                    ((TextView) ((MainActivity) context).mDrawerLayout.findViewById(R.id.header_title)).setText(parseTitle(mark) + "");
                    ((TextView) ((MainActivity) context).mDrawerLayout.findViewById(R.id.header_user)).setText(name);
                    Log.i("", "Got Information, getting Sync...");
                    new GetUserSync((MainActivity) context).execute();
                } else if (context instanceof LoginActivity) {
                    user.save(context);
                    ((Activity) context).finish();
                } else if (context instanceof ProfileActivity) {
                    ((ProfileActivity) context).prepareEnvironment(user);
                }
            } else if (obj.has("error")) {
                // The error branch expects a msg field; without one, getString throws and only the
                // source is logged.
                Log.w("ERROR", obj.getString("msg"));
                if (context instanceof ProfileActivity) {
                    ((ProfileActivity) context).setErrorView(obj.getString("msg"));
                }
            }
        } catch (JSONException e) {
            Log.w("ERROR", source);
        }
    }

    /**
     * Maps a mark to a display color. Several marks share one color, and marks outside 0 to 9 get
     * yellow.
     */
    public static int parseMark(int mark) {
        int color = Color.YELLOW;
        switch (mark) {
            case 0:
                color = Color.parseColor("#FFFFFF"); //White
                break;
            case 1:
                color = Color.parseColor("#E108E9"); //Pink
                break;
            case 2:
                color = Color.parseColor("#5BB91C"); //Green
                break;
            case 3: // admin
                color = Color.parseColor("#E108E9"); //Pink
                break;
            case 4: // gesperrt
                color = Color.parseColor("#444444"); //Dark
                break;
            case 5: // moderator
                color = Color.parseColor("#008FFF"); //Blue
                break;
            case 6: // Fliesentischbesitzer
                color = Color.parseColor("#6C432B"); //Brown
                break;
            case 7: // Lebende Legende
                color = Color.parseColor("#1cb992"); //Teal
                break;
            case 8: // Pr0wichtler
                color = Color.parseColor("#1cb992");
                break;
            case 9: // Edler Spender
                color = Color.parseColor("#1cb992");
                break;
            default: // unknown mark
                color = Color.YELLOW;
                break;
        }
        return color;
    }

    /**
     * Maps a mark to the German title shown in the drawer header; marks outside 0 to 9 keep the
     * unknown-title text.
     */
    public static String parseTitle(int mark) {
        String title = "Unbekannter Titel";
        switch (mark) {
            case 0:
                title = "Schwuchtel";
                break;
            case 1:
                title = "Neuschwuchtel";
                break;
            case 2:
                title = "Altschwuchtel";
                break;
            case 3:
                title = "Admin";
                break;
            case 4:
                title = "Gesperrt";
                break;
            case 5:
                title = "Moderator";
                break;
            case 6:
                title = "Fliesentischbesitzer";
                break;
            case 7:
                title = "Lebende Legende";
                break;
            case 8:
                title = "Pr0wichtler";
                break;
            case 9:
                title = "Edler Spender";
                break;
        }
        return title;
    }

}
