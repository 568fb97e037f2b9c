/*
 * Stand-in for the ffmpeg native library that cn.m4399.operate.ffmpeg.FfmpegSoLoader downloads
 * and System.load()s (that library can't be had): the three JNI functions of
 * cn.m4399.operate.ffmpeg.Ffmpeg, each run handed on to this machine's ffmpeg program
 * (/usr/bin/ffmpeg, Debian's package) as a child process.
 *   exec(args, logFile) starts "ffmpeg args..." with its input from /dev/null and its output and
 *     log into logFile (or /dev/null); it returns the run's id (the child's process id), -1 when
 *     it could not start.
 *   waitFor(id) waits for that run and returns ffmpeg's exit code (128 + the signal when a signal
 *     ended it; -1 for an id that is not running).
 *   cancel(id) asks a run that is still going to stop (SIGTERM), so its waitFor gives a failure.
 * Only ids handed out by exec and not yet waited for are known, so cancel never signals another
 * process. Plain POSIX C; the Maven build compiles it with gcc against the JDK's JNI headers into
 * target/stub-lib/libffmpeg-stub.so, on any architecture.
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <signal.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/types.h>
#include <sys/wait.h>

#ifndef FFMPEG_PROGRAM
#define FFMPEG_PROGRAM "/usr/bin/ffmpeg"
#endif
#define MAX_RUNS 64

extern char **environ;

static pid_t runs[MAX_RUNS];
static pthread_mutex_t runs_lock = PTHREAD_MUTEX_INITIALIZER;

/* The slot of a known id, or -1; call with runs_lock held. */
static int slot_of(pid_t id) {
    int i;
    for (i = 0; i < MAX_RUNS; i++) {
        if (runs[i] == id) {
            return i;
        }
    }
    return -1;
}

JNIEXPORT jint JNICALL
Java_cn_m4399_operate_ffmpeg_Ffmpeg_exec(JNIEnv *env, jclass clazz, jobjectArray args, jstring logFile) {
    jsize count = args == NULL ? 0 : (*env)->GetArrayLength(env, args);
    char **argv = calloc((size_t) count + 2, sizeof(char *));
    char *log = NULL;
    posix_spawn_file_actions_t actions;
    pid_t pid = -1;
    int started = 0;
    jsize i;

    if (argv == NULL) {
        return -1;
    }
    argv[0] = "ffmpeg";
    for (i = 0; i < count; i++) {
        jstring arg = (jstring) (*env)->GetObjectArrayElement(env, args, i);
        const char *chars = arg == NULL ? NULL : (*env)->GetStringUTFChars(env, arg, NULL);
        argv[i + 1] = strdup(chars == NULL ? "" : chars);
        if (chars != NULL) {
            (*env)->ReleaseStringUTFChars(env, arg, chars);
        }
        (*env)->DeleteLocalRef(env, arg);
    }
    if (logFile != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, logFile, NULL);
        if (chars != NULL) {
            log = strdup(chars);
            (*env)->ReleaseStringUTFChars(env, logFile, chars);
        }
    }

    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_addopen(&actions, 0, "/dev/null", O_RDONLY, 0);
    posix_spawn_file_actions_addopen(&actions, 1, log != NULL ? log : "/dev/null",
                                     O_WRONLY | O_CREAT | O_TRUNC, 0644);
    posix_spawn_file_actions_adddup2(&actions, 1, 2);
    if (posix_spawn(&pid, FFMPEG_PROGRAM, &actions, NULL, argv, environ) == 0) {
        int slot;
        started = 1;
        pthread_mutex_lock(&runs_lock);
        slot = slot_of(0);
        if (slot >= 0) {
            runs[slot] = pid;
        }
        pthread_mutex_unlock(&runs_lock);
    }
    posix_spawn_file_actions_destroy(&actions);

    for (i = 1; i <= count; i++) {
        free(argv[i]);
    }
    free(argv);
    free(log);
    return started ? (jint) pid : -1;
}

JNIEXPORT jint JNICALL
Java_cn_m4399_operate_ffmpeg_Ffmpeg_waitFor(JNIEnv *env, jclass clazz, jint id) {
    siginfo_t info;
    int status = 0, known, waited;

    pthread_mutex_lock(&runs_lock);
    known = id > 0 && slot_of((pid_t) id) >= 0;
    pthread_mutex_unlock(&runs_lock);
    if (!known) {
        return -1;
    }
    /* Wait for the end without reaping, so the id can't be reused while cancel may still see it. */
    do {
        memset(&info, 0, sizeof(info));
        waited = waitid(P_PID, (id_t) id, &info, WEXITED | WNOWAIT);
    } while (waited < 0 && errno == EINTR);
    pthread_mutex_lock(&runs_lock);
    runs[slot_of((pid_t) id)] = 0;
    while (waitpid((pid_t) id, &status, 0) < 0 && errno == EINTR) {
    }
    pthread_mutex_unlock(&runs_lock);
    if (waited < 0) {
        return -1;
    }
    if (WIFEXITED(status)) {
        return WEXITSTATUS(status);
    }
    if (WIFSIGNALED(status)) {
        return 128 + WTERMSIG(status);
    }
    return -1;
}

JNIEXPORT void JNICALL
Java_cn_m4399_operate_ffmpeg_Ffmpeg_cancel(JNIEnv *env, jclass clazz, jint id) {
    pthread_mutex_lock(&runs_lock);
    if (id > 0 && slot_of((pid_t) id) >= 0) {
        kill((pid_t) id, SIGTERM);
    }
    pthread_mutex_unlock(&runs_lock);
}
