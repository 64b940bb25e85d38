/*
 * Tests the symmetric key in four ways. Each cipher must round trip, and the AES, DESede and DES
 * results must match the JCA CBC ciphers. Hashes must equal MessageDigest output in Base64, and
 * bad input must give null plus an error code.
 */
package WelriLio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class JKTFSymmetricKeyTest {

	private static final byte[] TEXT = "some text to keep secret".getBytes(StandardCharsets.UTF_8);

	@Test
	void roundTripUnderEachAlgorithm() {
		// Covers every int from the SEED constant to the AES-128 constant inclusive, and each one
		// gets a fresh 32-byte key.
		for (int algo = JKTFSymmetricKey.CIPHER_SEED_ALGO; algo <= JKTFSymmetricKey.CIPHER_AES_128; algo++) {
			JKTFSymmetricKey key = new JKTFSymmetricKey();
			key.setCipherAlgorithm(algo);
			key.InitSecretKey();
			assertEquals(32, key.secretkey.length);
			String cipher = key.EncryptData(TEXT);
			assertNotNull(cipher, "algorithm " + algo);
			assertArrayEquals(TEXT, key.DecryptData(cipher), "algorithm " + algo);
		}
	}

	@Test
	void ciphersAreTheRealOnes() throws Exception {
		Object[][] ciphers = {
			{ JKTFSymmetricKey.CIPHER_AES_128, "AES", 16, 16 },
			{ JKTFSymmetricKey.CIPHER_3DES_ALGO, "DESede", 24, 8 },
			{ JKTFSymmetricKey.CIPHER_DES_ALGO, "DES", 8, 8 },
		};
		for (Object[] c : ciphers) {
			JKTFSymmetricKey key = new JKTFSymmetricKey();
			key.InitSecretKey();
			// The algorithm is set after InitSecretKey, so the same 32 key bytes must serve any of
			// these ciphers.
			key.setCipherAlgorithm((Integer) c[0]);
			byte[] skey = key.secretkey;
			int keylen = (Integer) c[2], ivlen = (Integer) c[3];
			Cipher java = Cipher.getInstance(c[1] + "/CBC/PKCS5Padding");
			// The key is the first keylen bytes of the 32-byte secret and the IV is the last ivlen
			// bytes. AES uses bytes 0–15 and 16–31, DESede 0–23 and 24–31, and DES 0–7 and 24–31.
			java.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(skey, keylen), (String) c[1]),
					new IvParameterSpec(Arrays.copyOfRange(skey, skey.length - ivlen, skey.length)));
			assertArrayEquals(TEXT, java.doFinal(Base64.getDecoder().decode(key.EncryptData(TEXT))), (String) c[1]);
		}
	}

	@Test
	void hashesMatchMessageDigest() throws Exception {
		JKTFSymmetricKey key = new JKTFSymmetricKey();
		// With no setHashAlgorithm call, Hash must match SHA-1.
		assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(TEXT)), key.Hash(TEXT));
		key.setHashAlgorithm(JKTFSymmetricKey.HASH_SHA256);
		assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(TEXT)), key.Hash(TEXT));
	}

	@Test
	void errorsGiveNullAndACode() {
		JKTFSymmetricKey key = new JKTFSymmetricKey();
		key.secretkey = new byte[32];
		Arrays.fill(key.secretkey, (byte) 1);
		String cipher = key.EncryptData(TEXT);

		assertNull(key.DecryptData("not base64!"));
		assertNotEquals(0, key.getErrorCode());

		// An unknown hash selector makes Hash return null.
		key.setHashAlgorithm(0x300);
		assertNull(key.Hash(TEXT));
		assertNotEquals(0, key.getErrorCode());

		// Cipher selector 9 is not accepted, so both InitSecretKey and EncryptData must fail.
		key.setCipherAlgorithm(9);
		key.InitSecretKey();
		assertNotEquals(0, key.getErrorCode());
		assertNull(key.EncryptData(TEXT));
		assertNotEquals(0, key.getErrorCode());

		key.setCipherAlgorithm(JKTFSymmetricKey.CIPHER_SEED_ALGO);
		// The key bytes change in place, so the ciphertext made under the all-ones key must fail
		// to decrypt.
		Arrays.fill(key.secretkey, (byte) 2);
		assertNull(key.DecryptData(cipher));
		assertNotEquals(0, key.getErrorCode());

		// A 16-byte secret, half the 32 bytes used elsewhere, must make encryption fail.
		key.secretkey = new byte[16];
		assertNull(key.EncryptData(TEXT));
		assertNotEquals(0, key.getErrorCode());
	}
}
