package org.milelio.pr0gramm.app;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import org.milelio.pr0gramm.ui.AsyncTaskView;

/**
 * ViewPager that finds the page view of its current item: each page view carries its position as
 * its tag.
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null while the current page has not been built.
     */
    public AsyncTaskView getCurrentView() {
        // ViewPager keeps only the pages near the current one as children, so this scan stays
        // short.
        for (int i = 0; i < getChildCount(); i++) {
            Object position = getChildAt(i).getTag();
            // equals against the boxed current position: a tag must be an Integer, and a Long tag
            // never matches.
            if (position != null && position.equals(getCurrentItem())) {
                // The cast requires every tagged page to be an AsyncTaskView.
                return (AsyncTaskView) getChildAt(i);
            }
        }
        return null;
    }
}
