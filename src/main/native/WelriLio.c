/* libWelriLio: the native core of the WelriLio classes, on OpenSSL's libcrypto */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/provider.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

/* Error codes, as NativeGetErrorCode returns them */
#define ERR_ARGUMENT	1	/* missing or bad argument: null data, no key, key too short */
#define ERR_BASE64	2	/* invalid base64 */
#define ERR_ALGORITHM	3	/* unknown algorithm */
#define ERR_DECRYPT	4	/* decryption failed: wrong key or damaged data */
#define ERR_KEYSTORE	5	/* key store failure */
#define ERR_SESSION	6	/* unknown or expired session */
#define ERR_CRYPTO	7	/* OpenSSL failed: random generator, cipher or key set-up */

#define HASH_SHA1	0x100
#define HASH_SHA256	0x200
#define SKEY_LEN	32	/* secret and session keys */
#define SESSID_LEN	16
#define RSA_MAX	1024	/* room for RSA key info, up to RSA-8192 */

static __thread int error_code = 0;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;	/* users, providers, key store, sessions */
static int users = 0;
static OSSL_PROVIDER *prov_default = NULL, *prov_legacy = NULL;

/* By CIPHER_*_ALGO: the key comes from the front of the secret key, the IV from its back */
static const struct { const char *name; int keylen, ivlen; } ciphers[] = {
	{ NULL, 0, 0 },
	{ "SEED-CBC", 16, 16 },
	{ "DES-EDE3-CBC", 24, 8 },
	{ "DES-CBC", 8, 8 },
	{ "AES-128-CBC", 16, 16 },
};
#define CIPHER_COUNT	(int)(sizeof(ciphers) / sizeof(ciphers[0]))

/* A recorded session; data holds its id, then its key */
struct session {
	struct session *next;
	time_t used;
	int timeout, idlen, keylen;
	unsigned char data[];
};
static struct session *sessions = NULL;

static void *fail(int code)
{
	error_code = code;
	return NULL;
}

/* A copy of a Java byte array that the caller frees; NULL for null */
static unsigned char *getbytes(JNIEnv *env, jbyteArray a, int *len)
{
	unsigned char *p;

	if (a == NULL)
		return NULL;
	*len = (*env)->GetArrayLength(env, a);
	p = malloc(*len + 1);
	(*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *)p);
	return p;
}

static jbyteArray newbytes(JNIEnv *env, const unsigned char *p, int len)
{
	jbyteArray a = (*env)->NewByteArray(env, len);

	if (a != NULL)
		(*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)p);
	return a;
}

static jbyteArray randombytes(JNIEnv *env, int len)
{
	unsigned char buf[SKEY_LEN];

	return RAND_bytes(buf, len) == 1 ? newbytes(env, buf, len) : fail(ERR_CRYPTO);
}

static time_t seconds(void)
{
	struct timespec ts;

	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec;
}

/*** Crypto core ***/

static void unloadproviders(void)
{
	if (prov_legacy != NULL)
		OSSL_PROVIDER_unload(prov_legacy);
	if (prov_default != NULL)
		OSSL_PROVIDER_unload(prov_default);
	prov_legacy = prov_default = NULL;
}

/* Drops the sessions idle longer than their timeout, or all of them; the lock is held */
static void dropsessions(int all)
{
	struct session **p = &sessions, *s;
	time_t now = seconds();

	while ((s = *p) != NULL) {
		if (all || now - s->used > s->timeout) {
			*p = s->next;
			free(s);
		}
		else
			p = &s->next;
	}
}

JNIEXPORT jint JNICALL Java_WelriLio_JKTFInstance_NativeCryptoInit(JNIEnv *env, jclass cls)
{
	int count = -1;

	pthread_mutex_lock(&lock);
	if (users == 0) {
		prov_default = OSSL_PROVIDER_load(NULL, "default");
		prov_legacy = OSSL_PROVIDER_load(NULL, "legacy");
	}
	if (prov_default != NULL && prov_legacy != NULL)
		count = ++users;
	else
		unloadproviders();
	pthread_mutex_unlock(&lock);
	return count;
}

JNIEXPORT jint JNICALL Java_WelriLio_JKTFInstance_NativeCryptoRelease(JNIEnv *env, jclass cls)
{
	int count;

	pthread_mutex_lock(&lock);
	if (users > 0 && --users == 0) {
		dropsessions(1);
		unloadproviders();
	}
	count = users;
	pthread_mutex_unlock(&lock);
	return count;
}

JNIEXPORT void JNICALL Java_WelriLio_JKTFInstance_NativeCleanup(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	dropsessions(0);
	pthread_mutex_unlock(&lock);
}

/*** Shared functions ***/

/* Encrypts (enc 1) or decrypts (enc 0) data under algo, keyed from skey */
static jbyteArray cipher(JNIEnv *env, const unsigned char *skey, int skeylen, jbyteArray data, int algo, int enc)
{
	EVP_CIPHER *c;
	EVP_CIPHER_CTX *ctx;
	unsigned char *in, *out;
	int inlen, outlen, finlen, ok;
	jbyteArray res = NULL;

	if (algo < 1 || algo >= CIPHER_COUNT)
		return fail(ERR_ALGORITHM);
	if (skey == NULL || data == NULL || skeylen < ciphers[algo].keylen + ciphers[algo].ivlen)
		return fail(ERR_ARGUMENT);
	if ((c = EVP_CIPHER_fetch(NULL, ciphers[algo].name, NULL)) == NULL)
		return fail(ERR_ALGORITHM);
	in = getbytes(env, data, &inlen);
	out = malloc(inlen + EVP_MAX_BLOCK_LENGTH);
	ctx = EVP_CIPHER_CTX_new();
	ok = EVP_CipherInit_ex2(ctx, c, skey, skey + skeylen - ciphers[algo].ivlen, enc, NULL)
		&& EVP_CipherUpdate(ctx, out, &outlen, in, inlen)
		&& EVP_CipherFinal_ex(ctx, out + outlen, &finlen);
	if (ok)
		res = newbytes(env, out, outlen + finlen);
	else
		error_code = enc ? ERR_CRYPTO : ERR_DECRYPT;
	EVP_CIPHER_CTX_free(ctx);
	EVP_CIPHER_free(c);
	free(in);
	free(out);
	return res;
}

static jbyteArray keycipher(JNIEnv *env, jbyteArray skey, jbyteArray data, int algo, int enc)
{
	int len = 0;
	unsigned char *key = getbytes(env, skey, &len);
	jbyteArray res = cipher(env, key, len, data, algo, enc);

	free(key);
	return res;
}

static jbyteArray hash(JNIEnv *env, jbyteArray data, int algo)
{
	const EVP_MD *md = algo == HASH_SHA1 ? EVP_sha1() : algo == HASH_SHA256 ? EVP_sha256() : NULL;
	unsigned char *in, out[EVP_MAX_MD_SIZE];
	unsigned int outlen;
	int inlen, ok;

	if (md == NULL)
		return fail(ERR_ALGORITHM);
	if (data == NULL)
		return fail(ERR_ARGUMENT);
	in = getbytes(env, data, &inlen);
	ok = EVP_Digest(in, inlen, out, &outlen, md, NULL);
	free(in);
	return ok ? newbytes(env, out, outlen) : fail(ERR_CRYPTO);
}

static jstring b64encode(JNIEnv *env, jbyteArray data)
{
	unsigned char *in, *out;
	int len;
	jstring s;

	if (data == NULL)
		return fail(ERR_ARGUMENT);
	in = getbytes(env, data, &len);
	out = malloc(len / 3 * 4 + 5);
	EVP_EncodeBlock(out, in, len);
	s = (*env)->NewStringUTF(env, (char *)out);
	free(in);
	free(out);
	return s;
}

/* Standard base64 with padding: text that does not encode back to itself is invalid */
static jbyteArray b64decode(JNIEnv *env, jstring text)
{
	const char *in;
	unsigned char *out, *check;
	int n, len;
	jbyteArray res = NULL;

	if (text == NULL)
		return fail(ERR_ARGUMENT);
	in = (*env)->GetStringUTFChars(env, text, NULL);
	n = strlen(in);
	out = malloc(n / 4 * 3 + 3);
	check = malloc(n + 5);
	len = n % 4 ? -1 : EVP_DecodeBlock(out, (const unsigned char *)in, n);
	if (len > 0)
		len -= (in[n - 1] == '=') + (in[n - 2] == '=');
	if (len >= 0 && EVP_EncodeBlock(check, out, len) == n && memcmp(check, in, n) == 0)
		res = newbytes(env, out, len);
	else
		error_code = ERR_BASE64;
	(*env)->ReleaseStringUTFChars(env, text, in);
	free(out);
	free(check);
	return res;
}

/*** Key store ***/

/* The RSA key pair of a key id, from <keyid>.pem in WELRILIO_KEYDIR; a new pair is made and written there when there is none */
static EVP_PKEY *loadkey(JNIEnv *env, jstring keyid)
{
	const char *id, *dir = getenv("WELRILIO_KEYDIR");
	char path[4096];
	EVP_PKEY *pkey = NULL;
	FILE *f;
	int ok;

	if (keyid == NULL)
		return fail(ERR_ARGUMENT);
	id = (*env)->GetStringUTFChars(env, keyid, NULL);
	snprintf(path, sizeof(path), "%s/%s.pem", dir != NULL && *dir ? dir : ".", id);
	(*env)->ReleaseStringUTFChars(env, keyid, id);
	pthread_mutex_lock(&lock);
	if ((f = fopen(path, "r")) != NULL) {
		pkey = PEM_read_PrivateKey(f, NULL, NULL, NULL);
		fclose(f);
	}
	else if ((f = fdopen(open(path, O_WRONLY | O_CREAT | O_EXCL, 0600), "w")) != NULL) {
		pkey = EVP_RSA_gen(2048);
		ok = pkey != NULL && PEM_write_PrivateKey(f, pkey, NULL, NULL, 0, NULL, NULL);
		if (fclose(f) != 0 || !ok) {
			unlink(path);
			EVP_PKEY_free(pkey);
			pkey = NULL;
		}
	}
	pthread_mutex_unlock(&lock);
	return pkey != NULL ? pkey : fail(ERR_KEYSTORE);
}

/* The keyid field of a WelriLio_2 or JKTFSession, once the key store holds its key */
static jstring getkeyid(JNIEnv *env, jobject obj)
{
	jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "keyid", "Ljava/lang/String;");
	jstring keyid = (*env)->GetObjectField(env, obj, field);
	EVP_PKEY *pkey = loadkey(env, keyid);

	if (pkey == NULL)
		return NULL;
	EVP_PKEY_free(pkey);
	return keyid;
}

/* RSA-OAEP (SHA-1) under a key id: encrypts (enc 1) with its public key or decrypts with its private key into out (RSA_MAX bytes); the length, or -1 */
static int rsa(JNIEnv *env, jstring keyid, const unsigned char *in, int inlen, unsigned char *out, int enc)
{
	EVP_PKEY *pkey = loadkey(env, keyid);
	EVP_PKEY_CTX *ctx;
	size_t outlen = RSA_MAX;
	int ok;

	if (pkey == NULL)
		return -1;
	ctx = EVP_PKEY_CTX_new(pkey, NULL);
	ok = (enc ? EVP_PKEY_encrypt_init(ctx) : EVP_PKEY_decrypt_init(ctx)) > 0
		&& EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_OAEP_PADDING) > 0
		&& (enc ? EVP_PKEY_encrypt(ctx, out, &outlen, in, inlen) : EVP_PKEY_decrypt(ctx, out, &outlen, in, inlen)) > 0;
	EVP_PKEY_CTX_free(ctx);
	EVP_PKEY_free(pkey);
	if (!ok)
		error_code = enc ? ERR_KEYSTORE : ERR_DECRYPT;
	return ok ? (int)outlen : -1;
}

/* The key that key info holds, into key (RSA_MAX bytes); its length, or -1 */
static int unwrapkey(JNIEnv *env, jstring keyid, jbyteArray keyinfo, unsigned char *key)
{
	unsigned char *in;
	int inlen, len;

	if (keyinfo == NULL) {
		error_code = ERR_ARGUMENT;
		return -1;
	}
	in = getbytes(env, keyinfo, &inlen);
	len = rsa(env, keyid, in, inlen, key, 0);
	free(in);
	return len;
}

/*** Session manager ***/

/* The link to the session of an id, or the last link (NULL) when none has it; the lock is held */
static struct session **findsession(const unsigned char *id, int idlen)
{
	struct session **p;

	for (p = &sessions; *p != NULL; p = &(*p)->next)
		if ((*p)->idlen == idlen && memcmp((*p)->data, id, idlen) == 0)
			break;
	return p;
}

/* Encrypts or decrypts for a session used within the last timeout seconds, with sesskey or else its recorded key */
static jbyteArray sessioncipher(JNIEnv *env, jbyteArray sessid, jbyteArray sesskey, jbyteArray data, int algo, int timeout, int enc)
{
	unsigned char *id, key[RSA_MAX];
	int idlen = 0, keylen = -1;
	struct session *s;
	time_t now = seconds();

	id = getbytes(env, sessid, &idlen);
	pthread_mutex_lock(&lock);
	s = id != NULL ? *findsession(id, idlen) : NULL;
	if (s != NULL && now - s->used <= timeout) {
		s->used = now;
		keylen = s->keylen;
		memcpy(key, s->data + s->idlen, keylen);
	}
	pthread_mutex_unlock(&lock);
	free(id);
	if (keylen < 0)
		return fail(ERR_SESSION);
	return sesskey != NULL ? keycipher(env, sesskey, data, algo, enc) : cipher(env, key, keylen, data, algo, enc);
}

JNIEXPORT jbyteArray JNICALL Java_WelriLio_JKTFSession_NativeGetSessionID(JNIEnv *env, jobject obj)
{
	return randombytes(env, SESSID_LEN);
}

JNIEXPORT jstring JNICALL Java_WelriLio_JKTFSession_NativeGetKeyID(JNIEnv *env, jobject obj)
{
	return getkeyid(env, obj);
}

JNIEXPORT jbyteArray JNICALL Java_WelriLio_JKTFSession_NativeGetPublicKey(JNIEnv *env, jobject obj, jstring keyid)
{
	EVP_PKEY *pkey = loadkey(env, keyid);
	unsigned char *der = NULL;
	int len;
	jbyteArray res;

	if (pkey == NULL)
		return NULL;
	len = i2d_PUBKEY(pkey, &der);
	res = len > 0 ? newbytes(env, der, len) : fail(ERR_KEYSTORE);
	OPENSSL_free(der);
	EVP_PKEY_free(pkey);
	return res;
}

/* Records the session of sessid with the key that the seed holds, in place of an earlier one of that id */
JNIEXPORT jbyteArray JNICALL Java_WelriLio_JKTFSession_NativeInitSession(JNIEnv *env, jobject obj, jbyteArray sessid, jstring keyid, jbyteArray seed, jint timeout)
{
	unsigned char key[RSA_MAX], *id;
	int idlen, keylen;
	struct session *s, **p;

	if (sessid == NULL)
		return fail(ERR_ARGUMENT);
	if ((keylen = unwrapkey(env, keyid, seed, key)) < 0)
		return NULL;
	id = getbytes(env, sessid, &idlen);
	s = malloc(sizeof(*s) + idlen + keylen);
	s->used = seconds();
	s->timeout = timeout;
	s->idlen = idlen;
	s->keylen = keylen;
	memcpy(s->data, id, idlen);
	memcpy(s->data + idlen, key, keylen);
	free(id);
	pthread_mutex_lock(&lock);
	p = findsession(s->data, idlen);
	s->next = *p != NULL ? (*p)->next : NULL;
	free(*p);
	*p = s;
	pthread_mutex_unlock(&lock);
	return newbytes(env, key, keylen);
}

JNIEXPORT jbyteArray JNICALL Java_WelriLio_JKTFSession_NativeEncryptData(JNIEnv *env, jobject obj, jbyteArray sessid, jbyteArray sesskey, jbyteArray data, jint algo, jint timeout)
{
	return sessioncipher(env, sessid, sesskey, data, algo, timeout, 1);
}

JNIEXPORT jbyteArray JNICALL Java_WelriLio_JKTFSession_NativeDecryptData(JNIEnv *env, jobject obj, jbyteArray sessid, jbyteArray sesskey, jbyteArray data, jint algo, jint timeout)
{
	return sessioncipher(env, sessid, sesskey, data, algo, timeout, 0);
}

/*** Key manager ***/

/* A fresh session key, followed by its key info */
JNIEXPORT jbyteArray JNICALL Java_WelriLio_WelriLio_12_NativeCreateSessionKey(JNIEnv *env, jobject obj, jstring keyid)
{
	unsigned char buf[SKEY_LEN + RSA_MAX];
	int len;

	if (RAND_bytes(buf, SKEY_LEN) != 1)
		return fail(ERR_CRYPTO);
	len = rsa(env, keyid, buf, SKEY_LEN, buf + SKEY_LEN, 1);
	return len < 0 ? NULL : newbytes(env, buf, SKEY_LEN + len);
}

JNIEXPORT jbyteArray JNICALL Java_WelriLio_WelriLio_12_NativeDecryptSessionKey(JNIEnv *env, jobject obj, jstring keyid, jbyteArray keyinfo)
{
	unsigned char key[RSA_MAX];
	int len = unwrapkey(env, keyid, keyinfo, key);

	return len < 0 ? NULL : newbytes(env, key, len);
}

JNIEXPORT jstring JNICALL Java_WelriLio_WelriLio_12_NativeGetKeyID(JNIEnv *env, jobject obj)
{
	return getkeyid(env, obj);
}

JNIEXPORT jbyteArray JNICALL Java_WelriLio_JKTFSymmetricKey_NativeInitSecretKey(JNIEnv *env, jobject obj, jint algo)
{
	return algo < 1 || algo >= CIPHER_COUNT ? fail(ERR_ALGORITHM) : randombytes(env, SKEY_LEN);
}

/*** The natives the wrapper classes share, under each class's JNI names ***/

#define SHARED_NATIVES(cls) \
JNIEXPORT jbyteArray JNICALL Java_WelriLio_##cls##_NativeHash(JNIEnv *env, jobject obj, jbyteArray indata, jint algo) \
{ return hash(env, indata, algo); } \
JNIEXPORT jstring JNICALL Java_WelriLio_##cls##_NativeBase64Encoded(JNIEnv *env, jobject obj, jbyteArray bytes) \
{ return b64encode(env, bytes); } \
JNIEXPORT jbyteArray JNICALL Java_WelriLio_##cls##_NativeBase64Decoded(JNIEnv *env, jobject obj, jstring s) \
{ return b64decode(env, s); } \
JNIEXPORT jint JNICALL Java_WelriLio_##cls##_NativeGetErrorCode(JNIEnv *env, jobject obj) \
{ return error_code; }

#define KEY_NATIVES(cls) \
SHARED_NATIVES(cls) \
JNIEXPORT jbyteArray JNICALL Java_WelriLio_##cls##_NativeEncryptData(JNIEnv *env, jobject obj, jbyteArray skey, jbyteArray data, jint algo) \
{ return keycipher(env, skey, data, algo, 1); } \
JNIEXPORT jbyteArray JNICALL Java_WelriLio_##cls##_NativeDecryptData(JNIEnv *env, jobject obj, jbyteArray skey, jbyteArray data, jint algo) \
{ return keycipher(env, skey, data, algo, 0); }

KEY_NATIVES(JKTFSymmetricKey)
KEY_NATIVES(WelriLio_12)
SHARED_NATIVES(JKTFSession)
