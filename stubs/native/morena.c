/*
 * A plain stand-in for Windows Image Acquisition (WIA) and for Image Capture (ICA), and for the
 * scanners and cameras behind them. It is no driver: it implements the native methods of the
 * wia and ica packages, keeps each device's state and writes real BMP pages from the settings
 * it is handed, so the library's own code runs end to end.
 *
 * System properties read:
 *   wia.devices  uid|type|name;...  devices WIA sees, read at each _initialize and _poll
 *                (type bit 1: scanner); default one scanner and one camera
 *   ica.devices  name|type;...      devices ICA sees, read at _initialize (type bit 2: scanner)
 * System properties written:
 *   wia.open, ica.open  "session" while the manager's session is open, then the uid (WIA) or
 *                name (ICA) of each device held open, space separated
 *   wia.props    the property ids the last WIA transfer was handed, comma separated
 *
 * Frames are in pixels at the scan resolution, on a bed of 8.5 x 11.7 inches. Without a frame
 * a page is 200 x 100 pixels. The resolution goes into the BMP header. Pages are written as
 * <name>_<n>.bmp, where name is getFileName() (relative to DeviceBase.IMAGE_DIR; a folder
 * gets "page" inside it) and n is the next number whose file does not exist yet.
 */
#include <errno.h>
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include "eu_almevik_morena_wia_WIAManager.h"
#include "eu_almevik_morena_wia_WIADevice.h"
#include "eu_almevik_morena_wia_WIAScanner.h"
#include "eu_almevik_morena_wia_WIACamera.h"
#include "eu_almevik_morena_ica_ICAManager.h"
#include "eu_almevik_morena_ica_ICAScanner.h"
#include "eu_almevik_morena_ica_ICACamera.h"

#define WIA(f) Java_eu_almevik_morena_wia_##f
#define ICA(f) Java_eu_almevik_morena_ica_##f
#define STR "Ljava/lang/String;"

/* WIA results (HRESULT) and ICA results (OSStatus) */
#define E_INVALIDARG ((int) 0x80070057)
#define E_ACCESSDENIED ((int) 0x80070005)
#define E_HANDLE ((int) 0x80070006)
#define WIA_S_NO_DEVICE_AVAILABLE ((int) 0x80210015)
#define E_ABORT ((int) 0x80004004)
#define WIA_BUSY ((int) 0x80210006)
#define ICA_PARAM (-50)
#define ICA_CANCELED (-128)

enum { FREE, WIA_SCANNER, WIA_CAMERA, ICA_SCANNER, ICA_CAMERA };
enum { FLATBED, FEEDER };
#define RO 1 /* WIA_PROP_READ */
#define RW 3 /* WIA_PROP_READ | WIA_PROP_WRITE */
#define NONE 8
#define RANGE 16
#define LIST 32
#define FLAG 64
#define SHEETS 2 /* sheets in the feeder at each transfer */

typedef struct {
	int type, depth, res, x, y, w, h, bright, contr, page, orient;
	char name[64];
} item;

typedef struct {
	int kind, busy, pages, bpp, res, x, y, w, h;
	volatile int cancel;
	volatile double progress;
	char uid[64];
	item items[2];
	jobject obj;
} device;

static JavaVM *vm;
static jclass excClass, sysClass, baseClass, managerClass;
static device pool[16];
static int wiaSession, icaSession, seq;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static const int TYPES[] = { 0, 2, 3 }, DEPTHS[] = { 1, 8, 24 }, ORIENTS[] = { 0, 1, 2, 3 };
static const int RES[] = { 75, 100, 150, 200, 300, 600 };
static const int PAGES[] = { 2, 0, 11, 1, 3, 100 }; /* custom, A4, A5, letter, legal, auto */
#define N(a) ((int) (sizeof(a) / sizeof(a[0])))

static jclass global(JNIEnv *e, const char *name) {
	jclass c = (*e)->FindClass(e, name);
	return c ? (*e)->NewGlobalRef(e, c) : NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *v, void *reserved) {
	JNIEnv *e;
	vm = v;
	if ((*v)->GetEnv(v, (void **) &e, JNI_VERSION_1_6)) return JNI_ERR;
	excClass = global(e, "eu/almevik/morena/MorenaException");
	sysClass = global(e, "java/lang/System");
	baseClass = global(e, "eu/almevik/morena/DeviceBase");
	managerClass = global(e, "eu/almevik/morena/Manager");
	return JNI_VERSION_1_6;
}

/* ---------------------------------------------------------------- JNI helpers */

static void clear(JNIEnv *e) {
	if ((*e)->ExceptionCheck(e)) {
		(*e)->ExceptionDescribe(e);
		(*e)->ExceptionClear(e);
	}
}

/* calls a void method of o, reporting and clearing what it throws */
static void call(JNIEnv *e, jobject o, const char *name, const char *sig, ...) {
	va_list a;
	jclass c = (*e)->GetObjectClass(e, o);
	jmethodID m = (*e)->GetMethodID(e, c, name, sig);
	va_start(a, sig);
	if (m) (*e)->CallVoidMethodV(e, o, m, a);
	va_end(a);
	(*e)->DeleteLocalRef(e, c);
	clear(e);
}

static int intField(JNIEnv *e, jobject o, const char *name) {
	jclass c = (*e)->GetObjectClass(e, o);
	jint v = (*e)->GetIntField(e, o, (*e)->GetFieldID(e, c, name, "I"));
	(*e)->DeleteLocalRef(e, c);
	return v;
}

static void setIntField(JNIEnv *e, jobject o, const char *name, int v) {
	jclass c = (*e)->GetObjectClass(e, o);
	(*e)->SetIntField(e, o, (*e)->GetFieldID(e, c, name, "I"), v);
	(*e)->DeleteLocalRef(e, c);
}

static void fail(JNIEnv *e, int code, const char *msg) {
	jmethodID m = (*e)->GetMethodID(e, excClass, "<init>", "(I" STR ")V");
	jstring s = (*e)->NewStringUTF(e, msg);
	(*e)->Throw(e, (*e)->NewObject(e, excClass, m, code, s));
}

static void getProperty(JNIEnv *e, const char *key, const char *def, char *out, size_t n) {
	jmethodID m = (*e)->GetStaticMethodID(e, sysClass, "getProperty", "(" STR STR ")" STR);
	jstring k = (*e)->NewStringUTF(e, key), d = (*e)->NewStringUTF(e, def);
	jstring v = (*e)->CallStaticObjectMethod(e, sysClass, m, k, d);
	const char *s = (*e)->GetStringUTFChars(e, v, NULL);
	snprintf(out, n, "%s", s);
	(*e)->ReleaseStringUTFChars(e, v, s);
}

static void setProperty(JNIEnv *e, const char *key, const char *value) {
	jmethodID m = (*e)->GetStaticMethodID(e, sysClass, "setProperty", "(" STR STR ")" STR);
	(*e)->CallStaticObjectMethod(e, sysClass, m, (*e)->NewStringUTF(e, key), (*e)->NewStringUTF(e, value));
	clear(e);
}

/* ---------------------------------------------------------------- devices */

static jlong openDevice(int kind, const char *uid) {
	pthread_mutex_lock(&lock);
	for (int i = 0; i < N(pool); i++) {
		if (pool[i].kind == FREE) {
			memset(&pool[i], 0, sizeof(device));
			pool[i].kind = kind;
			snprintf(pool[i].uid, sizeof(pool[i].uid), "%s", uid);
			pthread_mutex_unlock(&lock);
			return i + 1;
		}
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

/* the device of handle h whose kind is one of k1, k2 */
static device *get(jlong h, int k1, int k2) {
	device *d = h > 0 && h <= N(pool) ? &pool[h - 1] : NULL;
	return d && (d->kind == k1 || d->kind == k2) ? d : NULL;
}

/* tells through wia.open or ica.open what is held open */
static void publish(JNIEnv *e, int ica) {
	char s[1024] = "";
	if (ica ? icaSession : wiaSession) strcat(s, "session");
	for (int i = 0; i < N(pool); i++) {
		int k = pool[i].kind;
		if (k != FREE && (k >= ICA_SCANNER) == ica && strlen(s) + strlen(pool[i].uid) + 2 < sizeof(s)) {
			strcat(strcat(s, *s ? " " : ""), pool[i].uid);
		}
	}
	setProperty(e, ica ? "ica.open" : "wia.open", s);
}

/* ---------------------------------------------------------------- pages */

static void put(unsigned char *p, unsigned v, int n) {
	while (n--) *p++ = v & 255, v >>= 8;
}

/*
 * Writes a w x h page of bpp bits (1, 8 gray or 24) at res dpi: a gradient moved by brightness
 * and stretched by contrast, its blue channel telling the page.
 */
static int writeBmp(const char *path, int w, int h, int bpp, int res, int bright, int contr, int page) {
	int colors = bpp == 24 ? 0 : 1 << bpp, stride = ((w * bpp + 31) / 32) * 4;
	unsigned off = 54 + 4 * colors, ppm = (unsigned) (res / 0.0254 + 0.5);
	unsigned char hd[54] = { 'B', 'M' }, *row = calloc(stride, 1);
	FILE *f = fopen(path, "wb");
	if (!f || !row) {
		free(row);
		if (f) fclose(f);
		return -1;
	}
	put(hd + 2, off + stride * h, 4), put(hd + 10, off, 4), put(hd + 14, 40, 4);
	put(hd + 18, w, 4), put(hd + 22, h, 4), put(hd + 26, 1, 2), put(hd + 28, bpp, 2);
	put(hd + 34, stride * h, 4), put(hd + 38, ppm, 4), put(hd + 42, ppm, 4), put(hd + 46, colors, 4);
	fwrite(hd, 1, 54, f);
	for (int i = 0; i < colors; i++) {
		unsigned char g = colors == 2 ? i * 255 : i, q[4] = { g, g, g, 0 };
		fwrite(q, 1, 4, f);
	}
	for (int y = h - 1; y >= 0; y--) {
		memset(row, 0, stride);
		for (int x = 0; x < w; x++) {
			int v = (x * 255 / (w > 1 ? w - 1 : 1) + y * 255 / (h > 1 ? h - 1 : 1)) / 2;
			v = 128 + (v - 128) * (1000 + contr) / 1000 + bright * 128 / 1000;
			v = v < 0 ? 0 : v > 255 ? 255 : v;
			if (bpp == 1) row[x / 8] |= (v >= 128) << (7 - x % 8);
			else if (bpp == 8) row[x] = v;
			else row[3 * x] = page * 60 & 255, row[3 * x + 1] = 255 - v, row[3 * x + 2] = v;
		}
		fwrite(row, 1, stride, f);
	}
	free(row);
	return fclose(f);
}

/* the path of the next page of device o */
static void pagePath(JNIEnv *e, jobject o, char *out, size_t n) {
	char base[4096];
	struct stat st;
	FILE *f;
	jclass c = (*e)->GetObjectClass(e, o);
	jstring s = (*e)->CallObjectMethod(e, o, (*e)->GetMethodID(e, c, "getFileName", "()" STR));
	jstring dir = (*e)->GetStaticObjectField(e, baseClass, (*e)->GetStaticFieldID(e, baseClass, "IMAGE_DIR", STR));
	const char *name = s ? (*e)->GetStringUTFChars(e, s, NULL) : "page";
	const char *d = (*e)->GetStringUTFChars(e, dir, NULL);
	if (name[0] == '/') snprintf(base, sizeof(base), "%s", name);
	else snprintf(base, sizeof(base), "%s/%s", d, name);
	if (stat(base, &st) == 0 && S_ISDIR(st.st_mode)) strcat(base, "/page");
	/* the file is made here, so no other page or process takes its name */
	do snprintf(out, n, "%s_%d.bmp", base, __sync_add_and_fetch(&seq, 1));
	while ((f = fopen(out, "wx")) == NULL && errno == EEXIST);
	if (f) fclose(f);
	if (s) (*e)->ReleaseStringUTFChars(e, s, name);
	(*e)->ReleaseStringUTFChars(e, dir, d);
	(*e)->DeleteLocalRef(e, c);
}

/* writes one page for device o and hands it over through fireTransferDone */
static void deliver(JNIEnv *e, jobject o, int w, int h, int bpp, int res, int bright, int contr, int page) {
	char path[4200];
	pagePath(e, o, path, sizeof(path));
	if (writeBmp(path, w, h, bpp, res, bright, contr, page)) {
		call(e, o, "fireTransferFailed", "(I" STR ")V", E_ACCESSDENIED, (*e)->NewStringUTF(e, path));
	} else {
		jstring p = (*e)->NewStringUTF(e, path);
		call(e, o, "fireTransferDone", "(" STR ")V", p);
		(*e)->DeleteLocalRef(e, p);
	}
}

/* a camera hands over its two pictures */
static void pictures(JNIEnv *e, jobject o, device *d) {
	if (!d) {
		fail(e, E_HANDLE, "camera not open");
		return;
	}
	for (int i = 0; i < 2; i++) deliver(e, o, 160, 120, 24, 72, 0, 0, i);
}

static int in(const int *a, int n, int v) {
	for (int i = 0; i < n; i++) {
		if (a[i] == v) return 1;
	}
	return 0;
}

/* ---------------------------------------------------------------- WIA manager */

#define WIA_DEVICES "wia-scanner|1|Stand-in Scanner;wia-camera|2|Stand-in Camera"

/* whether wia.devices reports the device uid now */
static int attached(JNIEnv *e, const char *uid) {
	char s[2048], *save = NULL;
	size_t n = strlen(uid);
	getProperty(e, "wia.devices", WIA_DEVICES, s, sizeof(s));
	for (char *t = strtok_r(s, ";", &save); t; t = strtok_r(NULL, ";", &save)) {
		if (!strncmp(t, uid, n) && t[n] == '|') return 1;
	}
	return 0;
}

/* reports each device of wia.devices through add(uid, type, name) */
static void wiaDevices(JNIEnv *e, jobject o) {
	char s[2048], *save = NULL;
	getProperty(e, "wia.devices", WIA_DEVICES, s, sizeof(s));
	for (char *t = strtok_r(s, ";", &save); t; t = strtok_r(NULL, ";", &save)) {
		char *type = strchr(t, '|'), *name = type ? strchr(type + 1, '|') : NULL;
		if (!name) continue;
		*type++ = 0, *name++ = 0;
		jstring u = (*e)->NewStringUTF(e, t), n = (*e)->NewStringUTF(e, name);
		call(e, o, "add", "(" STR "I" STR ")V", u, atoi(type), n);
		(*e)->DeleteLocalRef(e, u), (*e)->DeleteLocalRef(e, n);
	}
}

JNIEXPORT jlong JNICALL WIA(WIAManager__1initialize)(JNIEnv *e, jobject o, jint mode, jboolean trace) {
	wiaSession = 1;
	publish(e, 0);
	wiaDevices(e, o);
	return 1;
}

JNIEXPORT void JNICALL WIA(WIAManager__1poll)(JNIEnv *e, jobject o) {
	wiaDevices(e, o);
}

JNIEXPORT void JNICALL WIA(WIAManager__1release)(JNIEnv *e, jobject o) {
	wiaSession = 0;
	publish(e, 0);
}

JNIEXPORT void JNICALL WIA(WIADevice__1release)(JNIEnv *e, jobject o, jlong h) {
	device *d = get(h, WIA_SCANNER, WIA_CAMERA);
	if (d) {
		d->cancel = 1;
		d->kind = FREE;
		publish(e, 0);
	}
}

static jlong wiaOpen(JNIEnv *e, jstring uid, int kind) {
	const char *u = (*e)->GetStringUTFChars(e, uid, NULL);
	int here = attached(e, u);
	jlong h = here ? openDevice(kind, u) : 0;
	(*e)->ReleaseStringUTFChars(e, uid, u);
	if (h) publish(e, 0);
	else if (!here) fail(e, WIA_S_NO_DEVICE_AVAILABLE, "device not connected");
	else fail(e, E_HANDLE, "too many devices open");
	return h;
}

/* ---------------------------------------------------------------- WIA scanner */

/* reports property id of item i (-1: root) through addItemProperty */
static void report(JNIEnv *e, jobject o, int i, item *it, int id) {
	int v[12], n = 0, cur = 0, flags = RW | LIST, W = it ? 85 * it->res / 10 : 0, H = it ? 117 * it->res / 10 : 0;
	const int *list = NULL;
	const char *label = "";
	jstring s;
#define L(lbl, c, a, nom) label = lbl, cur = c, list = a, n = N(a), v[0] = n, v[1] = nom
#define R(lbl, c, min, nom, max) label = lbl, cur = c, flags = RW | RANGE, v[0] = min, v[1] = nom, v[2] = max, v[3] = 1, n = 4
	switch (id) {
	case 4098:
		s = (*e)->NewStringUTF(e, it->name);
		call(e, o, "addItemProperty", "(II" STR STR "I[" STR ")V", i, id, (*e)->NewStringUTF(e, "Item Name"), s,
			RW | NONE, (*e)->NewObjectArray(e, 0, (*e)->FindClass(e, "java/lang/String"), NULL));
		return;
	case 3086: label = "Document Handling Capabilities", flags = RO | FLAG, cur = v[0] = v[1] = 7, n = 2; break;
	case 3088: label = "Document Handling Select", flags = RW | FLAG, cur = v[0] = 2, v[1] = 7, n = 2; break;
	case 4103: L("Data Type", it->type, TYPES, 2); break;
	case 4104: L("Bits Per Pixel", it->depth, DEPTHS, 8), flags = RO | LIST; break;
	case 6147: L("Horizontal Resolution", it->res, RES, 100); break;
	case 6148: L("Vertical Resolution", it->res, RES, 100); break;
	case 3097: L("Page Size", it->page, PAGES, 0); break;
	case 6156: L("Orientation", it->orient, ORIENTS, 0); break;
	case 6149: R("Horizontal Start Position", it->x, 0, 0, W - 1); break;
	case 6150: R("Vertical Start Position", it->y, 0, 0, H - 1); break;
	case 6151: R("Horizontal Extent", it->w, 1, 200, W); break;
	case 6152: R("Vertical Extent", it->h, 1, 100, H); break;
	case 6154: R("Brightness", it->bright, -1000, 0, 1000); break;
	case 6155: R("Contrast", it->contr, -1000, 0, 1000); break;
	}
	if (list) memcpy(v + 2, list, n * sizeof(int)), n += 2;
	jintArray a = (*e)->NewIntArray(e, n);
	(*e)->SetIntArrayRegion(e, a, 0, n, v);
	s = (*e)->NewStringUTF(e, label);
	/* WIAItem.addProperty hands these on in the order of SupportedPropertyValues */
	call(e, o, "addItemProperty", "(II" STR "ZII[I)V", i, id, s, JNI_TRUE, cur, flags, a);
	(*e)->DeleteLocalRef(e, a), (*e)->DeleteLocalRef(e, s);
}

static const int IDS[] = { 4098, 4103, 4104, 6147, 6148, 6149, 6150, 6151, 6152, 6154, 6155, 3097, 6156 };

JNIEXPORT jlong JNICALL WIA(WIAScanner__1initialize)(JNIEnv *e, jobject o, jstring uid) {
	static const char *names[] = { "Flatbed", "Feeder" };
	jlong h = wiaOpen(e, uid, WIA_SCANNER);
	if (!h) return 0;
	device *d = get(h, WIA_SCANNER, 0);
	call(e, o, "addItem", "(" STR "II)V", (*e)->NewStringUTF(e, "Root"), 5, 0x4C);
	for (int i = 0; i < 2; i++) {
		item it = { 2, 8, 100, 0, 0, 200, 100, 0, 0, 0, 0, "" };
		snprintf(it.name, sizeof(it.name), "%s", names[i]);
		d->items[i] = it;
		call(e, o, "addItem", "(" STR "II)V", (*e)->NewStringUTF(e, names[i]), i == FLATBED ? 2 : 3, 0x82003);
	}
	report(e, o, -1, NULL, 3086);
	report(e, o, -1, NULL, 3088);
	for (int i = 0; i < 2; i++) {
		for (int k = 0; k < N(IDS); k++) report(e, o, i, &d->items[i], IDS[k]);
	}
	setIntField(e, o, "handlingCapab", 7);
	return h;
}

/* the item of functional unit fu: on WIA 1 unit 1 is the feeder, any other the flatbed */
static int itemIndex(JNIEnv *e, int fu) {
	int wiaver = (*e)->GetStaticIntField(e, managerClass, (*e)->GetStaticFieldID(e, managerClass, "wiaver", "I"));
	return wiaver == 1 ? (fu == 1 ? FEEDER : FLATBED) : fu;
}

/* sets property id of an item: 0, or the failure code */
static int apply(item *it, int id, int v) {
	int W = 85 * it->res / 10, H = 117 * it->res / 10;
	switch (id) {
	case 4103:
		if (!in(TYPES, N(TYPES), v)) return E_INVALIDARG;
		it->type = v, it->depth = v == 0 ? 1 : v == 2 ? 8 : 24;
		return 0;
	case 6147:
	case 6148:
		if (!in(RES, N(RES), v)) return E_INVALIDARG;
		it->res = v;
		return 0;
	case 3097: return in(PAGES, N(PAGES), v) ? (it->page = v, 0) : E_INVALIDARG;
	case 6156: return in(ORIENTS, N(ORIENTS), v) ? (it->orient = v, 0) : E_INVALIDARG;
	case 6149: return v >= 0 && v < W ? (it->x = v, 0) : E_INVALIDARG;
	case 6150: return v >= 0 && v < H ? (it->y = v, 0) : E_INVALIDARG;
	case 6151: return v >= 1 && v <= W ? (it->w = v, 0) : E_INVALIDARG;
	case 6152: return v >= 1 && v <= H ? (it->h = v, 0) : E_INVALIDARG;
	case 6154: return v >= -1000 && v <= 1000 ? (it->bright = v, 0) : E_INVALIDARG;
	case 6155: return v >= -1000 && v <= 1000 ? (it->contr = v, 0) : E_INVALIDARG;
	}
	return E_ACCESSDENIED; /* read-only or unknown */
}

/* the value the WIAScanner holds for property id, or 0 when it holds none */
static int heldValue(JNIEnv *e, jobject o, int id, int *v) {
	static const char *fields[] = { "resolution", "resolution", "x", "y", "width", "height", 0, "brightness", "contrast" };
	if (id == 4103 || id == 4104) {
		int m = intField(e, o, "bitDepth");
		*v = m == -1 ? (id == 4103 ? 0 : 1) : m == -8 ? (id == 4103 ? 2 : 8) : m == 8 ? (id == 4103 ? 3 : 24) : -1;
		return 1;
	}
	if (id < 6147 || id > 6155 || !fields[id - 6147]) return 0;
	*v = intField(e, o, fields[id - 6147]);
	return 1;
}

static void progress(JNIEnv *e, jobject o, int percent) {
	jclass c = (*e)->GetObjectClass(e, o);
	jobject l = (*e)->GetObjectField(e, o, (*e)->GetFieldID(e, c, "transferDoneListener", "Leu/almevik/morena/TransferDoneListener;"));
	if (l) call(e, l, "transferProgress", "(I)V", percent);
	(*e)->DeleteLocalRef(e, c);
}

/* writes the held values of ids into the item, then scans its pages */
static void scan(JNIEnv *e, jobject o, jlong h, int fu, int notify, jintArray ids) {
	device *d = get(h, WIA_SCANNER, 0);
	int i = itemIndex(e, fu), n = ids ? (*e)->GetArrayLength(e, ids) : 0, v, r;
	char rec[512] = "", msg[128];
	if (!d) { fail(e, E_HANDLE, "scanner not open"); return; }
	if (i < 0 || i > 1) { fail(e, E_INVALIDARG, "no such item"); return; }
	if (d->busy) { fail(e, WIA_BUSY, "transfer running"); return; }
	item *it = &d->items[i];
	jint *a = n ? (*e)->GetIntArrayElements(e, ids, NULL) : NULL;
	for (int k = 0; k < n && strlen(rec) < sizeof(rec) - 16; k++) {
		sprintf(rec + strlen(rec), k ? ",%d" : "%d", a[k]);
	}
	setProperty(e, "wia.props", rec);
	for (int k = 0; k < n; k++) {
		if (heldValue(e, o, a[k], &v) && (r = apply(it, a[k], v)) != 0 && r != E_ACCESSDENIED) {
			snprintf(msg, sizeof(msg), "value %d not valid for property %d", v, a[k]);
			(*e)->ReleaseIntArrayElements(e, ids, a, JNI_ABORT);
			fail(e, r, msg);
			return;
		}
	}
	if (a) (*e)->ReleaseIntArrayElements(e, ids, a, JNI_ABORT);
	if (it->x + it->w > 85 * it->res / 10 || it->y + it->h > 117 * it->res / 10) { fail(e, E_INVALIDARG, "frame outside the bed"); return; }
	int pages = i == FEEDER ? SHEETS * (intField(e, o, "duplex") ? 2 : 1) : 1;
	d->busy = 1, d->cancel = 0;
	for (int p = 0; p < pages; p++) {
		for (int step = 0; step <= 4; step++) {
			if (d->cancel) {
				d->busy = 0;
				call(e, o, "fireTransferFailed", "(I" STR ")V", E_ABORT, (*e)->NewStringUTF(e, "transfer cancelled"));
				return;
			}
			if (notify) progress(e, o, step * 25);
			usleep(20000);
		}
		/* free before the last callback, so the listener may start the next transfer */
		if (p == pages - 1 && i == FLATBED) d->busy = 0;
		deliver(e, o, it->w, it->h, it->type == 0 ? 1 : it->type == 2 ? 8 : 24, it->res, it->bright, it->contr, p);
	}
	d->busy = 0;
	if (i == FEEDER) call(e, o, "fireTransferFailed", "(I" STR ")V", 0, (*e)->NewStringUTF(e, "feeder empty"));
}

JNIEXPORT void JNICALL WIA(WIAScanner__1transfer__JZIZ_3I)(JNIEnv *e, jobject o, jlong h, jboolean ui, jint fu, jboolean notify, jintArray ids) {
	scan(e, o, h, fu, notify, ids);
}

JNIEXPORT void JNICALL WIA(WIAScanner__1transfer__JZIZ)(JNIEnv *e, jobject o, jlong h, jboolean ui, jint fu, jboolean notify) {
	scan(e, o, h, fu, notify, NULL);
}

JNIEXPORT void JNICALL WIA(WIAScanner__1cancelTransfer)(JNIEnv *e, jobject o, jlong h) {
	device *d = get(h, WIA_SCANNER, 0);
	if (d) d->cancel = 1;
}

JNIEXPORT void JNICALL WIA(WIAScanner__1setProperty__JIII)(JNIEnv *e, jobject o, jlong h, jint fu, jint id, jint v) {
	device *d = get(h, WIA_SCANNER, 0);
	int i = itemIndex(e, fu), r;
	if (!d || i < 0 || i > 1) { fail(e, E_HANDLE, "scanner or item not open"); return; }
	if ((r = apply(&d->items[i], id, v))) { fail(e, r, "property not set"); return; }
	report(e, o, i, &d->items[i], id);
}

JNIEXPORT void JNICALL WIA(WIAScanner__1setProperty__JIILjava_lang_String_2)(JNIEnv *e, jobject o, jlong h, jint fu, jint id, jstring v) {
	device *d = get(h, WIA_SCANNER, 0);
	int i = itemIndex(e, fu);
	if (!d || i < 0 || i > 1) { fail(e, E_HANDLE, "scanner or item not open"); return; }
	if (id != 4098) { fail(e, E_ACCESSDENIED, "property not set"); return; }
	const char *s = (*e)->GetStringUTFChars(e, v, NULL);
	snprintf(d->items[i].name, sizeof(d->items[i].name), "%s", s);
	(*e)->ReleaseStringUTFChars(e, v, s);
	report(e, o, i, &d->items[i], id);
}

/* ---------------------------------------------------------------- WIA camera */

JNIEXPORT jlong JNICALL WIA(WIACamera__1initialize)(JNIEnv *e, jobject o, jstring uid) {
	return wiaOpen(e, uid, WIA_CAMERA);
}

JNIEXPORT void JNICALL WIA(WIACamera__1transfer)(JNIEnv *e, jobject o, jlong h) {
	pictures(e, o, get(h, WIA_CAMERA, 0));
}

/* ---------------------------------------------------------------- ICA */

JNIEXPORT void JNICALL ICA(ICAManager__1initialize)(JNIEnv *e, jobject o) {
	char s[2048], *save = NULL;
	icaSession = 1;
	getProperty(e, "ica.devices", "Stand-in ICA Scanner|2;Stand-in ICA Camera|1", s, sizeof(s));
	for (char *t = strtok_r(s, ";", &save); t; t = strtok_r(NULL, ";", &save)) {
		char *type = strchr(t, '|');
		if (!type) continue;
		*type++ = 0;
		jlong h = openDevice(atoi(type) & 2 ? ICA_SCANNER : ICA_CAMERA, t);
		jstring n = (*e)->NewStringUTF(e, t);
		if (h) call(e, o, "add", "(" STR "JI)V", n, h, atoi(type));
		(*e)->DeleteLocalRef(e, n);
	}
	publish(e, 1);
}

JNIEXPORT void JNICALL ICA(ICAManager__1close)(JNIEnv *e, jobject o) {
	icaSession = 0;
	for (int i = 0; i < N(pool); i++) {
		if (pool[i].kind >= ICA_SCANNER) pool[i].cancel = 1, pool[i].kind = FREE;
	}
	publish(e, 1);
}

JNIEXPORT void JNICALL ICA(ICAScanner__1initialize)(JNIEnv *e, jobject o, jlong h) {
	call(e, o, "addBitDepth", "(I)V", 1);
	call(e, o, "addBitDepth", "(I)V", 8);
	for (int i = 0; i < N(RES); i++) call(e, o, "addResolution", "(I)V", RES[i]);
	setIntField(e, o, "flatbedFU", 0);
	setIntField(e, o, "feederFU", 3);
	setIntField(e, o, "duplexSupported", 1);
	setIntField(e, o, "initialized", 1);
}

/*
 * Scans over half a second on a thread of its own, telling how far through progress, then
 * hands the pages over. The device is free again before the last callback.
 */
static void *icaScan(void *arg) {
	device *d = arg, s = *d;
	JNIEnv *e;
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &e, NULL);
	for (int step = 1; step <= 10 && !d->cancel; step++) {
		usleep(50000);
		d->progress = step * 9;
	}
	if (d->cancel) {
		d->busy = 0;
		call(e, s.obj, "fireTransferFailed", "(I" STR ")V", ICA_CANCELED, (*e)->NewStringUTF(e, "transfer cancelled"));
	} else {
		for (int p = 0; p < s.pages; p++) {
			if (p == s.pages - 1) d->progress = 100, d->busy = 0;
			deliver(e, s.obj, s.w, s.h, s.bpp, s.res, 0, 0, p);
		}
	}
	(*e)->DeleteGlobalRef(e, s.obj);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

JNIEXPORT void JNICALL ICA(ICAScanner__1transfer)(JNIEnv *e, jobject o, jlong h, jint fu) {
	device *d = get(h, ICA_SCANNER, ICA_CAMERA);
	int mode = intField(e, o, "bitDepth"), res = intField(e, o, "resolution"), w = intField(e, o, "width");
	pthread_t t;
	if (!d || !icaSession) { fail(e, ICA_PARAM, "scanner not open"); return; }
	if (d->busy) { fail(e, ICA_PARAM, "transfer running"); return; }
	if (mode != 0 && mode != 1 && mode != 8 && mode != -8) { fail(e, ICA_PARAM, "unsupported bit depth"); return; }
	if (res != 0 && !in(RES, N(RES), res)) { fail(e, ICA_PARAM, "unsupported resolution"); return; }
	if (fu != 0 && fu != 3) { fail(e, ICA_PARAM, "no such functional unit"); return; }
	d->bpp = mode == 1 ? 1 : mode == -8 ? 8 : 24;
	d->res = res ? res : 100;
	d->x = w < 0 ? 0 : intField(e, o, "x"), d->y = w < 0 ? 0 : intField(e, o, "y");
	d->w = w < 0 ? 200 : w, d->h = w < 0 ? 100 : intField(e, o, "height");
	if (d->x < 0 || d->y < 0 || d->w < 1 || d->h < 1 || d->x + d->w > 85 * d->res / 10 || d->y + d->h > 117 * d->res / 10) {
		fail(e, ICA_PARAM, "frame outside the bed");
		return;
	}
	d->pages = fu == 3 && intField(e, o, "duplexEnabled") ? 2 : 1;
	d->busy = 1, d->cancel = 0, d->progress = 0;
	d->obj = (*e)->NewGlobalRef(e, o);
	if (pthread_create(&t, NULL, icaScan, d)) {
		d->busy = 0;
		(*e)->DeleteGlobalRef(e, d->obj);
		fail(e, ICA_PARAM, "no thread");
		return;
	}
	pthread_detach(t);
}

JNIEXPORT jdouble JNICALL ICA(ICAScanner__1getProgress)(JNIEnv *e, jobject o, jlong h) {
	device *d = get(h, ICA_SCANNER, ICA_CAMERA);
	return d ? d->progress : 0;
}

JNIEXPORT void JNICALL ICA(ICAScanner__1cancelTransfer)(JNIEnv *e, jobject o, jlong h) {
	device *d = get(h, ICA_SCANNER, ICA_CAMERA);
	if (d) d->cancel = 1;
}

JNIEXPORT void JNICALL ICA(ICACamera__1transfer)(JNIEnv *e, jobject o, jlong h) {
	pictures(e, o, icaSession ? get(h, ICA_SCANNER, ICA_CAMERA) : NULL);
}
