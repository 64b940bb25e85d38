/*
 * Holds one process-wide instance whose creation runs the native crypto core init and whose
 * deletion runs its release, both under the class lock. A negative init result undoes the creation
 * and throws JKTFException. init and release return the stored result of the last native init or
 * release; release also runs the native cleanup, which does not change that stored value.
 */
package WelriLio;

public final class JKTFInstance {

	private static int m_RefCnt = 0;
	private static JKTFInstance _Instance = null;

	private JKTFInstance() throws JKTFException {}

	public static final synchronized void newInstance() {
		if (_Instance == null) {
		    _Instance = new JKTFInstance();
			m_RefCnt = NativeCryptoInit();
			// A negative result means init failed, so the instance is discarded and a later
			// getInstance will try again.
			if (m_RefCnt < 0) {
			   _Instance = null;
			   throw new JKTFException("JKTFException: Crypto core library inti fail");
			}
		}
	}

	public static final synchronized void deleteInstance() {
		if (_Instance != null) {
			m_RefCnt = NativeCryptoRelease();
			_Instance = null;
		}
	}
	
	public static JKTFInstance getInstance() {
    	if(_Instance == null) {
    		newInstance();
    	}
    	return _Instance;
    }
	
	public long init() {
		return m_RefCnt;
	}
	
	public long release() {
		NativeCleanup();
		return m_RefCnt;
	}

	public static native int NativeCryptoInit();
	public static native int NativeCryptoRelease();
	public native void NativeCleanup();
}
