package org.milelio.pr0gramm.api.poster;

import android.util.Log;
import android.view.View;

import com.loopj.android.http.RequestParams;

import org.milelio.pr0gramm.activities.SlideActivity;
import org.milelio.pr0gramm.api.Methods;
import org.milelio.pr0gramm.api.Poster;
import org.milelio.pr0gramm.app.Element;
import org.milelio.pr0gramm.ui.AsyncTaskView;

/**
 * Posts a tag for an element.
 * 
 * @see SlideActivity
 */
public class PostTag extends Poster {
    private final View view;
    private final Element elem;

    /**
     * Constructor
     * 
     * @param context context in which to execute
     * @param tag tags to add
     * @param elem {@code Element} to add the tags to
     * @param view {@code View} to display the added tags
     */
    public PostTag(SlideActivity context, String tag, Element elem, View view) {
		super(context,"tags/add");

		RequestParams params = new RequestParams();

		params.put("tags",			tag);
		// The tags string is sent as given, and the server handles any splitting.
		params.put("itemId",		elem.id);
		params.put("_nonce",		super.getNonce());

        this.elem = elem;
		this.view = view;

        this.params = params;
	}

    @Override
	public void finish(String result) {
		Log.d("", "Success getting Tags: " + result);

        // The response replaces the element's tags before the view is refreshed.
        Methods.setTagsToElement(context, result, elem);

		// Display tags
		((SlideActivity)context).displayInformation(elem, (AsyncTaskView) view);
	}
}
