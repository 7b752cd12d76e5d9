/*
 * Pairs an item id with a vote value taken from the constants, which range from DOWN at -1 up to
 * FAVORITE at 2.
 */
package org.milelio.pr0gramm.app;

import java.io.Serializable;

@SuppressWarnings("all")
public class Vote implements Serializable {
    public final static int FAVORITE = 2;
    public final static int UP = 1;
    public final static int NEUTRAL = 0;
    public final static int DOWN = -1;
    public final int value;
    public final long id;

    public Vote(long id, int value) {
        this.value = value;
        this.id = id;
    }
}
