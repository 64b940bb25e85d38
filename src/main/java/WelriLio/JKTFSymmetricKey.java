/*
 * Wraps native symmetric encryption with a locally generated secret key. The constructor makes
 * sure the shared native core is initialized and defaults to SEED and SHA1. InitSecretKey asks
 * native code for a key for the current cipher. EncryptData and DecryptData then pass that key and
 * cipher, moving ciphertext as Base64 text. Failures return null and store the native error code
 * for getErrorCode.
 */
package WelriLio;

public class JKTFSymmetricKey {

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
	 * Public, so callers can read or supply a key directly; EncryptData and DecryptData use
	 * whatever it holds, even null.
	 */
	public byte[] secretkey = null;
	private int error_code = 0;
	private int cipher_algo = 0;
	private int hash_algo = 0;

	public static final int CIPHER_SEED_ALGO = 1;
	public static final int CIPHER_3DES_ALGO = 2;
	public static final int CIPHER_DES_ALGO = 3;
	public static final int CIPHER_AES_128 = 4;
	/**
	 * Hash selectors are single bits: 1 << 8 is 256 for SHA1 and 1 << 9 is 512 for SHA256.
	 */
	public static final int HASH_SHA1 = (0x01 << 8);
	public static final int HASH_SHA256 = (0x01 << 9);
	
	public JKTFSymmetricKey() 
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
	 * Call after setCipherAlgorithm, since the key is made for the current cipher. The error code
	 * is set only after the native call: 0 on success, the native code on failure, and a failure
	 * keeps the old key.
	 */
	public void InitSecretKey() {
		byte[] skey = null;

		skey = NativeInitSecretKey(cipher_algo);
    	if (skey == null) {
    		setErrorCode(NativeGetErrorCode());
		}
		else {
			setErrorCode(0);
			secretkey = skey;
		}
	}
	
	/**
	 * Encrypts with secretkey and the current cipher and returns Base64 text, or null with the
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
	 * Uses only the input and hash_algo, not the key, and returns the digest as Base64.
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
	
	/* Crypto Function */
	public native byte[] NativeInitSecretKey(int cipher_algo);
	public native byte[] NativeEncryptData(byte[] skey, byte[] plain_data, int cipher_algo);
	public native byte[] NativeDecryptData(byte[] skey, byte[] cipher_data, int cipher_algo);
	public native byte[] NativeHash(byte[] indata, int hash_algo);
	public native void NativeCleanup();
		
	/* CodeCvt Function */
	public native String NativeBase64Encoded(byte[] bytes);
	public native byte[] NativeBase64Decoded(String s);
	
	/* Error Function */
	public native int NativeGetErrorCode();
	
}
