/*
 * Tests server-side sessions. Key info from WelriLio_2, or built with plain JCA RSA and AES calls,
 * must give a working session. Misuse or expiry must give null results with a nonzero error code.
 */
package WelriLio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class JKTFSessionTest {

	private static final byte[] TEXT = "text within a session".getBytes(StandardCharsets.UTF_8);

	@Test
	void sessionFromKeyManagerKeyInfo() {
		WelriLio_2 client = new WelriLio_2();
		JKTFSession server = new JKTFSession();
		String keyinfo = client.CreateSessionKey();
		assertNotNull(server.getSessionID());
		server.InitSession(keyinfo);
		assertEquals(0, server.getErrorCode());

		assertArrayEquals(TEXT, server.DecryptData(client.EncryptData(TEXT)));
		assertArrayEquals(TEXT, client.DecryptData(server.EncryptData(TEXT)));

		// The session is found through its ID alone, so a new object given only the server's ID
		// decrypts the client's data.
		JKTFSession restored = new JKTFSession();
		restored.setSessionID(server.getSessionID());
		assertArrayEquals(TEXT, restored.DecryptData(client.EncryptData(TEXT)));
	}

	@Test
	void sessionFromAPlainJavaClient() throws Exception {
		JKTFSession server = new JKTFSession();
		server.setCipherAlgorithm(JKTFSession.CIPHER_AES_128);
		server.getSessionID();
		byte[] seed = new byte[32];
		new SecureRandom().nextBytes(seed);
		// Builds the key info by hand: 32 random bytes are RSA-OAEP encrypted under the server's
		// Base64 X.509 public key, then Base64 encoded.
		Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(server.getPublicKey()))));
		server.InitSession(Base64.getEncoder().encodeToString(rsa.doFinal(seed)));
		assertEquals(0, server.getErrorCode());

		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// With AES-128 the server uses the first 16 seed bytes as the key and the last 16 as the
		// CBC IV: seed[0..15] is the key, seed[16..31] the IV.
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(seed, 16), "AES"),
				new IvParameterSpec(Arrays.copyOfRange(seed, 16, 32)));
		assertArrayEquals(TEXT, aes.doFinal(Base64.getDecoder().decode(server.EncryptData(TEXT))));
	}

	@Test
	void sessionErrors() throws Exception {
		JKTFSession server = new JKTFSession();
		String keyinfo = new WelriLio_2().CreateSessionKey();
		// No getSessionID call has been made yet, so InitSession must fail and the later
		// EncryptData must return null.
		server.InitSession(keyinfo);
		assertNotEquals(0, server.getErrorCode());
		assertNull(server.EncryptData(TEXT));
		assertNotEquals(0, server.getErrorCode());

		server.getSessionID();
		server.setTimeOut(1);
		server.InitSession(keyinfo);
		// Sleeping 2000 ms lets the session made under timeout 1 expire before EncryptData runs.
		Thread.sleep(2000);
		assertNull(server.EncryptData(TEXT));
		assertNotEquals(0, server.getErrorCode());

		// release() drops the session that outlived the timeout it was made with
		JKTFInstance.getInstance().release();
		// Raising the timeout afterwards must not bring the released session back.
		server.setTimeOut(1200);
		assertNull(server.EncryptData(TEXT));
		assertNotEquals(0, server.getErrorCode());
	}
}
