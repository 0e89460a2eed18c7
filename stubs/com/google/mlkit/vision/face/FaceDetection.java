// Replaces ML Kit face detection: finds faces with OpenCV's frontal-face Haar cascade (org.openpnp:opencv).
package com.google.mlkit.vision.face;

/** Makes face detectors. */
public final class FaceDetection {
    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        // The options are ignored, unlike ML Kit.
        return new FaceDetector();
    }
}
