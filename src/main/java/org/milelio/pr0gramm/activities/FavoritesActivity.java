/*
 * Shows a user's favorites in a swipeable tabbed pager. onCreate compares the "user" extra with
 * the logged-in name stored in default SharedPreferences to decide whether these are the viewer's
 * own favorites. The inner adapter reads that self flag when it is built. It gives two tabs
 * (Content, Kommentare) for one's own favorites and only Content for another user's. The tab strip
 * takes its labels and count from the adapter through setViewPager.
 */
package org.milelio.pr0gramm.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.astuetz.PagerSlidingTabStrip;

import org.milelio.pr0gramm.R;
import org.milelio.pr0gramm.ui.Favorites_Comments;
import org.milelio.pr0gramm.ui.Favorites_Content;

public class FavoritesActivity extends AppCompatActivity {

	private FavoritesActivity context;
	private boolean self = false;
	public Favorites_Content content;
	public Favorites_Comments comments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.favorites_main);

		context = this;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The defaults differ on purpose: with no stored name and no extra, "EMPTY" is compared
		// with "", so self stays false.
		String myName = preferences.getString("user", "EMPTY");
		String user = "";

		if (getIntent().hasExtra("user")) {
			user = getIntent().getExtras().getString("user");
		}

		// self must be set here, before MyPagerAdapter is built below, because the adapter's
		// constructor picks its tabs and user from it.
		self = myName.equals(user);

		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);

		if (self) {
			toolbar.setTitle("Meine Favoriten");
		} else {
			toolbar.setTitle("Favoriten von " + user);
		}

		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);

		tabs.setTextColor(ContextCompat.getColor(context, R.color.pro_text));
		tabs.setIndicatorColor(ContextCompat.getColor(context, R.color.pro_grey));
		tabs.setShouldExpand(true);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);

		MyPagerAdapter _adapter = new MyPagerAdapter(getSupportFragmentManager());

		pager.setAdapter(_adapter);

		// Attach the ViewPager to the tab strip
		tabs.setViewPager(pager);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				super.finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * TITLES fixes both the number of pages and their labels, so getItem is only asked for
	 * positions 0 to TITLES.length - 1.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {
		private final String[] TITLES;
		private final String user;

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);

			if (self) {
				TITLES = new String[]{"Content", "Kommentare"};
				// For one's own favorites the name comes from preferences, which matches the
				// intent extra because self required them to be equal.
				user = PreferenceManager.getDefaultSharedPreferences(context).getString("user", "");
			} else {
				TITLES = new String[]{"Content"};
				// For another user the name is read from the extras, so the intent is expected to
				// carry them here.
				user = getIntent().getExtras().getString("user");
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public Fragment getItem(int position) {
			// The blank Fragment is returned only for a position other than 0 or 1, which getCount
			// never allows.
			Fragment result = new Fragment();
			switch (position) {
				case 0:
					result = Favorites_Content.newInstance(context, position, user);
					break;
				case 1:
					// The comments tab gets no user argument and exists only when self is true.
					result = Favorites_Comments.newInstance(context, position);
					break;
			}

			return result;
		}

	}
}
