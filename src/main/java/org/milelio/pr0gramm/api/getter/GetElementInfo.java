/*
 * Requests the info record of one element by its id; finish passes the raw reply, the element and
 * the optional view to Methods.GetElementInformation.
 */
package org.milelio.pr0gramm.api.getter;

import android.content.Context;
import android.util.Log;

import org.milelio.pr0gramm.api.Getter;
import org.milelio.pr0gramm.api.Methods;
import org.milelio.pr0gramm.app.Element;
import org.milelio.pr0gramm.ui.AsyncTaskView;

/**
 * Erhält die Metainformationen eines Elements
 */
public class GetElementInfo extends Getter {

	  private final Element elem;
	  /**
	   * Stays null with the two-argument constructor and is passed on as null.
	   */
	  private AsyncTaskView view;

	  public GetElementInfo(Context context, Element elem) {
		  super(context, "items/info?itemId=" + elem.id);
		  this.elem = elem;
	  }
		
	  public GetElementInfo(Context context, Element elem, AsyncTaskView view) {
		  super(context, "items/info?itemId=" + elem.id);
		  this.elem = elem;
		  this.view = view;
	  }

	  @Override
	  public void finish(String result) {
			Log.d("", "Getting Information: " + result);
			Methods.GetElementInformation(context, result, elem, view);
	  }
}
