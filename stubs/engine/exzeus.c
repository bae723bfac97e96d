/*
 * Stand-in for the game's native engine, libexzeus.so. The real engine and its renderer are not
 * rebuilt: this one keeps a little state, logs what it receives through android.util.Log (tag
 * "engine") and draws nothing. Its settings are the Java system properties game.server (host of
 * the network session; unset: none is asked for), game.download (URL; unset: no download) and
 * game.screen (screen type, default 1).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>

#define END_POLLS 20   /* empty polls after data that end a download */
#define FAIL_POLLS 500 /* empty polls without data that fail it */

enum { SESSION, DOWNLOAD };

static char doc_path[512];
static char device_id[64];
static int unlicensed, session_asked, session_result_came, download_asked;
static float last_ax, last_ay, last_az;
static double tone_phase;

static int mode;
static char expected[128], received[128];
static int pending_len, need_write, received_len, done, failed;
static int got_data, empty_polls, read_error, downloaded;

static void log_line(JNIEnv *env, const char *format, ...)
{
	char line[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "engine");
	jstring message = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticIntMethod(env, log, info, tag, message);
	(*env)->DeleteLocalRef(env, message);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

/* Copies a system property into out; returns 0 when it is unset */
static int property(JNIEnv *env, const char *name, char *out, size_t size)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring key = (*env)->NewStringUTF(env, name);
	jstring value = (*env)->CallStaticObjectMethod(env, system, get, key);
	(*env)->DeleteLocalRef(env, key);
	(*env)->DeleteLocalRef(env, system);
	if (value == NULL)
		return 0;
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	snprintf(out, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
	(*env)->DeleteLocalRef(env, value);
	return 1;
}

static int length(JNIEnv *env, jbyteArray array)
{
	return array == NULL ? 0 : (*env)->GetArrayLength(env, array);
}

/* Writes a property into a Java byte array, zero-terminated */
static void address(JNIEnv *env, const char *name, jbyteArray out)
{
	char value[512] = "";
	property(env, name, value, sizeof value);
	int size = length(env, out);
	if (size == 0)
		return;
	int n = (int)strlen(value) < size - 1 ? (int)strlen(value) : size - 1;
	value[n] = 0;
	(*env)->SetByteArrayRegion(env, out, 0, n + 1, (const jbyte *)value);
	log_line(env, "%s address %s", mode == SESSION ? "session" : "download", value);
}

static unsigned checksum(const char *text, int size)
{
	unsigned sum = 2166136261u;
	for (int i = 0; i < size; i++)
		sum = (sum ^ (unsigned char)text[i]) * 16777619u;
	return sum;
}

static int hex_value(const char *text, int digits, unsigned *out)
{
	*out = 0;
	for (int i = 0; i < digits; i++)
	{
		char c = text[i];
		int v = c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : -1;
		if (v < 0)
			return 0;
		*out = *out * 16 + v;
	}
	return 1;
}

/* ---- com.talnetix.exzeus.exzeus ---- */

JNIEXPORT void JNICALL Java_com_talnetix_exzeus_exzeus_nativeInit(JNIEnv *env, jclass c, jstring opath,
	jstring id, jint mounted, jbyteArray install, jstring apk, jint eula, jint sdk, jbyteArray reflet1, jbyteArray reflet2)
{
	const char *path = (*env)->GetStringUTFChars(env, opath, NULL);
	snprintf(doc_path, sizeof doc_path, "%s/talnetix/exzeus", path);
	(*env)->ReleaseStringUTFChars(env, opath, path);
	const char *chars = (*env)->GetStringUTFChars(env, id, NULL);
	snprintf(device_id, sizeof device_id, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, id, chars);
	unlicensed = session_asked = session_result_came = download_asked = downloaded = 0;
	log_line(env, "init doc=%s id=%s mounted=%d eula=%d sdk=%d install.scr=%d reflet1.scr=%d reflet2.scr=%d",
		doc_path, device_id, mounted, eula, sdk, length(env, install), length(env, reflet1), length(env, reflet2));
}

JNIEXPORT jint JNICALL Java_com_talnetix_exzeus_exzeus_nativePreBoot(JNIEnv *env, jclass c)
{
	char value[16];
	int screen = property(env, "game.screen", value, sizeof value) ? atoi(value) : 1;
	log_line(env, "preboot screen type %d", screen);
	return screen;
}

JNIEXPORT void JNICALL Java_com_talnetix_exzeus_exzeus_nativeClose(JNIEnv *env, jclass c)
{
	log_line(env, "close");
}

JNIEXPORT void JNICALL Java_com_talnetix_exzeus_exzeus_retrySERVER(JNIEnv *env, jclass c)
{
	unlicensed = 0;
	log_line(env, "licence retry");
}

JNIEXPORT void JNICALL Java_com_talnetix_exzeus_exzeus_native1966(JNIEnv *env, jclass c)
{
	log_line(env, "licensed");
}

JNIEXPORT void JNICALL Java_com_talnetix_exzeus_exzeus_native1987(JNIEnv *env, jclass c)
{
	unlicensed = 1;
	log_line(env, "unlicensed");
}

/* ---- com.talnetix.exzeus.DemoGLSurfaceView ---- */

JNIEXPORT void JNICALL Java_com_talnetix_exzeus_DemoGLSurfaceView_SetMultiTouch(JNIEnv *env, jclass c)
{
	log_line(env, "multitouch");
}

/* ---- com.talnetix.exzeus.DemoRenderer ---- */

JNIEXPORT jint JNICALL Java_com_talnetix_exzeus_DemoRenderer_nativeInit(JNIEnv *env, jclass c)
{
	log_line(env, "surface created");
	return 0;
}

JNIEXPORT void JNICALL Java_com_talnetix_exzeus_DemoRenderer_nativeResize(JNIEnv *env, jclass c, jint w, jint h)
{
	log_line(env, "resize %dx%d", w, h);
}

JNIEXPORT void JNICALL Java_com_talnetix_exzeus_DemoRenderer_nativeSetOriginalSizeScreen(JNIEnv *env, jclass c, jint w, jint h)
{
	log_line(env, "screen %dx%d", w, h);
}

JNIEXPORT jint JNICALL Java_com_talnetix_exzeus_DemoRenderer_nativeRender(JNIEnv *env, jclass c,
	jfloat ax, jfloat ay, jfloat az, jint back)
{
	char value[512];
	int result = 4 | 8;
	if (back)
		log_line(env, "back pressed");
	if (ax != last_ax || ay != last_ay || az != last_az)
	{
		last_ax = ax, last_ay = ay, last_az = az;
		log_line(env, "tilt %.3f %.3f %.3f", ax, ay, az);
	}
	int server = property(env, "game.server", value, sizeof value);
	if (server && !session_asked)
		session_asked = 1, result |= 2;
	if (property(env, "game.download", value, sizeof value) && !download_asked && (session_result_came || !server))
		download_asked = 1, result |= 32;
	if (unlicensed)
		unlicensed = 0, result |= 64;
	return result;
}

JNIEXPORT jint JNICALL Java_com_talnetix_exzeus_DemoRenderer_InLoadingNow(JNIEnv *env, jclass c)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_talnetix_exzeus_DemoRenderer_nativeSetQuit(JNIEnv *env, jclass c)
{
	log_line(env, "quit");
	return 1;
}

/* A quiet 440 Hz tone, 16-bit stereo at 22050 Hz; returns the number of samples */
JNIEXPORT jint JNICALL Java_com_talnetix_exzeus_DemoRenderer_MusicFillBuffer(JNIEnv *env, jclass c, jbyteArray buffer)
{
	int samples = length(env, buffer) / 2;
	jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
	if (bytes == NULL)
		return 0;
	for (int i = 0; i + 1 < samples; i += 2)
	{
		short v = (short)(1000 * sin(tone_phase));
		tone_phase += 2 * M_PI * 440 / 22050;
		for (int channel = 0; channel < 2; channel++)
		{
			bytes[(i + channel) * 2] = (jbyte)(v & 0xff);
			bytes[(i + channel) * 2 + 1] = (jbyte)(v >> 8);
		}
	}
	(*env)->ReleaseByteArrayElements(env, buffer, bytes, 0);
	return samples;
}

JNIEXPORT void JNICALL Java_com_talnetix_exzeus_DemoRenderer_touch(JNIEnv *env, jclass c, jint x, jint y, jint what)
{
	log_line(env, "touch %d %d %d", x, y, what);
}

JNIEXPORT void JNICALL Java_com_talnetix_exzeus_DemoRenderer_nativeAcceptEula(JNIEnv *env, jclass c)
{
	log_line(env, "eula accepted");
}

JNIEXPORT void JNICALL Java_com_talnetix_exzeus_DemoRenderer_nativeGetIpAdress(JNIEnv *env, jclass c, jbyteArray out)
{
	mode = SESSION;
	address(env, "game.server", out);
}

JNIEXPORT void JNICALL Java_com_talnetix_exzeus_DemoRenderer_nativeGetIpAdressDownload(JNIEnv *env, jclass c, jbyteArray out)
{
	mode = DOWNLOAD;
	address(env, "game.download", out);
}

static FILE *open_download(const char *how)
{
	char path[600];
	snprintf(path, sizeof path, "%s/download", doc_path);
	return fopen(path, how);
}

JNIEXPORT void JNICALL Java_com_talnetix_exzeus_DemoRenderer_nativeInitConnection(JNIEnv *env, jclass c)
{
	if (mode == SESSION)
	{
		snprintf(expected, sizeof expected, "HELLO %s\n", device_id);
		pending_len = (int)strlen(expected);
		need_write = received_len = done = failed = 0;
		log_line(env, "session connected");
		return;
	}
	got_data = empty_polls = read_error = downloaded = 0;
	FILE *file = open_download("wb");
	if (file)
		fclose(file);
	log_line(env, "download opened");
}

JNIEXPORT void JNICALL Java_com_talnetix_exzeus_DemoRenderer_nativeFreeConnection(JNIEnv *env, jclass c)
{
	log_line(env, "connection closed");
}

/* Hands the queued message to the write buffer and takes every byte read; returns how many it took */
JNIEXPORT jint JNICALL Java_com_talnetix_exzeus_DemoRenderer_nativeProcessConnection(JNIEnv *env, jclass c,
	jbyteArray read, jbyteArray write, jint total_read, jint max_size)
{
	if (pending_len > 0)
	{
		int n = pending_len < max_size ? pending_len : max_size;
		(*env)->SetByteArrayRegion(env, write, 0, n, (const jbyte *)expected);
		need_write = n;
		pending_len = 0;
	}
	if (total_read > 0)
	{
		char chunk[256];
		int n = total_read < (int)sizeof chunk ? total_read : (int)sizeof chunk;
		(*env)->GetByteArrayRegion(env, read, 0, n, (jbyte *)chunk);
		for (int i = 0; i < n && received_len < (int)sizeof received - 1; i++)
			received[received_len++] = chunk[i];
		received[received_len] = 0;
		if (strchr(received, '\n') != NULL)
		{
			done = strcmp(received, expected) == 0;
			failed = !done;
			log_line(env, "session received %s", done ? "its echo" : "another line");
		}
	}
	return total_read;
}

JNIEXPORT jint JNICALL Java_com_talnetix_exzeus_DemoRenderer_nativeProcessNeedWrite(JNIEnv *env, jclass c)
{
	int n = need_write;
	need_write = 0;
	return n;
}

JNIEXPORT void JNICALL Java_com_talnetix_exzeus_DemoRenderer_nativeProcessConnectionDownload(JNIEnv *env, jclass c,
	jbyteArray read, jint total_read)
{
	if (total_read < 0)
	{
		read_error = 1;
		return;
	}
	if (total_read == 0)
	{
		empty_polls++;
		return;
	}
	jbyte *bytes = (*env)->GetByteArrayElements(env, read, NULL);
	FILE *file = open_download("ab");
	if (file)
	{
		fwrite(bytes, 1, total_read, file);
		fclose(file);
	}
	(*env)->ReleaseByteArrayElements(env, read, bytes, JNI_ABORT);
	got_data = 1;
	empty_polls = 0;
	downloaded += total_read;
}

JNIEXPORT jint JNICALL Java_com_talnetix_exzeus_DemoRenderer_nativeProcessNetwork(JNIEnv *env, jclass c)
{
	return mode == SESSION ? done : got_data && empty_polls >= END_POLLS;
}

JNIEXPORT jint JNICALL Java_com_talnetix_exzeus_DemoRenderer_nativeErrorConnection(JNIEnv *env, jclass c)
{
	return mode == SESSION ? failed : read_error || (!got_data && empty_polls >= FAIL_POLLS);
}

JNIEXPORT void JNICALL Java_com_talnetix_exzeus_DemoRenderer_nativeSetNetworkTaskResult(JNIEnv *env, jclass c, jint result)
{
	if (mode == SESSION)
	{
		session_result_came = 1;
		log_line(env, "session result %d", result);
	}
	else
		log_line(env, "download result %d, %d bytes", result, downloaded);
}

/* ---- com.talnetix.exzeus.Base64Obfuscator ---- */

/* Output: 8 hex digits of osize, two per input byte, then 8 of a checksum of all that precedes */
JNIEXPORT void JNICALL Java_com_talnetix_exzeus_Base64Obfuscator_nativeA(JNIEnv *env, jclass c,
	jbyteArray original, jbyteArray output, jint osize)
{
	int in = length(env, original), out = length(env, output);
	char *text = malloc(in * 2 + 17);
	jbyte *bytes = (*env)->GetByteArrayElements(env, original, NULL);
	sprintf(text, "%08x", (unsigned)osize);
	for (int i = 0; i < in; i++)
		sprintf(text + 8 + i * 2, "%02x", (unsigned char)bytes[i]);
	(*env)->ReleaseByteArrayElements(env, original, bytes, JNI_ABORT);
	sprintf(text + 8 + in * 2, "%08x", checksum(text, 8 + in * 2));
	(*env)->SetByteArrayRegion(env, output, 0, in * 2 + 16 < out ? in * 2 + 16 : out, (const jbyte *)text);
	free(text);
}

/* Decodes what nativeA made; returns the stored length, 0 on a bad checksum or size */
JNIEXPORT jint JNICALL Java_com_talnetix_exzeus_Base64Obfuscator_nativeB(JNIEnv *env, jclass c,
	jbyteArray obfuscated, jbyteArray output)
{
	int in = length(env, obfuscated), out = length(env, output), data = (in - 16) / 2;
	unsigned size, sum, byte;
	if (in < 18 || (in - 16) % 2 != 0 || data > out)
		return 0;
	char *text = malloc(in);
	(*env)->GetByteArrayRegion(env, obfuscated, 0, in, (jbyte *)text);
	int ok = hex_value(text, 8, &size) && hex_value(text + in - 8, 8, &sum)
		&& sum == checksum(text, in - 8) && size >= 1 && (int)size <= data;
	for (int i = 0; ok && i < data; i++)
	{
		ok = hex_value(text + 8 + i * 2, 2, &byte);
		jbyte b = (jbyte)byte;
		(*env)->SetByteArrayRegion(env, output, i, 1, &b);
	}
	free(text);
	return ok ? (jint)size : 0;
}
