package org.milelio.pr0gramm.ui;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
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
        // The string is plain text: its markup characters are escaped and its line breaks kept.
        html += TextUtils.htmlEncode(string).replace("\n", "<br>");
        html += "</html>";
        // The replacements run in order: a site URL with www becomes a link showing its path, and
        // any other site prefix is stripped, though not from the address of that link.
        html = html.replaceAll("(?:https?://)?www\\.pr0gramm\\.com/([^\\s<]*)", "<a href=\"https://pr0gramm.com/$1\">$1</a>");
        html = html.replace("www.pr0gramm.com/", "");
        html = html.replaceAll("(?<!href=\"https://)pr0gramm\\.com/", "");
        super.setText(Html.fromHtml(html));
    }
}
