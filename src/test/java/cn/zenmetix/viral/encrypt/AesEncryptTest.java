package cn.zenmetix.viral.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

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
}
