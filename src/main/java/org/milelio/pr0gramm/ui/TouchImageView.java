package org.milelio.pr0gramm.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView that shows a downloaded picture on its page.
 */
public class TouchImageView extends ImageView {

    /**
     * Both ImageView constructors, for building in code and for layout inflation.
     */
    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
