// Stand-in for the image chooser library, which no registry serves here (see README.md).
package com.kbeanie.imagechooser.api;

/**
 * Stand-in for the image chooser library's result (not served): the copied image and its thumbnail.
 */
public class ChosenImage {
    private final String filePathOriginal;
    private final String fileThumbnail;

    ChosenImage(String filePathOriginal, String fileThumbnail) {
        this.filePathOriginal = filePathOriginal;
        this.fileThumbnail = fileThumbnail;
    }

    public String getFilePathOriginal() {
        return filePathOriginal;
    }

    public String getFileThumbnail() {
        return fileThumbnail;
    }
}
