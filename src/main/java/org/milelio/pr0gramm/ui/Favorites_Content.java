/*
 * A fragment that shows a user's favourite posts as a thumbnail grid backed by the elements list.
 * The first time its view is created, it builds a CGridAdapter on that list and starts a GetItems
 * request for the favourites; later creations reuse the adapter. The activity holds the fragment
 * in its content field. Tapping a cell opens SlideActivity with the whole list and the tapped
 * position.
 */
package org.milelio.pr0gramm.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.milelio.pr0gramm.R;
import org.milelio.pr0gramm.activities.FavoritesActivity;
import org.milelio.pr0gramm.activities.SlideActivity;
import org.milelio.pr0gramm.api.getter.GetItems;
import org.milelio.pr0gramm.app.CGridAdapter;
import org.milelio.pr0gramm.app.Element;

public class Favorites_Content extends Fragment {

    private FavoritesActivity context;
    private SharedPreferences prefs;
    public CGridAdapter adapter;
    /**
     * Created once per fragment instance; the adapter and the slide screen both work from this
     * same list object.
     */
    public final List<Element> elements;

    private static final String ARG_POSITION = "position";
    private static final String ARG_USER = "user";
    private String user;
    public TextView errorView;

    public Favorites_Content() {
        elements = new ArrayList<>();
    }

    public static Favorites_Content newInstance(FavoritesActivity context, int position, String user) {
        Favorites_Content instance = new Favorites_Content();
        context.content = instance;

        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        b.putString(ARG_USER, user);
        instance.setArguments(b);

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The system recreates this fragment with the empty constructor, so the fields come from
        // the activity it is attached to and the arguments.
        context = (FavoritesActivity) getActivity();
        context.content = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Read back from the arguments set by newInstance, so the user name survives recreation.
        user = getArguments().getString(ARG_USER);
        View result = inflater.inflate(R.layout.favorites_content, container, false);

        errorView = (TextView) result.findViewById(R.id.errorView);

        GridView grid = (GridView) result.findViewById(R.id.thumbGrid);
        int number;

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(context, SlideActivity.class);
                // The whole list goes along with the tapped position, which indexes into it.
                i.putExtra("elements", (Serializable) elements);
                i.putExtra("index", position);
                startActivity(i);
            }
        });


        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display mDisplay = mWindowManager.getDefaultDisplay();
        // Rotation 90 or 270 counts as landscape. With the defaults, a rotated phone shows 5
        // columns and an upright one shows 3.
        int orient = mDisplay.getRotation();
        if (orient == Surface.ROTATION_90 || orient == Surface.ROTATION_270) {
            // Column counts are stored as string preferences, so a non-numeric value makes
            // parseInt throw NumberFormatException.
            String numberColumnsLand = prefs.getString("columnNumberLand", "5");
            number = Integer.parseInt(numberColumnsLand);
        } else {
            String numberColumnsPort = prefs.getString("columnNumberPortrait", "3");
            number = Integer.parseInt(numberColumnsPort);
        }
        grid.setNumColumns(number);

        // The adapter lives on the fragment instance. When only the view is recreated, the
        // existing items are shown without a new request.
        if (adapter == null) {
            Log.d("", "adapter will be created and filled");
            adapter = new CGridAdapter(context, elements);
            grid.setAdapter(adapter);
            // This is the only place a favourites request starts, once per fragment instance.
            new GetItems(context, user, GetItems.SEARCH_FAVS, GetItems.FAVORITESACTIVITY).execute();
        } else {
            Log.d("", "adapter is already existent");
            grid.setAdapter(adapter);
            // Forces the grid to redraw with the reused adapter.
            grid.invalidate();
        }
        return result;
    }
}
