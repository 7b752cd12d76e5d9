/*
 * Replaces the default link handling of comment text. When the finger lifts, onTouchEvent finds
 * the URLSpan under the touch point and passes its address to open. open sends links to the site's
 * items to MainActivity and every other link to the system's ACTION_VIEW handler.
 */
package org.milelio.pr0gramm.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import org.milelio.pr0gramm.activities.MainActivity;

/**
 * Makes the links of a comment clickable: a link to an item of the site ("/<id>" or
 * "/<id>:comment<cid>") opens that item in the app, any other link the browser.
 */
public class Pr0LinkHandler extends LinkMovementMethod {
    private final Context context;

    private Pr0LinkHandler(Context context) {
        this.context = context;
    }

    public static MovementMethod getInstance(Context context) {
        return new Pr0LinkHandler(context);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Converts the touch point to layout coordinates by removing the padding and adding
            // the scroll offset.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            // A touch outside any link falls through to LinkMovementMethod's own handling.
            if (links.length > 0) {
                open(Uri.parse(links[0].getURL()));
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    private void open(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        String host = uri.getHost() == null ? "" : uri.getHost();
        String last = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment();
        if (host.endsWith("pr0gramm.com") && last.matches("\\d+(:comment\\d+)?")) {
            intent.setClass(context, MainActivity.class);
        }
        context.startActivity(intent);
    }
}
