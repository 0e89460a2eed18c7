// Replaces ML Kit face detection: finds faces with OpenCV's frontal-face Haar cascade (org.openpnp:opencv).
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.objdetect.CascadeClassifier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Finds faces off the main thread; the Task's listeners run on the main thread. */
public final class FaceDetector {
    /** Installed by Debian's opencv-data. */
    private static final String CASCADE = "/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private CascadeClassifier classifier;

    FaceDetector() {
    }

    public Task<List<Face>> process(InputImage image) {
        return Tasks.call(executor, () -> detect(image));
    }

    private List<Face> detect(InputImage image) {
        // OpenCV's native library and the frontal-face cascade, read from a fixed file path, load
        // lazily on the first call on the executor's thread, whereas ML Kit detects with its own
        // bundled model.
        if (classifier == null) {
            nu.pattern.OpenCV.loadLocally();
            classifier = new CascadeClassifier(CASCADE);
        }
        Bitmap bitmap = image.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] grey = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            grey[i] = (byte) ((299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000);
        }
        Mat mat = new Mat(height, width, CvType.CV_8UC1);
        mat.put(0, 0, grey);
        switch (image.getRotationDegrees()) {
            case 90:
                Core.rotate(mat, mat, Core.ROTATE_90_CLOCKWISE);
                break;
            case 180:
                Core.rotate(mat, mat, Core.ROTATE_180);
                break;
            case 270:
                Core.rotate(mat, mat, Core.ROTATE_90_COUNTERCLOCKWISE);
                break;
        }
        MatOfRect found = new MatOfRect();
        // The cascade runs with OpenCV's default scale and neighbour settings, because the
        // performance and landmark modes set in FaceDetectorOptions never reach this detector.
        classifier.detectMultiScale(mat, found);
        List<Face> faces = new ArrayList<>();
        for (org.opencv.core.Rect r : found.toArray()) {
            faces.add(new Face(new Rect(r.x, r.y, r.x + r.width, r.y + r.height)));
        }
        mat.release();
        found.release();
        return faces;
    }
}
