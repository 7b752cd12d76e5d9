/*
 * Posts a vote on a tag to tags/vote with the tag id, vote value and session nonce. finish ignores
 * the reply, so nothing on screen changes.
 */
package org.milelio.pr0gramm.api.poster;

import com.loopj.android.http.RequestParams;

import org.milelio.pr0gramm.activities.SlideActivity;
import org.milelio.pr0gramm.api.Poster;

public class VoteTag extends Poster {
	public VoteTag(SlideActivity context, int vote, long tagID) {
		super(context, "tags/vote");

		RequestParams params = new RequestParams();
		params.put("id", tagID);
		params.put("vote", vote);
		params.put("_nonce", super.getNonce());

		this.params = params;
	}

	@Override
	public void finish(String response) {
	}
}
