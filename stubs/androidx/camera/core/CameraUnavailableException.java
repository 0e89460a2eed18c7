// Stand-in for CameraX (androidx.camera): a plain camera device with only what cameraComponent uses.
package androidx.camera.core;

/** The camera can't be opened. */
public class CameraUnavailableException extends Exception {
}
