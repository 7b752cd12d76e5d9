/*
 * A TextureView that plays one video file through a MediaPlayer once its surface exists, and
 * drives a media controller layout (play/pause, skip buttons, seek bar and time label) from that
 * player. init must be called first: it finds the controller views and registers a surface
 * listener that creates and prepares the player, wires the controls, fits the view to the video's
 * aspect ratio and shows the first frame paused. start and pause toggle playback and start or stop
 * a background thread that posts position updates to the UI thread every 100 ms. When the surface
 * is destroyed the player is released and mp reset to null.
 */
package org.milelio.pr0gramm.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

import org.milelio.pr0gramm.R;
import org.milelio.pr0gramm.app.DialogParser;

public class VideoTextureView extends TextureView {

    /**
     * Null until the surface becomes available and again after it is destroyed; start and pause
     * dereference it without a check, so they may only be called while it exists.
     */
    public MediaPlayer mp;
    private ImageView play_pause;
    private SeekBar progress;

    private TextView time;
    /**
     * Shared between the UI thread and the report thread; clearing it ends the report loop at its
     * next check.
     */
    private boolean continueloop = false;

    public VideoTextureView(Context context) {
        super(context);


    }

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }


    /**
     * Each call starts a new thread that loops while continueloop is set, posting a label and seek
     * bar update to the UI thread and then sleeping. The null check inside the posted runnable
     * covers the player being released between posting and running.
     */
    private void startReportThread(final Activity context, final TextView textView, final ProgressBar progressBar) {
        continueloop = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (continueloop) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mp != null) {
                                // formatElapsedTime takes seconds, so millisecond positions are
                                // divided by 1000, e.g. 75500 ms becomes 75 and shows as 01:15.
                                textView.setText(DateUtils.formatElapsedTime(mp.getCurrentPosition() / 1000)
                                        + " / " + DateUtils.formatElapsedTime(mp.getDuration() / 1000));
                                // The seek bar's max was set to the duration in milliseconds, so
                                // the position in milliseconds maps onto it directly.
                                progressBar.setProgress(mp.getCurrentPosition());
                            }
                        }
                    });

                    try {
                        // An interrupted sleep is ignored; the loop then exits only through the
                        // flag.
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }).start();
    }

    /**
     * Does not join the thread; it stops after finishing its current iteration.
     */
    private void stopReportThread() {
        continueloop = false;
    }

    /**
     * The given view must contain the mediacontroller layout and its child ids. The player is
     * created only when the surface becomes available, which can happen after this method returns.
     */
    public void init(View view, final String filePath) {
        final LinearLayout mc_view = (LinearLayout) view.findViewById(R.id.mediacontroller);
        play_pause = (ImageView) mc_view.findViewById(R.id.play_pause);
        final ImageView ff = (ImageView) mc_view.findViewById(R.id.ff);
        final ImageView rew = (ImageView) mc_view.findViewById(R.id.rew);
        progress = (SeekBar) mc_view.findViewById(R.id.progress);
        time = (TextView) mc_view.findViewById(R.id.timeLabel);

        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                Surface s = new Surface(surface);
                try {
                    mp = new MediaPlayer();
                    mp.setScreenOnWhilePlaying(true);
                    mp.setDataSource(filePath);
                    mp.setSurface(s);
                    // Preparation runs asynchronously; everything that needs a prepared player,
                    // including the control listeners, is set up in onPrepared.
                    mp.prepareAsync();
                    mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(final MediaPlayer mp) {
                            // With looping on, playback restarts at the end instead of completing.
                            mp.setLooping(true);

                            play_pause.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mp.isPlaying()) {
                                        pause();
                                    } else {
                                        start();
                                    }
                                }
                            });
                            ff.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Skips a tenth of the duration: for a 60000 ms video, ff
                                    // seeks 6000 ms ahead of the current position.
                                    int skip_ms = mp.getDuration() / 10;
                                    mp.seekTo(mp.getCurrentPosition() + skip_ms);
                                }
                            });
                            rew.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int skip_ms = mp.getDuration() / 10;
                                    mp.seekTo(mp.getCurrentPosition() - skip_ms);
                                }
                            });
                            progress.setMax(mp.getDuration());
                            progress.setProgress(mp.getCurrentPosition());
                            progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    // The report thread's setProgress calls also fire this
                                    // callback, so only user drags seek; otherwise every update
                                    // would seek to where playback already is.
                                    if (fromUser) {
                                        if (mp.isPlaying()) {
                                            mp.pause();
                                            play_pause.setImageResource(R.drawable.ic_media_play);
                                        }
                                        mp.seekTo(progress);
                                    }
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                }
                            });
                            // Sets the label once so it shows the times before any report thread
                            // runs.
                            time.setText(DateUtils.formatElapsedTime(mp.getCurrentPosition() / 1000) + " / " + DateUtils.formatElapsedTime(mp.getDuration() / 1000));

                            Log.w("THUMBNAIL", "Scaling video");
                            scaleVideoToView(VideoTextureView.this, mp);

                            // start briefly so the first frame is rendered, then pause
                            mp.start();
                            // Playing for 10 ms renders a first frame, so the view does not stay
                            // blank before the user presses play.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mp.pause();
                                }
                            }, 10);

                            // Each touch toggles the controller's visibility; returning false
                            // leaves the event unconsumed.
                            setOnTouchListener(new OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (mc_view.getVisibility() == View.VISIBLE) {
                                        mc_view.setVisibility(View.GONE);
                                    } else {
                                        mc_view.setVisibility(View.VISIBLE);
                                    }
                                    return false;
                                }
                            });


                            // Fades the view in from fully transparent once the video is ready.
                            setAlpha(0f);
                            VideoTextureView.this.animate().alpha(1f);
                        }
                    });
                } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                    e.printStackTrace();
                    DialogParser.ShowErrorDialog(getContext(), e);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
                                                    int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The report thread is stopped before the player is released. Returning false
                // means TextureView does not release the texture itself, which is why it is
                // released here.
                surface.release();
                stopReportThread();
                mp.release();
                mp = null;
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    /**
     * Scales the video to fill the view's shorter side while keeping its aspect ratio. Portrait:
     * view 1080x1920 with video 640x360 gives ratio 1.6875, so the size is 1080x607. Landscape:
     * view 1920x1080 with video 640x480 gives ratio 2.25, so the size is 1440x1080.
     */
    private void scaleVideoToView(final TextureView video, MediaPlayer mp) {

        int vH = mp.getVideoHeight();
        int vW = mp.getVideoWidth();
        int lH;
        int lW;
        final int finalVH;
        final int finalVW;
        if (video.getHeight() > video.getWidth()) {
            // portrait
            lW = video.getWidth();
            float ratioW = lW / (float) vW;
            vW = lW;
            vH = (int) (vH * ratioW);
            finalVH = vH;
            finalVW = vW;
        } else {
            // landscape
            lH = video.getHeight();
            float ratioH = lH / (float) vH;
            vH = lH;
            vW = (int) (vW * ratioH);
            finalVH = vH;
            finalVW = vW;
        }
        // Posting applies the new size on the view's UI queue; the RelativeLayout params centre
        // the view within its parent.
        video.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(finalVW, finalVH);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                video.setLayoutParams(params);
            }
        });
    }

    public void start() {
        mp.start();
        play_pause.setImageResource(R.drawable.ic_media_pause);
        // Casts the context to Activity, so this view must be created with an Activity context.
        startReportThread((Activity) getContext(), time, progress);
    }

    public void pause() {
        mp.pause();
        play_pause.setImageResource(R.drawable.ic_media_play);
        // The player keeps its position, so a later start resumes from here.
        stopReportThread();
    }
}
