/*
 * Stand-in for the packer's native library, libnxpack.so: the embedded Python that runs the
 * packer's tools inside the app. This one runs each tool as a child process of the machine's
 * python3, so PackNative's side (init0, run0, interrupt0) is the app's own.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <signal.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <unistd.h>

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pid_t child;   /* the running tool, or 0 */
static int stopped;   /* an interrupt was sent to it */

/* 0 when the unpacked home holds the stand-in's home.txt. */
JNIEXPORT jint JNICALL
Java_dev_daltavik_android_PackNative_init0(JNIEnv *e, jclass c, jstring home) {
    const char *h = (*e)->GetStringUTFChars(e, home, NULL);
    char p[4096];
    struct stat st;
    snprintf(p, sizeof p, "%s/home.txt", h);
    (*e)->ReleaseStringUTFChars(e, home, h);
    if (stat(p, &st) != 0 || !S_ISREG(st.st_mode)) {
        fprintf(stderr, "nxpack: no python home: %s\n", p);
        return 1;
    }
    return 0;
}

/* The first python3 on this process's PATH, looked up at each run so a changed PATH counts. */
static int python3(char *out, size_t n) {
    const char *path = getenv("PATH");
    char *dirs = strdup(path ? path : "/usr/bin:/bin"), *save = NULL;
    int found = 0;
    for (char *d = strtok_r(dirs, ":", &save); d && !found; d = strtok_r(NULL, ":", &save)) {
        snprintf(out, n, "%s/python3", *d ? d : ".");
        found = access(out, X_OK) == 0;
    }
    free(dirs);
    return found;
}

/* A NULL-ended copy of a String[], after n leading slots left for the caller. */
static char **strings(JNIEnv *e, jobjectArray a, int lead) {
    int n = a ? (*e)->GetArrayLength(e, a) : 0;
    char **out = calloc(lead + n + 1, sizeof *out);
    for (int i = 0; i < n; i++) {
        jstring s = (*e)->GetObjectArrayElement(e, a, i);
        const char *u = (*e)->GetStringUTFChars(e, s, NULL);
        out[lead + i] = strdup(u);
        (*e)->ReleaseStringUTFChars(e, s, u);
        (*e)->DeleteLocalRef(e, s);
    }
    return out;
}

static void drop(char **v, int from) {
    for (int i = from; v[i]; i++) free(v[i]);
    free(v);
}

JNIEXPORT jint JNICALL
Java_dev_daltavik_android_PackNative_run0(JNIEnv *e, jclass c, jstring script, jobjectArray argv,
                                          jobjectArray env, jstring logPath) {
    const char *lp = (*e)->GetStringUTFChars(e, logPath, NULL);
    int log = open(lp, O_WRONLY | O_CREAT | O_APPEND | O_CLOEXEC, 0644);
    (*e)->ReleaseStringUTFChars(e, logPath, lp);
    if (log < 0) return 1;
    char py[4096];
    if (!python3(py, sizeof py)) {
        dprintf(log, "[RED] the stand-in packer finds no python3 on PATH\n");
        close(log);
        return 127;
    }
    /* python3 -B -u script argv...: unbuffered, so Tail sees each progress line as it comes */
    char **args = strings(e, argv, 4), **envp = strings(e, env, 0);
    const char *s = (*e)->GetStringUTFChars(e, script, NULL);
    args[0] = py, args[1] = "-B", args[2] = "-u", args[3] = strdup(s);
    (*e)->ReleaseStringUTFChars(e, script, s);

    posix_spawn_file_actions_t fa;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
    posix_spawn_file_actions_adddup2(&fa, log, 1);
    posix_spawn_file_actions_adddup2(&fa, log, 2);
    /* Its own process group, default signals and none blocked: the JVM's masks and ignored
       signals must not keep SIGINT from the tool. */
    posix_spawnattr_t at;
    sigset_t none, dfl;
    sigemptyset(&none);
    sigemptyset(&dfl);
    sigaddset(&dfl, SIGINT);
    sigaddset(&dfl, SIGPIPE);
    sigaddset(&dfl, SIGHUP);
    sigaddset(&dfl, SIGTERM);
    posix_spawnattr_init(&at);
    posix_spawnattr_setflags(&at, POSIX_SPAWN_SETSIGMASK | POSIX_SPAWN_SETSIGDEF
                                  | POSIX_SPAWN_SETPGROUP);
    posix_spawnattr_setsigmask(&at, &none);
    posix_spawnattr_setsigdefault(&at, &dfl);
    posix_spawnattr_setpgroup(&at, 0);

    pid_t pid;
    /* Under the lock, so interrupt0 never sees a started tool without its pid. */
    pthread_mutex_lock(&mu);
    int err = posix_spawn(&pid, py, &fa, &at, args, envp);
    if (err == 0) child = pid, stopped = 0;
    pthread_mutex_unlock(&mu);
    posix_spawn_file_actions_destroy(&fa);
    posix_spawnattr_destroy(&at);
    drop(args, 3);
    drop(envp, 0);
    if (err != 0) {
        dprintf(log, "[RED] cannot start %s: %s\n", py, strerror(err));
        close(log);
        return 1;
    }
    close(log);

    int st = 0;
    while (waitpid(pid, &st, 0) < 0 && errno == EINTR) {}
    pthread_mutex_lock(&mu);
    int was = stopped;
    child = 0, stopped = 0;
    pthread_mutex_unlock(&mu);
    int rc = WIFEXITED(st) ? WEXITSTATUS(st) : WIFSIGNALED(st) ? 128 + WTERMSIG(st) : 1;
    /* However the tool ended after an interrupt, short of success, it counts as interrupted. */
    return was && rc != 0 ? 130 : rc;
}

/* SIGINT to the running tool's group: 1 when sent, 0 when no tool runs. */
JNIEXPORT jint JNICALL
Java_dev_daltavik_android_PackNative_interrupt0(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&mu);
    int sent = child > 0 && kill(-child, SIGINT) == 0;
    if (sent) stopped = 1;
    pthread_mutex_unlock(&mu);
    return sent;
}
