/*
 * Shows one user's comments in a list and pages through them by creation timestamp. onCreate reads
 * the "user" and "mark" extras, titles the toolbar, and hands both values to prepareEnvironment.
 * That method wires the newer and older buttons and starts the first load. Every load is a
 * GetComments task that receives the list view, a timestamp anchor and a boolean direction flag.
 */
package org.milelio.pr0gramm.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.milelio.pr0gramm.R;
import org.milelio.pr0gramm.api.getter.GetComments;
import org.milelio.pr0gramm.app.Comment;

public class CommentActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.comments_main);

		// getExtras() is dereferenced directly, so this activity must be started with an intent
		// that carries extras.
		String user = getIntent().getExtras().getString("user");
		int mark = getIntent().getExtras().getInt("mark");

		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		toolbar.setTitle("Kommentare von " + user);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		prepareEnvironment(user, mark);
	}

	private void prepareEnvironment(final String user, final int mark) {
		final ListView comments = (ListView) findViewById(R.id.profile_comments);
		TextView showNewer = (TextView) findViewById(R.id.showNewer);
		TextView showOlder = (TextView) findViewById(R.id.showOlder);

		showNewer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first list item's creation time is the anchor for newer comments. This needs
				// the adapter to already hold at least one comment, which means the initial load
				// must have finished.
				long created = ((Comment) comments.getAdapter().getItem(0)).created;
				new GetComments(CommentActivity.this, comments, created, false, user, mark).execute();
			}
		});

		showOlder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The last item's timestamp (index getCount() - 1) is the anchor, and the flag is
				// true, the same value the initial load uses.
				long created = ((Comment) comments.getAdapter().getItem(comments.getAdapter().getCount() - 1)).created;
				new GetComments(CommentActivity.this, comments, created, true, user, mark).execute();
			}
		});
		// The first page is anchored at the current time with the same flag as the older button,
		// so it loads the comments just before now.
		new GetComments(CommentActivity.this, comments, System.currentTimeMillis(), true, user, mark).execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				// The home arrow simply finishes this activity instead of navigating to a declared
				// parent.
				super.finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}
}
