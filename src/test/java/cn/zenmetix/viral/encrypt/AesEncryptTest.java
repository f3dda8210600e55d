/*
 * Checks that AesEncrypt's static encrypt and decrypt are inverses, including for non-ASCII text
 * longer than one cipher block. It also checks that they still round-trip when many threads call
 * them at once.
 */
package cn.zenmetix.viral.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesEncryptTest {

	@Test
	public void decryptingWhatItEncryptedGivesTheInputBack() throws Exception {
		String text = "ann@example.com 010-1234 — 안녕, more than one block";
		String secret = AesEncrypt.encrypt(text);

		assertNotEquals(text, secret);
		assertEquals(text, AesEncrypt.decrypt(secret));
	}

	@Test
	public void threadsEncryptingAndDecryptingAtOnceEachGetTheirOwnTextBack() throws Exception {
		List<Callable<String>> jobs = new ArrayList<Callable<String>>();
		for (int i = 0; i < 400; i++) {
			String text = "message " + i + " from one of several threads";
			// Each job returns an empty string on success and its own text on failure, so a
			// failing assertion shows which message broke.
			jobs.add(() -> AesEncrypt.decrypt(AesEncrypt.encrypt(text)).equals(text) ? "" : text);
		}
		// 400 jobs on four threads keep several encrypt and decrypt calls running together.
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			for (Future<String> result : pool.invokeAll(jobs)) {
				assertEquals("", result.get());
			}
		} finally {
			pool.shutdown();
		}
	}
}
