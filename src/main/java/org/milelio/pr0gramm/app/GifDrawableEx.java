/*
 * Plays a GIF from a file path and, once startReportThread is called, runs a background thread
 * that posts a UI update to the activity every 100 ms. Each update sets a label to elapsed and
 * total time and sets a progress bar to the current position. stopReportThread clears the shared
 * flag, so the loop ends after its current pass, and the thread is not joined.
 */
package org.milelio.pr0gramm.app;

import android.app.Activity;
import android.text.format.DateUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

public class GifDrawableEx extends GifDrawable {

    private boolean continueloop = false;

    public GifDrawableEx(String filePath) throws IOException {
        super(filePath);
    }

    /**
     * Each call starts a new thread. Position and duration are in milliseconds and are divided to
     * whole seconds for the label, so 65000 ms shows as "01:05".
     */
    public void startReportThread(final Activity context, final TextView textView, final ProgressBar progressBar){
        continueloop = true;
        final Thread main = new Thread(new Runnable() {
            @Override
            public void run() {
                while(continueloop){
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    textView.setText(
                                            DateUtils.formatElapsedTime(getCurrentPosition() / 1000)
                                                    + " / " + DateUtils.formatElapsedTime(getDuration() / 1000)
                                    );
                                    progressBar.setProgress(getCurrentPosition());
                                }
                            });

                            // The interruption is swallowed, so only clearing the flag ends the
                            // loop.
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }

                }
            }
        });
        main.start();
    }

    public void stopReportThread(){
        continueloop = false;
    }
}
