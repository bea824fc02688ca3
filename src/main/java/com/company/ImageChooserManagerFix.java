package com.company;

import android.app.Activity;

import com.kbeanie.imagechooser.api.ImageChooserManager;

/**
 * The app's image chooser: picks from the album (291) or captures with the camera (294) into the
 * given folder, with thumbnails when asked.
 */
public class ImageChooserManagerFix extends ImageChooserManager {
    public ImageChooserManagerFix(Activity activity, int type, String foldername, boolean shouldCreateThumbnails) {
        super(activity, type, foldername, shouldCreateThumbnails);
    }
}
