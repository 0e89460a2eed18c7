// Replaces ML Kit face detection: finds faces with OpenCV's frontal-face Haar cascade (org.openpnp:opencv).
package com.google.mlkit.vision.face;

/** Settings of a face detector; the cascade finds only boxes, so no landmarks are given. */
public final class FaceDetectorOptions {
    public static final int LANDMARK_MODE_NONE = 1;
    public static final int PERFORMANCE_MODE_FAST = 1;

    private FaceDetectorOptions() {
    }

    /**
     * Every setting is ignored here; ML Kit's detector applies them.
     */
    public static final class Builder {
        public Builder setPerformanceMode(int performanceMode) {
            return this;
        }

        public Builder setLandmarkMode(int landmarkMode) {
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions();
        }
    }
}
