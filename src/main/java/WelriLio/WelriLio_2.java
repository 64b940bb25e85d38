/*
 * Wraps a native key-exchange flow around a named key. CreateSessionKey gets a fresh session key
 * plus key info for keyid, keeps the key and returns the key info as Base64. DecryptSessionKey
 * takes such key info and recovers the key from it. EncryptData and DecryptData then use the key
 * with the chosen cipher, moving ciphertext as Base64. Failures return null and store the native
 * error code for getErrorCode.
 */
package WelriLio;

public class WelriLio_2 {

	static {
        try {
            // Loads the WelriLio native library when the class initializes, before any native
            // method runs.
            System.loadLibrary("WelriLio");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Session key from CreateSessionKey or DecryptSessionKey; null until one of them succeeds.
	 */
	private byte[] secretkey = null;
	/**
	 * Names the key that native code uses to wrap and unwrap session keys; getKeyId asks native
	 * code instead of returning it.
	 */
	private String keyid = "default";
	private int error_code = 0;
	private int cipher_algo = 0;
	private int hash_algo = 0;

	public static final int CIPHER_SEED_ALGO = 1;
	public static final int CIPHER_3DES_ALGO = 2;
	public static final int CIPHER_DES_ALGO = 3;
	public static final int CIPHER_AES_128 = 4;
	public static final int HASH_SHA1 = (0x01 << 8);
	public static final int HASH_SHA256 = (0x01 << 9);
	
	public WelriLio_2()
			throws JKTFException {
		try {
			JKTFInstance.getInstance().init();
		}
		catch (JKTFException ex) {
			throw ex;
		}
		this.secretkey = null;
		this.error_code = 0;
		this.cipher_algo = CIPHER_SEED_ALGO;
		this.hash_algo = HASH_SHA1;
	}
	
	/**
	 * Drops the key and runs native cleanup through the shared instance, recreating that instance
	 * if it had been deleted.
	 */
	@Override
	protected void finalize() {
		this.secretkey = null;
		JKTFInstance.getInstance().release();
	}
	
	public void setKeyId(String kid) {
		this.keyid = kid;
	}
	
	/**
	 * Returns the ID reported by native code, or null with the error code set.
	 */
	public String getKeyId() {
		String id = null;
		setErrorCode(0);
		id = NativeGetKeyID();
    	if (id == null) {
    		setErrorCode(NativeGetErrorCode());
    		return null;
		}
		return id;
	}
	
	public void setCipherAlgorithm(int algorithm) {
		this.cipher_algo = algorithm;
	}
	
	public void setErrorCode(int _error_code) {
		this.error_code = _error_code;
	}
	
	public int getErrorCode() {
		return this.error_code;
	}
	
	/**
	 * A native failure clears secretkey, so later encryption cannot silently reuse an older key.
	 */
	public String CreateSessionKey() {
		byte[] raw_keyinfo = null;
		String b64_keyinfo = null;
		byte[] key_info = null;

		setErrorCode(0);
		raw_keyinfo = NativeCreateSessionKey(this.keyid);
    	if (raw_keyinfo == null) {
    		setErrorCode(NativeGetErrorCode());
    		secretkey = null;
    		return null;
		}
		
    	// first 32 bytes are the session key, the rest is the key info
    	secretkey = new byte[32];
    	// The native result must hold at least 32 bytes, or this copy throws an index exception.
    	System.arraycopy(raw_keyinfo,0,secretkey,0,32);
    	// Example: a 160-byte result gives a 32-byte key and 128 bytes of key info starting at
    	// offset 32.
    	key_info = new byte[(raw_keyinfo.length - 32)];
    	System.arraycopy(raw_keyinfo,32,key_info,0,(raw_keyinfo.length - 32));
    	
    	b64_keyinfo = NativeBase64Encoded(key_info);
    	// If encoding fails, null is returned but the new key stays in secretkey.
    	if (b64_keyinfo == null) {
    		setErrorCode(NativeGetErrorCode());
    		return null;
    	}
    	return b64_keyinfo;
	}
	
	/**
	 * Takes Base64 key info, as CreateSessionKey returns, and recovers the session key with keyid.
	 * A Base64 failure keeps the current key, while a native failure clears it.
	 */
	public void DecryptSessionKey(String key_info) {
		byte[] raw_keyinfo = null;
		byte[] skey = null;

		setErrorCode(0);
		raw_keyinfo = NativeBase64Decoded(key_info);
    	if (raw_keyinfo == null) {
    		setErrorCode(NativeGetErrorCode());
    		return;
		}

		skey = NativeDecryptSessionKey(this.keyid, raw_keyinfo);
    	if (skey == null) {
    		setErrorCode(NativeGetErrorCode());
    		secretkey = null;
    		return;
		}
    	secretkey = skey;
	}
	
	/**
	 * Encrypts with the session key and current cipher and returns Base64 text, or null with the
	 * error code set.
	 */
	public String EncryptData(byte[] plain_data) {
		byte[] cipher_data = null; //as raw data
		String b64_cipher = null;

		setErrorCode(0);
		cipher_data = NativeEncryptData(secretkey, plain_data, cipher_algo);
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
	 * Decodes the Base64 input, then decrypts with the same key and cipher that EncryptData used,
	 * returning raw plaintext bytes.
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

		plain_data = NativeDecryptData(secretkey, raw_data, cipher_algo);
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
	 * Uses only the input and hash_algo, not the session key, and returns the digest as Base64.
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

	/* KeyManager Function */
	public native byte[] NativeCreateSessionKey(String keyid);
	public native byte[] NativeDecryptSessionKey(String keyid, byte[] keyinfo);
	public native String NativeGetKeyID();
	
	/* Crypto Function */
	public native byte[] NativeEncryptData(byte[] skey, byte[] plain_data, int cipher_algo);
	public native byte[] NativeDecryptData(byte[] skey, byte[] cipher_data, int cipher_algo);
	public native byte[] NativeHash(byte[] indata, int hash_algo);
	
	/* CodeCvt Function */
	public native String NativeBase64Encoded(byte[] bytes);
	public native byte[] NativeBase64Decoded(String s);
	
	/* Error Function */
	public native int NativeGetErrorCode();
	
}
