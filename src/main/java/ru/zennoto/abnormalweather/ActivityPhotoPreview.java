/*
 * Preview screen for a captured photo, whose directory and file name arrive as the "path" and
 * "name" extras. onCreate loads the image without memory caching and builds one ACTION_SEND intent
 * that every share action reuses. Clicks share to a named app or a chooser, copy the file into a
 * DCIM subfolder, finish to retake, or toggle the toolbar. On API 23+ saving needs write-storage
 * permission; when it has to be requested, the copy runs in onRequestPermissionsResult.
 */
package ru.zennoto.abnormalweather;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.b.f;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ActivityPhotoPreview extends AppCompatActivity implements View.OnClickListener {
    private Intent shareIntent;
    private FloatingActionMenu fabMenu;
    private String photoPath;
    private String photoName;
    private View previewToolbar;
    private f tracker;

    /**
     * The package is set on the shared intent before the installed check. getPackageInfo throwing
     * NameNotFoundException leaves info null, which shows a toast instead of launching.
     */
    private void shareWithPackage(String packageName) {
        PackageManager pm = getPackageManager();
        shareIntent.setPackage(packageName);
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info != null) {
            startActivity(shareIntent);
        } else {
            Toast.makeText(getApplicationContext(), R.string.official_client_not_setup, Toast.LENGTH_LONG).show();
        }
    }

    private void scanFile(String dir, String fileName) {
        // dir and fileName are joined with no separator, so dir must end with "/". For example,
        // ".../Ненормальная_погода/" + "12345.jpg".
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{dir + fileName}, null, null);
    }

    /**
     * Both paths are concatenated directly, so pathIn and pathOut must end with a separator. Any
     * failure, including a missing source or unwritable folder, is only logged and shows no toast.
     */
    private void savePhoto(String pathIn, String nameFileIn, String pathOut) {
        try {
            File file = new File(pathOut);
            if (!file.exists()) {
                file.mkdirs();
            }
            // The name comes from the current time in milliseconds, so repeated saves normally
            // create new files instead of overwriting.
            String newName = System.currentTimeMillis() + ".jpg";
            try (InputStream in = new FileInputStream(pathIn + nameFileIn);
                 OutputStream out = new FileOutputStream(pathOut + newName)) {
                // Copies in 1024-byte chunks until read returns -1; try-with-resources closes both
                // streams even when a write fails.
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
            }
            scanFile(pathOut, newName);
            Toast.makeText(getApplicationContext(), "save", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("Activity photo preview", e.getMessage());
        }
    }

    /**
     * Parameters are label then action, but the builder receives the action first.
     */
    private void trackEvent(String label, String action) {
        tracker.a(new com.google.android.gms.b.d
                .a()
                .a(action)
                .b(label)
                .a());
    }

    /**
     * The argument is the current toolbar state. True hides the toolbar by sliding it up over 600
     * ms and hides the menu button; false slides it back over 300 ms and shows the button.
     */
    private void toggleToolbar(boolean shown) {
        if (shown) {
            fabMenu.hideMenuButton(true);
            Animation slide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_to_top);
            slide.setDuration(600);
            previewToolbar.startAnimation(slide);
            previewToolbar.setVisibility(View.INVISIBLE);
        } else {
            fabMenu.showMenuButton(true);
            Animation slide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_from_top);
            slide.setDuration(300);
            previewToolbar.startAnimation(slide);
            previewToolbar.setVisibility(View.VISIBLE);
        }
    }

    private void saveToGallery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request code 124 is handled in onRequestPermissionsResult, which performs the
                // same copy once the permission is granted.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        124);
            } else savePhoto(photoPath, photoName, Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).getPath() + "/Ненормальная_погода/");
        } else {
            // Below API 23 the write permission is granted at install, so the copy runs at once.
            savePhoto(photoPath, photoName, Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).getPath() + "/Ненормальная_погода/");
        }
    }

    /**
     * Starts true because the toolbar is visible on open; onClick flips it after each toggle.
     */
    private boolean toolbarVisible = true;

    @Override
    public void onClick(View view) {
        // Clears any target from an earlier click, so the chooser and later shares start from an
        // unbound intent.
        shareIntent.setPackage(null);
        switch (view.getId()) {
            case R.id.menu_vk:
                shareWithPackage("com.vkontakte.android");
                trackEvent("vk", "share");
                break;
            case R.id.menu_instagram:
                shareWithPackage("com.instagram.android");
                trackEvent("ig", "share");
                break;
            case R.id.menu_facebook:
                shareWithPackage("com.facebook.katana");
                trackEvent("fb", "share");
                break;
            case R.id.menu_other:
                // The chooser gets the intent with no package, so any app accepting an image send
                // can be picked.
                startActivity(Intent.createChooser(shareIntent, getString(R.string.choose_app)));
                trackEvent("other", "share");
                break;
            case R.id.text_button_retake:
                // Retake just closes this screen and returns to the caller.
                finish();
                break;
            case R.id.text_button_save_in_gallery:
                trackEvent("save", "share");
                saveToGallery();
                break;
            case R.id.photo_preview:
                toggleToolbar(toolbarVisible);
                toolbarVisible = !toolbarVisible;
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_preview);

        fabMenu = (FloatingActionMenu) findViewById(R.id.fab_menu);
        fabMenu.setIconAnimated(false);
        fabMenu.showMenuButton(true);

        tracker = ((App) getApplication()).getTracker();
        tracker.a("Activity Photo Preview");
        tracker.a(new com.google.android.gms.b.d.c().a());

        FloatingActionButton vk = (FloatingActionButton) findViewById(R.id.menu_vk);
        vk.setOnClickListener(this);

        FloatingActionButton facebook = (FloatingActionButton) findViewById(R.id.menu_facebook);
        facebook.setOnClickListener(this);

        FloatingActionButton ig = (FloatingActionButton) findViewById(R.id.menu_instagram);
        ig.setOnClickListener(this);

        FloatingActionButton other = (FloatingActionButton) findViewById(R.id.menu_other);
        other.setOnClickListener(this);

        TextView retake = (TextView) findViewById(R.id.text_button_retake);
        retake.setOnClickListener(this);

        TextView save = (TextView) findViewById(R.id.text_button_save_in_gallery);
        save.setOnClickListener(this);

        ImageView previewPhoto = (ImageView) findViewById(R.id.photo_preview);
        previewPhoto.setOnClickListener(this);

        previewToolbar = findViewById(R.id.preview_toolbar);

        photoPath = getIntent().getStringExtra("path");
        photoName = getIntent().getStringExtra("name");
        // The shared file is resolved under the app's external Pictures directory by name alone,
        // not under photoPath.
        File path = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), this.photoName);
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(path));
        // Shares a hashtag and link as text alongside the image stream.
        shareIntent.putExtra(Intent.EXTRA_TEXT, "#НенормальнаяПогода \nhttps://share.example/app");
        shareIntent.setType("image/jpg");

        // NO_CACHE and NO_STORE keep the bitmap out of Picasso's memory cache. fit() scales it to
        // the view. RGB_565 uses 2 bytes per pixel instead of 4.
        Picasso.with(getApplicationContext())
                .load("file://" + photoPath + photoName)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .memoryPolicy(MemoryPolicy.NO_STORE)
                .fit()
                .config(Bitmap.Config.RGB_565)
                .into(previewPhoto);

        // The toolbar slides in over 800 ms when the screen opens.
        Animation slide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_from_top);
        slide.setDuration(800);
        previewToolbar.startAnimation(slide);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a hint to the VM to collect garbage once the screen is no longer visible; it may be
        // ignored.
        System.gc();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 124) {
            // An interrupted prompt gives no results; it and a denial leave the photo unsaved with
            // no message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                savePhoto(photoPath, photoName, Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM).getPath() + "/Ненормальная_погода/");
            }
        }
    }
}
