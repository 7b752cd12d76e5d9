package org.milelio.pr0gramm.api.getter;

import android.app.Activity;
import android.util.Log;

import org.milelio.pr0gramm.activities.MainActivity;
import org.milelio.pr0gramm.api.Getter;
import org.milelio.pr0gramm.api.Methods;
import org.milelio.pr0gramm.app.CGridAdapter;

/**
 * Downloads elements with a higher ID than X {@code id > X}.
 * @see Getter
 */
public class GetNewerX extends Getter{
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
     * @param comment ID of comment to get into view
     * @param mAdapter adapter to update
     * @param increment value added to the shared load counter of Methods.fillAdapterWithElements
     */
    public GetNewerX(MainActivity context, String adress, int target, int comment, CGridAdapter mAdapter,int increment) {
        super(context);
        this.increment = increment;
        this.target = target;
        this.comment = comment;
        // Newer results are parsed reversed so that, once prepended, the list keeps the same order
        // as the existing elements.
        this.reverse = true;
        this.adapter = mAdapter;

        // Target 0 means no anchor, so the plain address is used and no filter flags are appended.
        if(target != 0) {
            // The newer bound is target-1, so the response begins with the target itself. For
            // example, target 100 gives newer=99.
            adress+="&newer="+(target-1)+"&flags="+Methods.getFilter(context);
        }
        Log.w("FOUND","Target: " + target);
        Log.w("Adress",adress+" / "+target);

        this.adress     = adress;
    }

    @Override
    public void finish(String result) {
        Log.i("GetNewer",result);
        
        ((MainActivity)context).elements.addAll(0,
                Methods.getElementList(
                        (Activity) context,
                        result,
                        ((MainActivity)context).errorView,
                        61,
                        60,
                        reverse));

        // The adapter is filled only after the list is updated, so target and comment can be found
        // among the new elements.
        Methods.fillAdapterWithElements(context,target,comment,adapter,increment);
    }

}
