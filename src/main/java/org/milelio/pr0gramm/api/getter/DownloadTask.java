/*
 * Downloads one element's media into the app cache directory on a background thread, then shows it
 * in the given page view as a video, an animated GIF with its own playback controls, or a still
 * image, depending on mode. Before any download, doInBackground trims the cache either by total
 * byte size or by file count, as the "useSize" preference selects. It skips the network when the
 * target file already exists or when a video is to be streamed directly. downloadFile returns null
 * on success or an error text, and onPostExecute treats any non-null result as a failed download
 * and deletes the file. outFile is only set inside doInBackground, and onPostExecute and cancel
 * rely on it afterwards.
 */
package org.milelio.pr0gramm.api.getter;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.milelio.pr0gramm.R;
import org.milelio.pr0gramm.activities.SlideActivity;
import org.milelio.pr0gramm.api.Methods;
import org.milelio.pr0gramm.app.DialogParser;
import org.milelio.pr0gramm.app.Element;
import org.milelio.pr0gramm.app.GifDrawableEx;
import org.milelio.pr0gramm.ui.TouchImageView;
import org.milelio.pr0gramm.ui.VideoTextureView;

import pl.droidsonroids.gif.GifImageView;

public class DownloadTask extends AsyncTask<String, Integer, String> {
    /**
     * The mode values decide which view type onPostExecute casts R.id.content to; any other value
     * still downloads the file but displays nothing.
     */
    public static final int VIDEO = 0;
    public static final int GIF = 1;
    public static final int IMG = 2;
    /**
     * The activity supplies the cache directory and the shared preferences read through prefs, and
     * it hosts the error dialogs.
     */
    private final SlideActivity context;
    private final ProgressBar bar;
    /**
     * Must contain progressContainer, which holds progressbar and status, plus a content view; the
     * constructor looks these up at once, so a layout without progressContainer fails on
     * construction.
     */
    private final View view;
    private final TextView status;

    private final Element elem;
    private final int mode;

    /**
     * Named from the element id plus its extension, so an id of 12345 with ".webm" gives
     * "12345.webm" in the cache directory; it stays null until doInBackground reaches that point.
     */
    private File outFile;

    public DownloadTask(SlideActivity context, Element elem, View view, int mode) {
        this.context = context;
        this.elem = elem;
        this.mode = mode;
        this.view = view;

        //Get views
        RelativeLayout progressContainer = (RelativeLayout) view.findViewById(R.id.progressContainer);
        bar = (ProgressBar) progressContainer.findViewById(R.id.progressbar);
        status = (TextView)progressContainer.findViewById(R.id.status);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.w("TIMER", "STARTING DOWNLOAD");
        long milli = System.currentTimeMillis();
        // Runs on the UI thread before the background work; the check receives this task itself,
        // and the time it takes is logged in milliseconds.
        Methods.checkConnectionState(context, this);
        Log.w("TIMER", (System.currentTimeMillis()-milli) + "ms, preexecute");
    }

    @Override
    protected String doInBackground(String... sUrl) {
        long milli = System.currentTimeMillis();
        File f = new File(context.getCacheDir().getPath());
        File[] files = context.getCacheDir().listFiles();


        // The default is true, so the size limit applies unless the preference is turned off;
        // trimming happens before the new file is written, so only files already present are
        // counted.
        if (context.prefs.getBoolean("useSize", true)) {
            deleteFilesBySize(files);
        } else {
            deleteFilesByCount(files);
        }

        if (!f.exists()) { //generate folder if not already existing
            f.mkdirs();
        }

        outFile = new File(f, elem.id + elem.extension);

        String result;
        // A null result means no error: onPostExecute then shows the cached file if it exists, or
        // streams elem.image when the file is absent and direct WEBM playback is on.
        if (!outFile.exists() && !(mode == VIDEO && context.prefs.getBoolean("directlyPlayWEBM", false))) {
            result = downloadFile();
        } else {
            Log.w("TIMER", (System.currentTimeMillis() - milli) + "ms, downloadtask");
            result = null;
        }
        return result;
    }


    /**
     * Streams elem.image into outFile and returns null on success, or a message for a non-200
     * status or for any exception; the finally block closes the streams and disconnects on every
     * path.
     */
    private String downloadFile() {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(elem.image);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Returning here leaves outFile unwritten, and the non-null message makes
                // onPostExecute delete the path and show the failure dialog.
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // The length is -1 when the server sends none, and progress is then never published.
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            output = new FileOutputStream(outFile);

            // Reads in 4096-byte chunks; total is a long because it accumulates the whole file
            // size.
            byte[] data = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // Progress is published in whole kilobytes: after 8192 bytes of a 20480-byte file,
                // the status reads "8 / 20".
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) total / 1024, fileLength / 1024);
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a broken connection or a write error, becomes a text result,
            // so onPostExecute removes the possibly partial file.
            return e.toString();
        } finally {
            // A failure while closing is only logged; the value already returned by the try block
            // is kept.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    /**
     * Sums the sizes of plain files, with directories counting zero. While that sum is above the
     * limit, it deletes the least recently modified file not yet removed, at most 11 times per
     * call.
     */
    private void deleteFilesBySize(File[] files) {
        long size = 0;

        for (File file : files) {
            if(file.isFile()) {
                size += file.length();
            }
        }

        // The preference is in megabytes with a default of "200"; the 50 MB value is used only
        // when the stored string is empty. For example, "300" gives 300 * 1024 * 1024 = 314572800
        // bytes.
        String max = context.prefs.getString("cacheLimitSize", "200");
        long maxCacheSize = 1024 * 1024 * 50;
        if (!max.equals("")) {
            // The 1024L makes the product long, so limits of 2048 MB and more do not wrap around.
            maxCacheSize = Integer.parseInt(max) * 1024L * 1024;
        }

        // Marks the indexes removed during this call so they are never picked again as candidates.
        boolean[] deleted = new boolean[files.length];
        // Caps one call at 11 deletions, so the cache can stay above the limit when many small
        // files are the oldest.
        int maxTries = 0;

        while (size > maxCacheSize && maxTries < 11) {
            maxTries++;
            int oldestIndex = 0;
            // files[0] is the starting candidate; once deleted, the next file not yet deleted
            // takes its place. With an empty array this throws.
            File oldest = files[0];
            // A later file replaces the candidate when the candidate is already deleted or the
            // later file is older, provided the later file is not deleted; entries named
            // org.chromium.android_webview are never taken here, though files[0] can still be
            // chosen whatever its name.
            for (int i = 1; i < files.length; i++) {
                if ((deleted[oldestIndex] || oldest.lastModified() > files[i].lastModified()) && !deleted[i]) {
                    if(!files[i].getName().equals("org.chromium.android_webview")) {
                        oldest = files[i];
                        oldestIndex = i;
                    }
                }
            }

            Log.i("Max Size " + maxCacheSize + " MB reached", "Deleting file: " + oldest.getName() + ", Gr\u00f6\u00dfe: " + size / 1024.0 / 1024.0);
            // The length is read before the delete, because a deleted file reports length 0 and
            // the sum would then not shrink.
            size -= oldest.length();
            oldest.delete();
            deleted[oldestIndex] = true;
        }
    }

    /**
     * Uses the same oldest-first selection, but counts every entry, directories included, and has
     * no cap on passes. With 125 entries and a limit of 120 it makes five passes, each removing
     * the oldest entry still left.
     */
    private void deleteFilesByCount(File[] files) {
        int count = files.length;
        boolean[] deleted = new boolean[files.length];

        int maxCacheCount = 120;
        // The default is "120"; the value 120 set above is used only when the stored string is
        // empty.
        String max = context.prefs.getString("cacheLimitCount", "120");
        if (!max.equals("")) {
            maxCacheCount = Integer.parseInt(max);
        }

        while (count > maxCacheCount) {
            int oldestIndex = 0;
            File oldest = files[0];
            for (int i = 1; i < files.length; i++) {
                if ((deleted[oldestIndex] || oldest.lastModified() > files[i].lastModified()) && !deleted[i]) {
                    if(!files[i].getName().equals("org.chromium.android_webview")) {
                        oldest = files[i];
                        oldestIndex = i;
                    }
                }
            }

            Log.i("Max Count " + maxCacheCount + " reached", "Deleting file: " + oldest.getName() + ", Gr\u00f6\u00dfe: " + count / 1024.0 / 1024.0);
            count--;
            oldest.delete();
            deleted[oldestIndex] = true;
        }
    }


    /**
     * Runs on the UI thread with the two kilobyte values from downloadFile, showing "received /
     * total"; the first update makes the status visible.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        status.setVisibility(View.VISIBLE);
        status.setText(progress[0] + " / " + progress[1]);
    }

    @Override
    protected void onPostExecute(String result) {
        // The progress bar and status are hidden in every outcome, before the result is examined.
        bar.setVisibility(View.GONE);
        status.setVisibility(View.GONE);

        if (result == null) {
            // Whether the file exists decides between showing the local copy and the direct-stream
            // case.
            if (outFile.exists()) {

                try {
                    if (mode == VIDEO) {
                        Log.w("VIDEO", "LOADING WEBM...");
                        VideoTextureView video = (VideoTextureView) view.findViewById(R.id.content);
                        // The texture view is given the local cache path and then faded in from
                        // alpha 0.
                        video.init(view, outFile.getPath());
                        video.setVisibility(View.VISIBLE);

                        //Fade in
                        video.setAlpha(0);
                        video.animate().alpha(1);

                    } else if (mode == GIF) {
                        Log.w("VIDEO", "LOADING GIF...");
                        // In this mode R.id.content must be a GifImageView; the GifDrawableEx
                        // decodes the cached file and drives the controller below.
                        final GifImageView giv = (GifImageView) view.findViewById(R.id.content);
                        final LinearLayout mc_view = (LinearLayout) view.findViewById(R.id.mediacontroller);
                        giv.setVisibility(View.VISIBLE);

                        final GifDrawableEx gdraw = new GifDrawableEx(outFile.getPath());

                        assert mc_view != null;
                        giv.setKeepScreenOn(true);
                        // Tapping the GIF toggles the controller between visible and gone.
                        giv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mc_view.getVisibility() == View.VISIBLE) {
                                    mc_view.setVisibility(View.GONE);
                                } else {
                                    mc_view.setVisibility(View.VISIBLE);
                                }
                            }
                        });



                        final ImageView play_pause = (ImageView) mc_view.findViewById(R.id.play_pause);
                        final ImageView ff = (ImageView) mc_view.findViewById(R.id.ff);
                        final ImageView rew = (ImageView) mc_view.findViewById(R.id.rew);
                        final SeekBar progress = (SeekBar) mc_view.findViewById(R.id.progress);
                        final TextView time = (TextView) mc_view.findViewById(R.id.timeLabel);
                        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int position, boolean manual) {
                                // Only changes the user makes pause and seek; changes set from
                                // code, such as setProgress further down, pass manual as false and
                                // are ignored, so they cause no seek.
                                if (manual) {
                                    if (gdraw.isPlaying()) {
                                        gdraw.pause();
                                        play_pause.setImageResource(R.drawable.ic_media_play);
                                    }
                                    gdraw.seekTo(position);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {


                            }
                        });

                        // The controller starts in the playing state: it shows the pause icon and
                        // starts the report thread with the time label and seek bar.
                        play_pause.setImageResource(R.drawable.ic_media_pause);
                        gdraw.startReportThread(context, time, progress);
                        play_pause.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Keeps the icon and the report thread in step with playback:
                                // pausing stops the thread, and resuming starts it again.
                                if (gdraw.isPlaying()) {
                                    gdraw.pause();
                                    play_pause.setImageResource(R.drawable.ic_media_play);
                                    gdraw.stopReportThread();
                                } else {
                                    gdraw.start();
                                    play_pause.setImageResource(R.drawable.ic_media_pause);
                                    gdraw.startReportThread(context, time, progress);
                                }
                            }
                        });
                        ff.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Jumps by a tenth of the duration: with a duration of 5000 ms at
                                // position 1000, fast-forward seeks to 1500 and rewind to 500.
                                gdraw.seekTo(gdraw.getCurrentPosition() + (gdraw.getDuration() / 10));
                            }
                        });
                        rew.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                gdraw.seekTo(gdraw.getCurrentPosition() - (gdraw.getDuration() / 10));
                            }
                        });
                        // The seek bar's range is the duration in milliseconds, so its positions
                        // go straight to seekTo.
                        progress.setMax(gdraw.getDuration());
                        progress.setProgress(gdraw.getCurrentPosition());
                        // Shows elapsed and total time in seconds, so 65000 ms is shown as
                        // "01:05".
                        time.setText(DateUtils.formatElapsedTime(gdraw.getCurrentPosition() / 1000) + " / " + DateUtils.formatElapsedTime(gdraw.getDuration() / 1000));


                        //Creating thumbnail
                        {
                            Log.w("THUMBNAIL", "Creating thumbnail");
                            // The drawable is moved to 10 ms before it is attached; it is then set
                            // at alpha 0 and faded in.
                            gdraw.seekTo(10);
                            giv.getDrawable();
                            giv.setAlpha(0f);
                            giv.setImageDrawable(gdraw);
                            giv.animate().alpha(1);
                        }


                    } else if (mode == IMG) {
                        Log.w("VIDEO", "LOADING IMG...");
                        TouchImageView tiv = (TouchImageView) view.findViewById(R.id.content);

                        //Fade in
                        tiv.setAlpha(0f);
                        // The bitmap is decoded on the UI thread after alpha is set to 0, so it
                        // only appears through the fade.
                        tiv.setImageBitmap(BitmapFactory.decodeFile(outFile.getPath()));
                        tiv.animate().alpha(1);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    DialogParser.ShowErrorDialog(context, t);
                }

            } else {
                // No file exists; the remote URL elem.image is played only for a video with direct
                // WEBM playback turned on, and nothing is shown in any other case.
                Log.w("DOWNLOAD", "NO FILE TO LOAD");
                if (mode == DownloadTask.VIDEO && context.prefs.getBoolean("directlyPlayWEBM", false)) {
                    Log.w("VIDEO", "PLAYING WEBM...");
                    VideoTextureView video = (VideoTextureView) view.findViewById(R.id.content);
                    video.init(view, elem.image);
                    video.setVisibility(View.VISIBLE);

                    //Fade in
                    video.setAlpha(0);
                    video.animate().alpha(1);

                }
            }
        } else {
            Log.w("DOWNLOAD", "Error getting image, corrupted file is being deleted...");
            // The path is deleted whether the file was partly written or never created; the dialog
            // reports the failed download and asks the user to reload with the reload button.
            outFile.delete();
            DialogParser.ShowDialog(context,"Der Download war fehlerhaft. Die korrupte Datei wurde entfernt. Bitte lade das Bild \u00fcber den Reload-Button (oben rechts) erneut.");
        }
    }

    /**
     * Deletes the output file if its path was already set, then interrupts the background work;
     * after cancel, AsyncTask calls onCancelled instead of onPostExecute, so nothing is displayed.
     */
    public void cancel() {
        if (outFile != null) {
            outFile.delete();
        }
        cancel(true);
    }
}
