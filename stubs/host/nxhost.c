/*
 * Stand-in for the per-title game host (libnxhost_<title ID>.so and libnxlaunch_<title ID>.so):
 * the real host is a whole engine and a Vulkan renderer and is not part of this repository.
 * This one keeps the state the app's calls set (Native.java), answers from it and draws
 * nothing, so that the app's own Java code runs whole. Every call is noted in the log the app
 * names; a query is noted when its answer changes, so the polls do not flood the log.
 * stubs/build.sh builds it once per title with NX_TITLE, and once more with NX_LAUNCH for the
 * launcher library, which the app only loads.
 */
#ifdef NX_LAUNCH
/* libnxlaunch: the real one starts the host's process parts; all JNI lives in libnxhost */
int nxlaunch_stand_in;
#else
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* Rates the cap list may offer: bits 0-2 are 15, 20 and 30 fps, bit 5 the rest (SidePanel) */
#define RATES 0x27
/* The rate of "the game's own" (cap 0) */
#define OWN_RATE 60
#define CONTROLS 64
#define FINGERS 16

/* Kinds and d-pad bits as TouchControls hands them over */
enum { BUTTON, STICK, DPAD };
#define LEFT (1L << 12)
#define UP (1L << 13)
#define RIGHT (1L << 14)
#define DOWN (1L << 15)

/* The game thread and the app's threads share the log and the state */
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static FILE *logf;
/* Lines noted before a log is open, written to it when one opens */
static char early[65536];
static size_t earlyLen;

static int tried, running, paused, background;
static int cap, fpsNow;
static long frames;
static int fgOn, fgMult = 2, fgTarget, fgFlow = 75, fgDll;
static char ctl[4096];
static long ctlAt;

static float viewW = 1, viewH = 1;
static int enabled, count;
static float layout[CONTROLS][6];
static int held[FINGERS];
static float fx[FINGERS], fy[FINGERS];
static long pressed[CONTROLS];
static float sticks[4];

/* The last answer noted per query, see answer() */
enum { Q_FPS, Q_CAP, Q_FG, Q_PAUSED, Q_INPUT, Q_SELFTEST, Q_TOUCH, QUERIES };
static char last[QUERIES][160];

static void lineLocked(const char *s) {
    if (logf) {
        fprintf(logf, "%s\n", s);
        fflush(logf);
        return;
    }
    size_t n = strlen(s);
    if (earlyLen + n + 1 > sizeof early) return;
    memcpy(early + earlyLen, s, n);
    early[earlyLen + n] = '\n';
    earlyLen += n + 1;
}

static void vnoteLocked(const char *fmt, va_list a) {
    char s[1024];
    vsnprintf(s, sizeof s, fmt, a);
    lineLocked(s);
}

/* A line of the host's own; the caller holds mu */
static void noteLocked(const char *fmt, ...) {
    va_list a;
    va_start(a, fmt);
    vnoteLocked(fmt, a);
    va_end(a);
}

static void note(const char *fmt, ...) {
    va_list a;
    va_start(a, fmt);
    pthread_mutex_lock(&mu);
    vnoteLocked(fmt, a);
    pthread_mutex_unlock(&mu);
    va_end(a);
}

/* Notes a query's answer if it differs from the one noted last; the caller holds mu */
static void answer(int q, const char *fmt, ...) {
    char s[160];
    va_list a;
    va_start(a, fmt);
    vsnprintf(s, sizeof s, fmt, a);
    va_end(a);
    if (strcmp(s, last[q]) == 0) return;
    strcpy(last[q], s);
    noteLocked("[host] %s", s);
}

static int openLocked(const char *path) {
    FILE *f = fopen(path, "a");
    if (!f) return -1;
    if (logf) fclose(logf);
    logf = f;
    fprintf(logf, "[host] stand-in game host for %s (draws nothing)\n", NX_TITLE);
    fwrite(early, 1, earlyLen, logf);
    earlyLen = 0;
    fflush(logf);
    return 0;
}

static double now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static void sleepFor(double s) {
    struct timespec t = { (time_t) s, (long) ((s - (time_t) s) * 1e9) };
    nanosleep(&t, NULL);
}

/* Takes one "env KEY=VALUE" line of the command file; the caller holds mu */
static void setting(const char *kv) {
    noteLocked("[ctl] %s", kv);
    if (!strncmp(kv, "env DM_VK_FSR=", 14))
        noteLocked("[host] FSR %s", atoi(kv + 14) ? "on" : "off");
    else if (!strncmp(kv, "env DM_VK_FSR_SHARP=", 20))
        noteLocked("[host] FSR sharpness %s", kv + 20);
}

/* Reads the lines added to the command file (DM_CTL) since the last look; the caller holds mu */
static void readCtl(void) {
    FILE *f = ctl[0] ? fopen(ctl, "r") : NULL;
    if (!f) return;
    char l[512];
    if (fseek(f, ctlAt, SEEK_SET) == 0)
        while (fgets(l, sizeof l, f)) {
            l[strcspn(l, "\r\n")] = 0;
            if (l[0]) setting(l);
        }
    ctlAt = ftell(f);
    fclose(f);
}

/* The game: one frame line a frame at the cap in force and the rate each second, while the game
 * is neither paused nor in the background */
static void *game(void *unused) {
    (void) unused;
    double second = now();
    int drawn = 0;
    for (;;) {
        pthread_mutex_lock(&mu);
        int halted = paused || background;
        int rate = cap > 0 ? cap : OWN_RATE;
        if (!halted) noteLocked("[nvn] frame %ld", ++frames);
        double t = now();
        if (!halted) drawn++;
        if (halted || t - second >= 1) {
            if (!halted) {
                fpsNow = (int) (drawn / (t - second) + 0.5);
                noteLocked("window frame rate %d fps (cap %d)", fpsNow, cap);
                readCtl();
            }
            second = t;
            drawn = 0;
        }
        pthread_mutex_unlock(&mu);
        sleepFor(halted ? 0.05 : 1.0 / rate);
    }
    return NULL;
}

static const char *envOf(const char *kv, const char *key) {
    size_t n = strlen(key);
    return !strncmp(kv, key, n) && kv[n] == '=' ? kv + n + 1 : NULL;
}

/* Takes the environment lines the stand-in acts on; the caller holds mu */
static void take(const char *kv) {
    const char *v;
    if ((v = envOf(kv, "DM_FPS_TARGET"))) cap = atoi(v);
    else if ((v = envOf(kv, "DM_LSFG"))) fgOn = atoi(v);
    else if ((v = envOf(kv, "DM_LSFG_MULT"))) fgMult = atoi(v);
    else if ((v = envOf(kv, "DM_LSFG_TARGET"))) fgTarget = atoi(v);
    else if ((v = envOf(kv, "DM_LSFG_FLOW"))) fgFlow = atoi(v);
    else if ((v = envOf(kv, "DM_LSFG_DLL"))) fgDll = *v != 0;
    else if ((v = envOf(kv, "DM_CTL"))) snprintf(ctl, sizeof ctl, "%s", v);
}

/* The string, or "" for null; release with done() */
static const char *str(JNIEnv *e, jstring s) {
    return s ? (*e)->GetStringUTFChars(e, s, NULL) : "";
}

static void done(JNIEnv *e, jstring s, const char *c) {
    if (s) (*e)->ReleaseStringUTFChars(e, s, c);
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_dev_daltavik_android_Native_##name

FN(void, note)(JNIEnv *e, jclass c, jstring text) {
    const char *s = str(e, text);
    pthread_mutex_lock(&mu);
    lineLocked(s);
    pthread_mutex_unlock(&mu);
    done(e, text, s);
}

FN(jint, openLog)(JNIEnv *e, jclass c, jstring dest) {
    const char *p = str(e, dest);
    pthread_mutex_lock(&mu);
    int rc = openLocked(p);
    if (rc == 0) noteLocked("[host] openLog %s", p);
    pthread_mutex_unlock(&mu);
    done(e, dest, p);
    return rc;
}

/* argv, the environment lines, the log's path and the app's files folder */
FN(jint, start)(JNIEnv *e, jclass c, jobjectArray argv, jobjectArray env, jstring log,
        jstring dir) {
    pthread_mutex_lock(&mu);
    if (tried) {
        noteLocked("[host] start refused: a start was already tried in this process");
        pthread_mutex_unlock(&mu);
        return -1;
    }
    tried = 1;
    const char *p = str(e, log), *d = str(e, dir);
    int rc = openLocked(p);
    if (rc == 0) {
        noteLocked("[host] start: log %s, files %s", p, d);
        for (int k = 0; k < 2; k++) {
            jobjectArray a = k ? env : argv;
            jsize n = a ? (*e)->GetArrayLength(e, a) : 0;
            for (jsize i = 0; i < n; i++) {
                jstring js = (*e)->GetObjectArrayElement(e, a, i);
                const char *s = str(e, js);
                noteLocked("[host] %s[%d] %s", k ? "env" : "argv", (int) i, s);
                if (k) take(s);
                done(e, js, s);
                (*e)->DeleteLocalRef(e, js);
            }
        }
        /* Commands written before this start are old: only new lines count */
        FILE *f = ctl[0] ? fopen(ctl, "r") : NULL;
        if (f) fseek(f, 0, SEEK_END), ctlAt = ftell(f), fclose(f);
        pthread_t t;
        if (pthread_create(&t, NULL, game, NULL) == 0) {
            pthread_detach(t);
            running = 1;
            noteLocked("[host] game thread started, cap %d", cap);
        } else rc = -3;
    } else rc = -2;
    pthread_mutex_unlock(&mu);
    done(e, log, p);
    done(e, dir, d);
    return rc;
}

/* The facts of a stand-in Vulkan device as key=value lines (Readiness.facts) */
FN(jstring, readiness)(JNIEnv *e, jclass c, jobjectArray lines) {
    char custom[512] = "", out[4096];
    jsize n = lines ? (*e)->GetArrayLength(e, lines) : 0;
    for (jsize i = 0; i < n; i++) {
        jstring js = (*e)->GetObjectArrayElement(e, lines, i);
        const char *s = str(e, js), *v = envOf(s, "DM_VK_DRIVER");
        if (v) snprintf(custom, sizeof custom, "%s", v);
        done(e, js, s);
        (*e)->DeleteLocalRef(e, js);
    }
    snprintf(out, sizeof out,
        "gpu.name=Stand-in GPU\nvk.instance=1.3.280\nvk.api=1.3.280\n"
        "driver.name=%s\ndriver.info=draws nothing\ndriver.id=0\ndriver.version=1.0.0\n"
        "driver.custom=%s\nqueue.graphicsCompute=1\n"
        "feature.timelineSemaphore=1\nfeature.dynamicRendering=1\n"
        "ext.VK_KHR_swapchain=1\next.VK_KHR_map_memory2=1\next.VK_EXT_map_memory_placed=1\n"
        "feature.memoryMapPlaced=1\nfeature.descriptorBindingSampledImageUpdateAfterBind=1\n"
        "feature.descriptorBindingPartiallyBound=1\nfeature.runtimeDescriptorArray=1\n"
        "feature.geometryShader=1\nfeature.shaderStorageImageWriteWithoutFormat=1\n"
        "feature.shaderStorageImageReadWithoutFormat=1\nfeature.shaderDrawParameters=1\n"
        "feature.bufferDeviceAddress=1\nfeature.shaderInt64=1\n"
        "feature.textureCompressionBC=1\nfeature.textureCompressionASTC_LDR=1\n"
        "limit.maxComputeSharedMemorySize=32768\nsparse.residencyImages=1\n"
        "sparse.format.bc6h=1\nsparse.format.astc8x8=1\n",
        custom[0] ? "stand-in custom driver" : "stand-in system driver", custom);
    note("[host] readiness: %d driver lines, %s", (int) n,
            custom[0] ? custom : "the system's driver");
    return (*e)->NewStringUTF(e, out);
}

FN(jboolean, hasSelftest)(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&mu);
    answer(Q_SELFTEST, "hasSelftest: yes");
    pthread_mutex_unlock(&mu);
    return JNI_TRUE;
}

/* Runs the frames as fast as they come: nothing is drawn, so there is nothing to pace */
FN(jint, selftest)(JNIEnv *e, jclass c, jobject s, jint n) {
    note("[selftest] %d frames on %s", (int) n, s ? "the surface" : "no surface");
    for (jint i = 1; i <= n; i++)
        if (i % 100 == 0 || i == n) note("[selftest] frame %d", (int) i);
    note("[selftest] PASS");
    return 0;
}

FN(void, setSurface)(JNIEnv *e, jclass c, jobject s) {
    note("[host] setSurface: %s", s ? "a surface" : "none");
}

/* 0 pause, 1 stop, 2 start, 3 resume (the activity's), 4 pause the game, 5 continue it */
FN(void, lifecycle)(JNIEnv *e, jclass c, jint ev) {
    static const char *name[] = { "onPause", "onStop", "onStart", "onResume", "pause", "continue" };
    pthread_mutex_lock(&mu);
    if (ev == 1) background = 1;
    else if (ev == 2) background = 0;
    else if (ev == 4) paused = 1;
    else if (ev == 5) paused = 0;
    noteLocked("[host] lifecycle %d (%s)", (int) ev, ev >= 0 && ev <= 5 ? name[ev] : "unknown");
    pthread_mutex_unlock(&mu);
}

/* 1 paused, 0 running, -1 before a start */
FN(jint, paused)(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&mu);
    int p = running ? paused : -1;
    answer(Q_PAUSED, "paused: %d", p);
    pthread_mutex_unlock(&mu);
    return p;
}

/* The six values Overlay reads: game fps, shown fps, frame ms, frame generation (1 on, 0 off,
 * -1 asked for but without its DLL), a spare 0 and GPU ms (-1: not measured, nothing is drawn) */
FN(jboolean, fps)(JNIEnv *e, jclass c, jfloatArray out) {
    pthread_mutex_lock(&mu);
    int live = running && !paused && !background && fpsNow > 0;
    int fg = fgOn ? (fgDll ? 1 : -1) : 0;
    float r[6] = { fpsNow, fg == 1 ? fpsNow * fgMult : fpsNow, fpsNow ? 1000.f / fpsNow : 0, fg,
            0, -1 };
    answer(Q_FPS, "fps: %s %d", live ? "live" : "not live", fpsNow);
    pthread_mutex_unlock(&mu);
    jsize n = out ? (*e)->GetArrayLength(e, out) : 0;
    if (n) (*e)->SetFloatArrayRegion(e, out, 0, n < 6 ? n : 6, r);
    return live ? JNI_TRUE : JNI_FALSE;
}

FN(void, picturePlace)(JNIEnv *e, jclass c, jfloat x, jfloat y) {
    note("[host] picturePlace x %.2f y %.2f", x, y);
}

FN(void, fpsCapSet)(JNIEnv *e, jclass c, jint v) {
    pthread_mutex_lock(&mu);
    cap = v;
    noteLocked("[host] fpsCapSet %d", (int) v);
    pthread_mutex_unlock(&mu);
}

/* "cap rates now": the cap (0 the game's own), the mask of rates offered, the measured fps */
FN(jstring, fpsCapStatus)(JNIEnv *e, jclass c) {
    char s[64];
    pthread_mutex_lock(&mu);
    snprintf(s, sizeof s, "%d %d %d", cap, RATES, fpsNow);
    answer(Q_CAP, "fpsCapStatus: %s", s);
    pthread_mutex_unlock(&mu);
    return (*e)->NewStringUTF(e, s);
}

/* The view's width and height, then the picture's x, y, width and height as fractions of it */
FN(void, touchLayout)(JNIEnv *e, jclass c, jfloat w, jfloat h, jfloat x, jfloat y, jfloat pw,
        jfloat ph) {
    pthread_mutex_lock(&mu);
    viewW = w > 0 ? w : 1;
    viewH = h > 0 ? h : 1;
    noteLocked("[host] touchLayout view %.0fx%.0f, picture x %.3f y %.3f size %.3fx%.3f",
            w, h, x, y, pw, ph);
    pthread_mutex_unlock(&mu);
}

/* Lets go of every finger; the caller holds mu */
static void release(void) {
    for (int i = 0; i < FINGERS; i++) held[i] = -1;
    memset(pressed, 0, sizeof pressed);
    memset(sticks, 0, sizeof sticks);
}

FN(void, touchControlsEnable)(JNIEnv *e, jclass c, jboolean on) {
    pthread_mutex_lock(&mu);
    enabled = on;
    release();
    noteLocked("[host] touchControlsEnable %s", on ? "on" : "off");
    pthread_mutex_unlock(&mu);
}

/* Six floats a control: kind, button bits, stick, x and y as fractions of the view, radius as a
 * fraction of its height. Answers how many controls it took. */
FN(jint, touchControlsSet)(JNIEnv *e, jclass c, jfloatArray flat) {
    jsize n = flat ? (*e)->GetArrayLength(e, flat) / 6 : 0;
    pthread_mutex_lock(&mu);
    count = n < CONTROLS ? n : CONTROLS;
    if (count) (*e)->GetFloatArrayRegion(e, flat, 0, count * 6, &layout[0][0]);
    release();
    noteLocked("[host] touchControlsSet %d controls", count);
    pthread_mutex_unlock(&mu);
    return count;
}

/* Held bits per control and the sticks' left x, y, right x, y (up positive) */
FN(void, touchControlsState)(JNIEnv *e, jclass c, jlongArray form, jfloatArray scalars) {
    long bits = 0;
    jlong p[CONTROLS];
    pthread_mutex_lock(&mu);
    for (int i = 0; i < CONTROLS; i++) bits |= p[i] = pressed[i];
    float s[4];
    memcpy(s, sticks, sizeof s);
    answer(Q_TOUCH, "touchControlsState: bits 0x%lx, sticks %.2f %.2f %.2f %.2f",
            bits, s[0], s[1], s[2], s[3]);
    pthread_mutex_unlock(&mu);
    jsize n = form ? (*e)->GetArrayLength(e, form) : 0;
    if (n) (*e)->SetLongArrayRegion(e, form, 0, n < CONTROLS ? n : CONTROLS, p);
    n = scalars ? (*e)->GetArrayLength(e, scalars) : 0;
    if (n) (*e)->SetFloatArrayRegion(e, scalars, 0, n < 4 ? n : 4, s);
}

FN(void, audioRouteChanged)(JNIEnv *e, jclass c) {
    note("[host] audioRouteChanged");
}

FN(void, audioInterrupt)(JNIEnv *e, jclass c, jboolean began) {
    note("[host] audioInterrupt %s", began ? "began" : "ended");
}

static float clamp(float v) { return v < -1 ? -1 : v > 1 ? 1 : v; }

/* Folds the held fingers into the controls' bits and the sticks; the caller holds mu */
static void fold(void) {
    memset(pressed, 0, sizeof pressed);
    memset(sticks, 0, sizeof sticks);
    for (int f = 0; f < FINGERS; f++) {
        int i = held[f];
        if (i < 0 || i >= count) continue;
        float *k = layout[i], r = k[5] * viewH;
        float dx = (fx[f] - k[3]) * viewW / r, dy = (fy[f] - k[4]) * viewH / r;
        int st = k[2] > 0;
        if ((int) k[0] == STICK) {
            sticks[st * 2] = clamp(dx);
            sticks[st * 2 + 1] = clamp(-dy);
        } else if ((int) k[0] == DPAD) {
            pressed[i] |= (dx < -0.3f ? LEFT : 0) | (dx > 0.3f ? RIGHT : 0)
                    | (dy < -0.3f ? UP : 0) | (dy > 0.3f ? DOWN : 0);
        } else pressed[i] |= (long) k[1];
    }
}

/* The masked MotionEvent action, the pointer id and the position as fractions of the view */
FN(void, touch)(JNIEnv *e, jclass c, jint action, jint id, jfloat x, jfloat y) {
    pthread_mutex_lock(&mu);
    noteLocked("[host] touch action %d pointer %d at %.3f %.3f", (int) action, (int) id, x, y);
    int f = id >= 0 && id < FINGERS ? id : -1;
    if (action == 3) release();
    else if (f >= 0 && enabled) {
        fx[f] = x;
        fy[f] = y;
        if (action == 0 || action == 5) {
            /* The nearest control whose circle holds the touch */
            float best = 1;
            held[f] = -1;
            for (int i = 0; i < count; i++) {
                float r = layout[i][5] * viewH, dx = (x - layout[i][3]) * viewW,
                        dy = (y - layout[i][4]) * viewH, d = (dx * dx + dy * dy) / (r * r);
                if (r > 0 && d <= best) best = d, held[f] = i;
            }
        } else if (action == 1 || action == 6) held[f] = -1;
        fold();
    }
    pthread_mutex_unlock(&mu);
}

FN(jboolean, hasInput)(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&mu);
    answer(Q_INPUT, "hasInput: yes");
    pthread_mutex_unlock(&mu);
    return JNI_TRUE;
}

/* The device, the Android key code and whether it went down; takes the d-pad and the gamepad
 * buttons (KEYCODE_DPAD_UP..CENTER, KEYCODE_BUTTON_A..MODE) and leaves the rest to Android */
FN(jboolean, key)(JNIEnv *e, jclass c, jint dev, jint code, jboolean down) {
    int pad = (code >= 19 && code <= 23) || (code >= 96 && code <= 110);
    note("[host] key device %d code %d %s: %s", (int) dev, (int) code, down ? "down" : "up",
            pad ? "taken" : "not a pad key");
    return pad ? JNI_TRUE : JNI_FALSE;
}

/* The device, its axes (MotionEvent.AXIS_*) and their values, in the same order */
FN(jboolean, axes)(JNIEnv *e, jclass c, jint dev, jintArray axes, jfloatArray values) {
    jsize n = axes ? (*e)->GetArrayLength(e, axes) : 0;
    jsize m = values ? (*e)->GetArrayLength(e, values) : 0;
    if (n > m) n = m;
    if (n > 48) n = 48;
    jint a[48];
    jfloat v[48];
    char s[1024] = "";
    if (n) {
        (*e)->GetIntArrayRegion(e, axes, 0, n, a);
        (*e)->GetFloatArrayRegion(e, values, 0, n, v);
    }
    for (jsize i = 0, o = 0; i < n && o < (int) sizeof s - 24; i++)
        o += snprintf(s + o, sizeof s - o, " %d=%.2f", (int) a[i], v[i]);
    note("[host] axes device %d:%s", (int) dev, n ? s : " none");
    return n > 0 ? JNI_TRUE : JNI_FALSE;
}

/* Answers the player slot the pad got */
FN(jint, deviceAdded)(JNIEnv *e, jclass c, jint id, jstring name, jboolean gamepad) {
    static int pads;
    const char *s = str(e, name);
    pthread_mutex_lock(&mu);
    int slot = pads++;
    noteLocked("[host] deviceAdded %d \"%s\"%s: player %d", (int) id, s,
            gamepad ? " (gamepad)" : "", slot);
    pthread_mutex_unlock(&mu);
    done(e, name, s);
    return slot;
}

FN(void, deviceRemoved)(JNIEnv *e, jclass c, jint id) {
    note("[host] deviceRemoved %d", (int) id);
}

FN(jboolean, motionStart)(JNIEnv *e, jclass c) {
    note("[host] motionStart");
    return JNI_TRUE;
}

FN(void, motionStop)(JNIEnv *e, jclass c) {
    note("[host] motionStop");
}

FN(void, motionRotation)(JNIEnv *e, jclass c, jint r) {
    note("[host] motionRotation %d", (int) r);
}

/* A first word for the state (on, nodll, off), then the text SidePanel shows */
FN(jstring, frameGenStatus)(JNIEnv *e, jclass c) {
    char s[128];
    pthread_mutex_lock(&mu);
    if (!fgOn) snprintf(s, sizeof s, "off off");
    else if (!fgDll) snprintf(s, sizeof s, "nodll on, but without Lossless.dll nothing is made");
    else snprintf(s, sizeof s, "on %dx, target %d, flow %d", fgMult, fgTarget, fgFlow);
    answer(Q_FG, "frameGenStatus: %s", s);
    pthread_mutex_unlock(&mu);
    return (*e)->NewStringUTF(e, s);
}

FN(void, frameGenSet)(JNIEnv *e, jclass c, jboolean on, jint mult, jint target, jint flow) {
    pthread_mutex_lock(&mu);
    fgOn = on;
    fgMult = mult;
    fgTarget = target;
    fgFlow = flow;
    noteLocked("[host] frameGenSet %s %dx, target %d, flow %d", on ? "on" : "off", (int) mult,
            (int) target, (int) flow);
    pthread_mutex_unlock(&mu);
}
#endif
