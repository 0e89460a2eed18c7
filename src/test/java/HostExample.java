/*
 * Runs the camera component and the face-detector module end to end under Robolectric, printing
 * each event type the instance fires and each callback payload as JSON. The camera gets the camera
 * permission and both camera features, starts, takes one picture, then switches, reports status,
 * stops and is destroyed. detectFace then reads the image named by -Dimage, and cropImage gets
 * either the -Dcrop rectangle or the first detected face box. Asynchronous answers are awaited
 * through await, which watches both the answer and the fired list.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fensabex.googlefacedetector.faceDetectorModule;
import com.fensabex.simplecamera.cameraComponent;

import io.dcloud.feature.uniapp.HostActivity;
import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The example: does the uni-app host's part (the host SDK in stubs/ stands in for it) and prints
 * every callback payload and fired event as JSON, as the page gets them. Run it by name:
 * mvn test -Dtest=HostExample -Dimage=PHOTO [-Ddevice-position=front] [-Dappid=ID] [-Dcrop=left,top,width,height]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {
    private final List<String> fired = new ArrayList<>();

    /** Runs the main looper until the call has answered or fired the given error event. */
    private void await(AtomicReference<Object> answer, String errorEvent) throws InterruptedException {
        // Up to 1500 rounds of 20 ms, about 30 seconds; on timeout the answer stays null. The
        // error event ends the wait early because a capture failure is reported as the
        // oncaptureerror event rather than through the callback.
        for (int i = 0; i < 1500 && answer.get() == null && !fired.contains(errorEvent); i++) {
            // Idling runs the tasks already posted to the main looper; the sleep gives work on
            // other threads time to post its answer.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        UniSDKInstance instance = new UniSDKInstance(activity, (type, data) -> {
            fired.add(type);
            System.out.println("event " + type + " " + JSON.toJSONString(data));
        });
        // The camera provider's bindToLifecycle checks these features, so without
        // FEATURE_CAMERA_FRONT a front device position could not be bound.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);

        cameraComponent camera = new cameraComponent(instance, null, null);
        camera.getHostView();
        if (System.getProperty("device-position") != null) {
            camera.setDevicePosition(System.getProperty("device-position"));
        }
        if (System.getProperty("appid") != null) {
            camera.setAppid(System.getProperty("appid"));
        }
        camera.startCamera();
        // Lets the start-up work posted to the main looper run before the picture is requested.
        shadowOf(Looper.getMainLooper()).idle();
        AtomicReference<Object> picture = new AtomicReference<>();
        camera.takePicture(new JSONObject(), picture::set);
        await(picture, "oncaptureerror");
        // Stays null when oncaptureerror ended the wait, so nothing is printed for a failed
        // capture.
        if (picture.get() != null) {
            System.out.println("takePicture callback " + JSON.toJSONString(picture.get()));
        }
        camera.switchCamera();
        camera.getCameraStatus();
        camera.stopCamera();
        camera.onActivityDestroy();

        faceDetectorModule module = new faceDetectorModule();
        module.mWXSDKInstance = instance;
        JSONObject options = new JSONObject();
        options.put("imagePath", System.getProperty("image"));
        AtomicReference<Object> detected = new AtomicReference<>();
        module.detectFace(options, detected::set);
        await(detected, null);
        System.out.println("detectFace callback " + JSON.toJSONString(detected.get()));

        String crop = System.getProperty("crop");
        JSONArray faces = ((JSONObject) detected.get()).getJSONArray("faces");
        // Example: -Dcrop=10,20,100,120 gives left 10, top 20, width 100 and height 120; without
        // it the first face's box keys are merged into the same options, which still hold
        // imagePath.
        if (crop != null) {
            String[] rect = crop.split(",");
            options.put("left", Integer.parseInt(rect[0].trim()));
            options.put("top", Integer.parseInt(rect[1].trim()));
            options.put("width", Integer.parseInt(rect[2].trim()));
            options.put("height", Integer.parseInt(rect[3].trim()));
        } else if (faces != null && !faces.isEmpty()) {
            options.putAll(faces.getJSONObject(0));
        } else {
            System.out.println("no face found and no -Dcrop given: cropImage not called");
            return;
        }
        options.put("appid", System.getProperty("appid"));
        // No wait follows; the detector tests' crop helper likewise expects the callback before
        // cropImage returns.
        module.cropImage(options, data -> System.out.println("cropImage callback " + JSON.toJSONString(data)));
    }
}
