/*
 * Builds an items/get query for the feed, a tag search, a user's uploads or a user's likes, and
 * routes the reply by the caller code given to the constructor. Normal and favorites callers put
 * the parsed elements at the front of the activity's list and refill its adapter. The repost check
 * flags matching elements, and the tag check removes them. When the caller is MAINACTIVITY, the
 * constructor also stores the address in the activity's lastLink.
 */
package org.milelio.pr0gramm.api.getter;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

import org.milelio.pr0gramm.activities.FavoritesActivity;
import org.milelio.pr0gramm.activities.MainActivity;
import org.milelio.pr0gramm.api.Getter;
import org.milelio.pr0gramm.api.Methods;
import org.milelio.pr0gramm.app.CGridAdapter;
import org.milelio.pr0gramm.app.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetItems extends Getter {
	/**
	 * The codes overlap: NORMAL_QUERY and MAINACTIVITY are both 1, SEARCH_BY_NAME equals
	 * FAVORITESACTIVITY, and SEARCH_FAVS equals REPOSTCHECK, so a value is only meaningful in its
	 * own switch; TAGCHECK is matched as a caller.
	 */
	public static final int SEARCH_BY_TAG = 2, SEARCH_BY_NAME = 3, SEARCH_FAVS = 4, TAGCHECK = 5; // Query Types
	public static final int FAVORITESACTIVITY = 3, NORMAL_QUERY = 1, REPOSTCHECK = 4, MAINACTIVITY = 1; // Invoker
	private int caller = 0;

  	/**
  	 * Initiiert eine Abfrage
  	 * @param caller der Aufrufer, der das Ergebnis verarbeitet
  	 */
	public GetItems(Context context, String older, int mode, int caller) {
		super(context);
		this.caller = caller;

		String url = "";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		int flags = Methods.getFilter(context);
		int promoted = 0;

		switch(mode){
			case NORMAL_QUERY:
				// older holds the cursor id, tag text, user name or likes name, depending on mode;
				// "0" means the normal feed has no cursor.
				if(!older.equals("0")){
					url += "&older=" + older;
				}
				promoted = prefs.getBoolean("promoted", true) ? 1 : 0;
				url += "&flags=" + flags;
				url += "&promoted=" + promoted;
				break;
			case SEARCH_BY_TAG:
				url += "&flags=" + flags;
				url += "&tags=" + Uri.encode(older);
				promoted = prefs.getBoolean("promoted", true) ? 1 : 0;
				url += "&promoted=" + promoted;
				break;
			case SEARCH_BY_NAME:
				url += "&flags=" + flags;
				url += "&user=" + Uri.encode(older);
				break;
			case SEARCH_FAVS:
				url += "&flags=" + flags;
				url += "&likes=" + Uri.encode(older);
				// self=true is added only when the likes name equals the stored "user" preference.
				if(older.equals(prefs.getString("user", ""))) {
					url += "&self=true";
				}
				break;
		}

		adress = "items/get?" + url;
		// Each fragment starts with "&", so this removes the first one:
		// "items/get?&flags=1&promoted=1" becomes "items/get?flags=1&promoted=1", and an unlisted
		// mode leaves just "items/get?".
		adress = adress.replace("?&", "?");

		if(this.caller == MAINACTIVITY) {
			((MainActivity) context).lastLink = adress;
		}
	}

  	/**
  	 * Verarbeitet das Ergebnis
  	 */
	@Override
	public void finish(String result) {
		Log.d("", "Getting images: " + result);


		// Any caller code not listed, including the default 0, ignores the reply.
		switch(caller){
			case REPOSTCHECK: // Markiert Items in der MainActivity als Repost
				if(context instanceof MainActivity) {
					Log.d("", "Checking for reposts: " + result);
					MainActivity c = (MainActivity)context;
					repostCheck(result, c.elements, c.adapter);
				} else if(context instanceof FavoritesActivity) {
					FavoritesActivity c = (FavoritesActivity)context;
					repostCheck(result, c.content.elements, c.content.adapter);
				}
				break;
			case TAGCHECK: // Entfernt gefundene Items aus der MainActivity
				if(context instanceof MainActivity) {
					Log.d("", "Checking for reposts: " + result);
					MainActivity c = (MainActivity)context;
					tagCheck(result, c.elements, c.adapter);
				}
				break;
			case NORMAL_QUERY: { // Nimmt eine neue Liste auf und fügt deren Elemente ein
				MainActivity c = (MainActivity) context;
				// New elements are inserted at index 0, ahead of those already loaded; this cast
				// requires the context to be a MainActivity.
				c.elements.addAll(0, Methods.getElementList(c, result, c.errorView, false));
				Methods.fillAdapterWithElements(c, 0, 0, c.adapter, 2);
				c.swipeLayout.setRefreshing(false);
				break;
			}
			case FAVORITESACTIVITY: {
				FavoritesActivity c = (FavoritesActivity) context;
				c.content.elements.addAll(0, Methods.getElementList(c, result, c.content.errorView, false));
				Methods.fillAdapterWithElements(c, 0, 0, c.content.adapter, 2);
				break;
			}
		}
	}

	/**
	 * Markiert Elemente als Reposts
	 */
	private void repostCheck(String result, List<Element> elements, CGridAdapter adapter) {
		// Flags every element whose id appears in the reply, duplicates included, then refreshes
		// the adapter; on a parse error it only logs, and the adapter is not refreshed.
		try {
			JSONObject data = new JSONObject(result);
			JSONArray j = data.getJSONArray("items");

			for(int i = 0; i < j.length(); i ++){
				JSONObject neuItem = j.getJSONObject(i);

				long id = neuItem.getLong("id");
				for(Element elem : elements) {
					if(elem.id == id) {
						Log.i("REPOST FOUND", "" + elem.id);
						elem.isRepost = true;
					}
				}
			}

			adapter.callback();
		} catch (JSONException e) {
			Log.w("ERROR", e.getMessage());
		}
	}

	/**
	 * Schließt Elemente aus einer Liste aus
	 */
	private void tagCheck(String result, List<Element> elements, CGridAdapter adapter) {
		try {
			JSONObject data = new JSONObject(result);
			JSONArray j = data.getJSONArray("items");
			int count = 0;
			for(int i = 0; i < j.length(); i ++){
				JSONObject neuItem = j.getJSONObject(i);

				long id = neuItem.getLong("id");
				// Removes only the first element matching each reply id; the break also stops the
				// loop from running on indexes that the removal has shifted.
				for(int j2 = 0; j2 < elements.size(); j2++) {
					Element elem = elements.get(j2);
					if(elem.id == id) {
						Log.i("EXCLUDE FOUND", "" + elem.id);
						count++;
						elements.remove(j2);
						break;
					}
				}
			}
			// The toast appears only when something was removed, for example "3 Element(e)
			// entfernt.".
			if(count > 0) {
				Toast.makeText(context, count + " Element(e) entfernt.", Toast.LENGTH_SHORT).show();
			}
			adapter.callback();
		} catch (JSONException e) {
			Log.w("ERROR", e.getMessage());
		}
	}
}
