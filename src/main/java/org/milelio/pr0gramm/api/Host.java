package org.milelio.pr0gramm.api;

/**
 * The addresses of the site's API and its image and thumbnail hosts. Each defaults to the site and
 * can be pointed elsewhere by a system property (pr0gramm.api, pr0gramm.img, pr0gramm.thumb).
 */
public class Host {

    /**
     * The property is read on every call, so changing it redirects the next request, e.g. to a
     * test server.
     */
    public static String api() {
        return System.getProperty("pr0gramm.api", "https://pr0gramm.com/api/");
    }

    public static String img() {
        return System.getProperty("pr0gramm.img", "http://img.pr0gramm.com/");
    }

    public static String thumb() {
        return System.getProperty("pr0gramm.thumb", "http://thumb.pr0gramm.com/");
    }
}
