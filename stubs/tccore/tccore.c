/*
 * Stand-in for the DVR vendor's native stream library (libtccore): implements DeviceMonitor's
 * natives over the DVR stand-in's HTTP stream (see stubs/dvr).
 *
 * Each DeviceMonitor owns a slot in a growing table; its mHandle is the slot number + 1 (0 means
 * "not initialized", and every call on such a monitor does nothing). start() runs one thread that
 * sends GET /cgi-bin/stream, reads the packets and hands them to DeviceMonitor.Callback.
 * start() always begins unpaused; pause() holds delivery of the next packet until resume().
 *
 * Build: gcc -O2 -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libtccore.so tccore.c -lpthread
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define SESSION_OPEN_FAILED 1
#define REQUEST_FAILED 2
#define SESSION_CLOSED 3

#define HEADER_SIZE 30
#define PACKET_MAGIC 0x54434631u /* "TCF1" */
#define TYPE_VIDEO 1
#define TYPE_AUDIO 2

#define PKG "com/branotro/MobileCMSLib/"

struct monitor {
	pthread_mutex_t lock;
	pthread_cond_t cond;
	char host[256], user[128], pass[128];
	int port;
	int status;           /* last HTTP status seen, 0 before any */
	int paused, stopping, running;
	int have_thread;      /* thread started and not joined yet */
	int orphan;           /* terminated from its own callback: the thread frees the slot */
	int fd;               /* socket while connected, -1 otherwise */
	pthread_t thread;
	char request[1024];
	/* Set up in start() for the stream thread (it cannot FindClass the app's classes). */
	JavaVM *vm;
	jobject self, callback, info, frame; /* global refs; callback may be NULL */
	jmethodID on_error, on_audio, on_picture, on_connected, on_closed;
	jfieldID f_pts, f_time, f_title, f_channel, f_type;
	jfieldID f_flags[6];  /* the FrameInfo booleans for flag bits 0..5 */
	jfieldID f_width, f_height, f_pixbuf;
};

static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;
static struct monitor **table;
static int table_size;

/* ---------------------------------------------------------------- helpers */

static jfieldID handle_field(JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jfieldID f = (*env)->GetFieldID(env, cls, "mHandle", "I");
	(*env)->DeleteLocalRef(env, cls);
	return f;
}

static struct monitor *get_monitor(JNIEnv *env, jobject thiz)
{
	jint h = (*env)->GetIntField(env, thiz, handle_field(env, thiz));
	struct monitor *m = NULL;

	pthread_mutex_lock(&table_lock);
	if (h >= 1 && h <= table_size)
		m = table[h - 1];
	pthread_mutex_unlock(&table_lock);
	return m;
}

static void copy_string(JNIEnv *env, jobject obj, jclass cls, const char *name, char *dst, size_t size)
{
	jstring s = (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"));
	const char *chars;

	dst[0] = '\0';
	if (s == NULL)
		return;
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	if (chars != NULL) {
		snprintf(dst, size, "%s", chars);
		(*env)->ReleaseStringUTFChars(env, s, chars);
	}
	(*env)->DeleteLocalRef(env, s);
}

static void base64(const char *in, char *out)
{
	static const char digits[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	size_t len = strlen(in), i;

	for (i = 0; i < len; i += 3) {
		uint32_t v = (unsigned char)in[i] << 16;
		if (i + 1 < len) v |= (unsigned char)in[i + 1] << 8;
		if (i + 2 < len) v |= (unsigned char)in[i + 2];
		*out++ = digits[(v >> 18) & 63];
		*out++ = digits[(v >> 12) & 63];
		*out++ = i + 1 < len ? digits[(v >> 6) & 63] : '=';
		*out++ = i + 2 < len ? digits[v & 63] : '=';
	}
	*out = '\0';
}

static uint32_t be16(const unsigned char *p) { return (uint32_t)p[0] << 8 | p[1]; }
static uint32_t be32(const unsigned char *p) { return be16(p) << 16 | be16(p + 2); }
static uint64_t be64(const unsigned char *p) { return (uint64_t)be32(p) << 32 | be32(p + 4); }

/* Calls a void callback method; a Java exception is printed and cleared so the stream goes on. */
static void call(JNIEnv *env, struct monitor *m, jmethodID mid, ...)
{
	va_list ap;

	if (m->callback == NULL)
		return;
	va_start(ap, mid);
	(*env)->CallVoidMethodV(env, m->callback, mid, ap);
	va_end(ap);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

static void delete_refs(JNIEnv *env, struct monitor *m)
{
	(*env)->DeleteGlobalRef(env, m->self);
	(*env)->DeleteGlobalRef(env, m->info);
	(*env)->DeleteGlobalRef(env, m->frame);
	if (m->callback != NULL)
		(*env)->DeleteGlobalRef(env, m->callback);
}

/* Ends the stream and joins its thread; on the stream thread itself it only asks it to end. */
static void stop_monitor(struct monitor *m)
{
	pthread_t t;
	int join;

	pthread_mutex_lock(&m->lock);
	if (!m->have_thread) {
		pthread_mutex_unlock(&m->lock);
		return;
	}
	m->stopping = 1;
	m->running = 0;
	if (m->fd >= 0)
		shutdown(m->fd, SHUT_RDWR); /* a blocking connect/recv returns */
	pthread_cond_broadcast(&m->cond); /* a paused thread wakes up */
	t = m->thread;
	join = !pthread_equal(t, pthread_self());
	pthread_mutex_unlock(&m->lock);

	if (join) {
		pthread_join(t, NULL);
		pthread_mutex_lock(&m->lock);
		m->have_thread = 0;
		pthread_mutex_unlock(&m->lock);
	}
}

/* ---------------------------------------------------------------- network */

static int is_stopping(struct monitor *m)
{
	int s;

	pthread_mutex_lock(&m->lock);
	s = m->stopping;
	pthread_mutex_unlock(&m->lock);
	return s;
}

static int open_connection(struct monitor *m)
{
	struct addrinfo hints, *list, *ai;
	char port[16];
	int fd = -1;

	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(port, sizeof port, "%d", m->port);
	if (getaddrinfo(m->host, port, &hints, &list) != 0)
		return -1;
	for (ai = list; ai != NULL && !is_stopping(m); ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0)
			continue;
		pthread_mutex_lock(&m->lock);
		m->fd = fd; /* so stop() can shut it down */
		pthread_mutex_unlock(&m->lock);
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0 && !is_stopping(m))
			break;
		pthread_mutex_lock(&m->lock);
		m->fd = -1;
		pthread_mutex_unlock(&m->lock);
		close(fd);
		fd = -1;
	}
	freeaddrinfo(list);
	return fd;
}

static int read_full(int fd, void *buf, size_t len)
{
	char *p = buf;

	while (len > 0) {
		ssize_t n = recv(fd, p, len, 0);
		if (n <= 0)
			return 0;
		p += n;
		len -= n;
	}
	return 1;
}

static int send_full(int fd, const char *p, size_t len)
{
	while (len > 0) {
		ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
		if (n <= 0)
			return 0;
		p += n;
		len -= n;
	}
	return 1;
}

/* Reads the status line and headers; returns the HTTP status or -1. */
static int read_response_head(int fd)
{
	char line[1024];
	size_t n = 0;
	int status = -1;
	char c;

	while (read_full(fd, &c, 1)) {
		if (c != '\n') {
			if (n < sizeof line - 1)
				line[n++] = c;
			continue;
		}
		if (n > 0 && line[n - 1] == '\r')
			n--;
		line[n] = '\0';
		if (status < 0) {
			if (sscanf(line, "HTTP/%*s %d", &status) != 1)
				return -1;
		} else if (n == 0) {
			return status;
		}
		n = 0;
	}
	return -1;
}

/* ---------------------------------------------------------------- delivery */

static void deliver_video(JNIEnv *env, struct monitor *m, const unsigned char *h,
			  const char *title, const unsigned char *rgb, uint32_t len)
{
	int width = be16(h + 20), height = be16(h + 22), flags = h[7], n, i;
	jstring str;
	jintArray pix;
	jint *px;

	if ((uint64_t)width * height * 3 > len)
		return;
	n = width * height; /* at most len / 3, so it fits */
	str = (*env)->NewStringUTF(env, title);
	(*env)->SetLongField(env, m->info, m->f_pts, (jlong)be64(h + 12));
	(*env)->SetIntField(env, m->info, m->f_time, (jint)be32(h + 8));
	(*env)->SetObjectField(env, m->info, m->f_title, str);
	(*env)->SetIntField(env, m->info, m->f_channel, h[5]);
	(*env)->SetIntField(env, m->info, m->f_type, h[6]);
	for (i = 0; i < 6; i++)
		(*env)->SetBooleanField(env, m->info, m->f_flags[i], (flags >> i) & 1);
	(*env)->DeleteLocalRef(env, str);

	(*env)->SetIntField(env, m->frame, m->f_width, width);
	(*env)->SetIntField(env, m->frame, m->f_height, height);
	pix = (*env)->GetObjectField(env, m->frame, m->f_pixbuf);
	if (pix == NULL || (*env)->GetArrayLength(env, pix) != n) {
		if (pix != NULL)
			(*env)->DeleteLocalRef(env, pix);
		pix = (*env)->NewIntArray(env, n);
		if (pix == NULL) {
			(*env)->ExceptionClear(env); /* out of memory: skip this picture */
			return;
		}
		(*env)->SetObjectField(env, m->frame, m->f_pixbuf, pix);
	}
	px = (*env)->GetIntArrayElements(env, pix, NULL);
	if (px != NULL) {
		for (i = 0; i < n; i++, rgb += 3)
			px[i] = (jint)(0xFF000000u | (uint32_t)rgb[0] << 16 | rgb[1] << 8 | rgb[2]);
		(*env)->ReleaseIntArrayElements(env, pix, px, 0);
	}
	(*env)->DeleteLocalRef(env, pix);

	call(env, m, m->on_picture, m->self, m->info, m->frame);
}

static void deliver_audio(JNIEnv *env, struct monitor *m, const unsigned char *data, uint32_t len)
{
	jint count = len / 2, i;
	jshortArray arr = (*env)->NewShortArray(env, count);
	jshort *s;

	if (arr == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	s = (*env)->GetShortArrayElements(env, arr, NULL);
	if (s != NULL) {
		for (i = 0; i < count; i++)
			s[i] = (jshort)(data[2 * i] | data[2 * i + 1] << 8);
		(*env)->ReleaseShortArrayElements(env, arr, s, 0);
	}
	call(env, m, m->on_audio, m->self, count, arr);
	(*env)->DeleteLocalRef(env, arr);
}

/* ---------------------------------------------------------------- stream thread */

static void *stream_thread(void *arg)
{
	struct monitor *m = arg;
	JavaVMAttachArgs attach = { JNI_VERSION_1_6, "tccore-stream", NULL };
	JNIEnv *env;
	unsigned char head[HEADER_SIZE], *buf = NULL;
	size_t buf_size = 0;
	int fd, status, error = 0, orphan;

	/* A daemon thread: a stream left running does not keep the JVM from exiting. */
	if ((*m->vm)->AttachCurrentThreadAsDaemon(m->vm, (void **)&env, &attach) != JNI_OK) {
		fprintf(stderr, "tccore: cannot attach the stream thread to the JVM\n");
		pthread_mutex_lock(&m->lock);
		m->running = 0;
		pthread_mutex_unlock(&m->lock);
		return NULL;
	}

	fd = open_connection(m);
	if (fd < 0) {
		error = SESSION_OPEN_FAILED;
	} else if (!send_full(fd, m->request, strlen(m->request))
		   || (status = read_response_head(fd)) < 0) {
		error = SESSION_CLOSED;
	} else {
		pthread_mutex_lock(&m->lock);
		m->status = status;
		pthread_mutex_unlock(&m->lock);
		if (status != 200) {
			error = REQUEST_FAILED;
		} else {
			call(env, m, m->on_connected, m->self);
			error = SESSION_CLOSED; /* unless stop() ends it */
			while (read_full(fd, head, HEADER_SIZE) && be32(head) == PACKET_MAGIC) {
				uint32_t title_len = be16(head + 24), data_len = be32(head + 26);
				size_t need = (size_t)title_len + 1 + data_len;
				int stop;

				if (need > buf_size) {
					unsigned char *p = realloc(buf, need);
					if (p == NULL)
						break;
					buf = p;
					buf_size = need;
				}
				/* buf = title, NUL, data */
				if (!read_full(fd, buf, title_len) || !read_full(fd, buf + title_len + 1, data_len))
					break;
				buf[title_len] = '\0';

				pthread_mutex_lock(&m->lock);
				while (m->paused && !m->stopping)
					pthread_cond_wait(&m->cond, &m->lock);
				stop = m->stopping;
				pthread_mutex_unlock(&m->lock);
				if (stop)
					break;

				if (head[4] == TYPE_VIDEO)
					deliver_video(env, m, head, (char *)buf, buf + title_len + 1, data_len);
				else if (head[4] == TYPE_AUDIO)
					deliver_audio(env, m, buf + title_len + 1, data_len);
			}
		}
	}
	if (fd >= 0) {
		pthread_mutex_lock(&m->lock);
		m->fd = -1;
		pthread_mutex_unlock(&m->lock);
		close(fd);
	}
	free(buf);

	if (error && !is_stopping(m))
		call(env, m, m->on_error, m->self, error);
	call(env, m, m->on_closed, m->self);

	delete_refs(env, m);
	(*m->vm)->DetachCurrentThread(m->vm);

	pthread_mutex_lock(&m->lock);
	m->running = 0;
	orphan = m->orphan;
	pthread_mutex_unlock(&m->lock);
	if (orphan) {
		pthread_mutex_destroy(&m->lock);
		pthread_cond_destroy(&m->cond);
		free(m);
	}
	return NULL;
}

/* ---------------------------------------------------------------- natives */

JNIEXPORT void JNICALL Java_com_branotro_MobileCMSLib_DeviceMonitor_initialize(JNIEnv *env, jobject thiz)
{
	struct monitor *m;
	int i;

	if (get_monitor(env, thiz) != NULL)
		return; /* already initialized */
	m = calloc(1, sizeof *m);
	if (m == NULL)
		return;
	pthread_mutex_init(&m->lock, NULL);
	pthread_cond_init(&m->cond, NULL);
	m->fd = -1;

	pthread_mutex_lock(&table_lock);
	for (i = 0; i < table_size && table[i] != NULL; i++)
		;
	if (i == table_size) {
		int size = table_size ? table_size * 2 : 32;
		struct monitor **t = realloc(table, size * sizeof *t);
		if (t == NULL) {
			pthread_mutex_unlock(&table_lock);
			free(m);
			return;
		}
		memset(t + table_size, 0, (size - table_size) * sizeof *t);
		table = t;
		table_size = size;
	}
	table[i] = m;
	pthread_mutex_unlock(&table_lock);
	(*env)->SetIntField(env, thiz, handle_field(env, thiz), i + 1);
}

JNIEXPORT void JNICALL Java_com_branotro_MobileCMSLib_DeviceMonitor_terminate(JNIEnv *env, jobject thiz)
{
	struct monitor *m = get_monitor(env, thiz);
	jfieldID hf = handle_field(env, thiz);
	int free_now;

	if (m == NULL)
		return;
	stop_monitor(m);
	pthread_mutex_lock(&table_lock);
	table[(*env)->GetIntField(env, thiz, hf) - 1] = NULL;
	pthread_mutex_unlock(&table_lock);
	(*env)->SetIntField(env, thiz, hf, 0);

	pthread_mutex_lock(&m->lock);
	if (m->have_thread) { /* called from its own callback: the thread frees the slot */
		m->orphan = 1;
		pthread_detach(m->thread);
	}
	free_now = !m->orphan;
	pthread_mutex_unlock(&m->lock);
	if (free_now) {
		pthread_mutex_destroy(&m->lock);
		pthread_cond_destroy(&m->cond);
		free(m);
	}
}

JNIEXPORT void JNICALL Java_com_branotro_MobileCMSLib_DeviceMonitor_setDevice(JNIEnv *env, jobject thiz, jobject dev)
{
	struct monitor *m = get_monitor(env, thiz);
	jclass cls;

	if (m == NULL || dev == NULL)
		return;
	cls = (*env)->GetObjectClass(env, dev);
	pthread_mutex_lock(&m->lock);
	copy_string(env, dev, cls, "mHostname", m->host, sizeof m->host);
	copy_string(env, dev, cls, "mUsername", m->user, sizeof m->user);
	copy_string(env, dev, cls, "mPassword", m->pass, sizeof m->pass);
	m->port = (*env)->GetIntField(env, dev, (*env)->GetFieldID(env, cls, "mPort", "I"));
	pthread_mutex_unlock(&m->lock);
	(*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT jboolean JNICALL Java_com_branotro_MobileCMSLib_DeviceMonitor_start(JNIEnv *env, jobject thiz, jint mask)
{
	static const char *modes[] = { "live", "playback", "i1klive" };
	static const char *flag_names[] = { "mAudio", "mAlarm", "mMotion", "mLoss", "mRecord", "mPlayback" };
	struct monitor *m = get_monitor(env, thiz);
	jclass cls, info_cls, frame_cls, cb_cls;
	jobject mode, info, frame, cb;
	int mode_index = 0, begin, speed, audio, i;
	char userpass[260], auth[360];

	if (m == NULL)
		return JNI_FALSE;
	stop_monitor(m);
	if (m->have_thread)
		return JNI_FALSE; /* called from the stream's own callback: cannot restart here */

	cls = (*env)->GetObjectClass(env, thiz);
	mode = (*env)->GetObjectField(env, thiz, (*env)->GetFieldID(env, cls, "mMode", "L" PKG "DeviceMonitor$MonitorMode;"));
	if (mode != NULL) {
		jclass mode_cls = (*env)->GetObjectClass(env, mode);
		mode_index = (*env)->CallIntMethod(env, mode, (*env)->GetMethodID(env, mode_cls, "ordinal", "()I"));
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionClear(env);
		if (mode_index < 0 || mode_index > 2)
			mode_index = 0;
		(*env)->DeleteLocalRef(env, mode_cls);
		(*env)->DeleteLocalRef(env, mode);
	}
	begin = (*env)->GetIntField(env, thiz, (*env)->GetFieldID(env, cls, "mBeginTime", "I"));
	speed = (*env)->GetIntField(env, thiz, (*env)->GetFieldID(env, cls, "mSpeed", "I"));
	audio = (*env)->GetBooleanField(env, thiz, (*env)->GetFieldID(env, cls, "mAudio", "Z"));
	info = (*env)->GetObjectField(env, thiz, (*env)->GetFieldID(env, cls, "mFrameInfo", "L" PKG "FrameInfo;"));
	frame = (*env)->GetObjectField(env, thiz, (*env)->GetFieldID(env, cls, "mVideoFrame", "L" PKG "VideoFrame;"));
	cb = (*env)->GetObjectField(env, thiz, (*env)->GetFieldID(env, cls, "mCallback", "L" PKG "DeviceMonitor$Callback;"));
	(*env)->DeleteLocalRef(env, cls);
	if (info == NULL || frame == NULL)
		return JNI_FALSE;

	snprintf(userpass, sizeof userpass, "%s:%s", m->user, m->pass);
	base64(userpass, auth);
	snprintf(m->request, sizeof m->request,
		 "GET /cgi-bin/stream?mode=%s&channels=%d&begin=%d&speed=%d&audio=%d HTTP/1.0\r\n"
		 "Host: %s:%d\r\nAuthorization: Basic %s\r\n\r\n",
		 modes[mode_index], (int)mask, begin, speed, audio ? 1 : 0, m->host, m->port, auth);

	info_cls = (*env)->GetObjectClass(env, info);
	m->f_pts = (*env)->GetFieldID(env, info_cls, "mPts", "J");
	m->f_time = (*env)->GetFieldID(env, info_cls, "mTime", "I");
	m->f_title = (*env)->GetFieldID(env, info_cls, "mTitle", "Ljava/lang/String;");
	m->f_channel = (*env)->GetFieldID(env, info_cls, "mChannel", "I");
	m->f_type = (*env)->GetFieldID(env, info_cls, "mType", "I");
	for (i = 0; i < 6; i++)
		m->f_flags[i] = (*env)->GetFieldID(env, info_cls, flag_names[i], "Z");
	(*env)->DeleteLocalRef(env, info_cls);
	frame_cls = (*env)->GetObjectClass(env, frame);
	m->f_width = (*env)->GetFieldID(env, frame_cls, "mWidth", "I");
	m->f_height = (*env)->GetFieldID(env, frame_cls, "mHeight", "I");
	m->f_pixbuf = (*env)->GetFieldID(env, frame_cls, "mPixbuf", "[I");
	(*env)->DeleteLocalRef(env, frame_cls);
	m->callback = NULL;
	if (cb != NULL) {
		cb_cls = (*env)->GetObjectClass(env, cb);
		m->on_error = (*env)->GetMethodID(env, cb_cls, "monitorErrorOccured", "(L" PKG "DeviceMonitor;I)V");
		m->on_audio = (*env)->GetMethodID(env, cb_cls, "monitorAudioSamples", "(L" PKG "DeviceMonitor;I[S)V");
		m->on_picture = (*env)->GetMethodID(env, cb_cls, "monitorPictureDone",
						    "(L" PKG "DeviceMonitor;L" PKG "FrameInfo;L" PKG "VideoFrame;)V");
		m->on_connected = (*env)->GetMethodID(env, cb_cls, "monitorConnected", "(L" PKG "DeviceMonitor;)V");
		m->on_closed = (*env)->GetMethodID(env, cb_cls, "monitorClosed", "(L" PKG "DeviceMonitor;)V");
		(*env)->DeleteLocalRef(env, cb_cls);
		m->callback = (*env)->NewGlobalRef(env, cb);
		(*env)->DeleteLocalRef(env, cb);
	}
	(*env)->GetJavaVM(env, &m->vm);
	m->self = (*env)->NewGlobalRef(env, thiz);
	m->info = (*env)->NewGlobalRef(env, info);
	m->frame = (*env)->NewGlobalRef(env, frame);
	(*env)->DeleteLocalRef(env, info);
	(*env)->DeleteLocalRef(env, frame);

	pthread_mutex_lock(&m->lock);
	m->stopping = 0;
	m->paused = 0;
	m->running = 1;
	m->have_thread = pthread_create(&m->thread, NULL, stream_thread, m) == 0;
	if (!m->have_thread) {
		m->running = 0;
		delete_refs(env, m);
	}
	pthread_mutex_unlock(&m->lock);
	return m->have_thread ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_branotro_MobileCMSLib_DeviceMonitor_stop(JNIEnv *env, jobject thiz)
{
	struct monitor *m = get_monitor(env, thiz);

	if (m != NULL)
		stop_monitor(m);
}

static void set_paused(JNIEnv *env, jobject thiz, int paused)
{
	struct monitor *m = get_monitor(env, thiz);

	if (m == NULL)
		return;
	pthread_mutex_lock(&m->lock);
	m->paused = paused;
	pthread_cond_broadcast(&m->cond);
	pthread_mutex_unlock(&m->lock);
}

JNIEXPORT void JNICALL Java_com_branotro_MobileCMSLib_DeviceMonitor_pause(JNIEnv *env, jobject thiz)
{
	set_paused(env, thiz, 1);
}

JNIEXPORT void JNICALL Java_com_branotro_MobileCMSLib_DeviceMonitor_resume(JNIEnv *env, jobject thiz)
{
	set_paused(env, thiz, 0);
}

/* Reads one int of the slot under its lock; 0 when the monitor is not initialized. */
static int read_flag(JNIEnv *env, jobject thiz, size_t offset)
{
	struct monitor *m = get_monitor(env, thiz);
	int v;

	if (m == NULL)
		return 0;
	pthread_mutex_lock(&m->lock);
	v = *(int *)((char *)m + offset);
	pthread_mutex_unlock(&m->lock);
	return v;
}

JNIEXPORT jboolean JNICALL Java_com_branotro_MobileCMSLib_DeviceMonitor_isPaused(JNIEnv *env, jobject thiz)
{
	return read_flag(env, thiz, offsetof(struct monitor, paused)) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_branotro_MobileCMSLib_DeviceMonitor_isRunning(JNIEnv *env, jobject thiz)
{
	return read_flag(env, thiz, offsetof(struct monitor, running)) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_branotro_MobileCMSLib_DeviceMonitor_getStatusCode(JNIEnv *env, jobject thiz)
{
	return read_flag(env, thiz, offsetof(struct monitor, status));
}
