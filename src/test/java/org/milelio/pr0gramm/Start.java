package org.milelio.pr0gramm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.milelio.pr0gramm.activities.MainActivity;
import org.milelio.pr0gramm.app.Element;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start example (README): starts the stand-in site, launches the app as the launcher does,
 * waits for the frontpage, prints the title and the grid's item ids and writes
 * target/start.png. Left out of the normal test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity main = frontpage();
        // The grid shows the items once the repost check has answered; the thumbnails then load
        // while the main looper runs.
        waitFor(() -> main.grid.getCount() > 0);
        // The thumbnails get 1500 ms of wall-clock time. Nothing checks that they have all loaded,
        // so the screenshot may show some still empty.
        long until = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > until);

        StringBuilder ids = new StringBuilder();
        for (Element element : main.elements) ids.append(element.id).append(' ');
        System.out.println("Title: " + main.toolbar.getTitle());
        System.out.println("Items (" + main.elements.size() + "): " + ids.toString().trim());

        View root = main.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the window must already be laid out.
        // With w360dp-h640dp-xhdpi (2 px per dp), the screen is 720 x 1280 px.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
