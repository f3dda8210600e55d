// Host stand-in (Robolectric shadow), not the device's media framework: a MediaPlayer given a
// real file (a path, or a descriptor with offset and length as from an asset) reports that file's
// duration and video size, read from its MP4 boxes. Playback, preparation, completion and seeking
// are Robolectric's ShadowMediaPlayer, clocked by the main looper. A missing or unreadable file
// throws IOException from setDataSource, as on a device.
package stub.host;

import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.media.MediaPlayer;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Paths;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class ShadowFileMediaPlayer extends ShadowMediaPlayer {
	private int videoWidth;
	private int videoHeight;

	@Implementation
	protected void setDataSource(String path) throws IOException {
		try (FileChannel file = FileChannel.open(Paths.get(path))) {
			use(toDataSource(path), file);
		}
	}

	@Implementation
	protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
		// The descriptor stays open: it belongs to the caller.
		FileChannel channel = new FileInputStream(fd).getChannel();
		ByteBuffer bytes = ByteBuffer.allocate((int) Math.min(length, channel.size() - offset));
		while (bytes.hasRemaining() && channel.read(bytes, offset + bytes.position()) > 0) {
		}
		use(toDataSource(fd, offset, length), Channels.newChannel(new ByteArrayInputStream(bytes.array(), 0, bytes.position())));
	}

	private void use(DataSource source, ReadableByteChannel mp4) throws IOException {
		IsoFile iso = new IsoFile(mp4);
		try {
			if (iso.getMovieBox() == null) {
				throw new IOException("not an MP4 file: " + source);
			}
			MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
			for (TrackBox track : iso.getMovieBox().getBoxes(TrackBox.class)) {
				TrackHeaderBox trackHeader = track.getTrackHeaderBox();
				if (trackHeader.getWidth() > 0) {
					videoWidth = (int) trackHeader.getWidth();
					videoHeight = (int) trackHeader.getHeight();
				}
			}
			addMediaInfo(source, new MediaInfo((int) (header.getDuration() * 1000 / header.getTimescale()), 0));
		} finally {
			iso.close();
		}
		setDataSource(source);
	}

	@Implementation
	protected int getVideoWidth() {
		return videoWidth;
	}

	@Implementation
	protected int getVideoHeight() {
		return videoHeight;
	}
}
