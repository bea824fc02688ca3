// Stand-in for the image chooser library, which no registry serves here (see README.md).
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the image chooser library's manager (not served). choose() starts the gallery pick
 * (291) or the camera capture (294) for a result; submit() copies the picked or captured image into
 * the folder under external storage, makes its thumbnail and tells the listener, on a worker thread.
 */
public class ImageChooserManager {
    public static final int REQUEST_PICK_PICTURE = 291;
    public static final int REQUEST_CAPTURE_PICTURE = 294;

    private final Activity activity;
    private final int type;
    private final File folder;
    private final boolean shouldCreateThumbnails;
    private ImageChooserListener listener;
    private String filePathOriginal;

    public ImageChooserManager(Activity activity, int type, String foldername, boolean shouldCreateThumbnails) {
        this.activity = activity;
        this.type = type;
        this.folder = new File(Environment.getExternalStorageDirectory(), foldername);
        this.shouldCreateThumbnails = shouldCreateThumbnails;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    /** Starts the pick or capture; returns the file the capture writes, or the folder for a pick. */
    public String choose() throws Exception {
        folder.mkdirs();
        Intent intent;
        if (type == REQUEST_PICK_PICTURE) {
            intent = new Intent(Intent.ACTION_PICK).setType("image/*");
            filePathOriginal = folder.getPath();
        } else if (type == REQUEST_CAPTURE_PICTURE) {
            filePathOriginal = new File(folder, System.currentTimeMillis() + ".jpg").getPath();
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePathOriginal)));
        } else {
            throw new IllegalArgumentException("Cannot choose type " + type);
        }
        activity.startActivityForResult(intent, type);
        return filePathOriginal;
    }

    /** Restores the capture's file after the activity was recreated. */
    public void reinitialize(String path) {
        filePathOriginal = path;
    }

    public void submit(final int requestCode, final Intent data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File original;
                    if (requestCode == REQUEST_CAPTURE_PICTURE && (data == null || data.getData() == null)) {
                        original = new File(filePathOriginal);
                    } else {
                        original = new File(folder, System.currentTimeMillis() + ".jpg");
                        copy(activity.getContentResolver().openInputStream(data.getData()), original);
                    }
                    if (!original.isFile() || original.length() == 0)
                        throw new IllegalStateException("No image at " + original);
                    String thumbnail = shouldCreateThumbnails ? thumbnail(original) : original.getPath();
                    if (listener != null)
                        listener.onImageChosen(new ChosenImage(original.getPath(), thumbnail));
                } catch (Exception e) {
                    if (listener != null)
                        listener.onError(String.valueOf(e.getMessage()));
                }
            }
        }).start();
    }

    private static void copy(InputStream in, File to) throws Exception {
        try (InputStream is = in; OutputStream os = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = is.read(buffer)) > 0; )
                os.write(buffer, 0, n);
        }
    }

    /** Writes a copy scaled to a quarter of each side beside the original. */
    private static String thumbnail(File original) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        Bitmap bitmap = BitmapFactory.decodeFile(original.getPath(), options);
        if (bitmap == null)
            throw new IllegalStateException("Not an image: " + original);
        File thumb = new File(original.getParent(), original.getName().replace(".jpg", "") + "_thumb.jpg");
        try (OutputStream os = new FileOutputStream(thumb)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return thumb.getPath();
    }
}
