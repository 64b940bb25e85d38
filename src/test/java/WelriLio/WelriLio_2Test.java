/*
 * Tests key exchange between two WelriLio_2 objects. Key info made under one key id opens only
 * under the same key id. Key-store failures give null with an error code.
 */
package WelriLio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class WelriLio_2Test {

	private static final byte[] TEXT = "text for the other side".getBytes(StandardCharsets.UTF_8);

	@Test
	void keyInfoCarriesTheSessionKeyToTheOtherSide() {
		WelriLio_2 sender = new WelriLio_2();
		WelriLio_2 receiver = new WelriLio_2();
		sender.setKeyId("partner");
		receiver.setKeyId("partner");
		String keyinfo = sender.CreateSessionKey();
		assertNotNull(keyinfo);
		// Both sides name the same key id, so the receiver can unwrap the sender's session key.
		receiver.DecryptSessionKey(keyinfo);
		assertEquals(0, receiver.getErrorCode());

		assertArrayEquals(TEXT, receiver.DecryptData(sender.EncryptData(TEXT)));
		assertArrayEquals(TEXT, sender.DecryptData(receiver.EncryptData(TEXT)));
	}

	@Test
	void keyInfoAndKeyStoreFailures() {
		WelriLio_2 sender = new WelriLio_2();
		WelriLio_2 receiver = new WelriLio_2();
		sender.setKeyId("alpha");
		receiver.setKeyId("beta");
		String keyinfo = sender.CreateSessionKey();
		receiver.DecryptSessionKey(keyinfo);
		assertNotEquals(0, receiver.getErrorCode());
		// A failed unwrap leaves the receiver unable to encrypt.
		assertNull(receiver.EncryptData(TEXT));

		sender.setKeyId("no-such-folder/gamma");
		assertNull(sender.CreateSessionKey());
		assertNotEquals(0, sender.getErrorCode());
		// A failed CreateSessionKey also clears the key id.
		assertNull(sender.getKeyId());
	}

	@Test
	void sessionManagerGivesItsKeyId() {
		JKTFSession session = new JKTFSession();
		// JKTFSession spells its accessors setKeyID and getKeyID, unlike setKeyId on WelriLio_2.
		session.setKeyID("server");
		assertEquals("server", session.getKeyID());
	}
}
