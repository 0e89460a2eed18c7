// Stand-in for CameraX (androidx.camera): a plain camera device with only what cameraComponent uses.
package androidx.camera.core;

import androidx.camera.core.resolutionselector.ResolutionSelector;

/** Shows the camera's frames on a surface. */
public final class Preview extends UseCase {
    private Preview(ResolutionSelector resolutionSelector) {
        super(resolutionSelector);
    }

    /** The stand-in device sends no frames; its preview view shows the placeholder colour. */
    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    /** Where the frames are drawn. */
    public interface SurfaceProvider {
    }

    public static final class Builder {
        private ResolutionSelector resolutionSelector;

        public Builder setResolutionSelector(ResolutionSelector resolutionSelector) {
            this.resolutionSelector = resolutionSelector;
            return this;
        }

        public Preview build() {
            return new Preview(resolutionSelector);
        }
    }
}
