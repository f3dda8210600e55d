// Host stand-in (Robolectric shadow) for GLSurfaceView's GL thread, not a real GL context: no
// thread is started; the renderer runs on the main looper. Once the surface exists (see
// ShadowAttachedSurfaceView) it gets onSurfaceCreated (again after onPause, as the context is then
// lost), onSurfaceChanged with the size, then onDrawFrame every 16 ms while RENDERMODE_CONTINUOUSLY,
// or once per requestRender. Drawing stops while paused or without a surface. GLES20 / GLUtils
// natives are no-ops here.
package stub.host;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLSurfaceView.class)
public class ShadowGLThread extends ShadowAttachedSurfaceView {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable frame = this::draw;
	private GLSurfaceView.Renderer renderer;
	private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
	private boolean hasSurface;
	private boolean hasContext;
	private boolean sizeChanged;
	private boolean paused;
	private int width;
	private int height;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
	}

	@Implementation
	protected void setRenderMode(int renderMode) {
		this.renderMode = renderMode;
		requestRender();
	}

	@Implementation
	protected int getRenderMode() {
		return renderMode;
	}

	@Implementation
	protected void requestRender() {
		handler.removeCallbacks(frame);
		handler.post(frame);
	}

	@Implementation
	protected void onPause() {
		paused = true;
		hasContext = false;
		handler.removeCallbacks(frame);
	}

	@Implementation
	protected void onResume() {
		paused = false;
		requestRender();
	}

	@Implementation
	protected void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
	}

	@Implementation
	protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		width = w;
		height = h;
		sizeChanged = true;
		requestRender();
	}

	@Implementation
	protected void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		handler.removeCallbacks(frame);
	}

	private void draw() {
		if (renderer == null || !hasSurface || paused || width == 0) {
			return;
		}
		if (!hasContext) {
			hasContext = true;
			sizeChanged = true;
			renderer.onSurfaceCreated(null, null);
		}
		if (sizeChanged) {
			sizeChanged = false;
			renderer.onSurfaceChanged(null, width, height);
		}
		renderer.onDrawFrame(null);
		if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
			handler.postDelayed(frame, 16);
		}
	}
}
