/*
 * Holds a profile's counters and lists, and derives its title from the mark when built. save
 * serialises the whole object with Gson into the private "user" preferences file, and load reads
 * it back from the same key. Every field, including comments, votes, uploads and likes, therefore
 * persists together.
 */
package org.milelio.pr0gramm.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.milelio.pr0gramm.api.Methods;

@SuppressWarnings("all")
public class User implements Serializable {

    private final String name;
    public final long id;
    public final long registered;
    private final long score;
    public final int mark;
    public final int commentCount;
    public final int uploadCount;
    public final int likeCount;
    public final int tagCount;
    public final String title;

    public int inboxCount;

    public final ArrayList<Comment> comments = new ArrayList<>();
    public final ArrayList<Badge> badges = new ArrayList<>();

    public List<Vote> voteList = new ArrayList<>();

    public long lastID = 0;

    public List<Object[]> uploads = new ArrayList<>();
    public List<Object[]> likes = new ArrayList<>();

    public boolean likesArePublic = false;

    public User(String name, long id, long registered, long score, int mark, int commentCount, int uploadCount, int likeCount, int tagCount) {
        this.id = id;
        this.name = name;
        // The API gives seconds and they become milliseconds here, which getRegistered relies on
        // when it builds a Date.
        this.registered = registered * 1000;
        this.score = score;
        this.mark = mark;
        this.commentCount = commentCount;
        this.uploadCount = uploadCount;
        this.likeCount = likeCount;
        this.tagCount = tagCount;
        this.title = Methods.parseTitle(mark);
    }

    public static User load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        // Reads the JSON written by save. Gson fills the fields directly, so this constructor and
        // its title derivation do not run; title comes back from the stored JSON instead.
        return new Gson().fromJson(prefs.getString("user", ""), User.class);
    }

    public String getName() {
        return name;
    }

    public String getBenis() {
        // An empty name yields an empty string instead of the score.
        return !name.equals("") ? String.valueOf(score) : "";
    }

    public String getRegistered() {
        // Day and month abbreviations are always German, whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.GERMANY);

        return format.format(new Date(registered));
    }

    public void save(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        // apply writes in the background without blocking the caller.
        prefs.edit()
                .putString("user", new Gson().toJson(this))
                .apply();
    }
}
