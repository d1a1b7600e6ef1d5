/*
 * Robolectric tests of ImageViewer and its TouchImageView, with a CrFileServer over a temporary
 * folder acting as the store. ImageViewer is launched with a VIEW intent: a URI in the store's
 * scheme shows the stored image, and another scheme shows nothing. The pinch test feeds synthetic
 * two-finger MotionEvents straight to onTouchEvent and reads the zoom from the image matrix.
 */
package com.midadex.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.midadex.storage.free.R;
import com.midadex.stubs.CrFileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {

    @Rule
    public TemporaryFolder store = new TemporaryFolder();

    private CrFileServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh server over the temporary folder runs for each test and is closed after it.
        server = new CrFileServer(store.getRoot()).start();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    private static ImageViewer start(String uri) {
        return Robolectric.buildActivity(ImageViewer.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
    }

    @Test
    public void showsTheImageOfTheStoreAndClosesItOnBack() throws Exception {
        new File(store.getRoot(), "pictures").mkdir();
        // A 6 x 4 JPEG under pictures/ in the store, which the viewer's URI path names.
        ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "jpg", new File(store.getRoot(), "pictures/photo.jpg"));

        ImageViewer viewer = start("cryptiaedit.free.public.jpeg:///pictures/photo.jpg");

        assertEquals("Image Viewer : photo.jpg", viewer.getTitle().toString());
        TouchImageView view = viewer.findViewById(R.id.touchImageView);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(6, shown.getWidth());
        assertEquals(4, shown.getHeight());

        viewer.onBackPressed();
        // Back releases the shown bitmap and finishes the activity.
        assertNull(((BitmapDrawable) view.getDrawable()).getBitmap());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void opensNothingForAnotherScheme() throws Exception {
        store.newFile("photo.jpg");
        ImageViewer viewer = start("file:///photo.jpg");
        assertEquals(null, ((TouchImageView) viewer.findViewById(R.id.touchImageView)).getDrawable());
    }

    @Test
    public void pinchZoomStopsAtFourTimesTheFittedSize() {
        // No such file exists, so the test sets a bitmap itself and takes the fitted scale as its
        // baseline.
        ImageViewer viewer = start("cryptiaedit.free.public.jpeg:///none.jpg");
        TouchImageView view = viewer.findViewById(R.id.touchImageView);
        view.setImageBitmap(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        float fitted = scale(view);

        // Each pinch spreads the fingers fivefold, so the zoom reaches its limit; the assertion
        // expects that limit at four times the fitted scale, and a second pinch cannot pass it.
        pinch(view, 200, 1000);
        pinch(view, 200, 1000);
        assertEquals(4 * fitted, scale(view), 0.01f);

        // Shrinking fivefold from 4 asks for 0.8, which onScale clamps back to the fitted size.
        pinch(view, 1000, 200);
        assertEquals(fitted, scale(view), 0.01f);
    }

    private static float scale(TouchImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // The matrix holds only scale and translation here, so MSCALE_X is the image's current
        // scale.
        return values[Matrix.MSCALE_X];
    }

    // Two fingers, one on each side of the view's center, from one distance apart to another
    private static void pinch(TouchImageView view, float from, float to) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.onTouchEvent(event(down, MotionEvent.ACTION_DOWN, 1, x, y, from));
        // The second finger's index, 1, is shifted into the action bits, as Android encodes
        // pointer actions.
        view.onTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, from));
        for (int step = 1; step <= 10; step++) {
            // Ten moves step the spread evenly: from 200 to 1000, step 5 is 200 + 800 * 5 / 10 =
            // 600.
            view.onTouchEvent(event(down + step * 10, MotionEvent.ACTION_MOVE, 2, x, y, from + (to - from) * step / 10));
        }
        // The second finger lifts first and the first lifts last, ending the gesture as a real
        // pinch would.
        view.onTouchEvent(event(down + 110, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, to));
        view.onTouchEvent(event(down + 120, MotionEvent.ACTION_UP, 1, x, y, to));
    }

    private static MotionEvent event(long time, int action, int pointers, float x, float y, float distance) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits at x - distance / 2 and pointer 1 at x + distance / 2, so their span
            // equals distance and their focus stays at the center.
            coords[i].x = x + (i == 0 ? -distance : distance) / 2;
            coords[i].y = y;
        }
        return MotionEvent.obtain(time, time, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
