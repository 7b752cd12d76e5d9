package org.milelio.pr0gramm.ui;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that turns plain strings into HTML, rewriting or stripping site URLs before rendering.
 */
public class pr0TextView extends TextView {
    public pr0TextView(Context context) {
        super(context);
    }

    public pr0TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public pr0TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    @Override
    public void setText(CharSequence charSequence, BufferType types) {
        super.setText(charSequence, types);
    }

    /**
     * This is an overload, not an override. Only calls made with a String-typed argument reach it;
     * CharSequence arguments go to the method above unchanged.
     */
    @SuppressWarnings("deprecation")
    public void setText(String string) {
        String html = "<html>";
        html += string;
        html += "</html>";
        // The replacements run in order. Text inserted here is itself matched by the next line, so
        // its URL prefix gets stripped too.
        html = html.replace("www.pr0gramm.com/", "<href=www.pr0gramm.com/test>testlink!</href>");
        html = html.replace("www.pr0gramm.com/", "");
        html = html.replace("pr0gramm.com/", "");
        super.setText(Html.fromHtml(html));
    }
}
