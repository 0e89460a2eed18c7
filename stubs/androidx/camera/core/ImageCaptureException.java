// Stand-in for CameraX (androidx.camera): a plain camera device with only what cameraComponent uses.
package androidx.camera.core;

/** A picture could not be taken or saved. */
public class ImageCaptureException extends Exception {
    /**
     * Takes no error code, unlike CameraX's ImageCaptureException.
     */
    public ImageCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
