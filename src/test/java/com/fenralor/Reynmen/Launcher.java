/*
 * Builds the Host before the activity so that mounted storage, the media decoder and the two
 * bindable services are already in place when the screen's lifecycle runs. Host.settle then runs
 * the app until it is quiet, and only after that is the view tree read. The printout walks the
 * decor view depth-first.
 */
package com.fenralor.Reynmen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app's screen named by -Dactivity (default Audio551456) as a phone would, lets it settle, prints its
 * view tree and, with -Dpng=FILE, writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Host host = new Host();
        String name = System.getProperty("activity", "Audio551456");
        // A bare simple name is taken as a class in the app's package, and a dotted name is used
        // as given: Audio551456 becomes com.fenralor.Reynmen.Audio551456.
        if (!name.contains(".")) {
            name = "com.fenralor.Reynmen." + name;
        }
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
        host.settle();
        View root = activity.getWindow().getDecorView();
        print(root, "");
        String png = System.getProperty("png");
        if (png != null && png.length() > 0) {
            // The bitmap takes the decor view's laid-out size after setup and settling. A zero
            // width or height would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(png);
            // The stream is closed even if compress throws.
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            System.out.println("screenshot: " + png);
        }
    }

    private static void print(View view, String indent) {
        // A view that is invisible or gone is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // getResourceEntryName throws a RuntimeException for an id it cannot name, such as a
            // generated one, and the raw number is printed instead.
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each level of depth adds two spaces of indent.
            for (int n = 0; n < group.getChildCount(); n++) {
                print(group.getChildAt(n), indent + "  ");
            }
        }
    }
}
