/*
 * Tests FileUploadHelper and FileUploader end to end against local HTTP servers. The delegate
 * callbacks fill the shared `answers`, `progress` and `errors` collections. Each test issues
 * uploads, waits with `idleUntil` until the callbacks have filled those collections, then checks
 * them and the uploads recorded by the inherited `server`. The header test instead runs its own
 * `HttpServer` and calls a bare FileUploader directly.
 */
package cn.zenmetix.viral.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.zenmetix.viral.AppTest;
import cn.zenmetix.viral.data.ResponseData;
import cn.zenmetix.viral.data.VideoData;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FileUploadHelperTest extends AppTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by the uploader's request tag, which is the last argument of each upload call, so
	 * `answers.get(1)` holds the Youku reply and `answers.get(2)` the email reply.
	 */
	private final Map<Integer, String> answers = new HashMap<Integer, String>();
	/**
	 * Values in arrival order; only the last one is checked, and it must be exactly 1.
	 */
	private final List<Float> progress = new ArrayList<Float>();
	private final List<Exception> errors = new ArrayList<Exception>();
	private final FileUploadHelper helper = new FileUploadHelper(new FileUploader.FileUploaderDelegate() {
		public void onFileUploadProgress(FileUploader uploader, float value) {
			progress.add(value);
		}

		public void onFileUploadComplete(FileUploader uploader, String filePath, String response) {
			answers.put(uploader.getRequestTag(), response);
		}

		public void onFileUploadException(FileUploader uploader, Exception e) {
			errors.add(e);
		}
	}, context);

	@Test
	public void uploadsSendTheVideoAndFieldsAndTheAnswerReachesTheDelegate() throws Exception {
		VideoData video = video();
		// The title holds a space and an `&`, and the assertion below expects it back unchanged,
		// so form encoding must keep both.
		helper.uploadYouku(video, "My clip & more", "Ann", "ann@example.com", "010-1", 1);
		helper.uploadEmail(video, "bob@example.org", 2);
		// Both uploads are started before waiting, so the wait is for two answers; they may arrive
		// in either order.
		idleUntil(() -> answers.size() == 2);

		assertTrue(new ResponseData(new JSONObject(answers.get(1))).isSuccess());
		assertTrue(new ResponseData(new JSONObject(answers.get(2))).isSuccess());
		assertEquals(1f, progress.get(progress.size() - 1), 0);
		Map<String, String> youku = upload("/app/postYouku.php");
		// `video()` sets episode 1 and frame rate 10, which the server records as `cEpisode` F and
		// `sFps` 10.
		assertEquals("My clip & more|Ann|ann@example.com|010-1|F|10|A", youku.get("sTitle") + "|" + youku.get("sName") + "|"
				+ youku.get("sEmail") + "|" + youku.get("sPhone") + "|" + youku.get("cEpisode") + "|" + youku.get("sFps") + "|" + youku.get("sDeviceType"));
		// The server stores the received file at the path under "file", so comparing bytes proves
		// the whole video was sent.
		assertArrayEquals(Files.readAllBytes(Paths.get(video.getVideoPath())), Files.readAllBytes(Paths.get(youku.get("file"))));
		Map<String, String> email = upload("/app/postEmail.php");
		assertEquals("bob@example.org F", email.get("sEmail") + " " + email.get("cEpisode"));
		// Both uploads must carry the same device id.
		assertEquals(youku.get("sUDID"), email.get("sUDID"));
	}

	@Test
	public void aRefusedConnectionReachesOnFileUploadException() throws Exception {
		int port;
		// Binding port 0 picks a free port; closing the socket at once leaves nothing listening,
		// so the upload's connection is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		System.setProperty("viral.server.url", "http://127.0.0.1:" + port);
		try {
			helper.uploadEmail(video(), "bob@example.org", 3);
			idleUntil(() -> !errors.isEmpty());
			// Gives a late completion up to 500 ms to show up, so the empty-answers check below
			// would catch a reply sent after the error.
			idleUntil(() -> !answers.isEmpty(), 500);
		} finally {
			// Restored in `finally` so later tests reach the shared server even if this one fails.
			System.setProperty("viral.server.url", server.url());
		}
		assertTrue(errors.get(0) instanceof ConnectException);
		assertTrue(answers.isEmpty());
	}

	@Test
	public void headerParamsAreSentWithTheUpload() throws Exception {
		List<String> tokens = new ArrayList<String>();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			// The body is read fully before replying so the upload is consumed.
			ex.getRequestBody().readAllBytes();
			tokens.add(ex.getRequestHeaders().getFirst("X-Token"));
			// A length of -1 sends the 200 with no response body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		http.start();
		try {
			FileUploader uploader = new FileUploader(context);
			uploader.addHeaderParam("X-Token", "abc");
			// The assertion after `stop` relies on `uploadFile` returning only after the request
			// has reached the handler.
			uploader.uploadFile("http://127.0.0.1:" + http.getAddress().getPort() + "/", video().getVideoPath());
		} finally {
			http.stop(0);
		}
		assertEquals(Arrays.asList("abc"), tokens);
	}

	/**
	 * Called several times per test, hence REPLACE_EXISTING; each call overwrites the same cache
	 * file.
	 */
	private VideoData video() throws Exception {
		File file = new File(context.getCacheDir(), "clip.mp4");
		Files.copy(context.getAssets().open("sample_face.mp4"), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		VideoData video = new VideoData();
		video.setEpisodeId(1);
		video.setFrameRate(10);
		video.setVideoPath(file.getPath());
		return video;
	}

	/**
	 * Returns the first recorded upload whose "endpoint" matches, and fails the test if there is
	 * none.
	 */
	private static Map<String, String> upload(String endpoint) {
		for (Map<String, String> upload : server.uploads()) {
			if (endpoint.equals(upload.get("endpoint"))) return upload;
		}
		throw new AssertionError("no upload to " + endpoint);
	}
}
