/*
 * Stand-in for pl.droidsonroids.gif.GifImageView: the served library decodes in native Android code
 * that does not load outside a device. An ImageView that shows the GifDrawable stand-in.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    /**
     * Unlike the library, this stub does not turn a GIF given as src in XML into a GifDrawable.
     */
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
