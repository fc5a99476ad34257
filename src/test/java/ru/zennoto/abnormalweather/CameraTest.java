/*
 * Tests the camera page and the photo preview under Robolectric with native graphics, so bitmaps
 * are really encoded and decoded. A FakeStore decides whether the pro purchase is owned. The
 * unpaid case checks the upgrade offer, and the paid cases check the temperature overlay, the
 * shutter and the camera permission path. The last test drives the preview's share, save and
 * retake actions on a JPEG written to the app's pictures directory.
 */
package ru.zennoto.abnormalweather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zennoto.abnormalweather.MainActivityTest.launch;
import static ru.zennoto.abnormalweather.MainActivityTest.storeCity;
import static ru.zennoto.abnormalweather.MainActivityTest.text;
import static ru.zennoto.abnormalweather.SettingsFragmentTest.loaded;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest extends AppTestBase {

    /**
     * A blank ARGB bitmap compressed at quality 90 gives a real JPEG of the requested size, used
     * both as the camera's picture and as the preview's file.
     */
    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void unpaidCameraAsksForPro() {
        // Created before launch so the billing binding is registered when the activity's billing
        // client binds; the store answers unpaid.
        FakeStore store = new FakeStore();
        ActivityMain main = loaded("Москва");
        View page = SettingsFragmentTest.page(main, CameraFragment.class).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.ask_pro).getVisibility());
        assertEquals(app().getString(R.string.description_with_price) + " 99 ₽", text(main, R.id.price));
        assertFalse(page.findViewById(R.id.camera_button_take_photo).isClickable());
        page.findViewById(R.id.ask_pro_get_button).performClick();
        // The fake records the product argument of getBuyIntent, so the first request must name
        // pro_version; it answers response code 1, so no purchase follows.
        assertEquals("pro_version", store.purchasesAsked.get(0));
    }

    @Test
    public void paidCameraStampsTheForecastOnThePhoto() throws Exception {
        // Only paid is set; the store object is not kept because this test asks for no purchase.
        new FakeStore().paid = true;
        ActivityMain main = loaded("Москва");
        CameraFragment camera = SettingsFragmentTest.page(main, CameraFragment.class);
        View page = camera.getView();
        // The ask-pro panel hides only once the owned purchase has been read after launch, so the
        // test waits instead of asserting at once.
        waitFor(() -> page.findViewById(R.id.ask_pro).getVisibility() == View.INVISIBLE);
        // +5° is the first Москва entry as formatted by the loader, the same value
        // MainActivityTest reads on the weather page.
        assertEquals("+5°", text(main, R.id.camera_temp_text));
        assertTrue(page.findViewById(R.id.camera_button_take_photo).performClick());
        // Called directly with a 480 by 640 JPEG and an opened camera, taking the place of the
        // device's callback; the fragment is then expected to start the preview.
        camera.onPictureTaken(jpeg(480, 640), Camera.open()); // the device hands over its picture
        // peek leaves the intent queued, so the next line can still take it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityPhotoPreview.class.getName(), preview.getComponent().getClassName());
        // The file is opened at the path extra joined directly to the name extra, so the path has
        // to end with a separator.
        Bitmap photo = BitmapFactory.decodeStream(new FileInputStream(preview.getStringExtra("path") + preview.getStringExtra("name")));
        View overlay = page.findViewById(R.id.camera_text);
        // The saved photo must match the overlay view's size, not the 480 by 640 input.
        assertEquals(overlay.getWidth(), photo.getWidth());
        assertEquals(overlay.getHeight(), photo.getHeight());
    }

    @Test
    public void paidCameraWithoutThePermissionKeepsTheShutterOff() {
        new FakeStore().paid = true;
        // CAMERA was granted in setUpDevice, so it is denied again here, and the explicit result
        // with request code 123 reports the denial to the activity.
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        storeCity("Москва");
        ActivityMain main = launch();
        main.onRequestPermissionsResult(123, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // Waits for the forecast so the activity's first load is done before the camera page is
        // checked.
        waitFor(() -> App.forecasts != null);
        View page = SettingsFragmentTest.page(main, CameraFragment.class).getView();
        waitFor(() -> page.findViewById(R.id.ask_pro).getVisibility() == View.INVISIBLE);
        assertFalse("no camera to take the picture", page.findViewById(R.id.camera_button_take_photo).isClickable());
    }

    @Test
    public void photoPreviewSharesSavesAndRetakes() throws Exception {
        // The file is written where the preview's path and name extras will point.
        File dir = app().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        byte[] photo = jpeg(60, 80);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "weatherPhoto.jpg"))) {
            out.write(photo);
        }
        ActivityPhotoPreview preview = Robolectric.buildActivity(ActivityPhotoPreview.class,
                new Intent(app(), ActivityPhotoPreview.class).putExtra("path", dir.getPath() + "/")
                        .putExtra("name", "weatherPhoto.jpg")).setup().get();
        View toolbar = preview.findViewById(R.id.preview_toolbar);
        // Each tap on the photo toggles the toolbar: hidden after the first, shown again after the
        // second.
        preview.findViewById(R.id.photo_preview).performClick();
        assertEquals(View.INVISIBLE, toolbar.getVisibility());
        preview.findViewById(R.id.photo_preview).performClick();
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        // With the target package not installed, the share shows a toast; after installing a
        // PackageInfo with that package name, the same tap starts an ACTION_SEND aimed at it.
        preview.findViewById(R.id.menu_vk).performClick();
        assertEquals(app().getString(R.string.official_client_not_setup), ShadowToast.getTextOfLatestToast());
        PackageInfo vk = new PackageInfo();
        vk.packageName = "com.vkontakte.android";
        shadowOf(app().getPackageManager()).installPackage(vk);
        preview.findViewById(R.id.menu_vk).performClick();
        Intent share = shadowOf(preview).getNextStartedActivity();
        assertEquals("com.vkontakte.android", share.getPackage());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("weatherPhoto.jpg"));
        preview.findViewById(R.id.menu_other).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(preview).getNextStartedActivity().getAction());

        preview.findViewById(R.id.text_button_save_in_gallery).performClick();
        preview.onRequestPermissionsResult(124, new String[0], new int[0]); // the prompt was interrupted
        // After the click and the empty result, the last permission requested must be
        // WRITE_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(preview).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only after the grant and a matching result with request code 124 is the file expected in
        // the DCIM folder.
        preview.onRequestPermissionsResult(124, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Ненормальная_погода").listFiles();
        // Byte equality means the photo is copied as it is, not re-encoded.
        assertArrayEquals(photo, Files.readAllBytes(saved[0].toPath()));

        // Retake only has to finish the preview activity.
        preview.findViewById(R.id.text_button_retake).performClick();
        assertTrue(preview.isFinishing());
    }
}
