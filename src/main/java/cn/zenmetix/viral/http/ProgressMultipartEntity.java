/*
 * Wraps the output stream that MultipartEntity.writeTo receives in a counting FilterOutputStream.
 * Each chunk the superclass writes is passed straight through and then reported to the
 * ProgressListener as bytes written so far divided by getContentLength().
 */
package cn.zenmetix.viral.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart entity that tells its listener which fraction of the content length has been
 * written.
 */
public class ProgressMultipartEntity extends MultipartEntity {
	private final ProgressListener mListener;

	public ProgressMultipartEntity(HttpMultipartMode mode, String boundary, Charset charset,
			ProgressListener listener) {
		super(mode, boundary, charset);
		mListener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		// Read once before writing starts. For example, after 500 of 2000 bytes the listener
		// receives 0.25.
		final long total = getContentLength();
		super.writeTo(new FilterOutputStream(outstream) {
			private long mTransferred = 0;

			// FilterOutputStream's own array write sends bytes one at a time through write(int).
			// Writing the chunk directly to out avoids that per-byte path and counts the chunk
			// exactly once.
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				mTransferred += len;
				// Called on whichever thread writes the entity, after every write.
				mListener.transferred((float) mTransferred / total);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				mTransferred++;
				mListener.transferred((float) mTransferred / total);
			}
		});
	}

	public static interface ProgressListener {
		void transferred(float num);
	}
}
