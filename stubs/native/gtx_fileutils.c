/*
 * Stand-in for the native library gtx_fileutils of the publisher (not served by any registry):
 * the JNI methods of com.elbedor.contentnode.publish.NativeFileUtils, creating symbolic and hard
 * links with symlink(2) and link(2). Error codes: 0 success, 1..12 as NativeFileUtils describes
 * them, errno + 100 for others. Build (JDK headers, gcc):
 *   gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o libgtx_fileutils.so gtx_fileutils.c
 * and start the JVM with -Djava.library.path=<directory of libgtx_fileutils.so>.
 */
#include <jni.h>
#include <errno.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static int code(int err) {
	switch (err) {
	case EACCES: case EPERM: return 1;
	case EEXIST: return 2;
	case EIO: return 3;
	case ELOOP: return 4;
	case ENAMETOOLONG: return 5;
	case ENOENT: return 6;
	case ENOMEM: return 7;
	case ENOSPC: return 8;
	case ENOTDIR: return 9;
	case EROFS: return 11;
	case EXDEV: return 12;
	default: return err + 100;
	}
}

/* copy a Java byte array into a NUL terminated string (to be freed) */
static char *path(JNIEnv *env, jbyteArray bytes) {
	jsize len = (*env)->GetArrayLength(env, bytes);
	char *p = malloc(len + 1);
	(*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *) p);
	p[len] = 0;
	return p;
}

static jint run(JNIEnv *env, jbyteArray src, jbyteArray dest, int symbolic) {
	char *s = path(env, src), *d = path(env, dest);
	int res = symbolic ? symlink(s, d) : link(s, d);
	int err = errno;
	free(s);
	free(d);
	return res == 0 ? 0 : code(err);
}

JNIEXPORT jint JNICALL Java_com_elbedor_contentnode_publish_NativeFileUtils_nativeCreateSymlink(JNIEnv *env, jobject self, jbyteArray src, jbyteArray dest) {
	return run(env, src, dest, 1);
}

JNIEXPORT jint JNICALL Java_com_elbedor_contentnode_publish_NativeFileUtils_nativeCreateLink(JNIEnv *env, jobject self, jbyteArray src, jbyteArray dest) {
	return run(env, src, dest, 0);
}
