/*
 * A client makes a session key and encrypts the command-line text, or a default text when no
 * argument is given. A server session unwraps the key info, then decrypts and hashes the text.
 * Last, the server encrypts a reply, which the client decrypts with the same key.
 */
import java.nio.charset.StandardCharsets;

import WelriLio.JKTFSession;
import WelriLio.WelriLio_2;

/* A client and a server share a session key, then exchange the text given on the command line */
public class Example {

	public static void main(String[] args) {
		String text = args.length > 0 ? args[0] : "some text";

		WelriLio_2 client = new WelriLio_2();
		String keyinfo = client.CreateSessionKey();
		String cipher = client.EncryptData(text.getBytes(StandardCharsets.UTF_8));

		JKTFSession server = new JKTFSession();
		// The session ID must exist before InitSession, otherwise InitSession fails and sets an
		// error code.
		server.getSessionID();
		server.InitSession(keyinfo);
		byte[] plain = server.DecryptData(cipher);
		if (plain == null) {
			System.err.println("server error " + server.getErrorCode());
			System.exit(1);
		}
		System.out.println("server got: " + new String(plain, StandardCharsets.UTF_8));
		server.setHashAlgorithm(JKTFSession.HASH_SHA256);
		System.out.println("SHA-256: " + server.Hash(plain));

		String reply = server.EncryptData(("got " + plain.length + " bytes").getBytes(StandardCharsets.UTF_8));
		System.out.println("client got: " + new String(client.DecryptData(reply), StandardCharsets.UTF_8));
	}
}
