/*
 * Stand-in for pl.droidsonroids.gif.GifDrawable: the served library decodes in native Android code
 * that does not load outside a device. This Drawable shows the GIF's first frame (BitmapFactory),
 * reads the animation's duration from the file's frame delays, and keeps a playing position
 * (start, pause, seekTo) against the clock; it does not animate the frames.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends Drawable {

    private final Bitmap frame;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final int duration;
    private boolean playing = true;
    private int position = 0;
    private long startedAt = SystemClock.uptimeMillis();

    public GifDrawable(String filePath) throws IOException {
        frame = BitmapFactory.decodeFile(filePath);
        if (frame == null) {
            throw new IOException("Not a picture: " + filePath);
        }
        duration = readDuration(new File(filePath));
    }

    /**
     * Sums the delays of the file's graphic control extensions (hundredths of a second).
     */
    private static int readDuration(File file) throws IOException {
        byte[] b = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < b.length) {
                int n = in.read(b, read, b.length - read);
                if (n < 0) break;
                read += n;
            }
        } finally {
            in.close();
        }
        if (b.length < 13 || b[0] != 'G' || b[1] != 'I' || b[2] != 'F') {
            throw new IOException("Not a GIF: " + file);
        }
        int i = 13;
        if ((b[10] & 0x80) != 0) {
            i += 3 * (1 << ((b[10] & 7) + 1));
        }
        int total = 0;
        while (i < b.length && b[i] != 0x3B) {
            if (b[i] == 0x21) {
                if ((b[i + 1] & 0xFF) == 0xF9) {
                    total += ((b[i + 4] & 0xFF) | ((b[i + 5] & 0xFF) << 8)) * 10;
                }
                i = skipSubBlocks(b, i + 2);
            } else if (b[i] == 0x2C) {
                int packed = b[i + 9];
                i += 10;
                if ((packed & 0x80) != 0) {
                    i += 3 * (1 << ((packed & 7) + 1));
                }
                i = skipSubBlocks(b, i + 1);
            } else {
                break;
            }
        }
        return total;
    }

    private static int skipSubBlocks(byte[] b, int i) {
        while (i < b.length && b[i] != 0) {
            i += (b[i] & 0xFF) + 1;
        }
        return i + 1;
    }

    public void start() {
        if (!playing) {
            startedAt = SystemClock.uptimeMillis();
            playing = true;
        }
    }

    public void pause() {
        if (playing) {
            position = getCurrentPosition();
            playing = false;
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * A negative position is clamped to 0 here, whereas the library's seekTo throws
     * IllegalArgumentException for it.
     */
    public void seekTo(int milliseconds) {
        position = Math.max(0, Math.min(milliseconds, duration));
        startedAt = SystemClock.uptimeMillis();
    }

    public int getDuration() {
        return duration;
    }

    public int getCurrentPosition() {
        if (!playing || duration == 0) {
            return position;
        }
        return (int) ((position + SystemClock.uptimeMillis() - startedAt) % duration);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(frame, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return frame.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return frame.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
