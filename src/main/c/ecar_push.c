/*
 * ECAR_PUSH: packet framing and the duplicate filter behind com.synedex.pushlib.EcarPush.
 *
 * Packet layout, integers big-endian:
 *   offset     size  field
 *   0          4     length of the whole packet, this field included (21 + C + B)
 *   4          1     command type
 *   5          8     message id
 *   13         4     cid length C
 *   17         C     cid (UTF-8)
 *   17 + C     4     body length B
 *   21 + C     B     body (UTF-8 JSON)
 *
 * The duplicate filter is a bloom filter over (command type, message id).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HEADER_LEN 21
#define MAX_PACKET (4 * 1024 * 1024)
#define BLOOM_HASHES 4

/* The bytes received so far for one key, not yet a whole packet */
typedef struct Stream {
    char *key;
    unsigned char *data;
    size_t len, cap;
    struct Stream *next;
} Stream;

static Stream *streams = NULL;
static unsigned char *bloom = NULL;
static uint64_t bloomBits = 0;

static void put_be(unsigned char *p, uint64_t v, int n) {
    for (int i = n - 1; i >= 0; i--, v >>= 8) p[i] = (unsigned char) v;
}

static uint64_t get_be(const unsigned char *p, int n) {
    uint64_t v = 0;
    for (int i = 0; i < n; i++) v = (v << 8) | p[i];
    return v;
}

static size_t bloom_bytes(void) {
    return (size_t) ((bloomBits + 7) / 8);
}

/* Returns 1 when (cmd, id) was seen before; else adds it and returns 0 */
static int bloom_seen_add(unsigned char cmd, int64_t id) {
    unsigned char key[9];
    uint64_t h = 14695981039346656037ULL, step;
    int seen = 1;
    if (bloom == NULL || bloomBits == 0) return 0;
    key[0] = cmd;
    put_be(key + 1, (uint64_t) id, 8);
    for (int i = 0; i < 9; i++) {
        h ^= key[i];
        h *= 1099511628211ULL;
    }
    step = ((h >> 29) * 0xff51afd7ed558ccdULL) | 1;
    for (int k = 0; k < BLOOM_HASHES; k++) {
        uint64_t bit = (h + k * step) % bloomBits;
        unsigned char mask = (unsigned char) (1 << (bit & 7));
        if (!(bloom[bit >> 3] & mask)) {
            seen = 0;
            bloom[bit >> 3] |= mask;
        }
    }
    return seen;
}

static Stream *stream_for(JNIEnv *env, jstring jkey) {
    const char *key = (*env)->GetStringUTFChars(env, jkey, NULL);
    Stream *s = streams;
    while (s != NULL && strcmp(s->key, key) != 0) s = s->next;
    if (s == NULL) {
        s = calloc(1, sizeof(Stream));
        s->key = strdup(key);
        s->next = streams;
        streams = s;
    }
    (*env)->ReleaseStringUTFChars(env, jkey, key);
    return s;
}

/* The file name comes as bytes, not NUL-terminated */
static char *path_of(JNIEnv *env, jbyteArray jpath) {
    jsize n = (*env)->GetArrayLength(env, jpath);
    char *path = calloc((size_t) n + 1, 1);
    (*env)->GetByteArrayRegion(env, jpath, 0, n, (jbyte *) path);
    return path;
}

/* The string's bytes in standard UTF-8, as Java's getBytes gives them (JNI's own is modified UTF-8) */
static jbyteArray utf8_of(JNIEnv *env, jstring s) {
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, string, "getBytes", "(Ljava/lang/String;)[B");
    return (jbyteArray) (*env)->CallObjectMethod(env, s, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
}

JNIEXPORT jbyteArray JNICALL Java_com_synedex_pushlib_EcarPush_WrapPackage(JNIEnv *env, jclass cls, jbyte cmd,
        jlong msgId, jstring jcid, jint cidLen, jstring jbody, jint bodyLen) {
    jbyteArray cid = utf8_of(env, jcid), body = utf8_of(env, jbody);
    jsize cl = (*env)->GetArrayLength(env, cid), bl = (*env)->GetArrayLength(env, body);
    if (cidLen >= 0 && cidLen < cl) cl = cidLen;
    if (bodyLen >= 0 && bodyLen < bl) bl = bodyLen;

    size_t total = HEADER_LEN + (size_t) cl + (size_t) bl;
    unsigned char *p = malloc(total);
    put_be(p, total, 4);
    p[4] = (unsigned char) cmd;
    put_be(p + 5, (uint64_t) msgId, 8);
    put_be(p + 13, (uint64_t) cl, 4);
    (*env)->GetByteArrayRegion(env, cid, 0, cl, (jbyte *) (p + 17));
    put_be(p + 17 + cl, (uint64_t) bl, 4);
    (*env)->GetByteArrayRegion(env, body, 0, bl, (jbyte *) (p + 21 + cl));

    jbyteArray out = (*env)->NewByteArray(env, (jsize) total);
    (*env)->SetByteArrayRegion(env, out, 0, (jsize) total, (jbyte *) p);
    free(p);
    return out;
}

JNIEXPORT jboolean JNICALL Java_com_synedex_pushlib_EcarPush_UnwrapPackageAll(JNIEnv *env, jclass cls,
        jbyteArray value, jobject client, jstring jkey) {
    Stream *s = stream_for(env, jkey);
    jsize n = (*env)->GetArrayLength(env, value);
    if (s->len + n > s->cap) {
        s->cap = s->len + n;
        s->data = realloc(s->data, s->cap);
    }
    (*env)->GetByteArrayRegion(env, value, 0, n, (jbyte *) (s->data + s->len));
    s->len += n;

    jmethodID callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, client),
            "jniUnwrapPackageFinsih", "(B[BI[BIZ)V");
    size_t off = 0;
    while (s->len - off >= HEADER_LEN) {
        unsigned char *p = s->data + off;
        uint64_t total = get_be(p, 4);
        if (total < HEADER_LEN || total > MAX_PACKET) {
            s->len = 0;
            return JNI_FALSE;
        }
        if (s->len - off < total) break;
        uint64_t cl = get_be(p + 13, 4);
        uint64_t bl = cl <= total - HEADER_LEN ? get_be(p + 17 + cl, 4) : 0;
        if (HEADER_LEN + cl + bl != total) {
            s->len = 0;
            return JNI_FALSE;
        }
        off += total;

        jboolean passdata = bloom_seen_add(p[4], (int64_t) get_be(p + 5, 8)) ? JNI_FALSE : JNI_TRUE;
        jbyteArray cid = (*env)->NewByteArray(env, (jsize) cl);
        jbyteArray body = (*env)->NewByteArray(env, (jsize) bl);
        (*env)->SetByteArrayRegion(env, cid, 0, (jsize) cl, (jbyte *) (p + 17));
        (*env)->SetByteArrayRegion(env, body, 0, (jsize) bl, (jbyte *) (p + 21 + cl));
        (*env)->CallVoidMethod(env, client, callback, (jbyte) p[4], cid, (jint) cl, body, (jint) bl, passdata);
        (*env)->DeleteLocalRef(env, cid);
        (*env)->DeleteLocalRef(env, body);
        if ((*env)->ExceptionCheck(env)) break;
    }
    memmove(s->data, s->data + off, s->len - off);
    s->len -= off;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_synedex_pushlib_EcarPush_InitBloom(JNIEnv *env, jclass cls, jlong bits) {
    free(bloom);
    bloomBits = bits > 0 ? (uint64_t) bits : 0;
    bloom = calloc(bloom_bytes() + 1, 1);
}

JNIEXPORT jboolean JNICALL Java_com_synedex_pushlib_EcarPush_ReadBloomFile(JNIEnv *env, jclass cls, jbyteArray jpath) {
    char *path = path_of(env, jpath);
    FILE *f = fopen(path, "rb");
    free(path);
    if (f == NULL) return JNI_FALSE;
    int ok = fseek(f, 0, SEEK_END) == 0 && ftell(f) == (long) bloom_bytes() && fseek(f, 0, SEEK_SET) == 0
            && fread(bloom, 1, bloom_bytes(), f) == bloom_bytes();
    fclose(f);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_synedex_pushlib_EcarPush_SaveBloomFile(JNIEnv *env, jclass cls, jbyteArray jpath) {
    char *path = path_of(env, jpath);
    FILE *f = fopen(path, "wb");
    free(path);
    if (f == NULL) return JNI_FALSE;
    int ok = fwrite(bloom, 1, bloom_bytes(), f) == bloom_bytes();
    return fclose(f) == 0 && ok ? JNI_TRUE : JNI_FALSE;
}
