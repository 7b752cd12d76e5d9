/*
 * A sliding-up panel that keeps a reference to one DownloadTask, so whoever owns the view can
 * cancel that task through it.
 */
package org.milelio.pr0gramm.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.milelio.pr0gramm.api.getter.DownloadTask;

public class AsyncTaskView extends SlidingUpPanelLayout {

    public Runnable runner;
    private DownloadTask task;

    public AsyncTaskView(Context context) {
        super(context);
    }

    public AsyncTaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTask(DownloadTask task) {
        this.task = task;
    }

    public void cancelTask() {
        // Only a running task is cancelled; a missing, pending or finished one is left alone.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING)
            task.cancel();
    }
}
