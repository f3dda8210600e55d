// Host stand-in (Robolectric shadow) for VideoView's playback, which never prepares under
// Robolectric: setVideoPath / setVideoURI prepare the given file in a MediaPlayer (see
// ShadowFileMediaPlayer: its real duration, clocked by the main looper) and the OnPreparedListener
// is posted to the main looper, as on a device. Playing state, position and duration are the
// player's. A file that can't be opened leaves the view without a player.
package stub.host;

import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.widget.VideoView;
import java.io.IOException;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VideoView.class)
public class ShadowFileVideoView extends ShadowAttachedSurfaceView {
	private MediaPlayer player;
	private MediaPlayer.OnPreparedListener preparedListener;

	@Implementation
	protected void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		preparedListener = listener;
	}

	// setVideoPath and setVideoURI(Uri) both end here.
	@Implementation
	protected void setVideoURI(Uri uri, Map<String, String> headers) {
		stopPlayback();
		player = new MediaPlayer();
		player.setOnPreparedListener(mp -> {
			if (preparedListener != null) {
				preparedListener.onPrepared(mp);
			}
		});
		try {
			player.setDataSource(uri.getPath());
			player.prepareAsync();
		} catch (IOException e) {
			Log.w("VideoView", "Unable to open content: " + uri, e);
			player.release();
			player = null;
		}
	}

	@Implementation
	protected void start() {
		if (player != null) {
			player.start();
		}
	}

	@Implementation
	protected void pause() {
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}

	@Implementation
	protected boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	@Implementation
	protected void seekTo(int msec) {
		if (player != null) {
			player.seekTo(msec);
		}
	}

	@Implementation
	protected int getCurrentPosition() {
		return player != null ? player.getCurrentPosition() : 0;
	}

	@Implementation
	protected int getDuration() {
		return player != null ? player.getDuration() : -1;
	}

	@Implementation
	protected void stopPlayback() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}
}
