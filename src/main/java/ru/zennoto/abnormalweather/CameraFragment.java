/*
 * Shows a live camera preview with the first forecast's temperature, phrases and icon laid over
 * it, and turns a shot into one combined image. A shutter press calls takePicture, and
 * onPictureTaken then swaps in a progress page and passes the JPEG bytes to PhotoSaver. PhotoSaver
 * writes the bytes to the pictures folder, loads and crops them to the overlay's size, rotates
 * them by their EXIF value and hands the combined bitmap to BitmapLoader.SaveBitmapTask, whose
 * onSaved opens the preview activity. The camera is opened in onResume, set up in surfaceCreated
 * and released in onPause.
 */
package ru.zennoto.abnormalweather;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.github.pwittchen.weathericonview.WeatherIconView;
import com.google.android.gms.e.e;
import ru.zennoto.abnormalweather.utils.BitmapLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraFragment extends Fragment
        implements Camera.PictureCallback, SurfaceHolder.Callback, View.OnClickListener,
        BitmapLoader.SaveBitmapTask.OnSavedListener {

    private ImageButton takePhotoButton;
    private SurfaceView surfaceView;
    /**
     * Opened in onResume only when the camera permission is granted, and released in onPause;
     * surfaceCreated, onClick and onPictureTaken use it.
     */
    private Camera camera;
    /**
     * cameraText's size sets the crop size of the photo, and a capture of it is laid over the
     * photo; askProView is shown while no pro purchase is known.
     */
    private View cameraText, askProView;
    /**
     * Created in initBilling before the first updateProState call, fed activity results in
     * onActivityResult and released in onDestroy.
     */
    BillingProcessor billingProcessor;
    /**
     * Set by the pro button; the next updateProState call, for example from onResume or a billing
     * callback, starts the purchase again and clears it.
     */
    private boolean purchaseRequested = false;
    private Button askProButton;
    private TextView priceText;
    /**
     * Must be assigned before initViews runs, because initViews uses it at once.
     */
    private com.google.firebase.c.a remoteConfig;
    private com.google.android.gms.b.f tracker;

    public CameraFragment() {
        // Required empty public constructor
    }

    public static CameraFragment newInstance() {
        return new CameraFragment();
    }

    /**
     * Binds the shutter, the pro button, the overlay views and the price label, then fills the
     * overlay from App.forecasts; that list must hold at least one forecast with at least two
     * phrases, or the get(0) and get(1) calls throw.
     */
    private void initViews(View rootView) {

        takePhotoButton = rootView.findViewById(R.id.camera_button_take_photo);
        takePhotoButton.setVisibility(View.VISIBLE);
        // The shutter starts locked; onResume, updateProState and PhotoSaver decide when it may be
        // pressed.
        takePhotoButton.setClickable(false);
        takePhotoButton.setOnClickListener(this);


        askProButton = rootView.findViewById(R.id.ask_pro_get_button);
        askProButton.setOnClickListener(this);

        cameraText = rootView.findViewById(R.id.camera_text);

        askProView = rootView.findViewById(R.id.ask_pro);

        TextView textViewCameraTemperature = rootView.findViewById(R.id.camera_temp_text);
        TextView textViewCameraPhrase = rootView.findViewById(R.id.camera_phrase_text);
        TextView textViewCameraSecondPhrase = rootView.findViewById(R.id.camera_second_phrase_text);

        priceText = rootView.findViewById(R.id.price);

        // The price label is set only inside this callback, so it stays empty until the callback
        // runs; remoteConfig.b() runs only on the success branch, but the "price" value is read
        // and shown on both branches.
        remoteConfig.a(20L).a(new com.google.android.gms.e.a<Void>() {
            @Override
            public void a(e<Void> task) {
                if (task.a()) {
                    Log.d("Main", "Fetch Succeeded");
                    remoteConfig.b();
                } else {
                    Log.d("Main", "Fetch failed");
                }
                Log.w("price", remoteConfig.a("price"));
                priceText.setText(String.format("%s %s", CameraFragment.this.getString(R.string.description_with_price), remoteConfig.a("price")));
            }
        });

        // Clicks on the temperature go to onClick, which acts only on the shutter and the pro
        // button.
        textViewCameraTemperature.setOnClickListener(this);

        Typeface roboto = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto.ttf");
        textViewCameraSecondPhrase.setTypeface(roboto);
        textViewCameraPhrase.setTypeface(roboto);
        textViewCameraTemperature.setTypeface(roboto);

        // All overlay text and the icon come from the first forecast only.
        textViewCameraTemperature.setText(App.forecasts.get(0).getTemperature());
        textViewCameraPhrase.setText(App.forecasts.get(0).getPhrases().get(0));
        textViewCameraSecondPhrase.setText(App.forecasts.get(0).getPhrases().get(1));

        WeatherIconView iconView = rootView.findViewById(R.id.camera_weather_icon);

        iconView.setIconResource(App.forecasts.get(0).getIcon());
    }

    /**
     * Builds an event with the category first and the event name second, then hands it to tracker;
     * it is used after a shot and after a press on the pro button.
     */
    private void trackEvent(String eventName, String category) {
        tracker.a(new com.google.android.gms.b.d.a()
                .a(category)
                .b(eventName)
                .a());
    }

    /**
     * The order matters: remoteConfig and tracker are needed by initViews, and billingProcessor
     * must exist before updateProState reads it. Without the camera permission no surface callback
     * is installed, so surfaceCreated never runs and no preview is set up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_camera, container, false);
        surfaceView = rootView.findViewById(R.id.surfaceView);

        remoteConfig = com.google.firebase.c.a.a();

        remoteConfig.a(R.xml.remote_config_default_xml);

        tracker = ((App)getActivity().getApplication()).getTracker();

        initViews(rootView);

        initBilling();

        updateProState();

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED) {
            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            SurfaceHolder holder = surfaceView.getHolder();
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        return rootView;
    }

    /**
     * Continuous video focus is chosen only when the camera lists it, otherwise the current mode
     * stays; the change applies only once surfaceCreated passes these parameters to
     * camera.setParameters.
     */
    @SuppressWarnings("deprecation")
    private void setContinuousFocus(Camera.Parameters parameters) {
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
    }

    /**
     * The billing processor gets every result first, and only results that it does not handle
     * reach the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Each shot overwrites the same file name, so only the latest photo is kept on disk.
     */
    class PhotoSaver extends AsyncTask<byte[], Void, Void> {

        /**
         * Resolved when the task object is built, so getContext() must be non-null at that moment.
         */
        private String photoDirectory = getContext()
                .getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath() + "/";
        private String fileName = "weatherPhoto.jpg";

        @Override
        protected Void doInBackground(byte[]... jpeg) {
            // A failed mkdirs is not checked; the open below then throws, and the catch path
            // deletes the file and lets onPostExecute fail its read.
            File dirFile = new File(photoDirectory);

            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }

            // Try-with-resources closes the stream before the catch block runs, so the delete acts
            // on a closed file.
            try (FileOutputStream outStream = new FileOutputStream(photoDirectory + fileName)) {
                outStream.write(jpeg[0]);
            } catch (IOException e) {
                e.printStackTrace();
                // A partial photo is removed, so onPostExecute fails to read it and closes the
                // progress page.
                new File(photoDirectory + fileName).delete();
            }
            return null;
        }

        /**
         * Runs on the main thread, which is why the view sizes and getContext() are read here
         * rather than in doInBackground.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                int exifOrientation = BitmapLoader.readExifOrientation(
                        new ExifInterface(photoDirectory + fileName));

                Bitmap source;

                // For a positive EXIF value the overlay's height and width are passed in swapped
                // order: a 1080x1920 overlay gives (1920, 1080) instead of (1080, 1920). The same
                // value later goes to rotate.
                if (exifOrientation > 0) {
                    source = new BitmapLoader(getContext(), cameraText.getHeight(),
                            cameraText.getWidth())
                            .setCropEnabled(true).setScaleEnabled(true)
                            .load(photoDirectory + fileName);
                } else {
                    source = new BitmapLoader(getContext(), cameraText.getWidth(), cameraText.getHeight())
                            .setCropEnabled(true).setScaleEnabled(true)
                            .load(photoDirectory + fileName);
                }
                BitmapLoader.SaveBitmapTask bitmapTask = new BitmapLoader.SaveBitmapTask(getContext(), CameraFragment.this);
                // The bitmap captured from the text view is passed as the first argument to
                // overlay and the rotated photo as the second.
                bitmapTask.execute(new Bitmap[]{BitmapLoader.overlay(BitmapLoader.captureView(cameraText),
                        BitmapLoader.rotate(source, exifOrientation))});

            } catch (IOException e) {
                e.printStackTrace();
                // No save follows, so the progress page is closed here.
                getFragmentManager().popBackStack();
            }
            // Runs after both the success and the failure path, and before the save finishes, so
            // the shutter comes back even after a read error.
            takePhotoButton.setVisibility(View.VISIBLE);
            takePhotoButton.setClickable(true);
        }
    }

    @Override
    public void onSaved(String file, String name) {
        // A failed save hands no path; the camera page then comes back without a preview.
        if (file != null) startActivity(new Intent(getContext(), ActivityPhotoPreview.class).putExtra("path", file)
                .putExtra("name", name));
        // Pops the progress page pushed by onPictureTaken, whether or not a path came back.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onClick(View v) {
        if (v == takePhotoButton) {
            // Locked first so that a second press cannot start another capture while one is in
            // progress; PhotoSaver unlocks it.
            takePhotoButton.setClickable(false);
            // Only the fourth callback, the JPEG one, is given, so onPictureTaken receives
            // compressed bytes; the shutter, raw and postview callbacks are null.
            camera.takePicture(null, null, null, this);

            trackEvent("take", "camera");
        }
        if (v.getId() == R.id.ask_pro_get_button) {
            // Kept true so that a later updateProState call asks for the purchase again.
            purchaseRequested = true;
            billingProcessor.purchase(getActivity(), "pro_version");
            trackEvent("button", "camera");
        }
    }

    /**
     * Hides the shutter, puts ProgressFragment over the preview container with a back-stack entry
     * that onSaved or the read-failure path pops, and saves in the background. startPreview is
     * needed because the platform stops the preview after a picture is taken.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        takePhotoButton.setVisibility(View.INVISIBLE);
        getFragmentManager().beginTransaction().replace(R.id.preview_camera, ProgressFragment.newInstance()).addToBackStack(null).commit();
        new PhotoSaver().execute(data);
        this.camera.startPreview();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();
        Log.i("Camera fragment:  ", "on resume");

        if (takePhotoButton != null) {
            // Unlocked here first; updateProState at the end locks it again when no pro purchase
            // is known.
            takePhotoButton.setClickable(true);
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED) {
            // Camera.open() with no argument opens the first back-facing camera and returns null
            // if the device has none.
            camera = Camera.open();
        }

        updateProState();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("Camera fragment:  ", "on pause");
        if (camera != null) {
            // The preview callback is cleared and the preview is stopped before release, so no
            // frame arrives on a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
        }
    }

    @Override
    public void onDestroy() {
        if (billingProcessor != null) {
            // Released before super.onDestroy() so that the processor lets go of its service while
            // the context still exists.
            billingProcessor.release();
        }
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // On failure the fragment is dismissed and the camera is not set up.
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
            getFragmentManager().beginTransaction().remove(this).commit();
            return;
        }
        // The preview is turned by a fixed 90 degrees whatever the display rotation is, unlike the
        // JPEG rotation that setCameraRotation works out.
        camera.setDisplayOrientation(90);
        Camera.Parameters parameters = camera.getParameters();
        // resizePreview changes only the view's layout, not the camera parameters.
        resizePreview();
        // All three helpers change the same parameters object, which is applied once below, before
        // the preview starts.
        setCameraRotation(parameters);
        setPictureSize(parameters);
        setContinuousFocus(parameters);
        camera.setParameters(parameters);
        camera.startPreview();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width,
                               final int height) {
        //nothing
    }

    /**
     * Nothing is released here; onPause releases the camera.
     */
    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        //nothing
    }

    /**
     * Sets the rotation recorded for JPEG output to camera 0's mounting angle minus the display
     * rotation. For example, a sensor at 90 with the display at ROTATION_90 gives (90 - 90 + 360)
     * % 360 = 0, and at ROTATION_0 it gives 90. Adding 360 keeps the value non-negative before the
     * modulo.
     */
    private void setCameraRotation(Camera.Parameters camParams) {

        android.hardware.Camera.CameraInfo info;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        int degrees = 0;
        info = new android.hardware.Camera.CameraInfo();

        Camera.getCameraInfo(0, info);
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            // Any other rotation value keeps degrees at 0.
            default:
        }
        int result = (info.orientation - degrees + 360) % 360;
        camParams.setRotation(result);
    }

    /**
     * Picks the supported size with the greatest width, and height is not compared. Only a
     * strictly wider size replaces the current pick, so on a tie the earlier one wins: from
     * 640x480, 4000x3000, 4000x2250 the result is 4000x3000. The list must be non-empty.
     */
    private void setPictureSize(Camera.Parameters parameters) {
        List<Camera.Size> sizesList;
        Camera.Size maxSize;
        sizesList = parameters.getSupportedPictureSizes();
        maxSize = sizesList.get(0);

        for (Camera.Size size : sizesList) {
            if (size.width > maxSize.width) {
                maxSize = size;
            }
        }
        parameters.setPictureSize(maxSize.width, maxSize.height);
    }

    /**
     * Sizes the SurfaceView to the display metrics minus 5 pixels on each side; a 1080x1920
     * display gives 1075x1915.
     */
    private void resizePreview() {
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        WindowManager wind = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wind.getDefaultDisplay();
        DisplayMetrics disp = new DisplayMetrics();
        display.getMetrics(disp);
        params.height = disp.heightPixels - 5;
        params.width = disp.widthPixels - 5;
        surfaceView.setLayoutParams(params);
    }

    private void initBilling() {
        billingProcessor = new BillingProcessor(getContext(), getString(R.string.license),
                new BillingProcessor.IBillingHandler() {
                    @Override
                    public void onProductPurchased(String productId,
                                  TransactionDetails details) {
                        // Only validated details set the local "purchased" flag, which
                        // updateProState treats as enough on its own to unlock.
                        if (billingProcessor.isValidTransactionDetails(details)) {
                            getContext().getSharedPreferences("billing",
                                    Context.MODE_PRIVATE).edit().putBoolean("purchased", true)
                                    .apply();
                            updateProState();
                        }
                    }

                    @Override
                    public void onBillingError(int errorCode, Throwable error) {
                        // Errors are only logged, and the pro state is left unchanged.
                        Log.wtf("onBillingError", "e");
                    }

                    @Override
                    public void onBillingInitialized() {
                        Log.wtf("onBillingInitialized", "e");
                        updateProState();
                    }

                    @Override
                    public void onPurchaseHistoryRestored() {
                        Log.wtf("onPurchaseHistoryRestored", "e");
                        updateProState();
                    }
                });
    }

    /**
     * Called from onCreateView, from onResume and from billing callbacks. A pending pro request is
     * replayed first, and then the pro state is taken from the processor or from the stored flag.
     */
    private void updateProState() {
        if (purchaseRequested) {
            purchaseRequested = false;
            billingProcessor.purchase(getActivity(), "pro_version");
        }
        // Either source is enough to unlock; because | is used, both are read on every call.
        if (billingProcessor.isPurchased("pro_version") |
                getContext().getSharedPreferences("billing", Context.MODE_PRIVATE)
                        .getBoolean("purchased", false)) {
            askProView.setVisibility(View.INVISIBLE);
            // Without the camera permission no camera is opened, so the shutter stays off.
            takePhotoButton.setClickable(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED);

        } else {
            // Without a known purchase the offer is shown and the shutter stays locked, whatever
            // the permission is.
            askProView.setVisibility(View.VISIBLE);
            takePhotoButton.setClickable(false);
        }
    }
}
