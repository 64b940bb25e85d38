/*
 * Wraps a native session-based cipher service for one client session. The constructor makes sure
 * the shared native core is initialized. A session ID is then set from Base64 or fetched natively,
 * and InitSession turns a Base64 seed into a session key. EncryptData and DecryptData use that ID,
 * the key, the cipher and the timeout. Every result crosses the API as Base64 text, except
 * decrypted plaintext. Failures return null or leave state unchanged, and store the native error
 * code for getErrorCode.
 */
package WelriLio;

public class JKTFSession {

	static {
        // Loads the WelriLio native library when the class initializes, before any native method
        // below can run.
        try {
            System.loadLibrary("WelriLio");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Raw session ID bytes; null until setSessionID decodes one or getSessionID fetches and caches
	 * one.
	 */
	private byte[] sessid = null;
	private byte[] sesskey = null;
	/**
	 * Outcome of the last operation; every operation except setSessionID first resets it to 0,
	 * then stores NativeGetErrorCode on failure.
	 */
	private int error_code = 0;
	private int timeout = 0;
	/**
	 * Key ID sent to getPublicKey and InitSession; getKeyID asks native code rather than returning
	 * this field.
	 */
	private String keyid = "default";
	private int cipher_algo = 0;
	private int hash_algo = 0;

	/**
	 * Cipher selectors are small integers, while hash selectors are single bits from bit 8 up:
	 * HASH_SHA1 is 256, HASH_SHA256 is 512.
	 */
	public static final int CIPHER_SEED_ALGO = 1;
	public static final int CIPHER_3DES_ALGO = 2;
	public static final int CIPHER_DES_ALGO = 3;
	public static final int CIPHER_AES_128 = 4;
	public static final int HASH_SHA1 = (0x01 << 8);
	public static final int HASH_SHA256 = (0x01 << 9);
	
	/**
	 * Initializes the shared native core before setting defaults of 1200 for the timeout, SEED and
	 * SHA1; an init failure propagates as JKTFException.
	 */
	public JKTFSession() 
			throws JKTFException {
		try {
			JKTFInstance.getInstance().init();
		}
		catch (JKTFException ex) {
			throw ex;
		}
		this.sessid = null;
		this.sesskey = null;
		this.error_code = 0;
		this.timeout = 1200;
		this.cipher_algo = CIPHER_SEED_ALGO;
		this.hash_algo = HASH_SHA1;
	}
	
	/**
	 * Clears session state and runs native cleanup through the shared instance; getInstance
	 * recreates that instance if it had been deleted.
	 */
	@Override
	protected void finalize() {
		this.sessid = null;
		this.sesskey = null;
		this.error_code = 0;
		this.timeout = 0;
		JKTFInstance.getInstance().release();
	}
	
	public void setCipherAlgorithm(int algorithm) {
		this.cipher_algo = algorithm;
	}
	
	public void setTimeOut(int timeout) {
		this.timeout = timeout;
	}
	
	/**
	 * An undecodable ID leaves sessid null and stores the native error code, so getSessionID would
	 * then fetch a new ID.
	 */
	public void setSessionID(String sessionid) {
		this.sessid = NativeBase64Decoded(sessionid);
		if (this.sessid == null) {
    		setErrorCode(NativeGetErrorCode());
		}
	}
	
	/**
	 * A null return means failure, with the reason in getErrorCode; a fetched ID is cached so
	 * later calls encode the same bytes.
	 */
	public String getSessionID() {
		String b64_sessid = null;
		byte[] sess_id;
		
		setErrorCode(0);

		if (this.sessid == null) {
    		sess_id = NativeGetSessionID();
        	if (sess_id == null) {
        		setErrorCode(NativeGetErrorCode());
        		return null;
    		}
    		this.sessid = sess_id;
		}
		
		b64_sessid = NativeBase64Encoded(this.sessid);
    	if (b64_sessid == null) {
    		setErrorCode(NativeGetErrorCode());
    		return null;
    	}
    	return b64_sessid;
	}

	public void setErrorCode(int _error_code) {
		this.error_code = _error_code;
	}
	
	public int getErrorCode() {
		return this.error_code;
	}
	
	public void setKeyID(String keyid) {
		this.keyid = keyid;
	}
	
	public String getKeyID() {
		String keyid;
		
		setErrorCode(0);
		keyid = NativeGetKeyID();
		if (keyid == null) {
    		setErrorCode(NativeGetErrorCode());
    		return null;
		}
    	return keyid;
	}
	
	public String getPublicKey() {
		byte[] raw_pubkey;
		String b64_pubkey = null;
		
		setErrorCode(0);
		raw_pubkey = NativeGetPublicKey(this.keyid);
		if (raw_pubkey == null) {
    		setErrorCode(NativeGetErrorCode());
    		return null;
		}
		
		b64_pubkey = NativeBase64Encoded(raw_pubkey);
    	if (b64_pubkey == null) {
    		setErrorCode(NativeGetErrorCode());
    		return null;
    	}
    	return b64_pubkey;
	}
	
	/**
	 * Sends the current sessid, which is still null unless setSessionID or getSessionID ran, with
	 * keyid, the decoded seed and the timeout. Only a non-null result replaces sesskey, so a
	 * failure keeps any earlier key.
	 */
	public void InitSession(String seed) {
		byte[] raw_seed = null;
		byte[] skey = null;
		
		setErrorCode(0);
		raw_seed = NativeBase64Decoded(seed);
    	if (raw_seed == null) {
    		setErrorCode(NativeGetErrorCode());
    		return;
		}

		skey = NativeInitSession(this.sessid, this.keyid, raw_seed, this.timeout);
    	if (skey == null) {
    		setErrorCode(NativeGetErrorCode());
    		return;
		}
    	sesskey = skey;
	}
	
	/**
	 * Encrypts with the session ID and key from InitSession plus the chosen cipher and timeout,
	 * and returns the ciphertext as Base64.
	 */
	public String EncryptData(byte[] plain_data) {
		byte[] cipher_data = null; //as raw data
		String b64_cipher = null;

		setErrorCode(0);
		cipher_data = NativeEncryptData(this.sessid, this.sesskey, plain_data, this.cipher_algo, this.timeout);
    	if (cipher_data == null) {
    		setErrorCode(NativeGetErrorCode());
    		return null;
		}

		b64_cipher = NativeBase64Encoded(cipher_data);
    	if (b64_cipher == null) {
    		setErrorCode(NativeGetErrorCode());
    		return null;
    	}
		return b64_cipher;
	}
	
	/**
	 * Reverses EncryptData: it decodes the Base64 text, then decrypts with the same session state,
	 * returning raw plaintext bytes or null.
	 */
	public byte[] DecryptData(String cipher_data) {
		byte[] raw_data = null; //as arrayof raw data
		byte[] plain_data = null; //as arrayof plain data

		setErrorCode(0);
		raw_data = NativeBase64Decoded(cipher_data);
    	if (raw_data == null) {
    		setErrorCode(NativeGetErrorCode());
    		return null;
		}

		plain_data = NativeDecryptData(this.sessid, this.sesskey, raw_data, this.cipher_algo, this.timeout);
    	if (plain_data == null) {
    		setErrorCode(NativeGetErrorCode());
    		return null;
		}

		return plain_data;
	}
	
	public void setHashAlgorithm(int algorithm) {
		this.hash_algo = algorithm;
	}
	
	/**
	 * Uses only the input and hash_algo, not session state, and returns the digest as Base64.
	 */
	public String Hash(byte[] indata) {
		byte[] digest_data = null;
		String b64_digest = null;

		setErrorCode(0);
		digest_data = NativeHash(indata, this.hash_algo);
    	if (digest_data == null) {
    		setErrorCode(NativeGetErrorCode());
    		return null;
		}

		b64_digest = NativeBase64Encoded(digest_data);
    	if (b64_digest == null) {
    		setErrorCode(NativeGetErrorCode());
    		return null;
    	}
		return b64_digest;
	}
	
	/*** Native Methods ***/
	
	/* SessionManager Function */
	public native byte[] NativeGetSessionID();
	public native byte[] NativeGetPublicKey(String keyid);
	public native byte[] NativeInitSession(byte[] sessid, String keyid, byte[] seed, int timeout);
	
	/* Crypto Function */
	public native byte[] NativeEncryptData(byte[] sessid, byte[] sesskey, byte[] plain_data, int cipher_algo, int timeout);
	public native byte[] NativeDecryptData(byte[] sessid, byte[] sesskey, byte[] cipher_data, int cipher_algo, int timeout);
	public native byte[] NativeHash(byte[] indata, int hash_algo);
	
	/* CodeCvt Function */
	public native String NativeBase64Encoded(byte[] bytes);
	public native byte[] NativeBase64Decoded(String s);
	
	/* Error Function */
	public native int NativeGetErrorCode();
	public native String NativeGetKeyID();
	
}
