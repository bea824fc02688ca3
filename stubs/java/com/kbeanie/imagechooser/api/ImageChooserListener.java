// Stand-in for the image chooser library, which no registry serves here (see README.md).
package com.kbeanie.imagechooser.api;

/**
 * Stand-in for the image chooser library's listener (not served): told, from a worker thread, the
 * chosen image or why none could be had.
 */
public interface ImageChooserListener {
    void onImageChosen(ChosenImage image);

    void onError(String reason);
}
