/*
 * Exposes two background-thread JavaScript methods to a uni-app page: one finds faces in an image
 * file, and the other cuts a rectangle out of an image and saves it as a JPEG. Both read the EXIF
 * orientation and decode the file downsampled by a power of two from computeSampleSize, so that
 * its longer edge is at most 1280 pixels. Both then rotate the bitmap upright before use.
 * Coordinates crossing the bridge stay in the full-resolution, upright pixel scale: detectFace
 * multiplies its results by the sample size and cropImage divides its inputs by it, so boxes from
 * one can be passed to the other. Every outcome, failures included, reaches the callback as a JSON
 * object with a numeric code and a message.
 */
package com.fensabex.googlefacedetector;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class faceDetectorModule extends UniModule {

    String TAG = "faceDetectorModule";

    public faceDetectorModule() {
    }

    /**
     * Created on first use by getDetector and then reused for every detectFace call on this module
     * instance.
     */
    private FaceDetector detector;

    /**
     * Builds the client with fast mode and no landmarks, since only the bounding box of each face
     * is read.
     */
    private FaceDetector getDetector() {
        if (detector == null) {
            FaceDetectorOptions options =
                    new FaceDetectorOptions.Builder()
                            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                            .build();
            detector = FaceDetection.getClient(options);
        }
        return detector;
    }

    /**
     * Returns the smallest power of two that brings the given edge down to maxDecodeSize or below.
     * For 4000 with 1280, the loop tries 4000, 2000 and then 1000, and returns 4. A zero or
     * negative edge, as when the bounds decode could not read the file, yields 1.
     */
    private int computeSampleSize(int minEdge, int maxDecodeSize) {
        if (minEdge <= 0) {
            return 1;
        }
        int sampleSize = 1;
        while (minEdge / sampleSize > maxDecodeSize) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Runs off the UI thread and answers asynchronously: once detection starts, the callback fires
     * from the detector's completion listener rather than before this method returns. Codes are -1
     * for a missing path, -2 when detection fails, -3 when the image cannot be loaded and -5 when
     * building the reply throws.
     */
    @UniJSMethod(uiThread = false)
    public void detectFace(JSONObject options, final UniJSCallback callback) {
        Log.d(TAG, "调用 detectFace...");
        // Final because the completion lambda fills this same object later.
        final JSONObject resu = new JSONObject();
        if (options == null || TextUtils.isEmpty(options.getString("imagePath"))) {
            resu.put("code", -1);
            resu.put("message", "imagePath is empty");
            if (callback != null) {
                callback.invoke(resu);
            }
            return;
        }
        try {
            String imagePath = normalizeImagePath(options.getString("imagePath"));
            ExifInterface exifInterface = new ExifInterface(imagePath);
            // Orientation values other than the three plain rotations, mirrored ones included,
            // leave rotationDegrees at 0.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotationDegrees = 0;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationDegrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationDegrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationDegrees = 270;
                    break;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass only fills outWidth and outHeight, so the sample size can be chosen
            // without allocating pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, opts);
            int maxDecodeSize = 1280;
            int sampleSize = computeSampleSize(Math.max(opts.outWidth, opts.outHeight), maxDecodeSize);
            opts.inSampleSize = sampleSize;
            opts.inJustDecodeBounds = false;
            Bitmap inputBitmap = BitmapFactory.decodeFile(imagePath, opts);
            Bitmap rotatedBitmap = inputBitmap;
            if (rotationDegrees != 0) {
                Matrix m = new Matrix();
                m.postRotate(rotationDegrees);
                // The rotated copy replaces the decoded bitmap, which is recycled at once to free
                // its memory.
                rotatedBitmap = Bitmap.createBitmap(inputBitmap, 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight(), m, true);
                inputBitmap.recycle();
            }
            // Kept for the listener, which recycles it only after detection finishes; recycling it
            // earlier would take the pixels away from the detector.
            final Bitmap bitmapToRecycle = rotatedBitmap;
            // Rotation is 0 because the pixels are already upright.
            InputImage image = InputImage.fromBitmap(rotatedBitmap, 0);
            // Scales the decoded size back to the original resolution: a 4000x3000 photo sampled
            // by 4 decodes to 1000x750 and is reported as 4000x3000.
            final int finalImageWidth = rotatedBitmap.getWidth() * sampleSize;
            final int finalImageHeight = rotatedBitmap.getHeight() * sampleSize;
            getDetector()
                    .process(image)
                    .addOnCompleteListener(task -> {
                        try {
                            JSONArray faceArray = new JSONArray();
                            if (task.isSuccessful() && task.getResult() != null) {
                                for (Face face : task.getResult()) {
                                    Rect rect = face.getBoundingBox();
                                    JSONObject faceObj = new JSONObject();
                                    // Box edges are scaled the same way, so with sample size 4 a
                                    // face at left 100 in the sampled bitmap is reported at 400.
                                    int left = rect.left * sampleSize;
                                    int top = rect.top * sampleSize;
                                    int right = rect.right * sampleSize;
                                    int bottom = rect.bottom * sampleSize;
                                    int width = rect.width() * sampleSize;
                                    int height = rect.height() * sampleSize;
                                    faceObj.put("left", left);
                                    faceObj.put("top", top);
                                    faceObj.put("right", right);
                                    faceObj.put("bottom", bottom);
                                    faceObj.put("width", width);
                                    faceObj.put("height", height);
                                    faceArray.add(faceObj);
                                }
                                resu.put("code", 0);
                                resu.put("message", "success");
                                resu.put("faceCount", task.getResult().size());
                            } else {
                                resu.put("code", -2);
                                resu.put("message",
                                        task.getException() == null ? "detect failed" : task.getException().getMessage());
                                resu.put("faceCount", 0);
                            }
                            // faces, imageWidth and imageHeight are set on both the success and
                            // the failure path, with an empty array on failure.
                            resu.put("faces", faceArray);
                            resu.put("imageWidth", finalImageWidth);
                            resu.put("imageHeight", finalImageHeight);
                            if (callback != null) {
                                callback.invoke(resu);
                            }
                        } catch (Exception e) {
                            resu.put("code", -5);
                            resu.put("message", "callback build failed: " + e.getMessage());
                            if (callback != null) {
                                callback.invoke(resu);
                            }
                        } finally {
                            // Runs whether the reply was sent or building it threw; the isRecycled
                            // check avoids a second recycle.
                            if (bitmapToRecycle != null && !bitmapToRecycle.isRecycled()) {
                                bitmapToRecycle.recycle();
                            }
                        }
                    });
        } catch (Exception e) {
            // Covers failures before detection starts, such as an unreadable EXIF header or a
            // failed decode; errors inside the listener are handled there.
            resu.put("code", -3);
            resu.put("message", "load image failed: " + e.getMessage());
            if (callback != null) {
                callback.invoke(resu);
            }
        }
    }

    private String normalizeImagePath(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("file://")) {
            return path.substring(7);
        }
        if (path.startsWith("file:/")) {
            return path.substring(6);
        }
        return path;
    }

    /**
     * Expects left, top, width and height in the original upright pixel scale, as detectFace
     * reports them, and writes the crop as a JPEG under the app's snapshot folder. Codes are 0 for
     * success, -1 for a missing path, -6 when the rectangle is empty after scaling and clamping,
     * and -4 for any other failure. The finally block releases the bitmaps and the stream on every
     * path, including the early return.
     */
    @UniJSMethod(
            uiThread = false
    )
    public void cropImage(JSONObject options, final UniJSCallback callback) {
        Log.d(TAG, "调用 cropImage...");
        JSONObject resu = new JSONObject();
        if (options != null && !TextUtils.isEmpty(options.getString("imagePath"))) {
            Bitmap decodedBitmap = null;
            Bitmap rotatedBitmap = null;
            Bitmap croppedBitmap = null;
            FileOutputStream fos = null;
            try {
                String imagePath = normalizeImagePath(options.getString("imagePath"));
                ExifInterface exifInterface = new ExifInterface(imagePath);
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int rotationDegrees = 0;
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotationDegrees = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotationDegrees = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotationDegrees = 270;
                        break;
                }
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, opts);
                int maxDecodeSize = 1280;
                int sampleSize = computeSampleSize(Math.max(opts.outWidth, opts.outHeight), maxDecodeSize);
                opts.inSampleSize = sampleSize;
                opts.inJustDecodeBounds = false;
                decodedBitmap = BitmapFactory.decodeFile(imagePath, opts);
                Bitmap bitmapToCrop = decodedBitmap;
                if (rotationDegrees != 0) {
                    Matrix m = new Matrix();
                    m.postRotate(rotationDegrees);
                    rotatedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), m, true);
                    decodedBitmap.recycle();
                    // Cleared so the finally block does not touch the recycled bitmap.
                    decodedBitmap = null;
                    bitmapToCrop = rotatedBitmap;
                }
                // getIntValue gives 0 for a missing key, so an absent width or height ends in code
                // -6.
                int left = options.getIntValue("left");
                int top = options.getIntValue("top");
                int width = options.getIntValue("width");
                int height = options.getIntValue("height");

                // Integer division truncates: with sample size 4, left 401 becomes 100 and width
                // 203 becomes 50.
                left /= sampleSize;
                top /= sampleSize;
                width /= sampleSize;
                height /= sampleSize;

                // Left and top are clamped into the bitmap, and then width and height are cut so
                // the rectangle ends at the bitmap's edge. For a 1000-pixel-wide bitmap, left 900
                // with width 300 gives width 100.
                left = Math.max(0, Math.min(left, bitmapToCrop.getWidth()));
                top = Math.max(0, Math.min(top, bitmapToCrop.getHeight()));
                width = Math.min(width, bitmapToCrop.getWidth() - left);
                height = Math.min(height, bitmapToCrop.getHeight() - top);
                if (width <= 0 || height <= 0) {
                    resu.put("code", -6);
                    resu.put("message", "crop rect invalid after scale");
                    if (callback != null) {
                        callback.invoke(resu);
                    }
                    return;
                }
                Log.d(TAG, "crop x:" + left + " y:" + top + " w:" + width + " h:" + height + " sample:" + sampleSize);
                croppedBitmap = Bitmap.createBitmap(bitmapToCrop, left, top, width, height);
                String appid = options.getString("appid");
                // Files go under the parent of the app's external files directory, in
                // apps/<appid>/doc/snapshot.
                File downloadDir = mWXSDKInstance.getContext().getExternalFilesDir(null).getParentFile();
                if (appid == null) {
                    appid = "__UNI__DEFAULT";
                }
                File appsDir = new File(downloadDir, "apps");
                File appDir = new File(downloadDir, "apps" + File.separator + appid + File.separator + "doc" + File.separator + "snapshot");
                // Comparing canonical paths rejects an appid such as ../x that would resolve
                // outside the apps folder.
                if (!appDir.getCanonicalPath().startsWith(appsDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("invalid appid: " + appid);
                }
                if (!appDir.exists()) {
                    appDir.mkdirs();
                }
                // The name is built from the current time in milliseconds.
                String fileName = "IMG_" + new Date().getTime() + ".jpg";
                File file = new File(appDir, fileName);
                fos = new FileOutputStream(file);
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                resu.put("code", 0);
                resu.put("message", "success");
                // Returned as a file URI, which normalizeImagePath accepts if the result is passed
                // back in.
                String file_path = Uri.fromFile(file).toString();
                Log.d(TAG, "file_path:" + file_path);
                resu.put("croppedImagePath", file_path);
                resu.put("width", croppedBitmap.getWidth());
                resu.put("height", croppedBitmap.getHeight());
                if (callback != null) {
                    callback.invoke(resu);
                }
            } catch (Exception e) {
                Log.e(TAG, "cropImage error: " + e.getMessage());
                resu.put("code", -4);
                resu.put("message", "crop failed: " + e.getMessage());
                if (callback != null) {
                    callback.invoke(resu);
                }
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }
                // The isRecycled checks keep each bitmap from being recycled twice, whichever step
                // failed.
                if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
                    croppedBitmap.recycle();
                }
                if (decodedBitmap != null && !decodedBitmap.isRecycled()) {
                    decodedBitmap.recycle();
                }
                if (rotatedBitmap != null && !rotatedBitmap.isRecycled()) {
                    rotatedBitmap.recycle();
                }
            }
        } else {
            resu.put("code", -1);
            resu.put("message", "imagePath is empty");
            if (callback != null) {
                callback.invoke(resu);
            }
        }
    }
}
