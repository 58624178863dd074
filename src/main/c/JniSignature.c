/*
 * libJniSignature: the native methods of com.pelnolix.commonutils.internetrequest.BaseRequest.
 *
 * PasswordEncrypt(password, timestamp): each byte of the password XOR the byte at the same place
 *   (modulo 32) of SHA-256(timestamp), written as lower-case hex. The server reverses it the same way.
 * CalSignature(path, params, timestamp): lower-case hex SHA-256 of
 *   path + "?" + k1=v1&k2=v2... (the map's own order; a null value is empty) + "&" + timestamp.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    uint32_t h[8];
    uint64_t len;
    unsigned char buf[64];
    size_t used;
} sha256_ctx;

static const uint32_t K[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(sha256_ctx *c, const unsigned char *p) {
    uint32_t w[64], a, b, d, e, f, g, h, cc, t1, t2;
    int i;
    for (i = 0; i < 16; i++)
        w[i] = (uint32_t) p[i * 4] << 24 | (uint32_t) p[i * 4 + 1] << 16 | (uint32_t) p[i * 4 + 2] << 8 | p[i * 4 + 3];
    for (i = 16; i < 64; i++)
        w[i] = w[i - 16] + (ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3)) + w[i - 7]
               + (ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10));
    a = c->h[0]; b = c->h[1]; cc = c->h[2]; d = c->h[3]; e = c->h[4]; f = c->h[5]; g = c->h[6]; h = c->h[7];
    for (i = 0; i < 64; i++) {
        t1 = h + (ROR(e, 6) ^ ROR(e, 11) ^ ROR(e, 25)) + ((e & f) ^ (~e & g)) + K[i] + w[i];
        t2 = (ROR(a, 2) ^ ROR(a, 13) ^ ROR(a, 22)) + ((a & b) ^ (a & cc) ^ (b & cc));
        h = g; g = f; f = e; e = d + t1; d = cc; cc = b; b = a; a = t1 + t2;
    }
    c->h[0] += a; c->h[1] += b; c->h[2] += cc; c->h[3] += d; c->h[4] += e; c->h[5] += f; c->h[6] += g; c->h[7] += h;
}

static void sha256_init(sha256_ctx *c) {
    static const uint32_t iv[8] = {0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a,
                                   0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19};
    memcpy(c->h, iv, sizeof iv);
    c->len = 0;
    c->used = 0;
}

static void sha256_update(sha256_ctx *c, const void *data, size_t n) {
    const unsigned char *p = data;
    c->len += n;
    while (n > 0) {
        size_t take = 64 - c->used < n ? 64 - c->used : n;
        memcpy(c->buf + c->used, p, take);
        c->used += take; p += take; n -= take;
        if (c->used == 64) {
            sha256_block(c, c->buf);
            c->used = 0;
        }
    }
}

static void sha256_final(sha256_ctx *c, unsigned char out[32]) {
    uint64_t bits = c->len * 8;
    unsigned char pad = 0x80, zero = 0, lenbuf[8];
    int i;
    sha256_update(c, &pad, 1);
    while (c->used != 56) sha256_update(c, &zero, 1);
    for (i = 0; i < 8; i++) lenbuf[i] = (unsigned char) (bits >> (56 - 8 * i));
    sha256_update(c, lenbuf, 8);
    for (i = 0; i < 32; i++) out[i] = (unsigned char) (c->h[i / 4] >> (24 - 8 * (i % 4)));
}

static void update_jstring(JNIEnv *env, sha256_ctx *c, jstring s) {
    if (s == NULL) return;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    sha256_update(c, chars, strlen(chars));
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static jstring hex(JNIEnv *env, const unsigned char *bytes, size_t n) {
    static const char digits[] = "0123456789abcdef";
    char *out = malloc(n * 2 + 1);
    size_t i;
    for (i = 0; i < n; i++) {
        out[i * 2] = digits[bytes[i] >> 4];
        out[i * 2 + 1] = digits[bytes[i] & 15];
    }
    out[n * 2] = 0;
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_pelnolix_commonutils_internetrequest_BaseRequest_PasswordEncrypt(JNIEnv *env, jclass cls,
                                                                          jstring password, jstring timestamp) {
    sha256_ctx c;
    unsigned char key[32];
    sha256_init(&c);
    update_jstring(env, &c, timestamp);
    sha256_final(&c, key);
    const char *chars = (*env)->GetStringUTFChars(env, password, NULL);
    size_t n = strlen(chars), i;
    unsigned char *bytes = malloc(n + 1);
    for (i = 0; i < n; i++) bytes[i] = (unsigned char) chars[i] ^ key[i % 32];
    (*env)->ReleaseStringUTFChars(env, password, chars);
    jstring result = hex(env, bytes, n);
    free(bytes);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_pelnolix_commonutils_internetrequest_BaseRequest_CalSignature(JNIEnv *env, jclass cls, jstring path,
                                                                       jobject map, jstring timestamp) {
    sha256_ctx c;
    unsigned char digest[32];
    int first = 1;
    sha256_init(&c);
    update_jstring(env, &c, path);
    sha256_update(&c, "?", 1);
    jclass mapClass = (*env)->FindClass(env, "java/util/Map");
    jclass iterClass = (*env)->FindClass(env, "java/util/Iterator");
    jclass setClass = (*env)->FindClass(env, "java/util/Set");
    jclass entryClass = (*env)->FindClass(env, "java/util/Map$Entry");
    jobject set = (*env)->CallObjectMethod(env, map,
            (*env)->GetMethodID(env, mapClass, "entrySet", "()Ljava/util/Set;"));
    jobject it = (*env)->CallObjectMethod(env, set,
            (*env)->GetMethodID(env, setClass, "iterator", "()Ljava/util/Iterator;"));
    jmethodID hasNext = (*env)->GetMethodID(env, iterClass, "hasNext", "()Z");
    jmethodID next = (*env)->GetMethodID(env, iterClass, "next", "()Ljava/lang/Object;");
    jmethodID getKey = (*env)->GetMethodID(env, entryClass, "getKey", "()Ljava/lang/Object;");
    jmethodID getValue = (*env)->GetMethodID(env, entryClass, "getValue", "()Ljava/lang/Object;");
    while ((*env)->CallBooleanMethod(env, it, hasNext)) {
        jobject entry = (*env)->CallObjectMethod(env, it, next);
        jstring key = (*env)->CallObjectMethod(env, entry, getKey);
        jstring value = (*env)->CallObjectMethod(env, entry, getValue);
        if (!first) sha256_update(&c, "&", 1);
        first = 0;
        update_jstring(env, &c, key);
        sha256_update(&c, "=", 1);
        update_jstring(env, &c, value);
        (*env)->DeleteLocalRef(env, entry);
        (*env)->DeleteLocalRef(env, key);
        if (value != NULL) (*env)->DeleteLocalRef(env, value);
    }
    sha256_update(&c, "&", 1);
    update_jstring(env, &c, timestamp);
    sha256_final(&c, digest);
    return hex(env, digest, 32);
}
