// Stand-in for CameraX (androidx.camera): a plain camera device with only what cameraComponent uses.
package androidx.camera.core;

import androidx.camera.core.resolutionselector.ResolutionSelector;

/** What a bound camera is used for; it works while bound to a camera. */
public abstract class UseCase {
    protected final ResolutionSelector resolutionSelector;
    private boolean bound;

    protected UseCase(ResolutionSelector resolutionSelector) {
        this.resolutionSelector = resolutionSelector;
    }

    /** Set by the camera provider when it binds or unbinds this use case. */
    public void setBound(boolean bound) {
        this.bound = bound;
    }

    protected boolean isBound() {
        return bound;
    }
}
