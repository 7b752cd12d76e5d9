/*
 * Pairs a badge drawable resource id with an optional number. It builds a TextView that shows the
 * drawable as its background and, for the comments and years types, draws the number on top.
 */
package org.milelio.pr0gramm.app;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.widget.TextView;

import org.milelio.pr0gramm.R;

public class Badge {
	public static final int TYPE_comments = R.drawable.badge_comments;
	public static final int TYPE_years = R.drawable.badge_years;
	public static final int TYPE_secretsanta = R.drawable.badge_secret_santa;
	public static final int TYPE_bad_secretsanta = R.drawable.badge_bad_secret_santa;
	public static final int TYPE_keyboard = R.drawable.badge_keyboard;
	public static final int TYPE_share_social = R.drawable.badge_social_share;

	private final int type;
	private final long value;

	public Badge(int type) {
		this.type = type;
		this.value = 0;
	}

	public Badge(int type, int value) {
		this.type = type;
		this.value = value;
	}


	public TextView getView(Context context) {
		TextView view = new TextView(context);
		// A value of 0 means no text, so the one-argument constructor gives a plain image. For any
		// other type, a nonzero value still sets size 18 but with empty text.
		if (value != 0) {
			String content = "";
			if (type == R.drawable.badge_comments) {
				// The comments badge appends "k" to the stored value, so value 3 shows as "3k".
				content = value + "k";
				view.setTextColor(ContextCompat.getColor(context, R.color.pro_grey_text));
				view.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			if (type == R.drawable.badge_years) {
				content = "" + value;
				view.setTextColor(ContextCompat.getColor(context, R.color.pro_text));
				view.setGravity(Gravity.CENTER);
			}
			view.setTextSize(18);
			view.setText(content);
		}
		view.setBackgroundResource(type);
		return view;
	}
}
