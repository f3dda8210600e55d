// Host stand-in (Robolectric shadow) for the device's camcorder profiles: every camera has every
// quality, answered with one low-quality profile (320x240 MPEG-4 at 15 fps, no test adds it).
package stub.host;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;

@Implements(CamcorderProfile.class)
public class ShadowDeviceCamcorderProfile extends ShadowCamcorderProfile {

	@Implementation
	protected static boolean hasProfile(int cameraId, int quality) {
		return true;
	}

	@Implementation
	protected static CamcorderProfile get(int cameraId, int quality) {
		return createProfile(30, quality, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.MPEG_4_SP,
				384000, 15, 320, 240, MediaRecorder.AudioEncoder.AAC, 64000, 44100, 1);
	}
}
