/*
 * Stand-in for ZPE's native bridge library (zpe_native_bridge), which is not in the repository.
 * It exports every native method of solnotra.zpe.core.ZPENativeUI and
 * solnotra.zpe.core.plugins.ZPEJNIBinaryPluginRuntime under its JNI name.
 *
 * UI half: headless. No window reaches a screen. Each create call returns a new handle, and the
 * bridge keeps what later calls read back: text, checked, numeric value, enabled, visible, list
 * items and selection, tabs, spreadsheet cells, frames and window sizes, background colours and
 * event bindings. Calls whose effect only shows on a screen (styles, tooltips, icons, layouts,
 * charts, turtle drawing, video playback) are accepted and change nothing that can be read back.
 * Dialogs answer as a dialog the user closed: false or "". A capture is an 8-byte header (width,
 * then height, big-endian) followed by RGBA pixels: a window in its background colour, the screen
 * with each shown window drawn at its frame. run() returns when stop() is called or no shown
 * window is open.
 *
 * Events: zpe_stand_in_event(control, event, value) delivers an event the way the bridge delivers
 * a user's action: for every callback bound to that event of the control it calls
 * ZPENativeUI.dispatchClick, or dispatchKey for "keypress", by name. A button's click callback
 * is bound to "click", a menu item's to its title, and a window's settings handler to "settings".
 * Navigating or reloading a browser completes its load at once and calls dispatchBrowserLoaded.
 *
 * Plugin half: nativeLoadPlugin opens a plugin library with dlopen; the other calls hand the
 * names and JSON texts to the plugin's functions (zpe_plugin.h) and return its answers.
 */
#include <jni.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#include "zpe_plugin.h"

#define UI(name) Java_solnotra_zpe_core_ZPENativeUI_##name
#define PLUGIN(name) Java_solnotra_zpe_core_plugins_ZPEJNIBinaryPluginRuntime_##name

/* The size of the headless display, which is also the largest window content. */
#define DISPLAY_WIDTH 1280
#define DISPLAY_HEIGHT 800

typedef struct {
    char *event;
    jlong callback;
} binding;

typedef struct {
    const char *kind;
    char *text;
    int checked, enabled, visible, shown, closed, fullscreen;
    double value, minimum, maximum;
    int frame[4];           /* x, y, width, height */
    int limits[4];          /* minimum width, minimum height, maximum width, maximum height; 0 is none */
    int restore[2];         /* the size before fullscreen */
    unsigned char background[4];
    char **items;           /* list items, tab titles or menu item titles */
    jlong *contents;        /* tab contents */
    int item_count, selected;
    char **cells;
    int rows, columns;
    jlong application_menu;
    binding *bindings;
    int binding_count;
} control;

static JavaVM *java;
static jclass ui_class;
static control **controls;
static int control_count;
static int stop_requested;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    java = vm;
    return JNI_VERSION_1_8;
}

static control *find(jlong handle) {
    pthread_mutex_lock(&lock);
    control *found = handle > 0 && handle <= control_count ? controls[handle - 1] : NULL;
    pthread_mutex_unlock(&lock);
    return found;
}

static char *copy_text(JNIEnv *env, jstring text) {
    if (text == NULL) {
        return strdup("");
    }
    const char *characters = (*env)->GetStringUTFChars(env, text, NULL);
    char *copy = strdup(characters);
    (*env)->ReleaseStringUTFChars(env, text, characters);
    return copy;
}

static void replace_text(char **slot, char *text) {
    free(*slot);
    *slot = text;
}

static jlong add_control(JNIEnv *env, jclass type, const char *kind, jstring text) {
    control *created = calloc(1, sizeof(control));
    created->kind = kind;
    created->text = copy_text(env, text);
    created->enabled = created->visible = 1;
    created->selected = -1;
    memset(created->background, 255, 4);
    pthread_mutex_lock(&lock);
    if (ui_class == NULL) {
        ui_class = (*env)->NewGlobalRef(env, type);
    }
    controls = realloc(controls, sizeof(control *) * (control_count + 1));
    controls[control_count++] = created;
    jlong handle = control_count;
    pthread_mutex_unlock(&lock);
    return handle;
}

/* The text of a control: a label's text, a button's title, a browser's address, an image's path. */
static void set_text(JNIEnv *env, jlong handle, jstring text) {
    control *target = find(handle);
    if (target != NULL) {
        replace_text(&target->text, copy_text(env, text));
    }
}

static void add_binding(control *target, const char *event, jlong callback, int replace) {
    if (target == NULL || callback == 0) {
        return;
    }
    pthread_mutex_lock(&lock);
    for (int i = 0; replace && i < target->binding_count; i++) {
        if (strcmp(target->bindings[i].event, event) == 0) {
            target->bindings[i].callback = callback;
            pthread_mutex_unlock(&lock);
            return;
        }
    }
    target->bindings = realloc(target->bindings, sizeof(binding) * (target->binding_count + 1));
    target->bindings[target->binding_count].event = strdup(event);
    target->bindings[target->binding_count++].callback = callback;
    pthread_mutex_unlock(&lock);
}

/* The callbacks bound to an event, copied so that no lock is held while they run. */
static int bound_callbacks(control *target, const char *event, jlong **callbacks) {
    int count = 0;
    pthread_mutex_lock(&lock);
    *callbacks = malloc(sizeof(jlong) * (target->binding_count + 1));
    for (int i = 0; i < target->binding_count; i++) {
        if (strcmp(target->bindings[i].event, event) == 0) {
            (*callbacks)[count++] = target->bindings[i].callback;
        }
    }
    pthread_mutex_unlock(&lock);
    return count;
}

static void report_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* Delivers an event of a control to ZPENativeUI through its dispatch methods, called by name. */
JNIEXPORT void zpe_stand_in_event(jlong handle, const char *event, jlong value) {
    control *target = find(handle);
    if (target == NULL || ui_class == NULL) {
        return;
    }
    JNIEnv *env;
    int attached = (*java)->GetEnv(java, (void **) &env, JNI_VERSION_1_8) == JNI_EDETACHED;
    if (attached) {
        (*java)->AttachCurrentThread(java, (void **) &env, NULL);
    }
    int key = strcmp(event, "keypress") == 0;
    jmethodID dispatch = (*env)->GetStaticMethodID(env, ui_class, key ? "dispatchKey" : "dispatchClick",
            key ? "(JJ)V" : "(J)V");
    jlong *callbacks = NULL;
    int count = dispatch == NULL ? 0 : bound_callbacks(target, event, &callbacks);
    for (int i = 0; i < count; i++) {
        if (key) {
            (*env)->CallStaticVoidMethod(env, ui_class, dispatch, callbacks[i], value);
        } else {
            (*env)->CallStaticVoidMethod(env, ui_class, dispatch, callbacks[i]);
        }
        report_exception(env);
    }
    free(callbacks);
    report_exception(env);
    if (attached) {
        (*java)->DetachCurrentThread(java);
    }
}

/* A headless page loads at once: the browser's load callback hears of it straight away. */
static void finish_load(JNIEnv *env, control *browser) {
    jlong *callbacks;
    int count = bound_callbacks(browser, "load", &callbacks);
    jmethodID dispatch = (*env)->GetStaticMethodID(env, ui_class, "dispatchBrowserLoaded", "(JLjava/lang/String;)V");
    for (int i = 0; i < count; i++) {
        jstring url = (*env)->NewStringUTF(env, browser->text);
        (*env)->CallStaticVoidMethod(env, ui_class, dispatch, callbacks[i], url);
        report_exception(env);
        (*env)->DeleteLocalRef(env, url);
    }
    free(callbacks);
}

static jstring answer_text(JNIEnv *env, const char *text) {
    return (*env)->NewStringUTF(env, text == NULL ? "" : text);
}

static char **copy_texts(JNIEnv *env, jobjectArray texts, int *count) {
    *count = texts == NULL ? 0 : (*env)->GetArrayLength(env, texts);
    char **copies = malloc(sizeof(char *) * (*count + 1));
    for (int i = 0; i < *count; i++) {
        jstring text = (*env)->GetObjectArrayElement(env, texts, i);
        copies[i] = copy_text(env, text);
        (*env)->DeleteLocalRef(env, text);
    }
    return copies;
}

static void free_items(control *target) {
    for (int i = 0; i < target->item_count; i++) {
        free(target->items[i]);
    }
    free(target->items);
    target->items = NULL;
    target->item_count = 0;
}

static void add_item(control *target, char *item) {
    target->items = realloc(target->items, sizeof(char *) * (target->item_count + 1));
    target->contents = realloc(target->contents, sizeof(jlong) * (target->item_count + 1));
    target->items[target->item_count++] = item;
}

/* Names as the Colour object reads them, or hex rrggbb or rrggbbaa with or without '#'. */
static int parse_colour(const char *text, unsigned char colour[4]) {
    static const char *names[] = {"black", "white", "red", "green", "blue", "yellow", "cyan", "magenta",
            "orange", "gray", "grey"};
    static const unsigned long values[] = {0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00,
            0x00FFFF, 0xFF00FF, 0xFFA500, 0x808080, 0x808080};
    while (*text == ' ') {
        text++;
    }
    unsigned long rgba = 0;
    int found = 0;
    for (int i = 0; i < 11 && !found; i++) {
        if (strncasecmp(text, names[i], strlen(names[i])) == 0) {
            rgba = values[i] << 8 | 0xFF;
            found = 1;
        }
    }
    if (!found) {
        const char *hex = *text == '#' ? text + 1 : text;
        char *end;
        rgba = strtoul(hex, &end, 16);
        size_t digits = end - hex;
        if (digits != 6 && digits != 8) {
            return 0;
        }
        rgba = digits == 6 ? rgba << 8 | 0xFF : rgba;
    }
    for (int i = 0; i < 4; i++) {
        colour[i] = (rgba >> (24 - 8 * i)) & 0xFF;
    }
    return 1;
}

static void apply_limits(control *window) {
    for (int i = 0; i < 2; i++) {
        if (window->limits[i] > 0 && window->frame[2 + i] < window->limits[i]) {
            window->frame[2 + i] = window->limits[i];
        }
        if (window->limits[2 + i] > 0 && window->frame[2 + i] > window->limits[2 + i]) {
            window->frame[2 + i] = window->limits[2 + i];
        }
    }
}

static jbyteArray capture(JNIEnv *env, int width, int height, control *only) {
    size_t size = 8 + (size_t) width * height * 4;
    unsigned char *bytes = malloc(size);
    for (int i = 0; i < 4; i++) {
        bytes[i] = (width >> (24 - 8 * i)) & 0xFF;
        bytes[4 + i] = (height >> (24 - 8 * i)) & 0xFF;
    }
    for (size_t pixel = 8; pixel < size; pixel += 4) {
        memcpy(bytes + pixel, only != NULL ? only->background : (unsigned char[]) {0, 0, 0, 255}, 4);
    }
    for (int i = 0; only == NULL && i < control_count; i++) {
        control *window = controls[i];
        if (strcmp(window->kind, "window") != 0 || !window->shown || window->closed || !window->visible) {
            continue;
        }
        for (int y = window->frame[1] < 0 ? 0 : window->frame[1]; y < window->frame[1] + window->frame[3] && y < height; y++) {
            for (int x = window->frame[0] < 0 ? 0 : window->frame[0]; x < window->frame[0] + window->frame[2] && x < width; x++) {
                memcpy(bytes + 8 + ((size_t) y * width + x) * 4, window->background, 4);
            }
        }
    }
    jbyteArray captured = (*env)->NewByteArray(env, (jsize) size);
    (*env)->SetByteArrayRegion(env, captured, 0, (jsize) size, (jbyte *) bytes);
    free(bytes);
    return captured;
}

static int open_windows(void) {
    int open = 0;
    for (int i = 0; i < control_count; i++) {
        open += strcmp(controls[i]->kind, "window") == 0 && controls[i]->shown && !controls[i]->closed;
    }
    return open;
}

static void window_changed(control *window, int shown, int closed) {
    if (window == NULL) {
        return;
    }
    pthread_mutex_lock(&lock);
    window->shown |= shown;
    window->closed |= closed;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
}

/* ---- ZPENativeUI: windows and the run loop ---- */

JNIEXPORT jboolean JNICALL UI(available)(JNIEnv *env, jclass type) {
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL UI(nativeCreateWindow)(JNIEnv *env, jclass type, jstring title, jint width, jint height) {
    jlong handle = add_control(env, type, "window", title);
    control *window = find(handle);
    window->frame[2] = width;
    window->frame[3] = height;
    return handle;
}

JNIEXPORT void JNICALL UI(showWindow)(JNIEnv *env, jclass type, jlong window) {
    window_changed(find(window), 1, 0);
}

JNIEXPORT void JNICALL UI(closeWindow)(JNIEnv *env, jclass type, jlong window) {
    window_changed(find(window), 0, 1);
}

JNIEXPORT void JNICALL UI(run)(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    while (!stop_requested && open_windows() > 0) {
        pthread_cond_wait(&changed, &lock);
    }
    stop_requested = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL UI(stop)(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    stop_requested = 1;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jbyteArray JNICALL UI(captureWindow)(JNIEnv *env, jclass type, jlong handle) {
    control *window = find(handle);
    if (window == NULL || window->frame[2] < 1 || window->frame[3] < 1) {
        return NULL;
    }
    return capture(env, window->frame[2], window->frame[3], window);
}

JNIEXPORT jbyteArray JNICALL UI(captureScreen)(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    jbyteArray captured = capture(env, DISPLAY_WIDTH, DISPLAY_HEIGHT, NULL);
    pthread_mutex_unlock(&lock);
    return captured;
}

JNIEXPORT jintArray JNICALL UI(maximumWindowContentSize)(JNIEnv *env, jclass type) {
    jint size[] = {DISPLAY_WIDTH, DISPLAY_HEIGHT};
    jintArray answer = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, answer, 0, 2, size);
    return answer;
}

JNIEXPORT void JNICALL UI(setWindowFullscreen)(JNIEnv *env, jclass type, jlong handle, jboolean fullscreen) {
    control *window = find(handle);
    if (window == NULL || window->fullscreen == fullscreen) {
        return;
    }
    window->fullscreen = fullscreen;
    if (fullscreen) {
        memcpy(window->restore, window->frame + 2, sizeof(window->restore));
        window->frame[2] = DISPLAY_WIDTH;
        window->frame[3] = DISPLAY_HEIGHT;
    } else {
        memcpy(window->frame + 2, window->restore, sizeof(window->restore));
    }
}

static void set_limit(jlong handle, int index, jint size) {
    control *window = find(handle);
    if (window != NULL) {
        window->limits[index] = size;
        apply_limits(window);
    }
}

JNIEXPORT void JNICALL UI(setWindowMinimumWidth)(JNIEnv *env, jclass type, jlong window, jint width) {
    set_limit(window, 0, width);
}

JNIEXPORT void JNICALL UI(setWindowMinimumHeight)(JNIEnv *env, jclass type, jlong window, jint height) {
    set_limit(window, 1, height);
}

JNIEXPORT void JNICALL UI(setWindowMaximumWidth)(JNIEnv *env, jclass type, jlong window, jint width) {
    set_limit(window, 2, width);
}

JNIEXPORT void JNICALL UI(setWindowMaximumHeight)(JNIEnv *env, jclass type, jlong window, jint height) {
    set_limit(window, 3, height);
}

JNIEXPORT void JNICALL UI(setWindowFrameless)(JNIEnv *env, jclass type, jlong window, jboolean frameless) {
}

JNIEXPORT void JNICALL UI(setWindowResizable)(JNIEnv *env, jclass type, jlong window, jboolean resizable) {
}

JNIEXPORT void JNICALL UI(setWindowSettingsHandler)(JNIEnv *env, jclass type, jlong window, jlong callback) {
    add_binding(find(window), "settings", callback, 1);
}

JNIEXPORT void JNICALL UI(configureApplicationMenu)(JNIEnv *env, jclass type, jstring name, jstring version, jstring copyright) {
}

JNIEXPORT void JNICALL UI(setWindowIcon)(JNIEnv *env, jclass type, jlong window, jstring path) {
}

JNIEXPORT void JNICALL UI(enableDefaultKeyBindings)(JNIEnv *env, jclass type, jlong window) {
}

/* ---- menus and dialogs ---- */

JNIEXPORT jlong JNICALL UI(createMenu)(JNIEnv *env, jclass type, jlong parent, jstring title) {
    return add_control(env, type, "menu", title);
}

JNIEXPORT jlong JNICALL UI(getApplicationMenu)(JNIEnv *env, jclass type, jlong handle) {
    control *window = find(handle);
    if (window != NULL && window->application_menu == 0) {
        window->application_menu = add_control(env, type, "menu", NULL);
    }
    return window == NULL ? 0 : window->application_menu;
}

JNIEXPORT void JNICALL UI(addMenuItem)(JNIEnv *env, jclass type, jlong handle, jstring title, jlong callback) {
    control *menu = find(handle);
    if (menu != NULL) {
        add_item(menu, copy_text(env, title));
        add_binding(menu, menu->items[menu->item_count - 1], callback, 0);
    }
}

JNIEXPORT void JNICALL UI(addMenuItemWithShortcut)(JNIEnv *env, jclass type, jlong menu, jstring title, jstring shortcut, jlong callback) {
    UI(addMenuItem)(env, type, menu, title, callback);
}

JNIEXPORT void JNICALL UI(addMenuSeparator)(JNIEnv *env, jclass type, jlong handle) {
    control *menu = find(handle);
    if (menu != NULL) {
        add_item(menu, strdup(""));
    }
}

JNIEXPORT void JNICALL UI(setApplicationAboutWindow)(JNIEnv *env, jclass type, jlong menu, jlong about) {
}

JNIEXPORT void JNICALL UI(showAlert)(JNIEnv *env, jclass type, jlong window, jstring title, jstring message) {
}

JNIEXPORT jboolean JNICALL UI(showConfirmDialog)(JNIEnv *env, jclass type, jlong window, jstring title, jstring message) {
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL UI(showInputDialog)(JNIEnv *env, jclass type, jlong window, jstring title, jstring prompt) {
    return answer_text(env, "");
}

JNIEXPORT jstring JNICALL UI(showOpenFileDialog)(JNIEnv *env, jclass type, jlong window, jstring title) {
    return answer_text(env, "");
}

JNIEXPORT jstring JNICALL UI(showSaveFileDialog)(JNIEnv *env, jclass type, jlong window, jstring title, jstring name) {
    return answer_text(env, "");
}

JNIEXPORT jstring JNICALL UI(showOpenDirectoryDialog)(JNIEnv *env, jclass type, jlong window, jstring title) {
    return answer_text(env, "");
}

/* ---- controls ---- */

JNIEXPORT jlong JNICALL UI(createButton)(JNIEnv *env, jclass type, jlong parent, jstring title, jint x, jint y, jint width, jint height, jlong callback) {
    jlong handle = add_control(env, type, "button", title);
    control *button = find(handle);
    int frame[] = {x, y, width, height};
    memcpy(button->frame, frame, sizeof(frame));
    add_binding(button, "click", callback, 0);
    return handle;
}

JNIEXPORT void JNICALL UI(setButtonTitle)(JNIEnv *env, jclass type, jlong button, jstring title) {
    set_text(env, button, title);
}

JNIEXPORT jlong JNICALL UI(createLabel)(JNIEnv *env, jclass type, jlong parent, jstring text) {
    return add_control(env, type, "label", text);
}

JNIEXPORT jlong JNICALL UI(createImage)(JNIEnv *env, jclass type, jlong parent, jstring path) {
    return add_control(env, type, "image", path);
}

JNIEXPORT jlong JNICALL UI(createScrollableImage)(JNIEnv *env, jclass type, jlong parent, jstring path) {
    return add_control(env, type, "image", path);
}

JNIEXPORT void JNICALL UI(setImageSource)(JNIEnv *env, jclass type, jlong image, jstring path) {
    set_text(env, image, path);
}

JNIEXPORT jlong JNICALL UI(createBrowser)(JNIEnv *env, jclass type, jlong parent, jstring url) {
    return add_control(env, type, "browser", url);
}

JNIEXPORT void JNICALL UI(navigateBrowser)(JNIEnv *env, jclass type, jlong handle, jstring url) {
    control *browser = find(handle);
    if (browser != NULL) {
        replace_text(&browser->text, copy_text(env, url));
        finish_load(env, browser);
    }
}

JNIEXPORT void JNICALL UI(reloadBrowser)(JNIEnv *env, jclass type, jlong handle) {
    control *browser = find(handle);
    if (browser != NULL) {
        finish_load(env, browser);
    }
}

JNIEXPORT void JNICALL UI(stopBrowser)(JNIEnv *env, jclass type, jlong browser) {
}

JNIEXPORT void JNICALL UI(setBrowserLoadCallback)(JNIEnv *env, jclass type, jlong browser, jlong callback) {
    add_binding(find(browser), "load", callback, 1);
}

JNIEXPORT jlong JNICALL UI(createVideo)(JNIEnv *env, jclass type, jlong parent, jstring source) {
    return add_control(env, type, "video", source);
}

JNIEXPORT void JNICALL UI(setVideoSource)(JNIEnv *env, jclass type, jlong video, jstring source) {
    set_text(env, video, source);
}

JNIEXPORT void JNICALL UI(setVideoGravity)(JNIEnv *env, jclass type, jlong video, jstring gravity) {
}

JNIEXPORT void JNICALL UI(setVideoControls)(JNIEnv *env, jclass type, jlong video, jboolean visible) {
}

JNIEXPORT void JNICALL UI(playVideoControl)(JNIEnv *env, jclass type, jlong video) {
}

JNIEXPORT void JNICALL UI(pauseVideoControl)(JNIEnv *env, jclass type, jlong video) {
}

JNIEXPORT void JNICALL UI(stopVideoControl)(JNIEnv *env, jclass type, jlong video) {
}

JNIEXPORT void JNICALL UI(playPauseVideoControl)(JNIEnv *env, jclass type, jlong video) {
}

JNIEXPORT void JNICALL UI(setVideoLoop)(JNIEnv *env, jclass type, jlong video, jboolean loop) {
}

JNIEXPORT void JNICALL UI(setVideoMuted)(JNIEnv *env, jclass type, jlong video, jboolean muted) {
}

JNIEXPORT void JNICALL UI(setVideoVolume)(JNIEnv *env, jclass type, jlong video, jdouble volume) {
}

JNIEXPORT void JNICALL UI(seekVideoControl)(JNIEnv *env, jclass type, jlong video, jdouble position) {
}

JNIEXPORT jlong JNICALL UI(createTextField)(JNIEnv *env, jclass type, jlong parent) {
    return add_control(env, type, "text field", NULL);
}

JNIEXPORT jlong JNICALL UI(createTextArea)(JNIEnv *env, jclass type, jlong parent) {
    return add_control(env, type, "text area", NULL);
}

JNIEXPORT jlong JNICALL UI(createCheckbox)(JNIEnv *env, jclass type, jlong parent, jstring text) {
    return add_control(env, type, "checkbox", text);
}

JNIEXPORT jlong JNICALL UI(createToggle)(JNIEnv *env, jclass type, jlong parent, jboolean on) {
    jlong handle = add_control(env, type, "toggle", NULL);
    find(handle)->checked = on;
    return handle;
}

static jlong add_ranged(JNIEnv *env, jclass type, const char *kind, double minimum, double maximum, double value) {
    jlong handle = add_control(env, type, kind, NULL);
    control *created = find(handle);
    created->minimum = minimum;
    created->maximum = maximum;
    created->value = value;
    return handle;
}

JNIEXPORT jlong JNICALL UI(createSlider)(JNIEnv *env, jclass type, jlong parent, jdouble minimum, jdouble maximum, jdouble value) {
    return add_ranged(env, type, "slider", minimum, maximum, value < minimum ? minimum : value > maximum ? maximum : value);
}

JNIEXPORT jlong JNICALL UI(createProgressBar)(JNIEnv *env, jclass type, jlong parent, jdouble progress) {
    return add_ranged(env, type, "progress bar", 0, 0, progress);
}

JNIEXPORT jlong JNICALL UI(createSeparator)(JNIEnv *env, jclass type, jlong parent) {
    return add_control(env, type, "separator", NULL);
}

/* ---- lists ---- */

JNIEXPORT void JNICALL UI(setListItems)(JNIEnv *env, jclass type, jlong handle, jobjectArray items) {
    control *list = find(handle);
    if (list != NULL) {
        free_items(list);
        list->items = copy_texts(env, items, &list->item_count);
        list->selected = -1;
    }
}

JNIEXPORT jlong JNICALL UI(createList)(JNIEnv *env, jclass type, jlong parent, jobjectArray items) {
    jlong handle = add_control(env, type, "list", NULL);
    UI(setListItems)(env, type, handle, items);
    return handle;
}

JNIEXPORT void JNICALL UI(addListItem)(JNIEnv *env, jclass type, jlong handle, jstring item) {
    control *list = find(handle);
    if (list != NULL) {
        add_item(list, copy_text(env, item));
    }
}

JNIEXPORT void JNICALL UI(removeListItem)(JNIEnv *env, jclass type, jlong handle, jint index) {
    control *list = find(handle);
    if (list == NULL || index < 0 || index >= list->item_count) {
        return;
    }
    free(list->items[index]);
    memmove(list->items + index, list->items + index + 1, sizeof(char *) * (list->item_count - index - 1));
    list->item_count--;
    list->selected = list->selected == index ? -1 : list->selected > index ? list->selected - 1 : list->selected;
}

JNIEXPORT jint JNICALL UI(getListSelectedIndex)(JNIEnv *env, jclass type, jlong handle) {
    control *list = find(handle);
    return list == NULL ? -1 : list->selected;
}

JNIEXPORT jstring JNICALL UI(getListSelectedItem)(JNIEnv *env, jclass type, jlong handle) {
    control *list = find(handle);
    return answer_text(env, list == NULL || list->selected < 0 ? "" : list->items[list->selected]);
}

JNIEXPORT void JNICALL UI(setListSelectedIndex)(JNIEnv *env, jclass type, jlong handle, jint index) {
    control *list = find(handle);
    if (list != NULL) {
        list->selected = index >= 0 && index < list->item_count ? index : -1;
    }
}

/* ---- spreadsheets ---- */

JNIEXPORT jlong JNICALL UI(createSpreadsheet)(JNIEnv *env, jclass type, jlong parent, jint rows, jint columns) {
    jlong handle = add_control(env, type, "spreadsheet", NULL);
    control *sheet = find(handle);
    sheet->rows = rows < 0 ? 0 : rows;
    sheet->columns = columns < 0 ? 0 : columns;
    sheet->cells = calloc((size_t) sheet->rows * sheet->columns + 1, sizeof(char *));
    return handle;
}

static char **cell(jlong handle, jint row, jint column) {
    control *sheet = find(handle);
    if (sheet == NULL || sheet->cells == NULL || row < 0 || column < 0 || row >= sheet->rows || column >= sheet->columns) {
        return NULL;
    }
    return &sheet->cells[(size_t) row * sheet->columns + column];
}

JNIEXPORT jstring JNICALL UI(getSpreadsheetCell)(JNIEnv *env, jclass type, jlong spreadsheet, jint row, jint column) {
    char **value = cell(spreadsheet, row, column);
    return answer_text(env, value == NULL ? "" : *value);
}

JNIEXPORT void JNICALL UI(setSpreadsheetCell)(JNIEnv *env, jclass type, jlong spreadsheet, jint row, jint column, jstring value) {
    char **slot = cell(spreadsheet, row, column);
    if (slot != NULL) {
        replace_text(slot, copy_text(env, value));
    }
}

JNIEXPORT void JNICALL UI(setSpreadsheetColumnName)(JNIEnv *env, jclass type, jlong spreadsheet, jint column, jstring name) {
}

/* ---- tabs ---- */

JNIEXPORT jlong JNICALL UI(createTabContainer)(JNIEnv *env, jclass type, jlong parent) {
    return add_control(env, type, "tabs", NULL);
}

JNIEXPORT jlong JNICALL UI(createTabLayout)(JNIEnv *env, jclass type, jlong parent, jstring orientation, jint spacing) {
    return add_control(env, type, "layout", NULL);
}

/* The first tab added is selected, as in a tab control that has nothing selected yet. */
JNIEXPORT void JNICALL UI(addTab)(JNIEnv *env, jclass type, jlong handle, jstring title, jlong content, jboolean select) {
    control *tabs = find(handle);
    if (tabs != NULL) {
        add_item(tabs, copy_text(env, title));
        tabs->contents[tabs->item_count - 1] = content;
        tabs->selected = tabs->selected < 0 ? 0 : tabs->selected;
    }
}

JNIEXPORT jint JNICALL UI(getSelectedTab)(JNIEnv *env, jclass type, jlong tabs) {
    return UI(getListSelectedIndex)(env, type, tabs);
}

JNIEXPORT void JNICALL UI(setSelectedTab)(JNIEnv *env, jclass type, jlong tabs, jint index) {
    control *target = find(tabs);
    if (target != NULL && index >= 0 && index < target->item_count) {
        target->selected = index;
    }
}

/* ---- charts and turtles: drawn only on a screen ---- */

JNIEXPORT jlong JNICALL UI(createChart)(JNIEnv *env, jclass type, jlong parent, jstring chartType) {
    return add_control(env, type, "chart", NULL);
}

JNIEXPORT void JNICALL UI(setChartTitle)(JNIEnv *env, jclass type, jlong chart, jstring title) {
    set_text(env, chart, title);
}

JNIEXPORT void JNICALL UI(setChartLabels)(JNIEnv *env, jclass type, jlong chart, jobjectArray labels) {
}

JNIEXPORT void JNICALL UI(addChartSeries)(JNIEnv *env, jclass type, jlong chart, jstring name, jdoubleArray values, jstring colour) {
}

JNIEXPORT void JNICALL UI(clearChartSeries)(JNIEnv *env, jclass type, jlong chart) {
}

JNIEXPORT void JNICALL UI(setChartLegendVisible)(JNIEnv *env, jclass type, jlong chart, jboolean visible) {
}

JNIEXPORT jlong JNICALL UI(createTurtle)(JNIEnv *env, jclass type, jlong parent) {
    return add_control(env, type, "turtle", NULL);
}

JNIEXPORT void JNICALL UI(turtleMove)(JNIEnv *env, jclass type, jlong turtle, jdouble distance) {
}

JNIEXPORT void JNICALL UI(turtleTurn)(JNIEnv *env, jclass type, jlong turtle, jdouble angle) {
}

JNIEXPORT void JNICALL UI(turtlePen)(JNIEnv *env, jclass type, jlong turtle, jboolean down) {
}

JNIEXPORT void JNICALL UI(turtleSetColour)(JNIEnv *env, jclass type, jlong turtle, jint colour) {
}

JNIEXPORT void JNICALL UI(turtleSetVisible)(JNIEnv *env, jclass type, jlong turtle, jboolean visible) {
}

JNIEXPORT void JNICALL UI(turtleClear)(JNIEnv *env, jclass type, jlong turtle) {
}

/* ---- layouts: a headless bridge computes none ---- */

JNIEXPORT jlong JNICALL UI(createStackLayout)(JNIEnv *env, jclass type, jlong parent, jstring orientation, jint spacing) {
    return add_control(env, type, "layout", NULL);
}

JNIEXPORT void JNICALL UI(addToStackLayout)(JNIEnv *env, jclass type, jlong stack, jlong control, jdouble weight, jboolean fill) {
}

JNIEXPORT jlong JNICALL UI(createGridLayout)(JNIEnv *env, jclass type, jlong parent, jint rows, jint columns, jint spacing) {
    return add_control(env, type, "layout", NULL);
}

JNIEXPORT void JNICALL UI(addToGridLayout)(JNIEnv *env, jclass type, jlong grid, jlong control, jint row, jint column, jint rowSpan, jint columnSpan) {
}

JNIEXPORT void JNICALL UI(setGridLayoutFill)(JNIEnv *env, jclass type, jlong grid, jboolean fill) {
}

JNIEXPORT void JNICALL UI(setControlConstraints)(JNIEnv *env, jclass type, jlong window, jlong control,
        jdouble left, jdouble top, jdouble right, jdouble bottom,
        jdouble width, jdouble height, jdouble centreX, jdouble centreY) {
}

/* ---- what every control has ---- */

JNIEXPORT jdoubleArray JNICALL UI(getControlFrame)(JNIEnv *env, jclass type, jlong handle) {
    control *target = find(handle);
    jdouble frame[4] = {0, 0, 0, 0};
    for (int i = 0; target != NULL && i < 4; i++) {
        frame[i] = target->frame[i];
    }
    jdoubleArray answer = (*env)->NewDoubleArray(env, 4);
    (*env)->SetDoubleArrayRegion(env, answer, 0, 4, frame);
    return answer;
}

JNIEXPORT void JNICALL UI(setControlFrame)(JNIEnv *env, jclass type, jlong handle, jint x, jint y, jint width, jint height) {
    control *target = find(handle);
    if (target != NULL) {
        int frame[] = {x, y, width, height};
        memcpy(target->frame, frame, sizeof(frame));
        apply_limits(target);
    }
}

JNIEXPORT jboolean JNICALL UI(isControlEnabled)(JNIEnv *env, jclass type, jlong handle) {
    control *target = find(handle);
    return target != NULL && target->enabled;
}

JNIEXPORT void JNICALL UI(setControlEnabled)(JNIEnv *env, jclass type, jlong handle, jboolean enabled) {
    control *target = find(handle);
    if (target != NULL) {
        target->enabled = enabled;
    }
}

JNIEXPORT jboolean JNICALL UI(isControlVisible)(JNIEnv *env, jclass type, jlong handle) {
    control *target = find(handle);
    return target != NULL && target->visible;
}

JNIEXPORT void JNICALL UI(setControlVisible)(JNIEnv *env, jclass type, jlong handle, jboolean visible) {
    control *target = find(handle);
    if (target != NULL) {
        target->visible = visible;
    }
}

JNIEXPORT void JNICALL UI(setControlFill)(JNIEnv *env, jclass type, jlong control, jboolean fill) {
}

/* Only a control that is enabled and visible can take the focus. */
JNIEXPORT jboolean JNICALL UI(focusControl)(JNIEnv *env, jclass type, jlong handle) {
    control *target = find(handle);
    return target != NULL && target->enabled && target->visible;
}

JNIEXPORT void JNICALL UI(setControlTooltip)(JNIEnv *env, jclass type, jlong control, jstring tooltip) {
}

JNIEXPORT void JNICALL UI(setControlStyle)(JNIEnv *env, jclass type, jlong control, jstring property, jstring value) {
}

JNIEXPORT jstring JNICALL UI(getText)(JNIEnv *env, jclass type, jlong handle) {
    control *target = find(handle);
    return answer_text(env, target == NULL ? "" : target->text);
}

JNIEXPORT void JNICALL UI(setText)(JNIEnv *env, jclass type, jlong control, jstring text) {
    set_text(env, control, text);
}

JNIEXPORT jboolean JNICALL UI(isChecked)(JNIEnv *env, jclass type, jlong handle) {
    control *target = find(handle);
    return target != NULL && target->checked;
}

JNIEXPORT void JNICALL UI(setChecked)(JNIEnv *env, jclass type, jlong handle, jboolean checked) {
    control *target = find(handle);
    if (target != NULL) {
        target->checked = checked;
    }
}

JNIEXPORT void JNICALL UI(bindEvent)(JNIEnv *env, jclass type, jlong control, jstring event, jlong callback) {
    char *name = copy_text(env, event);
    add_binding(find(control), name, callback, 0);
    free(name);
}

JNIEXPORT void JNICALL UI(setBackground)(JNIEnv *env, jclass type, jlong handle, jstring colour) {
    control *target = find(handle);
    char *text = copy_text(env, colour);
    if (target != NULL) {
        parse_colour(text, target->background);
    }
    free(text);
}

JNIEXPORT jdouble JNICALL UI(getNumericValue)(JNIEnv *env, jclass type, jlong handle) {
    control *target = find(handle);
    return target == NULL ? 0 : target->value;
}

/* A slider keeps its value between its minimum and maximum. */
JNIEXPORT void JNICALL UI(setNumericValue)(JNIEnv *env, jclass type, jlong handle, jdouble value) {
    control *target = find(handle);
    if (target != NULL && strcmp(target->kind, "slider") == 0) {
        value = value < target->minimum ? target->minimum : value > target->maximum ? target->maximum : value;
    }
    if (target != NULL) {
        target->value = value;
    }
}

/* ---- ZPEJNIBinaryPluginRuntime ---- */

static void throw_error(JNIEnv *env, const char *message, const char *detail) {
    size_t length = strlen(message) + strlen(detail) + 1;
    char *text = malloc(length);
    strcpy(text, message);
    strcat(text, detail);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "solnotra/zpe/core/exceptions/ZPERuntimeException"), text);
    free(text);
}

static void *plugin_function(JNIEnv *env, jlong plugin, const char *name) {
    void *function = dlsym((void *) (intptr_t) plugin, name);
    if (function == NULL) {
        throw_error(env, "The binary plugin does not export ", name);
    }
    return function;
}

/* Hands the plugin's answer to Java and frees it. */
static jstring plugin_answer(JNIEnv *env, char *answer) {
    jstring text = answer == NULL ? NULL : (*env)->NewStringUTF(env, answer);
    free(answer);
    return text;
}

/* The UTF-8 characters of up to three strings, held while the plugin is called. */
typedef struct {
    jstring strings[3];
    const char *texts[3];
} texts;

static texts get_texts(JNIEnv *env, jstring first, jstring second, jstring third) {
    texts held = {{first, second, third}, {NULL, NULL, NULL}};
    for (int i = 0; i < 3; i++) {
        held.texts[i] = held.strings[i] == NULL ? NULL : (*env)->GetStringUTFChars(env, held.strings[i], NULL);
    }
    return held;
}

static void release_texts(JNIEnv *env, texts *held) {
    for (int i = 0; i < 3; i++) {
        if (held->texts[i] != NULL) {
            (*env)->ReleaseStringUTFChars(env, held->strings[i], held->texts[i]);
        }
    }
}

JNIEXPORT jlong JNICALL PLUGIN(nativeLoadPlugin)(JNIEnv *env, jclass type, jstring path) {
    texts held = get_texts(env, path, NULL, NULL);
    void *library = dlopen(held.texts[0], RTLD_NOW | RTLD_LOCAL);
    release_texts(env, &held);
    if (library == NULL) {
        throw_error(env, "Could not load the binary plugin: ", dlerror());
    }
    return (jlong) (intptr_t) library;
}

JNIEXPORT jint JNICALL PLUGIN(nativeAbiVersion)(JNIEnv *env, jclass type, jlong plugin) {
    __typeof__(zpe_plugin_abi_version) *function = plugin_function(env, plugin, "zpe_plugin_abi_version");
    return function == NULL ? 0 : function();
}

JNIEXPORT jstring JNICALL PLUGIN(nativeDescriptor)(JNIEnv *env, jclass type, jlong plugin) {
    __typeof__(zpe_plugin_descriptor) *function = plugin_function(env, plugin, "zpe_plugin_descriptor");
    return function == NULL ? NULL : plugin_answer(env, function());
}

JNIEXPORT jlong JNICALL PLUGIN(nativeCreate)(JNIEnv *env, jclass type, jlong plugin, jstring object, jstring arguments) {
    __typeof__(zpe_plugin_create) *function = plugin_function(env, plugin, "zpe_plugin_create");
    if (function == NULL) {
        return 0;
    }
    texts held = get_texts(env, object, arguments, NULL);
    jlong handle = function(held.texts[0], held.texts[1]);
    release_texts(env, &held);
    return handle;
}

JNIEXPORT jstring JNICALL PLUGIN(nativeInvoke)(JNIEnv *env, jclass type, jlong plugin, jlong handle, jstring object, jstring method, jstring arguments) {
    __typeof__(zpe_plugin_invoke) *function = plugin_function(env, plugin, "zpe_plugin_invoke");
    if (function == NULL) {
        return NULL;
    }
    texts held = get_texts(env, object, method, arguments);
    char *answer = function(handle, held.texts[0], held.texts[1], held.texts[2]);
    release_texts(env, &held);
    return plugin_answer(env, answer);
}

JNIEXPORT jstring JNICALL PLUGIN(nativeInvokeFunction)(JNIEnv *env, jclass type, jlong plugin, jstring name, jstring arguments) {
    __typeof__(zpe_plugin_invoke_function) *function = plugin_function(env, plugin, "zpe_plugin_invoke_function");
    if (function == NULL) {
        return NULL;
    }
    texts held = get_texts(env, name, arguments, NULL);
    char *answer = function(held.texts[0], held.texts[1]);
    release_texts(env, &held);
    return plugin_answer(env, answer);
}

JNIEXPORT jstring JNICALL PLUGIN(nativeGetProperty)(JNIEnv *env, jclass type, jlong plugin, jlong handle, jstring object, jstring name) {
    __typeof__(zpe_plugin_get_property) *function = plugin_function(env, plugin, "zpe_plugin_get_property");
    if (function == NULL) {
        return NULL;
    }
    texts held = get_texts(env, object, name, NULL);
    char *answer = function(handle, held.texts[0], held.texts[1]);
    release_texts(env, &held);
    return plugin_answer(env, answer);
}

JNIEXPORT void JNICALL PLUGIN(nativeSetProperty)(JNIEnv *env, jclass type, jlong plugin, jlong handle, jstring object, jstring name, jstring value) {
    __typeof__(zpe_plugin_set_property) *function = plugin_function(env, plugin, "zpe_plugin_set_property");
    if (function != NULL) {
        texts held = get_texts(env, object, name, value);
        function(handle, held.texts[0], held.texts[1], held.texts[2]);
        release_texts(env, &held);
    }
}

JNIEXPORT void JNICALL PLUGIN(nativeDestroy)(JNIEnv *env, jclass type, jlong plugin, jlong handle, jstring object) {
    __typeof__(zpe_plugin_destroy) *function = plugin_function(env, plugin, "zpe_plugin_destroy");
    if (function != NULL) {
        texts held = get_texts(env, object, NULL, NULL);
        function(handle, held.texts[0]);
        release_texts(env, &held);
    }
}
