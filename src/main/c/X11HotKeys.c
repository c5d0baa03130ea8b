/*
 * X11HotKeys: the native side of com.dormelio.platform.x11.X11HotKey.
 *
 * Hot keys are passive key grabs on the root window of the default display, made on a connection
 * of the library's own. The event thread of X11HotKey runs processEventsNative, which calls
 * runAction() on the instance whose key was pressed.
 */
#include <jni.h>
#include <X11/Xlib.h>
#include <X11/keysym.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/select.h>
#include <unistd.h>

/* java.awt.event.InputEvent masks (old style). */
#define J_SHIFT_MASK 1
#define J_CTRL_MASK 2
#define J_META_MASK 4
#define J_ALT_MASK 8

typedef struct HotKey
{
    jobject ref;            /* Global reference to the X11HotKey instance. */
    KeyCode code;
    unsigned int mods;
    struct HotKey *next;
} HotKey;

/* Display, root, numLockMask and keys are guarded by lock. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Display *display = NULL;
static Window root;
static unsigned int numLockMask = 0;
static HotKey *keys = NULL;

static jmethodID runAction = NULL;
static int debug = 0;
static int wakeup[2] = {-1, -1};

static int grabFailed = 0;
static int (*oldHandler)(Display *, XErrorEvent *) = NULL;

#define DEBUG(...) do { if (debug) { fprintf(stderr, "X11HotKeys: " __VA_ARGS__); fputc('\n', stderr); } } while (0)

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    XInitThreads();
    if (pipe(wakeup) != 0)
    {
        return JNI_ERR;
    }
    return JNI_VERSION_1_4;
}

/* Maps a java.awt.event.KeyEvent VK_ code to an X keysym, or NoSymbol. */
static KeySym toKeySym(jint vk)
{
    if (vk >= 'A' && vk <= 'Z')
        return XK_a + (vk - 'A');
    if (vk >= '0' && vk <= '9')
        return XK_0 + (vk - '0');
    if (vk >= 0x70 && vk <= 0x7B)           /* VK_F1 .. VK_F12 */
        return XK_F1 + (vk - 0x70);
    if (vk >= 0xF000 && vk <= 0xF00B)       /* VK_F13 .. VK_F24 */
        return XK_F13 + (vk - 0xF000);

    switch (vk)
    {
    case 0x08: return XK_BackSpace;
    case 0x09: return XK_Tab;
    case 0x0A: return XK_Return;
    case 0x13: return XK_Pause;
    case 0x1B: return XK_Escape;
    case 0x20: return XK_space;
    case 0x21: return XK_Prior;             /* VK_PAGE_UP */
    case 0x22: return XK_Next;              /* VK_PAGE_DOWN */
    case 0x23: return XK_End;
    case 0x24: return XK_Home;
    case 0x25: return XK_Left;
    case 0x26: return XK_Up;
    case 0x27: return XK_Right;
    case 0x28: return XK_Down;
    case 0x7F: return XK_Delete;
    case 0x9A: return XK_Print;             /* VK_PRINTSCREEN */
    case 0x9B: return XK_Insert;
    }
    return NoSymbol;
}

/* Maps old-style KeyEvent modifiers to X modifiers; Meta is the Super key's Mod4. */
static unsigned int toXMods(jint modifiers)
{
    unsigned int mods = 0;

    if (modifiers & J_SHIFT_MASK)
        mods |= ShiftMask;
    if (modifiers & J_CTRL_MASK)
        mods |= ControlMask;
    if (modifiers & J_ALT_MASK)
        mods |= Mod1Mask;
    if (modifiers & J_META_MASK)
        mods |= Mod4Mask;
    return mods;
}

/* Opens the display on first use, and finds the modifier that Num Lock sets. Called under lock. */
static int openDisplay(void)
{
    XModifierKeymap *map;
    KeyCode numLock;
    int i;

    if (display != NULL)
        return 1;

    display = XOpenDisplay(NULL);
    if (display == NULL)
    {
        DEBUG("cannot open display");
        return 0;
    }
    root = DefaultRootWindow(display);

    numLock = XKeysymToKeycode(display, XK_Num_Lock);
    map = XGetModifierMapping(display);
    for (i = 0; numLock != 0 && i < 8 * map->max_keypermod; i++)
    {
        if (map->modifiermap[i] == numLock)
            numLockMask = 1 << (i / map->max_keypermod);
    }
    XFreeModifiermap(map);

    DEBUG("display opened, Num Lock mask 0x%x", numLockMask);
    return 1;
}

/* Notes a BadAccess on our connection (a key grabbed by another program); passes on the rest. */
static int onError(Display *d, XErrorEvent *ev)
{
    if (d == display)
    {
        if (ev->error_code == BadAccess)
            grabFailed = 1;
        return 0;
    }
    return oldHandler != NULL ? oldHandler(d, ev) : 0;
}

/* Grabs or releases the key under every Caps Lock / Num Lock state. Called under lock. */
static void grab(KeyCode code, unsigned int mods, int on)
{
    unsigned int locks[4] = {0, LockMask, numLockMask, LockMask | numLockMask};
    int i;

    for (i = 0; i < 4; i++)
    {
        if (on)
            XGrabKey(display, code, mods | locks[i], root, False, GrabModeAsync, GrabModeAsync);
        else
            XUngrabKey(display, code, mods | locks[i], root);
    }
}

JNIEXPORT void JNICALL Java_com_dormelio_platform_x11_X11HotKey_setDebugModeNative(JNIEnv *env, jclass cls, jboolean state)
{
    debug = state;
}

JNIEXPORT jboolean JNICALL Java_com_dormelio_platform_x11_X11HotKey_registerNative(JNIEnv *env, jobject self, jint keyCode, jint modifiers)
{
    KeySym sym = toKeySym(keyCode);
    unsigned int mods = toXMods(modifiers);
    KeyCode code = 0;
    HotKey *key;
    jboolean ok = JNI_FALSE;

    if (runAction == NULL)
        runAction = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "runAction", "()V");

    pthread_mutex_lock(&lock);
    if (sym != NoSymbol && openDisplay())
        code = XKeysymToKeycode(display, sym);

    if (code != 0)
    {
        grabFailed = 0;
        oldHandler = XSetErrorHandler(onError);
        grab(code, mods, 1);
        XSync(display, False);
        XSetErrorHandler(oldHandler);

        if (grabFailed)
        {
            grab(code, mods, 0);
            XFlush(display);
            DEBUG("key 0x%x mods 0x%x is grabbed by another program", (unsigned) keyCode, (unsigned) modifiers);
        }
        else
        {
            key = malloc(sizeof(HotKey));
            key->ref = (*env)->NewGlobalRef(env, self);
            key->code = code;
            key->mods = mods;
            key->next = keys;
            keys = key;
            ok = JNI_TRUE;
            DEBUG("registered key 0x%x mods 0x%x as keycode %d state 0x%x", (unsigned) keyCode, (unsigned) modifiers, code, mods);
        }
    }
    else
    {
        DEBUG("key 0x%x has no X key", (unsigned) keyCode);
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT void JNICALL Java_com_dormelio_platform_x11_X11HotKey_unregisterNative(JNIEnv *env, jobject self)
{
    HotKey **at;
    HotKey *key = NULL;
    HotKey *other;

    pthread_mutex_lock(&lock);
    for (at = &keys; *at != NULL; at = &(*at)->next)
    {
        if ((*env)->IsSameObject(env, (*at)->ref, self))
        {
            key = *at;
            *at = key->next;
            break;
        }
    }

    if (key != NULL)
    {
        /* Another hot key of this program on the same keys keeps the grab. */
        for (other = keys; other != NULL; other = other->next)
        {
            if (other->code == key->code && other->mods == key->mods)
                break;
        }
        if (other == NULL && display != NULL)
        {
            grab(key->code, key->mods, 0);
            XFlush(display);
        }
        DEBUG("unregistered keycode %d state 0x%x", key->code, key->mods);
        (*env)->DeleteGlobalRef(env, key->ref);
        free(key);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_dormelio_platform_x11_X11HotKey_processEventsNative(JNIEnv *env, jclass cls)
{
    XEvent ev;
    HotKey *key;
    jobject fire[8];
    int n;
    int i;
    int fd;
    fd_set fds;

    pthread_mutex_lock(&lock);
    if (!openDisplay())
    {
        pthread_mutex_unlock(&lock);
        return;
    }
    fd = ConnectionNumber(display);
    pthread_mutex_unlock(&lock);

    for (;;)
    {
        /* Handle what has come in; the actions run with the lock released. */
        pthread_mutex_lock(&lock);
        while (XPending(display))
        {
            XNextEvent(display, &ev);
            if (ev.type != KeyPress)
                continue;

            n = 0;
            for (key = keys; key != NULL && n < 8; key = key->next)
            {
                if (key->code == ev.xkey.keycode
                    && key->mods == (ev.xkey.state & 0xFF & ~(LockMask | numLockMask)))
                {
                    fire[n++] = (*env)->NewLocalRef(env, key->ref);
                }
            }
            DEBUG("key press keycode %d state 0x%x, %d hot key(s)", ev.xkey.keycode, ev.xkey.state, n);

            pthread_mutex_unlock(&lock);
            for (i = 0; i < n; i++)
            {
                (*env)->CallVoidMethod(env, fire[i], runAction);
                if ((*env)->ExceptionCheck(env))
                    (*env)->ExceptionDescribe(env);
                (*env)->DeleteLocalRef(env, fire[i]);
            }
            pthread_mutex_lock(&lock);
        }
        pthread_mutex_unlock(&lock);

        /* Wait for the X connection or for shutdownNative. */
        FD_ZERO(&fds);
        FD_SET(fd, &fds);
        FD_SET(wakeup[0], &fds);
        if (select((fd > wakeup[0] ? fd : wakeup[0]) + 1, &fds, NULL, NULL, NULL) < 0)
            continue;
        if (FD_ISSET(wakeup[0], &fds))
            break;
    }

    pthread_mutex_lock(&lock);
    XCloseDisplay(display);
    display = NULL;
    pthread_mutex_unlock(&lock);
    DEBUG("event loop ended");
}

JNIEXPORT void JNICALL Java_com_dormelio_platform_x11_X11HotKey_shutdownNative(JNIEnv *env, jclass cls)
{
    if (write(wakeup[1], "x", 1) != 1)
        DEBUG("cannot wake the event loop");
}
