/*
 * Uploads a picture or webm. The pick button opens the system picker, and onActivityResult copies
 * the chosen content into the cache dir as "upload" plus an extension, shows its name and a
 * preview, and enables the upload button. The upload button passes the copied file, the chosen sfw
 * status and the tags to DialogParser's upload dialog. The field file links the two steps: the
 * copy sets it, and a failed copy sets it back to null.
 */
package org.milelio.pr0gramm.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.milelio.pr0gramm.R;
import org.milelio.pr0gramm.app.DialogParser;

/**
 * Upload screen: the user picks a picture or webm, which is copied into the cache dir, chooses
 * sfw, nsfw or nsfl and types tags; the upload dialog then sends it.
 */
public class UploadActivity extends AppCompatActivity {
    /**
     * Request code matched in onActivityResult to recognise the picker's answer.
     */
    private static final int PICK_FILE = 1;
    /**
     * Default preferences, loaded once in onCreate.
     */
    public SharedPreferences prefs;
    /**
     * Null until a pick has been copied, and null again after a failed copy.
     */
    private File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_main);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle("Upload");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        findViewById(R.id.pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("*/*");
                i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/webm"});
                startActivityForResult(i, PICK_FILE);
            }
        });

        findViewById(R.id.upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tags = ((EditText) findViewById(R.id.tags)).getText().toString();
                int checked = ((RadioGroup) findViewById(R.id.sfwStatus)).getCheckedRadioButtonId();
                // Any other id, including -1 when no button is checked, falls through to "sfw".
                String sfwStatus = checked == R.id.nsfl ? "nsfl" : checked == R.id.nsfw ? "nsfw" : "sfw";
                DialogParser.ShowUploadDialog(UploadActivity.this, file, sfwStatus, tags);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or another request code leaves the previous file and preview untouched.
        if (requestCode != PICK_FILE || resultCode != RESULT_OK || data == null) {
            return;
        }
        Uri uri = data.getData();
        // The last path segment is shown as the file name and serves as the extension source when
        // the resolver knows no type.
        String name = uri.getLastPathSegment();
        String type = getContentResolver().getType(uri);
        // With a type, the extension is its subtype: "image/jpeg" gives ".jpg" and "video/webm"
        // gives ".webm". Without one, it is everything from the name's last dot, so "clip.gif"
        // gives ".gif".
        String extension = type != null ? "." + type.substring(type.indexOf('/') + 1).replace("jpeg", "jpg")
                : name.substring(name.lastIndexOf('.'));
        try {
            // The fixed name means each new pick overwrites the previous copy.
            file = new File(getCacheDir(), "upload" + extension);
            InputStream in = getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[4096];
            int len;
            // Copies in 4 KB chunks until read returns -1 at the end of the stream.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            // Dropping the reference keeps a failed copy from being passed to the upload dialog;
            // this covers any exception, including a missing stream.
            file = null;
            DialogParser.ShowErrorDialog(this, e);
            return;
        }
        ((TextView) findViewById(R.id.fileName)).setText(name);
        ((ImageView) findViewById(R.id.preview)).setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        // The upload button is switched on only after the copy and preview succeed.
        findViewById(R.id.upload).setEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
