// Host stand-in (Robolectric shadow) for the device's cameras: two of them, index 0 facing back and
// index 1 facing front, there in every run without a test adding them (Robolectric's ShadowCamera
// otherwise reports none). Preview sizes are ShadowCamera's (320x240, 640x480).
package stub.host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {

	/** The index this camera was opened with; ShadowClipRecorder reads it. */
	int cameraId;

	@Implementation
	protected static int getNumberOfCameras() {
		return 2;
	}

	@Implementation
	protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
		info.facing = cameraId == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = cameraId == 1 ? 270 : 90;
	}

	@Implementation
	protected static Camera open(int cameraId) {
		Camera camera = ShadowCamera.open(cameraId);
		((ShadowDeviceCamera) Shadow.extract(camera)).cameraId = cameraId;
		return camera;
	}
}
