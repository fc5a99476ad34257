/*
 * Tests BitmapLoader: loading a JPEG with scale and crop, rotation, overlay, view capture, saving
 * in the background, and the exact rules for scaling and cropping. Inputs are blank ARGB bitmaps,
 * or JPEGs that the jpeg helper writes to a single cache file, which each call overwrites. Saving
 * is checked through the callback's directory and name and through the bytes written to the
 * pictures folder.
 */
package ru.zennoto.abnormalweather.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.*;
import android.media.ExifInterface;
import android.os.*;
import android.view.View;
import java.io.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BitmapLoaderTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void loadsTransformsCapturesAndSaves() throws Exception {
        Bitmap photo = blank(400, 200);
        // A 400x200 photo scaled and cropped into a 100x100 target comes out exactly 100x100.
        assertSize(100, 100, new BitmapLoader(ctx, 100, 100).setScaleEnabled(true).setCropEnabled(true).load(jpeg(photo)));
        assertSize(200, 400, BitmapLoader.rotate(photo, 90));
        // The overlay takes the larger width and the larger height of the two: 100 and 80.
        assertSize(100, 80, BitmapLoader.overlay(blank(100, 50), blank(40, 80)));
        View view = new View(ctx);
        // layout sets the view's size to 30x20 without a measure pass.
        view.layout(0, 0, 30, 20);
        assertSize(30, 20, BitmapLoader.captureView(view));

        String[] saved = {null};
        // Background work runs inline; idling the main looper then delivers onPostExecute.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The callback stores dir + name, so matching the file path needs the directory to end
        // with a separator.
        new BitmapLoader.SaveBitmapTask(ctx, (dir, name) -> saved[0] = dir + name).execute(new Bitmap[] {photo});
        shadowOf(Looper.getMainLooper()).idle();
        File file = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "weatherPhoto.jpg");
        assertEquals(file.getPath(), saved[0]);
        byte[] head = java.nio.file.Files.readAllBytes(file.toPath());
        // The first two bytes must be the JPEG start marker 0xFF 0xD8; masking with 0xFF undoes
        // Java's signed bytes.
        assertEquals(0xFFD8, (head[0] & 0xFF) << 8 | head[1] & 0xFF);
        assertSize(400, 200, BitmapFactory.decodeFile(file.getPath()));

        assertTrue(file.delete() && file.mkdir()); // the photo's name is taken, so the write fails
        // saved[0] still holds the earlier path, so the null check passes only if the callback
        // runs again with a null directory.
        new BitmapLoader.SaveBitmapTask(ctx, (dir, name) -> saved[0] = dir).execute(new Bitmap[] {photo});
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("a failed save is not reported as saved", saved[0]);
    }

    @Test
    public void scalesToFitWithoutEnlargingThenCropsTheCentre() {
        BitmapLoader scale = new BitmapLoader(ctx, 600, 600).setScaleEnabled(true);
        // Scaling sets the shorter side to the target: 2000x1000 times 0.6 gives 1200x600.
        assertSize(1200, 600, scale.applyTransforms(blank(2000, 1000)));
        assertSize(600, 1200, scale.applyTransforms(blank(1000, 2000)));
        Bitmap under = blank(1000, 500);
        // 1000x500 has its shorter side below 600, so it is not enlarged and the same instance
        // comes back.
        assertSame(under, scale.applyTransforms(under));

        int[] colors = new int[120 * 100];
        // A 60x60 blue square in the centre of a 120x100 image: columns 30 to 89 and rows 20 to
        // 79, with transparent pixels around it.
        for (int i = 0; i < colors.length; i++)
            colors[i] = Math.abs(i % 120 - 59.5) < 30 && Math.abs(i / 120 - 49.5) < 30 ? Color.BLUE : 0;
        BitmapLoader crop = new BitmapLoader(ctx, 60, 60).setCropEnabled(true);
        Bitmap centre = crop.applyTransforms(Bitmap.createBitmap(colors, 120, 100, Bitmap.Config.ARGB_8888));
        assertSize(60, 60, centre);
        // Blue corners prove the 60x60 crop took exactly the centre square.
        assertEquals(Color.BLUE, centre.getPixel(0, 0));
        assertEquals(Color.BLUE, centre.getPixel(59, 59));
        // A side already under the target (40) is kept, and only the width is cut to 60.
        assertSize(60, 40, crop.applyTransforms(blank(100, 40)));
        Bitmap small = blank(50, 50);
        assertSame(small, crop.applyTransforms(small));
    }

    @Test
    public void exifOrientationInDegrees() throws Exception {
        String path = jpeg(blank(20, 10));
        // A JPEG freshly written by compress has no orientation tag, which reads as 0.
        assertEquals(0, BitmapLoader.readExifOrientation(new ExifInterface(path)));
        // Pairs of EXIF orientation value and expected degrees; 1 is the upright value.
        for (int[] c : new int[][] {{6, 90}, {3, 180}, {8, 270}, {1, 0}}) {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(c[0]));
            exif.saveAttributes();
            assertEquals("orientation " + c[0], c[1], BitmapLoader.readExifOrientation(new ExifInterface(path)));
        }
    }

    static Bitmap blank(int w, int h) {
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    static void assertSize(int w, int h, Bitmap b) {
        assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
    }

    String jpeg(Bitmap b) throws IOException {
        File f = new File(ctx.getCacheDir(), "in.jpg");
        try (OutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getPath();
    }
}
