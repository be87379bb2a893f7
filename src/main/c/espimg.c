/* Native side of ixvodex.IxvoDex: builds the ESP32 flash image of an ELF file. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/sha.h>

static uint32_t u32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }
static void w32(uint8_t *p, uint32_t v) { for (int i = 0; i < 4; i++) p[i] = v >> 8 * i; }

static void *fail(JNIEnv *env, const char *cls, const char *msg) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
    return NULL;
}
#define BAD(msg) fail(env, "ixvodex/exceptions/IxvoDexException", msg)
#define OUT_OF_MEMORY() fail(env, "ixvodex/exceptions/IxvoDexInternalError", "out of memory")

/* Addresses the cache maps from flash (DROM, IROM). */
static int flashMapped(uint32_t a) {
    return (a >= 0x3F400000 && a < 0x3F800000) || (a >= 0x400C2000 && a < 0x40C00000);
}

/* A PT_LOAD program header with file bytes to copy. */
static int loadable(const uint8_t *ph) { return u32(ph) == 1 && u32(ph + 16); }

/* The app image of ELF e, *n bytes long, malloc'd; NULL with an exception thrown when refused. */
static uint8_t *appImage(JNIEnv *env, const uint8_t *e, uint64_t len, size_t *n) {
    if (len < 52 || memcmp(e, "\177ELF\1\1", 6) || (e[18] | e[19] << 8) != 94)
        return BAD("not a 32-bit little-endian ELF file for Xtensa");
    uint64_t phoff = u32(e + 28), phsz = e[42] | e[43] << 8, phnum = e[44] | e[45] << 8, size = 72;
    if ((phnum && phsz < 32) || phoff + phsz * phnum > len) return BAD("ELF program headers lie outside the file");
    const uint8_t *end = e + phoff + phsz * phnum;
    for (const uint8_t *ph = e + phoff; ph < end; ph += phsz) {
        if (!loadable(ph)) continue;
        if (u32(ph + 4) + (uint64_t)u32(ph + 16) > len) return BAD("ELF segment data lies outside the file");
        size += u32(ph + 16) + 0x10020;
    }
    uint8_t *b = calloc(size, 1), count = 0, sum = 0xEF;
    if (!b) return OUT_OF_MEMORY();
    memcpy(b, "\xE9\0\2\x20", 4);
    w32(b + 4, u32(e + 24));
    b[8] = 0xEE, b[17] = b[18] = 0xFF, b[23] = 1;
    size_t p = 24;
    for (const uint8_t *ph = e + phoff; ph < end; ph += phsz) {
        uint32_t off = u32(ph + 4), addr = u32(ph + 8), sz = u32(ph + 16), padded = (sz + 3) & ~3u;
        if (!loadable(ph)) continue;
        if (flashMapped(addr) && (p + 8) % 0x10000 != addr % 0x10000) {
            uint32_t pad = (addr - p - 16) & 0xFFFF;
            w32(b + p + 4, pad);
            p += 8 + pad, count++;
        }
        w32(b + p, addr), w32(b + p + 4, padded);
        memcpy(b + p + 8, e + off, sz);
        for (uint32_t i = 0; i < sz; i++) sum ^= e[off + i];
        p += 8 + padded, count++;
    }
    b[1] = count;
    p |= 15;
    b[p] = sum;
    SHA256(b, p + 1, b + p + 1);
    *n = p + 33;
    return b;
}

JNIEXPORT jobject JNICALL Java_ixvodex_IxvoDex_getFlashImage(JNIEnv *env, jclass cls, jbyteArray elf,
        jbyteArray bootloader, jbyteArray table) {
    jbyte *e = (*env)->GetByteArrayElements(env, elf, NULL);
    if (!e) return OUT_OF_MEMORY();
    size_t n;
    uint8_t *img = appImage(env, (uint8_t *)e, (*env)->GetArrayLength(env, elf), &n);
    (*env)->ReleaseByteArrayElements(env, elf, e, JNI_ABORT);
    if (!img) return NULL;
    jbyteArray app = (*env)->NewByteArray(env, n);
    if (app) (*env)->SetByteArrayRegion(env, app, 0, n, (jbyte *)img);
    free(img);
    if (!app) return NULL;
    jclass rs = (*env)->FindClass(env, "ixvodex/RomSegment");
    jmethodID init = (*env)->GetMethodID(env, rs, "<init>", "(J[B)V");
    jobjectArray segs = (*env)->NewObjectArray(env, 1 + !!bootloader + !!table, rs, NULL);
    int k = 0;
    jlong appAddr = 0x10000;
    if (bootloader) (*env)->SetObjectArrayElement(env, segs, k++, (*env)->NewObject(env, rs, init, (jlong)0x1000, bootloader));
    if (table) {
        uint8_t t[32];
        for (jsize i = 0; i + 32 <= (*env)->GetArrayLength(env, table); i += 32) {
            (*env)->GetByteArrayRegion(env, table, i, 32, (jbyte *)t);
            if (t[0] == 0xAA && t[1] == 0x50 && t[2] == 0) { appAddr = u32(t + 4); break; }
        }
        (*env)->SetObjectArrayElement(env, segs, k++, (*env)->NewObject(env, rs, init, (jlong)0x8000, table));
    }
    (*env)->SetObjectArrayElement(env, segs, k, (*env)->NewObject(env, rs, init, appAddr, app));
    jclass ir = (*env)->FindClass(env, "ixvodex/ImageResult");
    return (*env)->NewObject(env, ir, (*env)->GetMethodID(env, ir, "<init>", "([B[Lixvodex/RomSegment;)V"), elf, segs);
}
