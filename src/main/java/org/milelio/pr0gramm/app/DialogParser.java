/*
 * Builds and shows the app's dialogs and its tag popup, each as a static method that inflates a
 * layout, wires button listeners, and hands the user's input to an activity intent or to a
 * background task such as a comment, tag, vote, preload or upload request. Several dialogs go
 * through showImmersiveDialog so they keep the calling activity's system UI visibility.
 * ShowErrorDialog and ShowDialog post their work to the UI thread, so callers on worker threads,
 * such as the preload loop, may use them. Two static flags are shared across calls: one keeps a
 * second error dialog from stacking on an open one, the other tells the preload worker thread to
 * stop.
 */
package org.milelio.pr0gramm.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CancellationException;

import org.milelio.pr0gramm.R;
import org.milelio.pr0gramm.activities.MainActivity;
import org.milelio.pr0gramm.activities.ProfileActivity;
import org.milelio.pr0gramm.activities.SlideActivity;
import org.milelio.pr0gramm.activities.UploadActivity;
import org.milelio.pr0gramm.api.Methods;
import org.milelio.pr0gramm.api.getter.GetItems;
import org.milelio.pr0gramm.api.getter.PreloadTask;
import org.milelio.pr0gramm.api.poster.PostComment;
import org.milelio.pr0gramm.api.poster.PostTag;
import org.milelio.pr0gramm.api.poster.VoteTag;
import org.milelio.pr0gramm.api.uploader.Upload_Send;
import org.milelio.pr0gramm.ui.AsyncTaskView;

public class DialogParser {
    /**
     * Set while an error dialog is open and cleared by its dismiss listener; errors raised in the
     * meantime only print their stack trace. Being static, it spans every activity.
     */
    private static boolean dialog_alert = false;

    /**
     * Written by the preload dialog's cancel button and read by the preload worker thread before
     * each element; reset to false each time a new preload dialog opens.
     */
    static private boolean askedToCancel = false;


    /**
     * The context must be an Activity, since the work is posted with runOnUiThread; this lets
     * worker threads report errors. The trace goes to the log even when the dialog itself is
     * suppressed.
     */
    public static void ShowErrorDialog(final Context context, final Throwable e) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                e.printStackTrace();
                // Only the first error opens a dialog; this check and the flag set run on the UI
                // thread, so callers from several threads are handled one at a time there.
                if (!dialog_alert) {
                    dialog_alert = true;
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    // Both the message and the report text are the exception message, a blank
                    // line, then the full stack trace; a null message shows as the word null
                    // through string concatenation.
                    final String text = e.getMessage() + "\n\n" + sw.toString();
                    AlertDialog dialog = new AlertDialog.Builder(context).create();
                    dialog.setTitle("Fehler!");
                    dialog.setMessage(text);
                    // The positive button does nothing beyond the dismissal the dialog performs on
                    // any button press, which then fires the dismiss listener.
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                        }

                    });
                    // Hands the same message-plus-trace text to SendEmail as the report body.
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Fehlerbericht senden", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {

                            DialogParser.SendEmail(context, text);

                        }

                    });
                    // Clearing the flag on dismiss rather than in a button handler covers every
                    // way out: either button, the back key, or a touch outside.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(final DialogInterface dialog) {
                            dialog_alert = false;
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * Opens a chooser for a mail intent carrying the given text, with the installed version name
     * in the subject. The outer catch covers failure reading package info; the inner one covers
     * startActivity failing, for example when no app handles the intent. Each failure ends in a
     * short toast.
     */
    public static void SendEmail(Context context, String pText) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            Intent i = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type narrows the chooser to apps that handle mail.
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, "Fehlerbericht/Feedback pr0gramm " + version);
            i.putExtra(Intent.EXTRA_TEXT, pText);
            try {
                context.startActivity(Intent.createChooser(i, "Bericht/Feedback senden"));
            } catch (Throwable e) {
                Toast.makeText(context, "Keine Email-Clienten installiert.", Toast.LENGTH_SHORT).show();
            }
        } catch (Throwable e) {
            Toast.makeText(context, "Fehler beim initialisieren der Funktion.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Each child of the option container stands for one search mode, whose integer is stored in
     * the child's tag; tapping a child selects that mode. On confirm, tag search opens
     * MainActivity with the query, while any other mode treats the text as a user name and opens
     * ProfileActivity.
     */
    public static void ShowSearch(final MainActivity context) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        // One-element array so the click listeners can change it; starts at feed search until an
        // option is tapped.
        final int[] mode = {GetItems.SEARCH_BY_TAG};

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.diag_search, null);
        alert.setTitle("Suchen");
        alert.setView(view);

        final LinearLayout optionContainer = (LinearLayout) view.findViewById(R.id.optionContainer);

        // Every child must carry a tag whose string parses as an integer, or parseInt throws when
        // it is tapped.
        for (int i = 0; i < optionContainer.getChildCount(); i++) {
            View child = optionContainer.getChildAt(i);
            child.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Walks every sibling on each tap so exactly one child is orange and the rest
                    // grey, matching the value held in mode.
                    for (int i = 0; i < optionContainer.getChildCount(); i++) {
                        View child = optionContainer.getChildAt(i);
                        if (child == v) {
                            mode[0] = Integer.parseInt(child.getTag().toString());
                            child.setBackgroundColor(ContextCompat.getColor(context, R.color.pro_orange));
                        } else {
                            child.setBackgroundColor(ContextCompat.getColor(context, R.color.pro_grey));
                        }
                    }
                }
            });
        }

        // The query is read from the text field only when the button is pressed; an empty string
        // is passed on unchanged.
        alert.setPositiveButton("Suchen", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String searchString = ((EditText) view.findViewById(R.id.et_search)).getText().toString();
                // Every mode other than tag search falls through to the user branch.
                if (mode[0] == GetItems.SEARCH_BY_TAG) {
                    // Suche im Feed
                    Intent i = new Intent(context, MainActivity.class);
                    i.putExtra("search", true);
                    i.putExtra("searchString", searchString);
                    i.putExtra("mode", mode[0]);
                    // Every feed search is shown in the main activity.
                    i.putExtra("type", GetItems.MAINACTIVITY);
                    // The intent aimed at MainActivity carries an action as well as the extras.
                    i.setAction("search");
                    context.startActivity(i);
                } else {
                    // Suche nach Benutzer
                    Intent intent = new Intent(context, ProfileActivity.class);
                    intent.putExtra("user", searchString);
                    context.startActivity(intent);

                }

            }
        });
        alert.setNegativeButton("Abbruch", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.dismiss();
            }

        });

        alert.setCancelable(true);


        alert.show();
    }

    /**
     * Must be called with a dialog not yet shown. The not-focusable flag keeps the dialog window
     * from taking focus as it appears, so the activity's full-screen state is not reset. The
     * activity's system UI visibility is then copied onto the dialog's decor view, and only after
     * that is the flag cleared so the dialog can take input again, for example typing into an
     * EditText. Reordering these steps lets showing the dialog bring the system bars back.
     */
    private static void showImmersiveDialog(Activity context, AlertDialog dialog) {
        // sorgt dafür dass die Dialoge bei kompletter Immersive angezeigt werden

        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        );
        dialog.show();
        dialog.getWindow().getDecorView().setSystemUiVisibility(
                context.getWindow().getDecorView().getSystemUiVisibility()
        );
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    // Wird zum Vorauslesen der Elemente benutzt
    public static void ShowPreloadDialog(final MainActivity context) {
        // With an empty list only an info dialog appears and no thread starts.
        if (context.elements.size() > 0) {
            final Button button;
            AlertDialog.Builder alert = new AlertDialog.Builder(context);


            // Hole View Elements
            final AsyncTask[] task = new AsyncTask[1];
            // The one-element task array holds the task currently running, so the cancel listener
            // can reach what the worker thread assigns later; it stays null until the first task
            // is stored.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View subView = inflater.inflate(R.layout.diag_preloading, null);
            alert.setTitle("Vorab-Download");
            alert.setView(subView);
            // Not cancelable, so only the cancel button closes it, and that button is what sets
            // the stop flag and cancels the running task.
            alert.setCancelable(false);
            // Cleared before the new thread starts, so a cancel from an earlier preload does not
            // stop this one at once.
            askedToCancel = false;

            final ProgressBar progressBar = (ProgressBar) subView.findViewById(R.id.progressbar);
            final ProgressBar subProgress = (ProgressBar) subView.findViewById(R.id.subProgress);
            final TextView status = (TextView) subView.findViewById(R.id.status);
            final TextView element = (TextView) subView.findViewById(R.id.element);

            status.setText("0 %");
            element.setText("0");

            alert.setNegativeButton("Abbruch", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    askedToCancel = true;
                    if (task[0] != null)
                        task[0].cancel(true);
                    dialog.dismiss();
                }

            });

            // The negative button only exists after show, so it is fetched here and passed to each
            // PreloadTask.
            final AlertDialog dialog = alert.show();
            button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

            // Download Thread
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {

                    if (context.elements.size() > 0) {

                        // Views may only be touched on the UI thread.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setMax(context.elements.size());
                                element.setText("0/" + context.elements.size());
                            }
                        });


                        // Lade alle Elemente

                        for (int i = 0; i < context.elements.size(); i++) {
                            // The loop bound is re-read on each pass. Elements run strictly one
                            // after another: each PreloadTask is started, stored in task so cancel
                            // can reach it, and waited on before the next begins. After a cancel
                            // the remaining iterations do nothing.
                            if (!askedToCancel) {

                                Log.i("PRELOADING", "LOADING ELEMENT " + i + "/" + context.elements.size());
                                final Element elem = context.elements.get(i);

                                PreloadTask preLoadTask = new PreloadTask(context, elem, element, status, progressBar, subProgress, button);
                                task[0] = preLoadTask;
                                try {
                                    AsyncTask result = preLoadTask.execute();
                                    // get() on a task cancelled by the button throws
                                    // CancellationException, which ends that element quietly; any
                                    // other failure is only printed and the loop moves on.
                                    result.get();
                                } catch (CancellationException e) {
                                    // Abbruch durch den Benutzer
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }


                    }
                }
            });
            // The loop runs on this separate thread because it blocks on each task with get(),
            // which would freeze the UI thread.
            t.start();

        } else {
            ShowDialog(context, "Es sind keine Elemente verf\u00fcgbar. Bitte erstelle die Vorschau neu.");
        }
    }


    /**
     * Offers login or close; on login the runnable is passed on to Methods.Login along with the
     * activity. Shown through showImmersiveDialog to keep the full-screen state.
     */
    public static void ShowNotLoggedInDialog(final Activity context, final Runnable runnable) {
        // Benutzer nicht eingeloggt. Soll dies jetzt getan werden?
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setMessage("Nicht eingeloggt.");

        alert.setPositiveButton("Login", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Methods.Login(context, runnable);
                dialog.dismiss();

            }

        });
        alert.setNeutralButton("Schlie\u00dfen", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.setCancelable(true);
        showImmersiveDialog(context, alert.create());


    }

    /**
     * Plain message dialog with one close button. The context must be an Activity; the work is
     * posted to the UI thread so worker threads can call it too.
     */
    public static void ShowDialog(final Context context, final String text) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);

                alert.setMessage(text);

                alert.setNeutralButton("Schlie\u00dfen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.setCancelable(true);
                showImmersiveDialog((Activity) context, alert.create());
            }
        });

    }


    /**
     * Shows a horizontal progress dialog, indeterminate until the upload task changes it, then
     * starts the upload; the task receives the dialog so it can update or close it. Cancel calls
     * task.cancel before dismissing.
     */
    public static void ShowUploadDialog(final UploadActivity context, final File filePath, final String sfwStatus, final String tags) {
        // Upload-Fortschrittstabelle mit Abbrechen-Button einblenden
        final ProgressDialog progress = new ProgressDialog(context);
        final Upload_Send task = new Upload_Send(context, filePath, progress, sfwStatus, tags);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View subView = inflater.inflate(R.layout.diag_preloading, null);


        progress.setTitle("Uploading...");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(true);
        // Reuses the preload layout as extra content under the progress bar.
        progress.setView(subView);
        progress.setMax(100);
        // Back presses and outside touches cannot hide the dialog while the upload runs; only the
        // cancel button closes it, and it cancels the task first.
        progress.setCancelable(false);

        progress.setButton(AlertDialog.BUTTON_NEGATIVE, "Abbruch", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                task.cancel();
                dialog.dismiss();
            }
        });

        // Shown before the upload starts so the dialog already exists whenever the task first
        // touches it.
        progress.show();

        task.uploadFileExecute();

    }


    /**
     * Text dialog for a new comment on the element; the text goes to PostComment with 0L before
     * the element id and with the view the pager currently shows.
     */
    public static void ShowRootCommentDialog(final SlideActivity context, final Element elem) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.diag_comment, null);
        final EditText et = (EditText) view.findViewById(R.id.input);

        et.setHint(R.string.write_comment);


        alert.setView(view);

        alert.setPositiveButton("Absenden", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String text = et.getText().toString();
                // The text is sent as typed; an empty field still starts a request.
                new PostComment(context, text, 0L, elem.id, SlideActivity.mViewPager.getCurrentView()).execute();
                dialog.dismiss();
            }
        });
        alert.setNegativeButton("Abbruch", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.setCancelable(true);


        showImmersiveDialog(context, alert.create());
    }

    /**
     * Drops a popup under rView listing the element's tags, each with plus and minus controls that
     * vote on it. A vote updates tag.vote, sends a VoteTag request and recolors the pair: orange
     * marks the active side, grey the other. When the stored loggedIn preference is false, the
     * vote is handed to the login prompt as a runnable instead of running at once.
     */
    public static void ShowTagDialog(final SlideActivity context, final Element elem, final View rView) {

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.diag_taglist, null);
        Log.w("", "");
        PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Not focusable while outside touches are allowed, so a touch outside the popup closes it.
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.tagbackground));

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        LinearLayout root = (LinearLayout) view.findViewById(R.id.tagRoot);
        final int grey = ContextCompat.getColor(context, R.color.pro_grey_text);
        final int orange = ContextCompat.getColor(context, R.color.pro_orange);

        // Loaded once per popup; its vote list seeds each tag's starting state further down.
        final User user = User.load(context);

        for (final Tag tag : elem.tags) {
            View subView = inflater.inflate(R.layout.slide_tag, null);

            TextView tv = (TextView) subView.findViewById(R.id.tag);

            final TextView plus = (TextView) subView.findViewById(R.id.plus);
            final TextView minus = (TextView) subView.findViewById(R.id.minus);

            plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Wrapped in a runnable so the same body can run at once or be passed on to
                    // the login prompt.
                    Runnable runner = new Runnable() {
                        public void run() {
                            // Example: UP becomes NEUTRAL, withdrawing the vote; NEUTRAL or DOWN
                            // becomes UP.
                            if (tag.vote == Vote.UP)
                                tag.vote = Vote.NEUTRAL;
                            else
                                tag.vote = Vote.UP;

                            // The request carries the new state, including NEUTRAL when a vote is
                            // withdrawn.
                            new VoteTag(context, tag.vote, tag.id).execute();

                            switch (tag.vote) {
                                case Vote.UP:
                                    plus.setTextColor(orange);
                                    minus.setTextColor(grey);
                                    break;
                                case Vote.DOWN:
                                    minus.setTextColor(orange);
                                    plus.setTextColor(grey);
                                    break;
                                case Vote.NEUTRAL:
                                    plus.setTextColor(grey);
                                    minus.setTextColor(grey);
                                    break;
                            }
                        }
                    };
                    if (prefs.getBoolean("loggedIn", false))
                        runner.run();
                    else
                        ShowNotLoggedInDialog(context, runner);
                }
            });

            minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Runnable runner = new Runnable() {
                        public void run() {
                            // Example: DOWN becomes NEUTRAL; NEUTRAL or UP becomes DOWN.
                            if (tag.vote == Vote.DOWN)
                                tag.vote = Vote.NEUTRAL;
                            else
                                tag.vote = Vote.DOWN;

                            new VoteTag(context, tag.vote, tag.id).execute();

                            switch (tag.vote) {
                                case Vote.UP:
                                    plus.setTextColor(orange);
                                    minus.setTextColor(grey);
                                    break;
                                case Vote.DOWN:
                                    minus.setTextColor(orange);
                                    plus.setTextColor(grey);
                                    break;
                                case Vote.NEUTRAL:
                                    plus.setTextColor(grey);
                                    minus.setTextColor(grey);
                                    break;

                            }
                        }
                    };
                    if (prefs.getBoolean("loggedIn", false))
                        runner.run();
                    else
                        ShowNotLoggedInDialog(context, runner);
                }
            });

            // Overwrites the tag's vote with the user's stored vote for the same id; with several
            // matches the last one wins, and with none the tag keeps its current value.
            for (Vote vote : user.voteList) {
                if (vote.id == tag.id)
                    tag.vote = vote.value;
            }

            // The initial coloring uses the same mapping as the click handlers; a value outside
            // the three cases leaves both controls in their layout colors.
            switch (tag.vote) {
                case Vote.UP:
                    plus.setTextColor(orange);
                    minus.setTextColor(grey);
                    break;
                case Vote.DOWN:
                    minus.setTextColor(orange);
                    plus.setTextColor(grey);
                    break;
                case Vote.NEUTRAL:
                    plus.setTextColor(grey);
                    minus.setTextColor(grey);
                    break;
            }


            tv.setText(tag.tag);
            root.addView(subView);
        }

        // The popup has not been laid out yet, so it is measured unconstrained to learn its
        // natural width for centering.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);


        Log.w("POPUP", "" + (rView.getMeasuredWidth() / 2 - (view.getMeasuredWidth() / 2)));

        // The x offset centers the popup under the anchor: an anchor 300 px wide and a popup 200
        // px wide give 150 - 100 = 50 px right of the anchor's left edge, and a popup wider than
        // the anchor gives a negative offset. rView's width comes from its last measure pass.
        popupWindow.showAsDropDown(rView, rView.getMeasuredWidth() / 2 - (view.getMeasuredWidth() / 2), 0);
    }


    /**
     * Uses the same input layout as the comment dialog but with a tag hint; the text goes to
     * PostTag along with the element and asyncTaskView.
     */
    public static void ShowAddTagDialog(final SlideActivity context, final Element elem, final AsyncTaskView asyncTaskView) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.diag_comment, null);
        final EditText et = (EditText) view.findViewById(R.id.input);

        et.setHint(R.string.newTag);

        alert.setView(view);

        alert.setPositiveButton("Absenden", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String text = et.getText().toString();
                new PostTag(context, text, elem, asyncTaskView).execute();

                dialog.dismiss();
            }
        });
        alert.setNegativeButton("Abbruch", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.setCancelable(true);
        showImmersiveDialog(context, alert.create());
    }

    /**
     * Shows a message with a checkbox and, once acknowledged, stores the checkbox state as a
     * boolean under the given preference key.
     */
    public static void ShowCheckboxDialog(final Context context, String message, final String setting) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.diag_checkbox, null);
        TextView content = (TextView) view.findViewById(R.id.content);
        content.setText(message);
        final CheckBox checkbox = (CheckBox) view.findViewById(R.id.hideNextTime);


        alert.setView(view);

        alert.setPositiveButton("Verstanden!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Writes the state whether checked or not, so an unchecked box stores false over
                // an earlier true; apply saves asynchronously.
                prefs.edit().putBoolean(setting, checkbox.isChecked()).apply();
                dialog.dismiss();
            }

        });

        // Not cancelable, so the button, which writes the preference, is the only way to close it.
        alert.setCancelable(false);


        alert.show();
    }

    /**
     * Offers three ways to share: the image URL as text, the post's web link as text, or the media
     * file itself.
     */
    public static void ShowShareDialog(final SlideActivity context, final Element elem) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setMessage(context.getString(R.string.share_type));

        alert.setPositiveButton("Bild", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The link travels in the text, and in the subject for apps that have one.
                intent.putExtra(Intent.EXTRA_SUBJECT, elem.image);
                intent.putExtra(Intent.EXTRA_TEXT, elem.image);
                context.startActivity(Intent.createChooser(intent, "Link zur Bilddatei teilen"));
                dialog.dismiss();
            }
        });

        alert.setNegativeButton("Posting", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "https://pr0gramm.com/top/" + elem.id);
                intent.putExtra(Intent.EXTRA_TEXT, "https://pr0gramm.com/top/" + elem.id);
                context.startActivity(Intent.createChooser(intent, "Link zum Post auf pr0gramm.com teilen"));
                dialog.dismiss();
            }
        });


        alert.setNeutralButton("Datei", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String type = null;
                try {

                    // The MIME type follows the element type: VIDEO maps to video/webm, GIF and
                    // JPG to image/jpeg, PNG to image/png; any other value leaves type null.
                    switch (elem.type) {
                        case Element.VIDEO:
                            type = "video/webm";
                            break;
                        case Element.GIF:
                            type = "image/jpeg";
                            break;
                        case Element.JPG:
                            type = "image/jpeg";
                            break;
                        case Element.PNG:
                            type = "image/png";
                            break;
                    }
                    // Reads the cached copy named id plus extension in the app's cache dir, the
                    // same name deleteFromPrivateStorage removes; a missing file throws here and
                    // ends in the error dialog.
                    InputStream in = new FileInputStream(context.getCacheDir().getPath() + "/" + elem.id + elem.extension);
                    // The cache dir is private to the app, so the file is copied to a folder on
                    // external storage that the receiving app can read through a file URI; mkdirs
                    // does nothing if the folder already exists.
                    new File(Environment.getExternalStorageDirectory() + "/pr0gramm/shared/").mkdirs();
                    OutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/pr0gramm/shared/" + elem.id + elem.extension);

                    byte[] buf = new byte[1024];
                    int len;
                    // Copies in 1024-byte chunks until read signals end of stream with -1.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.close();

                    File file = new File(Environment.getExternalStorageDirectory() + "/pr0gramm/shared/" + elem.id + elem.extension);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    intent.setType(type);
                    context.startActivity(Intent.createChooser(intent, "Bilddatei teilen"));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Uses the shared error dialog, so the user can send a report containing the
                    // trace.
                    ShowErrorDialog(context, e);
                }
                // Dismisses after both success and failure.
                dialog.dismiss();
            }
        });


        // Goes through showImmersiveDialog to keep the activity's full-screen state.
        showImmersiveDialog(context, alert.create());


    }
}
