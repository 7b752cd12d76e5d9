/*
 * Fills grid cells with thumbnails for a list of Element items and loads each preview through the
 * Universal Image Loader singleton with a disk cache. Refreshing is gated. notifyDataSetChangedEX
 * starts one GetItems tag check per excluded tag (only when the context is MainActivity) plus one
 * repost check, and counts them in target. callback lowers that count and redraws only at zero, so
 * the redraw waits for as many callback calls as checks were started. Each cell reads the repost
 * flag and the showExtensions preference whenever it is drawn.
 */
package org.milelio.pr0gramm.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.List;

import org.milelio.pr0gramm.R;
import org.milelio.pr0gramm.activities.MainActivity;
import org.milelio.pr0gramm.api.getter.GetItems;

public class CGridAdapter extends ArrayAdapter<Element> {
    private final Context context;
    private final List<Element> list;
    private final ImageLoader loader;
    private final DisplayImageOptions options;
    /**
     * Holds the number of started checks whose callback is still awaited.
     */
    private int target;

    public CGridAdapter(Context context, List<Element> list) {
        super(context, R.layout.sub_grid_element, list);

        this.context = context;
        this.list = list;

        // Image loader configuration
        File cacheDir = StorageUtils.getCacheDirectory(context);
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .denyCacheImageMultipleSizesInMemory()
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .diskCacheFileCount(120)
                .threadPoolSize(20)
                .build();
        // init acts on the process-wide ImageLoader singleton, which every adapter shares.
        ImageLoader.getInstance().init(config);
        loader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler()).build();
    }

    public void notifyDataSetChangedEX() {
        // The count restarts at zero on every refresh request.
        target = 0;

        if (context instanceof MainActivity) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String etags = prefs.getString("excludedTags", "");
            // Empty entries are skipped. "a,,b" starts two checks, and an unset preference starts
            // none.
            for (String tag : etags.split(",")) {
                if (!tag.equals("")) {
                    target++;
                    new GetItems(context, tag.trim(), GetItems.SEARCH_BY_TAG, GetItems.TAGCHECK).execute();
                }
            }
        }

        // Repost checking is on by default when the preference has never been set.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("checkReposts", true)) {
            target++;
            new GetItems(context, "repost", GetItems.SEARCH_BY_TAG, GetItems.REPOSTCHECK).execute();
        }

        // If no check was started, nothing will call callback, so the grid is redrawn right away.
        if (target == 0) {
            super.notifyDataSetChanged();
        }
    }

    /**
     * Runs once for each finished check and redraws when the count reaches zero. For example, two
     * excluded tags plus the repost check set target to 3, and the third call triggers the redraw.
     */
    public void callback() {
        target--;
        if (target == 0) {
            super.notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Element elem = getItem(position);

        // Recycled views keep their old state, so every field below is set on both branches of
        // each check.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.sub_grid_element, parent, false);
        }

        TextView repost = (TextView) convertView.findViewById(R.id.repost);
        if (elem.isRepost) {
            repost.setVisibility(View.VISIBLE);
        } else {
            repost.setVisibility(View.GONE);
        }

        TextView fileType = (TextView) convertView.findViewById(R.id.fileType);
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("showExtensions", true)) {
            fileType.setVisibility(View.VISIBLE);
            fileType.setText(elem.extension);
        } else {
            fileType.setVisibility(View.GONE);
        }

        ImageView iView = (ImageView) convertView.findViewById(R.id.preview);
        // resetViewBeforeLoading clears a recycled image first, so the previous thumbnail does not
        // linger while the new one loads.
        loader.displayImage(elem.thumb, iView, options);
        return convertView;
    }

    public List<Element> getItems() {
        return list;
    }
}
