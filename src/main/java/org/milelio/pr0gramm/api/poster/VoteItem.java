/*
 * Sends a vote on an item through the Poster base class by building the item id, vote value and
 * session nonce for the items/vote endpoint. When the request finishes, the menu button's colour
 * and label change to show the vote that was cast.
 */
package org.milelio.pr0gramm.api.poster;

import android.support.v4.content.ContextCompat;

import com.loopj.android.http.RequestParams;

import org.milelio.pr0gramm.R;
import org.milelio.pr0gramm.activities.SlideActivity;
import org.milelio.pr0gramm.api.Poster;
import org.milelio.pr0gramm.app.Vote;
import org.milelio.pr0gramm.ui.FontTextView;

public class VoteItem extends Poster {
    private final FontTextView btn_menu;
    private final int vote;

    public VoteItem(SlideActivity context, int vote, long itemID, FontTextView btn_menu) {
        super(context, "items/vote");

        RequestParams params = new RequestParams();
        params.put("id", itemID);
        params.put("vote", vote);
        params.put("_nonce", super.getNonce());

        this.vote = vote;
        this.btn_menu = btn_menu;
        // The constructor only stores the parameters in the inherited params field and sends
        // nothing itself.
        this.params = params;
    }

    @Override
    public void finish(String response) {
        int orange = ContextCompat.getColor(context, R.color.pro_orange);
        int grey = ContextCompat.getColor(context, R.color.pro_grey_text);

        // Down, up and favorite turn the button orange, and neutral turns it grey. Neutral and
        // favorite both use the "*" label, so only the colour tells them apart. A vote value
        // outside the four Vote constants leaves the button unchanged.
        switch (vote) {
            case Vote.DOWN:
                btn_menu.setTextColor(orange);
                btn_menu.setText("-");
                break;
            case Vote.NEUTRAL:
                btn_menu.setTextColor(grey);
                btn_menu.setText("*");
                break;
            case Vote.UP:
                btn_menu.setTextColor(orange);
                btn_menu.setText("+");
                break;
            case Vote.FAVORITE:
                btn_menu.setTextColor(orange);
                btn_menu.setText("*");
                break;
        }
    }
}
