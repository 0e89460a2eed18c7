// Replaces ML Kit face detection: finds faces with OpenCV's frontal-face Haar cascade (org.openpnp:opencv).
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/** An image to detect in, with the clockwise rotation that makes it upright. */
public final class InputImage {
    private final Bitmap bitmap;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        // Takes any rotation; ML Kit's fromBitmap refuses all but 0, 90, 180 and 270.
        return new InputImage(bitmap, rotationDegrees);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
