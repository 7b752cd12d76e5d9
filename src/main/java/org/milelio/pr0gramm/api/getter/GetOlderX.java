package org.milelio.pr0gramm.api.getter;

import android.app.Activity;
import android.util.Log;

import org.milelio.pr0gramm.activities.MainActivity;
import org.milelio.pr0gramm.api.Getter;
import org.milelio.pr0gramm.api.Methods;
import org.milelio.pr0gramm.app.CGridAdapter;

/**
 * Downloads elements with a lower ID than X {@code id < X}.
 * @see Getter
 */
public class GetOlderX extends Getter{
    private final int target;
    private final int comment;
    private final CGridAdapter adapter;
    private final int increment;
    private final boolean reverse;

    /**
     * Constructor
     *
     * @param context context in which to execute
     * @param adress URL for getting
     * @param target ID to save to
     * @param comment ID of comment to get into the viewed area
     * @param adapter {@code CGridAdapter} to update
     * @param increment value added to the shared load counter of Methods.fillAdapterWithElements
     */
    public GetOlderX(MainActivity context, String adress, int target, int comment, CGridAdapter adapter,int increment) {
        super(context);

        this.increment = increment;
        this.target = target;
        this.comment = comment;
        // Older results are not reversed, because they are appended after the existing elements.
        this.reverse = false;
        this.adapter = adapter;

        // Target 0 means no anchor, so the plain address is used and no filter flags are appended.
        if(target != 0) {
            // Unlike GetNewerX, the bound is exactly target. Whether the target item itself is
            // included is up to the server.
            adress+="&older="+(target)+"&flags="+Methods.getFilter(context);
        }

        Log.w("Adress",adress+" / "+target);

        this.adress     = adress;
    }

    @Override
    public void finish(String result) {
        Log.i("GetOlder",result);

        ((MainActivity)context).elements.addAll(
                Methods.getElementList(
                        (Activity) context,
                        result,
                        ((MainActivity)context).errorView,
                        0,
                        60,
                        reverse));

        Methods.fillAdapterWithElements(context,target,comment,adapter,increment);
    }

}
