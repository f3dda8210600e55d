// Host stand-in (Robolectric shadow) for SurfaceView's surface, which Robolectric never creates:
// as on a device, the surface exists while the view is attached, visible and laid out with a size.
// Each SurfaceHolder.Callback gets surfaceCreated and surfaceChanged when it appears,
// surfaceChanged when the size changes, surfaceDestroyed when it goes (hidden or detached).
// Checked where SurfaceView checks it (updateSurface: on layout and on visibility changes).
package stub.host;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import java.util.ArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowAttachedSurfaceView extends ShadowSurfaceView {
	@RealObject
	private SurfaceView surfaceView;
	private boolean attached;
	private boolean created;
	private int width;
	private int height;

	@Implementation
	protected void onAttachedToWindow() {
		attached = true;
	}

	@Implementation
	protected void onDetachedFromWindow() {
		attached = false;
		updateSurface();
	}

	@Implementation
	protected void updateSurface() {
		boolean shown = attached && surfaceView.getVisibility() == View.VISIBLE && surfaceView.getWidth() > 0
				&& surfaceView.getHeight() > 0;
		SurfaceHolder holder = surfaceView.getHolder();
		// A copy: callbacks may remove themselves (e.g. a dialog dismissed from surfaceCreated).
		ArrayList<SurfaceHolder.Callback> callbacks = new ArrayList<>(getFakeSurfaceHolder().getCallbacks());
		if (created && !shown) {
			created = false;
			for (SurfaceHolder.Callback callback : callbacks) {
				callback.surfaceDestroyed(holder);
			}
		} else if (shown && (!created || width != surfaceView.getWidth() || height != surfaceView.getHeight())) {
			width = surfaceView.getWidth();
			height = surfaceView.getHeight();
			if (!created) {
				created = true;
				for (SurfaceHolder.Callback callback : callbacks) {
					callback.surfaceCreated(holder);
				}
			}
			for (SurfaceHolder.Callback callback : callbacks) {
				callback.surfaceChanged(holder, getFakeSurfaceHolder().getRequestedFormat(), width, height);
			}
		}
	}
}
