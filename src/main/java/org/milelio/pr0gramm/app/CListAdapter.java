/*
 * Drives the navigation drawer list. Position 0 is a header showing the logged-in user's name,
 * benis, title, mark colour and inbox count. Positions 1 to 9 are menu rows built from the titles
 * and images tables. Each row's holder stores a numeric tag from titles, and the click listener in
 * ViewHolder_Item switches on it to log in or out, switch the main grid between popular and new,
 * or open favorites, OC, upload, preload, settings or feedback. Login state is read from default
 * SharedPreferences on every bind and every click.
 */
package org.milelio.pr0gramm.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.milelio.pr0gramm.R;
import org.milelio.pr0gramm.activities.FavoritesActivity;
import org.milelio.pr0gramm.activities.MainActivity;
import org.milelio.pr0gramm.activities.MessageActivity;
import org.milelio.pr0gramm.activities.ProfileActivity;
import org.milelio.pr0gramm.activities.UploadActivity;
import org.milelio.pr0gramm.api.Methods;
import org.milelio.pr0gramm.api.getter.GetItems;

public class CListAdapter extends RecyclerView.Adapter<CListAdapter.ViewHolder_Item> {
    // Sub Items
    private static final String[][] titles = {{"Anmelden", "1"}, {"Beliebt", "2"}, {"Neu", "3"}, {"Meine Favoriten", "4"}, {"Original Content", "5"}, {"Upload", "6"}, {"Preload", "7"}, {"Einstellungen", "8"}, {"Feedback", "9"}};
    /**
     * Only position 0 gets TYPE_HEADER, as getItemViewType shows.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * This array must match titles in order and length, because both are indexed by position - 1.
     */
    private final int[] images = {R.drawable.navbar_login, R.drawable.navbar_top, R.drawable.navbar_neu, R.drawable.navbar_fav, R.drawable.navbar_oc, R.drawable.navbar_upload, R.drawable.navbar_download, R.drawable.navbar_settings, R.drawable.navbar_feedback};
    private final MainActivity context;
    private final SharedPreferences prefs;

    public CListAdapter(MainActivity context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public ViewHolder_Item onCreateViewHolder(ViewGroup parent, int viewType) {
        // This stays null for any view type other than the two handled below.
        ViewHolder_Item vhItem = null;

        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.navbar_item, parent, false);
            vhItem = new ViewHolder_Item(context, v, viewType);
        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.navbar_header, parent, false);
            // The header is filled only when its view is created, because onBindViewHolder never
            // touches it.
            if (prefs.getBoolean("loggedIn", false)) {
                User user = User.load(context);
                ((TextView) v.findViewById(R.id.header_user)).setText(user.getName());

                v.findViewById(R.id.header_benis).setVisibility(View.VISIBLE);
                ((TextView) v.findViewById(R.id.header_benis)).setText(user.getBenis());

                v.findViewById(R.id.header_title).setVisibility(View.VISIBLE);
                ((TextView) v.findViewById(R.id.header_title)).setText(user.title);

                ImageView header = (ImageView) v.findViewById(R.id.header_ribbon);
                LayerDrawable layerDraw = (LayerDrawable) header.getDrawable();
                // The header drawable must be a layer list with a gradient layer whose id is
                // circle, or these casts fail.
                GradientDrawable shape = (GradientDrawable) layerDraw.findDrawableByLayerId(R.id.circle);
                // Draws a 5 px stroke in the colour that Methods.parseMark returns for the user's
                // mark.
                shape.setStroke(5, Methods.parseMark(user.mark));

                TextView inboxCount = (TextView) v.findViewById(R.id.header_inboxCount);
                inboxCount.setVisibility(View.VISIBLE);
                inboxCount.setText("m " + user.inboxCount);
                inboxCount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, MessageActivity.class);
                        context.startActivity(i);
                    }
                });
            }
            // Passing TYPE_HEADER makes the holder set Holderid to 0, so onBindViewHolder skips
            // it.
            vhItem = new ViewHolder_Item(context, v, viewType);
        }
        return vhItem;
    }

    @Override
    public void onBindViewHolder(ViewHolder_Item holder, int position) {
        // Holderid 1 marks a menu row, and the header has 0.
        if (holder.Holderid == 1) {
            // Menu rows start at position 1, so position - 1 indexes both tables. For example,
            // position 4 gets "Meine Favoriten" with tag 4.
            String title = titles[position - 1][0];
            // The click listener switches on this tag, and in this table each tag equals its
            // position.
            holder.tag = Integer.parseInt(titles[position - 1][1]);
            // Position 1 is the login row. When logged in it reads "Abmelden", and tag 1 then logs
            // out.
            if (position == 1 && prefs.getBoolean("loggedIn", false)) {
                title = "Abmelden";
            }
            holder.Title.setText(title);
            holder.Title.setCompoundDrawablesWithIntrinsicBounds(
                    ResourcesCompat.getDrawable(context.getResources(), images[position - 1], null),
                    null, null, null);

            // Dividers show on the Original Content and Preload rows. The visibility is set both
            // ways because holders are recycled.
            if ((position == 5 || position == 7)) {
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One header plus nine menu rows, ten items in total.
        return titles.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

    /**
     * Holds either one drawer row or the header. The listener reads tag at click time, so it
     * follows whatever onBindViewHolder last assigned.
     */
    public static class ViewHolder_Item extends RecyclerView.ViewHolder {
        View divider;
        TextView Title;
        int Holderid;
        int tag;
        private final SharedPreferences prefs;

        public ViewHolder_Item(final MainActivity context, View itemView, int ViewType) {
            super(itemView);
            // Starts as a menu row and is changed to 0 below for the header.
            Holderid = 1;
            prefs = PreferenceManager.getDefaultSharedPreferences(context);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.mDrawerLayout.closeDrawers();
                    switch (tag) {
                        // Tag 0 only occurs on the header, whose tag is never assigned. It opens
                        // the profile when a user name is stored and the login dialog otherwise.
                        case 0:
                            if (!context.prefs.getString("user", "").equals("")) {
                                Intent intent = new Intent(context, ProfileActivity.class);
                                context.startActivity(intent);
                            } else {
                                Methods.Login(context, null);
                            }
                            break;
                        case 1:
                            if (prefs.getBoolean("loggedIn", false)) {
                                context.Logout();
                            } else {
                                Methods.Login(context, null);
                            }
                            break;
                        case 2:
                            // Top
                            context.prefs.edit().putBoolean("promoted", true).apply();
                            context.ReloadImages();
                            context.toolbar.setTitle("Beliebt");
                            break;
                        case 3:
                            // Neu
                            context.prefs.edit().putBoolean("promoted", false).apply();
                            context.ReloadImages();
                            context.toolbar.setTitle("Neu");
                            break;
                        case 4:
                            // Favs
                            Intent favs = new Intent(context, FavoritesActivity.class);
                            // Favorites open for the stored user name, or for an empty string when
                            // none is saved.
                            favs.putExtra("user", prefs.getString("user", ""));
                            context.startActivity(favs);
                            break;
                        case 5:
                            // OC
                            context.adapter.clear();
                            new GetItems(context, "original content", GetItems.SEARCH_BY_TAG, GetItems.MAINACTIVITY).execute();
                            context.toolbar.setTitle("OC");
                            break;
                        case 6:
                            // Upload
                            if (prefs.getBoolean("loggedIn", false)) {
                                Intent upload = new Intent(context, UploadActivity.class);
                                context.startActivity(upload);
                            } else {
                                DialogParser.ShowNotLoggedInDialog(context, null);
                            }
                            break;
                        case 7:
                            // Preload
                            DialogParser.ShowPreloadDialog(context);
                            break;
                        case 8:
                            // Settings
                            context.Start_Settings();
                            break;
                        case 9:
                            // Feedback schreiben
                            DialogParser.SendEmail(context, "Mein Feeback zu Pr0gramm:\n\n");
                            break;
                        default:
                            break;
                    }
                }
            });

            // Only menu rows have title and divider views. In the header they stay null, which is
            // why onBindViewHolder checks Holderid first.
            if (ViewType == TYPE_ITEM) {
                Title = (TextView) itemView.findViewById(R.id.row_text);
                divider = itemView.findViewById(R.id.divider);
            } else {
                Holderid = 0;
            }
        }
    }
}
