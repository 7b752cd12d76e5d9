/*
 * Stand-in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout), which no registry reachable here
 * serves. Not the library: a plain layout whose children (the menu row) show when it is opened and
 * hide when it is closed, with only the members the app calls.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    public enum Status {
        Middle, Open, Close
    }

    private Status status = Status.Close;
    private boolean clickToClose = false;

    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickToClose && status == Status.Open)
                    close();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        show(false);
    }

    /**
     * This opens at once, while the library animates the slide and reports Middle while dragging,
     * which this stub never does.
     */
    public void open() {
        status = Status.Open;
        show(true);
    }

    public void close() {
        status = Status.Close;
        show(false);
    }

    public Status getOpenStatus() {
        return status;
    }

    public void setClickToClose(boolean clickToClose) {
        this.clickToClose = clickToClose;
    }

    private void show(boolean visible) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(visible ? VISIBLE : GONE);
        }
    }
}
