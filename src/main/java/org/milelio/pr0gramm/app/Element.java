/*
 * Holds one post as read from the API: ids, uploader, media and thumbnail URLs, vote counts, tags
 * and comments, plus a media type derived from the file extension and a color derived from the
 * mark value. Implements Parcelable so posts can be passed between activities; writeToParcel and
 * the private Parcel constructor must keep the same field order. Comments and the repost flag are
 * not written, so after unparceling they come back empty and false.
 */
package org.milelio.pr0gramm.app;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.milelio.pr0gramm.api.Host;
import org.milelio.pr0gramm.api.Methods;

public class Element implements Parcelable {
    /**
     * Required by Parcelable; one method delegates to the Parcel constructor, the other just
     * creates the array.
     */
    public static final Creator<Element> CREATOR = new Creator<Element>() {
        @Override
        public Element createFromParcel(Parcel in) {
            return new Element(in);
        }

        @Override
        public Element[] newArray(int size) {
            return new Element[size];
        }
    };
    public final long id;
    public final long promoted;
    public final String user; // Uploader
    public final String image; // Absolute Image-URL
    public final String thumb; // Absolute Thumb-URL
    private final String source;
    public final String extension;
    public final int color;
    public final int type;
    /**
     * Only vote gets an explicit initial 0; up and down come from the constructor or the parcel.
     */
    public int up, down, vote = 0;
    public List<Tag> tags = new ArrayList<Tag>();
    public List<Comment> comments = new ArrayList<Comment>();
    public boolean isRepost = false;
    private final int flag;
    private final long created;


    public final static int VIDEO = 0;
    public final static int GIF = 1;
    public final static int JPG = 2;
    public final static int PNG = 3;

    /**
     * image and thumb arrive as paths and get Host.img() and Host.thumb() put in front. The
     * extension must be non-null, since a switch on a null string throws. mark becomes color
     * through Methods.parseMark.
     */
    public Element(long id, long promoted, String user, int mark, String image, String thumb, String src,
                   String extension, int up, int down, int flag, long created) {
        this.id = id;
        this.promoted = promoted;
        this.user = user;
        this.image = Host.img() + image;
        this.thumb = Host.thumb() + thumb;
        this.source = src;
        this.extension = extension;
        this.up = up;
        this.down = down;
        this.flag = flag;
        this.created = created;

        // Any extension not listed, for example ".jpg" or ".jpeg", is treated as JPG.
        switch (extension) {
            case ".gif":
                type = GIF;
                break;
            case ".webm":
                type = VIDEO;
                break;
            case ".png":
                type = PNG;
                break;
            default:
                type = JPG;
                break;
        }

        color = Methods.parseMark(mark);

    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; the URLs already carry their
     * host and are not prefixed again.
     */
    private Element(Parcel p) {
        this.user = p.readString();
        this.image = p.readString();
        this.thumb = p.readString();
        this.source = p.readString();
        this.extension = p.readString();
        this.up = p.readInt();
        this.down = p.readInt();
        this.flag = p.readInt();
        this.color = p.readInt();
        this.vote = p.readInt();
        this.id = p.readLong();
        this.created = p.readLong();
        this.promoted = p.readLong();
        this.tags = p.createTypedArrayList(Tag.CREATOR);
        type = p.readInt();
    }

    /**
     * Refills the list in place: a shown page's comment list holds this very list.
     */
    public void setComments(List<Comment> comments) {
        this.comments.clear();
        this.comments.addAll(comments);
    }

    /**
     * Replaces the reference, unlike setComments, so anything still holding the old list keeps the
     * old tags.
     */
    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    @Override
    public String toString() {
        return "\nID: " + id + "\nPROMOTED: " + promoted + "\nUSER: " + user + "\nIMAGE: " + image + "\nTHUMB: " + thumb + "\nSOURCE: " + source + "\nUP: " + up + "\nDOWN: " + down + "\nCREATED: " + created + "\nFLAG: " + flag;

    }


    /**
     * Zero means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user);
        dest.writeString(image);
        dest.writeString(thumb);
        dest.writeString(source);
        dest.writeString(extension);
        dest.writeInt(up);
        dest.writeInt(down);
        dest.writeInt(flag);
        dest.writeInt(color);
        dest.writeInt(vote);
        dest.writeLong(id);
        dest.writeLong(created);
        dest.writeLong(promoted);
        // Tags are written last but one and type last; the Parcel constructor reads them in that
        // order.
        dest.writeTypedList(tags);
        dest.writeInt(type);

    }

    /**
     * Deletes the cached media named id plus extension, so id 12345 with ".webm" gives
     * "12345.webm"; the boolean result of delete is ignored, so a missing file goes unreported.
     */
    public void deleteFromPrivateStorage(Context c) {
        File dir = new File(c.getCacheDir().getPath());
        File file = new File(dir, id + extension);
        file.delete();
    }
}
