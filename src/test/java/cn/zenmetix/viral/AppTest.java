package cn.zenmetix.viral;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.StubServer;

/** Points the app at the server stand-in, started on a free port of 127.0.0.1 for each test class. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(0);
		System.setProperty("viral.server.url", server.url());
		System.setProperty("notice.server.url", server.url());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds (10 s at most), letting background threads work. */
	public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		idleUntil(condition, 10000);
	}

	public static void idleUntil(java.util.function.BooleanSupplier condition, int millis) throws InterruptedException {
		for (int i = 0; i < millis / 25 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
