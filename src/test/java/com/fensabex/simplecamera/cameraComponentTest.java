/*
 * Tests the camera component's start, capture, switch, status and stop calls by recording every
 * event type the instance fires, with its detail map, in two lists that lastEvent and lastDetail
 * read from the end. setUp declares both back and front cameras as system features, which the
 * camera provider checks when binding, and builds the host view. start grants the camera
 * permission, starts the camera and idles the main looper so posted work has run before any
 * assertion. takePicture blocks on a latch until the callback answers, for at most 10 seconds.
 */
package com.fensabex.simplecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import io.dcloud.feature.uniapp.HostActivity;
import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class cameraComponentTest {
    private HostActivity activity;
    private cameraComponent camera;
    /**
     * Filled in step, one entry in each per fired event, so the same index in both lists gives a
     * type and its detail.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Map<String, Object>> details = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        UniSDKInstance instance = new UniSDKInstance(activity, (type, data) -> {
            events.add(type);
            details.add((Map<String, Object>) data.get("detail"));
        });
        camera = new cameraComponent(instance, null, null);
        camera.getHostView();
    }

    private void start() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        camera.startCamera();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Map<String, Object> takePicture() throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        camera.takePicture(null, data -> {
            result.set(data);
            done.countDown();
        });
        // The await returns after 10 seconds even without an answer; the caller then gets null.
        done.await(10, TimeUnit.SECONDS);
        return (Map<String, Object>) result.get();
    }

    private String lastEvent() {
        return events.get(events.size() - 1);
    }

    private Map<String, Object> lastDetail() {
        return details.get(details.size() - 1);
    }

    @Test
    public void startCameraNeedsThePermission() {
        camera.startCamera();
        // Without the camera permission, starting fires oncameraerror.
        assertEquals("oncameraerror", lastEvent());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // startCamera runs twice after the grant, here and inside start, yet the count below
        // expects one oncameraready, so a second start must not report ready again.
        camera.startCamera();
        start();
        assertEquals("oncameraready", lastEvent());
        assertEquals(1, events.stream().filter("oncameraready"::equals).count());
    }

    @Test
    public void aCameraTheDeviceLacksFiresCameraError() {
        // With the front feature removed, the provider refuses the front selector, and the test
        // expects that to surface as oncameraerror.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
        camera.setDevicePosition("front");
        start();
        assertEquals("oncameraerror", lastEvent());
        camera.setDevicePosition("back");
        start();
        assertEquals("oncameraready", lastEvent());
        // Switching from back to front fails the same way.
        camera.switchCamera();
        assertEquals("oncameraerror", lastEvent());
    }

    @Test
    public void takePictureSavesAJpegUnderTheAppsSnapshotFolder() throws Exception {
        // Before start, capture reports oncaptureerror as an event.
        camera.takePicture(null, null);
        assertEquals("oncaptureerror", lastEvent());
        camera.setAppid("__UNI__TEST");
        start();
        Map<String, Object> detail = (Map<String, Object>) takePicture().get("detail");
        File photo = new File(Uri.parse((String) detail.get("path")).getPath());
        File dir = new File(activity.getExternalFilesDir(null).getParentFile(), "apps/__UNI__TEST/doc/snapshot");
        assertEquals(new File(dir, (String) detail.get("fileName")), photo);
        assertTrue(photo.getName().contains((String) detail.get("timestamp")));
        Bitmap jpeg = BitmapFactory.decodeFile(photo.getPath());
        // 640 is the width of the frame the capture use case renders from its resolution
        // strategy's bound size, so this checks the size the component asks for.
        assertEquals(640, jpeg.getWidth());
        Map<String, Object> second = (Map<String, Object>) takePicture().get("detail");
        // Two pictures in a row must get different file names.
        assertNotEquals(detail.get("fileName"), second.get("fileName"));
    }

    @Test
    public void switchCameraAndStatus() {
        start();
        camera.switchCamera();
        assertEquals("oncameraswitched", lastEvent());
        // The first switch leads to front, so the camera starts at back.
        assertEquals("front", lastDetail().get("camera"));
        camera.switchCamera();
        assertEquals("back", lastDetail().get("camera"));
        camera.getCameraStatus();
        assertEquals(true, lastDetail().get("initialized"));
        assertEquals("back", lastDetail().get("camera"));
        camera.setDevicePosition("front");
        camera.getCameraStatus();
        // Status reflects setDevicePosition at once.
        assertEquals("front", lastDetail().get("camera"));
    }

    @Test
    public void stopCameraReleasesTheCamera() throws Exception {
        start();
        camera.stopCamera();
        assertEquals("oncamerastopped", lastEvent());
        // Capture after stop is expected to fail just as it does before start.
        camera.takePicture(null, null);
        assertEquals("oncaptureerror", lastEvent());
    }
}
