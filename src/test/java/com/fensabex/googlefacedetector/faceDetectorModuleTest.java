/*
 * Tests the face-detector module's detectFace and cropImage on the bundled astronaut.jpg portrait
 * and on a generated two-face image. detect waits for the asynchronous callback by idling the main
 * looper, while crop reads its result straight after the call. twoFaces writes a rotated JPEG
 * whose EXIF tag undoes the rotation, so the expected boxes are those of the upright 1400x700
 * frame. Each result is judged by its code field: 0 for success, a distinct negative value for
 * each failure the tests provoke.
 */
package com.fensabex.googlefacedetector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.HostActivity;
import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/**
 * NATIVE graphics mode gives Bitmap drawing, compression and decoding real pixels, which twoFaces
 * and the decoded-size checks rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class faceDetectorModuleTest {
    private HostActivity activity;
    private faceDetectorModule module;
    private String portrait;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        module = new faceDetectorModule();
        module.mWXSDKInstance = new UniSDKInstance(activity, (type, data) -> { });
        portrait = new File(getClass().getResource("/astronaut.jpg").toURI()).getPath();
    }

    private JSONObject detect(JSONObject options) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        module.detectFace(options, result::set);
        // About 10 seconds of 20 ms rounds; on timeout null is returned and the test fails at its
        // first read.
        for (int i = 0; result.get() == null && i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return (JSONObject) result.get();
    }

    private JSONObject crop(JSONObject options) {
        AtomicReference<Object> result = new AtomicReference<>();
        // Read straight after the call: these tests expect cropImage to answer before it returns.
        module.cropImage(options, result::set);
        return (JSONObject) result.get();
    }

    private static JSONObject options(String imagePath) {
        JSONObject options = new JSONObject();
        options.put("imagePath", imagePath);
        return options;
    }

    /** The portrait twice side by side at 1400x700, stored turned by -90 degrees with EXIF ROTATE_90. */
    private String twoFaces() throws Exception {
        // The 256x256 portrait becomes 700x700, so each tile's box is the portrait's box scaled by
        // 700/256.
        Bitmap face = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(portrait), 700, 700, true);
        Bitmap pair = Bitmap.createBitmap(1400, 700, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pair);
        canvas.drawBitmap(face, 0, 0, null);
        canvas.drawBitmap(face, 700, 0, null);
        Matrix m = new Matrix();
        m.postRotate(-90);
        // Rotating by -90 stores the pair as 700x1400; the EXIF ROTATE_90 tag set below asks
        // readers to turn it 90 degrees clockwise, which undoes the rotation.
        Bitmap stored = Bitmap.createBitmap(pair, 0, 0, 1400, 700, m, true);
        File file = new File(activity.getCacheDir(), "pair.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            stored.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return file.getPath();
    }

    @Test
    public void detectFaceFindsFacesInTheUprightFullSizeFrame() throws Exception {
        // A file URI here, while twoFaces returns a plain path, so both forms are exercised.
        JSONObject one = detect(options("file://" + portrait));
        assertEquals(0, one.getIntValue("code"));
        assertEquals(1, one.getIntValue("faceCount"));
        assertEquals(256, one.getIntValue("imageWidth"));
        assertEquals(256, one.getIntValue("imageHeight"));
        JSONObject box = one.getJSONArray("faces").getJSONObject(0);
        assertEquals(87, box.getIntValue("left"), 10);
        assertEquals(31, box.getIntValue("top"), 10);
        assertEquals(51, box.getIntValue("width"), 10);

        JSONObject two = detect(options(twoFaces()));
        assertEquals(0, two.getIntValue("code"));
        assertEquals(2, two.getIntValue("faceCount"));
        // 1400x700 rather than the stored 700x1400: the reported size is taken after the EXIF
        // rotation.
        assertEquals(1400, two.getIntValue("imageWidth"));
        assertEquals(700, two.getIntValue("imageHeight"));
        int leftHalf = 0;
        for (Object f : two.getJSONArray("faces")) {
            JSONObject b = (JSONObject) f;
            // Expected left is 87*700/256 = 237 and top 31*700/256 = 84 in integer division, with
            // 40 pixels of slack; % 700 maps the right tile's face back to tile coordinates.
            assertEquals(87 * 700 / 256, b.getIntValue("left") % 700, 40);
            assertEquals(31 * 700 / 256, b.getIntValue("top"), 40);
            leftHalf += b.getIntValue("left") < 700 ? 1 : 0;
        }
        // Exactly one face per tile, so the two boxes are not duplicates of one face.
        assertEquals(1, leftHalf);
    }

    @Test
    public void detectFaceErrors() throws Exception {
        assertEquals(-1, detect(new JSONObject()).getIntValue("code"));
        File text = new File(activity.getCacheDir(), "note.jpg");
        Files.write(text.toPath(), "not an image".getBytes());
        // A readable file that does not decode as an image gives -3, distinct from the -1 of a
        // missing imagePath.
        assertEquals(-3, detect(options(text.getPath())).getIntValue("code"));
    }

    @Test
    public void cropImageSavesTheFaceUnderTheAppsSnapshotFolder() throws Exception {
        String image = twoFaces();
        JSONObject face = detect(options(image)).getJSONArray("faces").getJSONObject(0);
        JSONObject options = options(image);
        options.putAll(face);
        options.put("appid", "__UNI__TEST");
        JSONObject result = crop(options);
        assertEquals(0, result.getIntValue("code"));
        // The test expects the crop at half the box in each dimension, e.g. a box 140 wide gives
        // 70, and the decoded JPEG must match those numbers.
        assertEquals(face.getIntValue("width") / 2, result.getIntValue("width"));
        assertEquals(face.getIntValue("height") / 2, result.getIntValue("height"));
        File saved = new File(Uri.parse(result.getString("croppedImagePath")).getPath());
        // The snapshot folder hangs off the parent of the external files dir, under
        // apps/<appid>/doc/snapshot.
        File dir = new File(activity.getExternalFilesDir(null).getParentFile(), "apps/__UNI__TEST/doc/snapshot");
        assertEquals(dir, saved.getParentFile());
        Bitmap jpeg = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(result.getIntValue("width"), jpeg.getWidth());
        assertEquals(result.getIntValue("height"), jpeg.getHeight());
    }

    @Test
    public void cropImageErrors() {
        JSONObject outside = options(portrait);
        // Left 300 lies beyond the 256-pixel-wide portrait, which the test expects to give -6.
        outside.put("left", 300);
        outside.put("top", 0);
        outside.put("width", 50);
        outside.put("height", 50);
        assertEquals(-6, crop(outside).getIntValue("code"));
        JSONObject climbing = options(portrait);
        climbing.put("width", 50);
        climbing.put("height", 50);
        // An appid of .. would make apps/<appid>/doc/snapshot leave the apps folder; the test
        // expects -4 for it.
        climbing.put("appid", "..");
        assertEquals(-4, crop(climbing).getIntValue("code"));
        assertEquals(-1, crop(new JSONObject()).getIntValue("code"));
    }
}
