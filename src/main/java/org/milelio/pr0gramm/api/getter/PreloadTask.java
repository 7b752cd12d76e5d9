package org.milelio.pr0gramm.api.getter;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.milelio.pr0gramm.activities.MainActivity;
import org.milelio.pr0gramm.api.Methods;
import org.milelio.pr0gramm.app.Element;

/**
 * Preloader for the current element
 * 
 * @see org.milelio.pr0gramm.activities.SlideActivity
 */
public class PreloadTask extends AsyncTask<String, Integer, String> {
    private final MainActivity context;
    private final Element elem;
    private final ProgressBar progress;
    private final ProgressBar subProgress;
    private final TextView element;
    private final TextView status;
    private final Button button;
    private SharedPreferences prefs;
    private File outFile;

    /**
     * Constructor
     *
     * @param context context in which to execute
     * @param elem element to preload
     * @param element amount of elements that were loaded
     * @param status {@code TextView} for status messages
     * @param progress {@code ProgressBar} for the total download
     * @param subProgress {@code ProgressBar} for the current download
     * @param button reference to the cancel-button
     */
    public PreloadTask(MainActivity context,
                       Element elem,
                       TextView element,
                       TextView status,
                       ProgressBar progress,
                       ProgressBar subProgress,
                       Button button) {
        this.context = context;
        this.elem = elem;
        this.button = button;
        this.element = element;
        this.status = status;
        this.subProgress = subProgress;
        this.progress = progress;

        // Load the correct comments
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new GetElementInfo(context, elem).execute();
            }
        });
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // check connection state
        Methods.checkConnectionState(context, this);

        //Create Preferences
        prefs     = PreferenceManager.getDefaultSharedPreferences(context);
        subProgress.setProgress(0);
    }

    @Override
    protected String doInBackground(String... sUrl) {
        Log.w("PRELOAD","Preparing...");
        File folder = new File(context.getCacheDir().getPath());
        folder.mkdirs();

        // The cache file name is the element ID plus its extension, so each element is saved at
        // most once.
        outFile = new File(folder,elem.id+elem.extension);

        // an already cached file is not downloaded again
        if(!outFile.exists()) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                Log.w("PRELOAD","Download!");
                URL url = new URL(elem.image);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-200 response is returned as an error string, so onPostExecute shows it
                    // and deletes the output file.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(outFile);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button; the partial file goes, or it would count
                    // as cached
                    if (isCancelled()) {
                        input.close();
                        output.close();
                        outFile.delete();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception becomes the result string, which onPostExecute treats as a
                // download error.
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                }
                catch (Exception ignored) {}

                if (connection != null)
                    connection.disconnect();
            }
        }

        Log.w("PRELOAD","Getting Information...");
        try {
            // A request is made only when info preloading is enabled (the default is true) and the
            // element has no tags yet, which avoids fetching the same info twice.
            if(prefs.getBoolean("preload_Info",true) && elem.tags.isEmpty())
            {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Gets the information and comments about the current element
                        new GetElementInfo(context, elem).execute();
                    }
                });
            }
        } catch (Throwable e) {e.printStackTrace();}

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);

        status.setText(progress[0]+"%");
        // Max is reset on every update because the bar may have been indeterminate until now.
        subProgress.setMax(100);
        subProgress.setIndeterminate(false);
        subProgress.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(final String result) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A non-null result means failure: the message is shown and the file is removed so
                // a later run can download it again.
                if (result != null) {
                    Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
                    outFile.delete();
                }
                else {
                    // The total bar counts one finished element per successful task.
                    progress.setProgress(progress.getProgress() + 1);

                    // The completion text is shown only when the count reaches max, meaning every
                    // task has succeeded.
                    if (progress.getProgress() == progress.getMax()) {
                        int count = progress.getMax();
                        String info = "";
                        if(prefs.getBoolean("preload_Info",true))
                        {
                            info = "(inkl. der Tags und Kommentare)";
                        }

                        status.setText("Preloading abgeschlossen!\n\n" + count + " Elemente " + info + " wurden heruntergeladen.\n");
                        button.setText("Schließen");
                        button.invalidate();
                    } else {
                        // The label shows the next element number. For example, after 3 of 10 it
                        // shows "4/10".
                        element.setText((progress.getProgress() + 1) + "/" + progress.getMax());
                    }
                }
            }
        });
    }
}
