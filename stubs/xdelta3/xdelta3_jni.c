/*
 * Stand-in for the xdelta3 native library that cn.m4399.operate.upgrade.TaskMerge loads (no such
 * library can be had): its one JNI function, TaskMerge.applyPatch, handed on to this machine's
 * xdelta3 program (/usr/bin/xdelta3, Debian's package) as a child process.
 *   applyPatch(patchPath, oldApkPath, newApkPath) runs "xdelta3 -d -f -s oldApk patch newApk"
 *     (-f: TaskMerge has made the new apk's file already) with its input from /dev/null and waits
 *     for it; it returns xdelta3's exit code (0 when the new apk was written, 128 + the signal
 *     when a signal ended it, -1 when it could not start).
 * Plain POSIX C; the Maven build compiles it with gcc against the JDK's JNI headers into
 * target/stub-lib/libxdelta3.so, on any architecture.
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/types.h>
#include <sys/wait.h>

#ifndef XDELTA3_PROGRAM
#define XDELTA3_PROGRAM "/usr/bin/xdelta3"
#endif

extern char **environ;

/* A copy of the string's characters, "" for null; free it after use. */
static char *copy(JNIEnv *env, jstring text) {
    const char *chars = text == NULL ? NULL : (*env)->GetStringUTFChars(env, text, NULL);
    char *result = strdup(chars == NULL ? "" : chars);
    if (chars != NULL) {
        (*env)->ReleaseStringUTFChars(env, text, chars);
    }
    return result;
}

JNIEXPORT jint JNICALL
Java_cn_m4399_operate_upgrade_TaskMerge_applyPatch(JNIEnv *env, jclass clazz, jstring patchPath,
                                                   jstring oldApkPath, jstring newApkPath) {
    char *patch = copy(env, patchPath), *old = copy(env, oldApkPath), *next = copy(env, newApkPath);
    /* -f: the new apk's file exists already, TaskMerge made it empty before the merge */
    char *argv[] = {"xdelta3", "-d", "-f", "-s", old, patch, next, NULL};
    posix_spawn_file_actions_t actions;
    pid_t pid;
    int status = 0, result = -1, waited;

    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_addopen(&actions, 0, "/dev/null", O_RDONLY, 0);
    if (patch != NULL && old != NULL && next != NULL
            && posix_spawn(&pid, XDELTA3_PROGRAM, &actions, NULL, argv, environ) == 0) {
        do {
            waited = waitpid(pid, &status, 0);
        } while (waited < 0 && errno == EINTR);
        if (waited > 0 && WIFEXITED(status)) {
            result = WEXITSTATUS(status);
        } else if (waited > 0 && WIFSIGNALED(status)) {
            result = 128 + WTERMSIG(status);
        }
    }
    posix_spawn_file_actions_destroy(&actions);
    free(patch);
    free(old);
    free(next);
    return result;
}
