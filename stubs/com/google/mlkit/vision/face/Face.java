// Replaces ML Kit face detection: finds faces with OpenCV's frontal-face Haar cascade (org.openpnp:opencv).
package com.google.mlkit.vision.face;

import android.graphics.Rect;

/** One detected face. */
public final class Face {
    private final Rect boundingBox;

    Face(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    /** The face's box in the upright image's pixels. */
    public Rect getBoundingBox() {
        return boundingBox;
    }
}
