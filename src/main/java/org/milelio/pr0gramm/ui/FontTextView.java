package org.milelio.pr0gramm.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The TextView of the item and comment menus' symbol buttons.
 */
public class FontTextView extends TextView {

    /**
     * All three TextView constructors, for building in code and for layout inflation with or
     * without a style.
     */
    public FontTextView(Context context) {
        super(context);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
