// Stand-in for CameraX (androidx.camera): a plain camera device with only what cameraComponent uses.
package androidx.camera.core;

/** Which camera to use. */
public final class CameraSelector {
    /**
     * Holds no lens facing, unlike CameraX. The provider here tells selectors apart by identity.
     */
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
