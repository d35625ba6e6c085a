/*
 * Stand-in for the native transcoder engine (the codec library behind the native methods of
 * com.lanteza.wms.transcoder.model.TranscoderSessionNative), which no registry serves.
 *
 * It implements exactly the native methods TranscoderSessionNative declares. It accepts
 * instances, decoders, scalers and encoders with any settings and hands the frames through
 * unchanged: a "decoded" frame is the compressed source frame, scaling copies it from the decoder
 * buffer to the encoder buffer, and "encoding" gives it back as the encoded packet (H.264/H.265
 * key frames get the parameter sets of the source codec config in front, AAC frames an ADTS
 * header, as an encoder emits them). It has no pixels: frame grabs give no picture, overlays and
 * crop/padding settings are accepted and ignored, and it declares no tunable parameters.
 * Like the licence check of the engine it stands in for, it refuses: it holds no key to check an
 * answer to its licence challenge (setLicenseResponse) against, so every instance refuses to work.
 *
 * Build (Linux):
 *   gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o libtranscoderstub.so stubs/native/transcoder_stub.c -lpthread
 * Load it with -agentpath:/path/to/libtranscoderstub.so (the JVM resolves native methods in
 * agent libraries as well), or with System.load.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_FRAMESIZES 32
#define MAX_ENCODERS 64
#define MAX_QUEUE 64
#define MAX_LOG 256

typedef struct
{
	unsigned char *data;
	int len;
	jlong timecode;		/* presentation time */
	jlong offset;		/* composition offset: decode time = timecode - offset */
	int frameType;		/* FLV frame type: 1 key, 2 inter */
} Frame;

typedef struct
{
	int used;
	int codec;
	int sampleRate;
	int channels;
	Frame queue[MAX_QUEUE];
	int queued;
} Encoder;

typedef struct
{
	pthread_mutex_t lock;
	int licensed;
	int responded;
	jlong challenge;
	/* video decoder */
	int videoCodec;
	unsigned char *videoConfig;
	int videoConfigLen;
	Frame pending;
	int hasPending;
	Frame *decoderSlots;
	int decoderSlotCount;
	/* encoder buffers and encoders */
	Frame *encoderSlots;
	int encoderSlotCount;
	int frameSizeCount;
	Encoder videoEncoders[MAX_ENCODERS];
	Encoder audioEncoders[MAX_ENCODERS];
	/* audio decoder */
	int audioCodec;
	int audioObjectType;
	int sampleRate;
	int channels;
	int firstFrameDecoded;
	Frame *audioSlots;
	int audioSlotCount;
	/* queued log lines */
	char *log[MAX_LOG];
	int logLevel[MAX_LOG];
	int logCount;
} Instance;

static const int AAC_RATES[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

static Instance *inst(jlong ptr)
{
	return (Instance *)(intptr_t)ptr;
}

static void logLine(Instance *in, int level, const char *text)
{
	if (in->logCount < MAX_LOG)
	{
		in->log[in->logCount] = strdup(text);
		in->logLevel[in->logCount] = level;
		in->logCount++;
	}
}

static void freeFrame(Frame *f)
{
	free(f->data);
	memset(f, 0, sizeof(Frame));
}

static void copyFrame(Frame *dst, const Frame *src)
{
	freeFrame(dst);
	*dst = *src;
	dst->data = NULL;
	if (src->data != NULL && src->len > 0)
	{
		dst->data = malloc(src->len);
		memcpy(dst->data, src->data, src->len);
	}
}

static void freeSlots(Frame **slots, int *count)
{
	for (int i = 0; *slots != NULL && i < *count; i++)
		freeFrame(&(*slots)[i]);
	free(*slots);
	*slots = NULL;
	*count = 0;
}

static void allocSlots(Frame **slots, int *count, jlong n)
{
	freeSlots(slots, count);
	if (n < 1)
		n = 1;
	*slots = calloc((size_t)n, sizeof(Frame));
	*count = (int)n;
}

static Frame *slot(Frame *slots, int count, jlong index)
{
	if (slots == NULL || index < 0 || count <= 0)
		return NULL;
	return &slots[index % count];
}

static void setLongRef(JNIEnv *env, jobject ref, jlong value)
{
	if (ref == NULL)
		return;
	jclass cls = (*env)->GetObjectClass(env, ref);
	jfieldID fid = (*env)->GetFieldID(env, cls, "value", "J");
	if (fid != NULL)
		(*env)->SetLongField(env, ref, fid, value);
}

static unsigned char *copyBytes(JNIEnv *env, jbyteArray buf, jlong offset, jlong length)
{
	if (buf == NULL || length <= 0 || offset < 0 || offset + length > (*env)->GetArrayLength(env, buf))
		return NULL;
	unsigned char *data = malloc((size_t)length);
	(*env)->GetByteArrayRegion(env, buf, (jsize)offset, (jsize)length, (jbyte *)data);
	return data;
}

static void addPacket(JNIEnv *env, jobject list, const unsigned char *head, int headLen, const unsigned char *data, int len, jlong timecode, jlong offset, int frameType)
{
	jclass cls = (*env)->FindClass(env, "com/lanteza/wms/transcoder/model/TranscoderPacket");
	jobject packet = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	jbyteArray bytes = (*env)->NewByteArray(env, headLen + len);
	if (headLen > 0)
		(*env)->SetByteArrayRegion(env, bytes, 0, headLen, (const jbyte *)head);
	if (len > 0)
		(*env)->SetByteArrayRegion(env, bytes, headLen, len, (const jbyte *)data);
	(*env)->SetObjectField(env, packet, (*env)->GetFieldID(env, cls, "buffer", "[B"), bytes);
	(*env)->SetLongField(env, packet, (*env)->GetFieldID(env, cls, "len", "J"), (jlong)(headLen + len));
	(*env)->SetLongField(env, packet, (*env)->GetFieldID(env, cls, "timecode", "J"), timecode);
	(*env)->SetLongField(env, packet, (*env)->GetFieldID(env, cls, "timecodeOffset", "J"), offset);
	(*env)->SetIntField(env, packet, (*env)->GetFieldID(env, cls, "frameType", "I"), frameType);
	jclass listCls = (*env)->FindClass(env, "java/util/List");
	(*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, listCls, "add", "(Ljava/lang/Object;)Z"), packet);
	(*env)->DeleteLocalRef(env, bytes);
	(*env)->DeleteLocalRef(env, packet);
}

/* the parameter sets of an avcC (H.264) or hvcC (H.265) record as 4-byte length prefixed NAL units */
static int parameterSets(Instance *in, unsigned char *out, int max)
{
	unsigned char *c = in->videoConfig;
	int n = in->videoConfigLen;
	int pos = 0;
	int w = 0;
	if (c == NULL)
		return 0;
	if (in->videoCodec == 7 && n > 6)
	{
		int sps = c[5] & 0x1f;
		pos = 6;
		for (int list = 0; list < 2; list++)
		{
			int count = list == 0 ? sps : (pos < n ? c[pos++] : 0);
			for (int i = 0; i < count && pos + 2 <= n; i++)
			{
				int len = (c[pos] << 8) | c[pos + 1];
				pos += 2;
				if (pos + len > n || w + 4 + len > max)
					return w;
				out[w++] = 0; out[w++] = 0; out[w++] = (unsigned char)(len >> 8); out[w++] = (unsigned char)len;
				memcpy(out + w, c + pos, len);
				w += len;
				pos += len;
			}
		}
	}
	else if (in->videoCodec == 12 && n > 23)
	{
		int arrays = c[22];
		pos = 23;
		for (int a = 0; a < arrays && pos + 3 <= n; a++)
		{
			int count = (c[pos + 1] << 8) | c[pos + 2];
			pos += 3;
			for (int i = 0; i < count && pos + 2 <= n; i++)
			{
				int len = (c[pos] << 8) | c[pos + 1];
				pos += 2;
				if (pos + len > n || w + 4 + len > max)
					return w;
				out[w++] = 0; out[w++] = 0; out[w++] = (unsigned char)(len >> 8); out[w++] = (unsigned char)len;
				memcpy(out + w, c + pos, len);
				w += len;
				pos += len;
			}
		}
	}
	return w;
}

static int audioInfoFromFrame(Instance *in, const unsigned char *d, int len)
{
	static const int MP3_RATES[3][3] = {{44100, 48000, 32000}, {22050, 24000, 16000}, {11025, 12000, 8000}};
	if (in->audioCodec == 7 || in->audioCodec == 8)
	{
		/* G.711 config: 1, sample rate, channels (big endian ints) */
		if (len >= 9 && d[0] == 1)
		{
			in->sampleRate = (d[1] << 24) | (d[2] << 16) | (d[3] << 8) | d[4];
			in->channels = (d[5] << 24) | (d[6] << 16) | (d[7] << 8) | d[8];
		}
		else
		{
			in->sampleRate = 8000;
			in->channels = 1;
		}
		return 1;
	}
	if (in->audioCodec == 2 && len >= 4 && d[0] == 0xff && (d[1] & 0xe0) == 0xe0)
	{
		int version = (d[1] >> 3) & 3;	/* 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5 */
		int rateIndex = (d[2] >> 2) & 3;
		if (rateIndex == 3 || version == 1)
			return 0;
		in->sampleRate = MP3_RATES[version == 3 ? 0 : (version == 2 ? 1 : 2)][rateIndex];
		in->channels = ((d[3] >> 6) & 3) == 3 ? 1 : 2;
		return 1;
	}
	if (in->audioCodec == 11)
	{
		in->sampleRate = 16000;
		in->channels = 1;
		return 1;
	}
	return in->sampleRate > 0;
}

/* ---- instance ---- */

#define NATIVE(name) JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_##name
#define LOCK(ptr) Instance *in = inst(ptr); if (in == NULL) return -1; pthread_mutex_lock(&in->lock)
#define UNLOCK_RETURN(v) do { jlong r_ = (v); pthread_mutex_unlock(&in->lock); return r_; } while (0)
#define LICENSED() if (!in->licensed) UNLOCK_RETURN(-2)

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	return JNI_VERSION_1_6;
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
	return 0;
}

JNIEXPORT jlong NATIVE(nativeInitialize)(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jlong NATIVE(createInstance)(JNIEnv *env, jobject self)
{
	Instance *in = calloc(1, sizeof(Instance));
	pthread_mutex_init(&in->lock, NULL);
	in->videoCodec = -1;
	in->audioCodec = -1;
	in->audioObjectType = 2;
	logLine(in, 2, "Transcoder stand-in: instance created (frames are passed through unchanged)");
	return (jlong)(intptr_t)in;
}

JNIEXPORT jlong NATIVE(destroyInstance)(JNIEnv *env, jobject self, jlong ptr)
{
	Instance *in = inst(ptr);
	if (in == NULL)
		return -1;
	freeFrame(&in->pending);
	freeSlots(&in->decoderSlots, &in->decoderSlotCount);
	freeSlots(&in->encoderSlots, &in->encoderSlotCount);
	freeSlots(&in->audioSlots, &in->audioSlotCount);
	for (int e = 0; e < MAX_ENCODERS; e++)
	{
		for (int i = 0; i < in->videoEncoders[e].queued; i++)
			freeFrame(&in->videoEncoders[e].queue[i]);
		for (int i = 0; i < in->audioEncoders[e].queued; i++)
			freeFrame(&in->audioEncoders[e].queue[i]);
	}
	for (int i = 0; i < in->logCount; i++)
		free(in->log[i]);
	free(in->videoConfig);
	pthread_mutex_destroy(&in->lock);
	free(in);
	return 0;
}

JNIEXPORT jlong NATIVE(getLicenseChallenge)(JNIEnv *env, jobject self, jlong ptr, jobject challengeRef)
{
	LOCK(ptr);
	in->challenge = ((jlong)rand() << 32) ^ ((jlong)rand() << 8) ^ (jlong)time(NULL);
	setLongRef(env, challengeRef, in->challenge);
	UNLOCK_RETURN(0);
}

JNIEXPORT jlong NATIVE(setLicenseResponse)(JNIEnv *env, jobject self, jlong ptr, jlong response)
{
	LOCK(ptr);
	// the stand-in holds no key to check an answer against: no answer unlocks an instance
	UNLOCK_RETURN(0);
}

JNIEXPORT jlong NATIVE(setNativeLibPath)(JNIEnv *env, jobject self, jlong ptr, jstring path)
{
	return inst(ptr) == NULL ? -1 : 0;
}

JNIEXPORT jlong NATIVE(initInstance)(JNIEnv *env, jobject self, jlong ptr)
{
	LOCK(ptr);
	in->licensed = in->responded;
	if (!in->licensed)
	{
		logLine(in, 3, "Transcoder stand-in: licence challenge not answered, instance refuses to work");
		UNLOCK_RETURN(-2);
	}
	UNLOCK_RETURN(0);
}

JNIEXPORT jlong NATIVE(getLogStatements)(JNIEnv *env, jobject self, jlong ptr, jobject list)
{
	LOCK(ptr);
	jclass cls = (*env)->FindClass(env, "com/lanteza/wms/transcoder/model/TranscoderLogStatement");
	jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
	jmethodID add = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/List"), "add", "(Ljava/lang/Object;)Z");
	for (int i = 0; i < in->logCount; i++)
	{
		jobject statement = (*env)->NewObject(env, cls, init);
		jstring text = (*env)->NewStringUTF(env, in->log[i]);
		(*env)->SetIntField(env, statement, (*env)->GetFieldID(env, cls, "level", "I"), in->logLevel[i]);
		(*env)->SetIntField(env, statement, (*env)->GetFieldID(env, cls, "contextType", "I"), -1);
		(*env)->SetObjectField(env, statement, (*env)->GetFieldID(env, cls, "statement", "Ljava/lang/String;"), text);
		(*env)->CallBooleanMethod(env, list, add, statement);
		(*env)->DeleteLocalRef(env, text);
		(*env)->DeleteLocalRef(env, statement);
		free(in->log[i]);
	}
	in->logCount = 0;
	UNLOCK_RETURN(0);
}

/* ---- VOD ---- */

JNIEXPORT jlong NATIVE(vodTranscoderTranscodeFrames)(JNIEnv *env, jobject self, jlong ptr, jobject settings, jobjectArray input, jobject output)
{
	LOCK(ptr);
	LICENSED();
	jclass cls = (*env)->FindClass(env, "com/lanteza/wms/transcoder/model/TranscoderPacket");
	jsize count = input == NULL ? 0 : (*env)->GetArrayLength(env, input);
	for (jsize i = 0; i < count; i++)
	{
		jobject packet = (*env)->GetObjectArrayElement(env, input, i);
		if (packet == NULL)
			continue;
		jbyteArray buf = (jbyteArray)(*env)->GetObjectField(env, packet, (*env)->GetFieldID(env, cls, "buffer", "[B"));
		jlong len = (*env)->GetLongField(env, packet, (*env)->GetFieldID(env, cls, "len", "J"));
		unsigned char *data = copyBytes(env, buf, 0, len);
		addPacket(env, output, NULL, 0, data, data == NULL ? 0 : (int)len,
				(*env)->GetLongField(env, packet, (*env)->GetFieldID(env, cls, "timecode", "J")),
				(*env)->GetLongField(env, packet, (*env)->GetFieldID(env, cls, "timecodeOffset", "J")),
				(*env)->GetIntField(env, packet, (*env)->GetFieldID(env, cls, "frameType", "I")));
		free(data);
		(*env)->DeleteLocalRef(env, packet);
	}
	UNLOCK_RETURN(0);
}

JNIEXPORT jlong NATIVE(vodTranscoderGetCodecConfig)(JNIEnv *env, jobject self, jlong ptr, jobject settings, jobject packet)
{
	LOCK(ptr);
	LICENSED();
	if (settings == NULL || packet == NULL)
		UNLOCK_RETURN(-1);
	jclass settingsCls = (*env)->GetObjectClass(env, settings);
	jbyteArray config = (jbyteArray)(*env)->GetObjectField(env, settings, (*env)->GetFieldID(env, settingsCls, "sourceCodecConfig", "[B"));
	if (config == NULL)
		UNLOCK_RETURN(1);
	jclass cls = (*env)->GetObjectClass(env, packet);
	(*env)->SetObjectField(env, packet, (*env)->GetFieldID(env, cls, "buffer", "[B"), config);
	(*env)->SetLongField(env, packet, (*env)->GetFieldID(env, cls, "len", "J"), (jlong)(*env)->GetArrayLength(env, config));
	UNLOCK_RETURN(0);
}

/* the stand-in does VOD work inline in the calls above, so its encoder loop has nothing to serve */
JNIEXPORT jlong NATIVE(vodEncoderRun)(JNIEnv *env, jobject self, jlong ptr)
{
	return inst(ptr) == NULL ? -1 : 0;
}

/* ---- video decoder ---- */

static jlong videoDecoderCreate(jlong ptr, jlong codecId)
{
	LOCK(ptr);
	LICENSED();
	in->videoCodec = (int)codecId;
	freeFrame(&in->pending);
	in->hasPending = 0;
	UNLOCK_RETURN(0);
}

JNIEXPORT jlong NATIVE(videoDecoderCreate__JJJJ)(JNIEnv *env, jobject self, jlong ptr, jlong codecId, jlong implementation, jlong fourcc)
{
	return videoDecoderCreate(ptr, codecId);
}

JNIEXPORT jlong NATIVE(videoDecoderCreate__JJJ)(JNIEnv *env, jobject self, jlong ptr, jlong codecId, jlong implementation)
{
	return videoDecoderCreate(ptr, codecId);
}

JNIEXPORT jlong NATIVE(videoDecoderBuffersCreate)(JNIEnv *env, jobject self, jlong ptr, jlong count)
{
	LOCK(ptr);
	LICENSED();
	allocSlots(&in->decoderSlots, &in->decoderSlotCount, count);
	UNLOCK_RETURN(0);
}

/* no pixels: a frame grab gets no picture */
JNIEXPORT jlong NATIVE(videoDecoderBufferGetVideoFrame)(JNIEnv *env, jobject self, jlong ptr, jlong slotIndex, jobject frame)
{
	return 1;
}

JNIEXPORT jlong NATIVE(videoDecoderBufferSetOverlayVideoFrame)(JNIEnv *env, jobject self, jlong ptr, jlong overlayIndex, jobject frame)
{
	return inst(ptr) == NULL ? -1 : 0;
}

JNIEXPORT jlong NATIVE(videoDecoderSetGPUID)(JNIEnv *env, jobject self, jlong ptr, jlong gpuId)
{
	return inst(ptr) == NULL ? -1 : 0;
}

JNIEXPORT jlong NATIVE(videoDecoderApplyParameters)(JNIEnv *env, jobject self, jlong ptr)
{
	return inst(ptr) == NULL ? -1 : 0;
}

JNIEXPORT jlong NATIVE(videoDecoderSetParameterValues)(JNIEnv *env, jobject self, jlong ptr, jobjectArray values)
{
	return inst(ptr) == NULL ? -1 : 0;
}

JNIEXPORT jlong NATIVE(videoDecoderGetParameterValues)(JNIEnv *env, jobject self, jlong ptr, jobjectArray values)
{
	return inst(ptr) == NULL ? -1 : 0;
}

JNIEXPORT jlong NATIVE(videoDecoderInitialize)(JNIEnv *env, jobject self, jlong ptr)
{
	LOCK(ptr);
	LICENSED();
	UNLOCK_RETURN(in->videoCodec < 0 ? -1 : 0);
}

JNIEXPORT jlong NATIVE(videoDecoderDecodeCodecConfig)(JNIEnv *env, jobject self, jlong ptr, jbyteArray buf, jlong offset, jlong length)
{
	LOCK(ptr);
	LICENSED();
	unsigned char *config = copyBytes(env, buf, offset, length);
	if (config == NULL)
		UNLOCK_RETURN(-1);
	free(in->videoConfig);
	in->videoConfig = config;
	in->videoConfigLen = (int)length;
	UNLOCK_RETURN(0);
}

/* buf holds the FLV video packet: its composition offset is in the three bytes before offset */
JNIEXPORT jlong NATIVE(videoDecoderAddFrame)(JNIEnv *env, jobject self, jlong ptr, jbyteArray buf, jlong offset, jlong length, jlong presentationTime, jlong frameType)
{
	LOCK(ptr);
	LICENSED();
	unsigned char *data = copyBytes(env, buf, offset, length);
	if (data == NULL)
		UNLOCK_RETURN(-1);
	jlong cto = 0;
	if (offset >= 3)
	{
		unsigned char b[3];
		(*env)->GetByteArrayRegion(env, buf, (jsize)(offset - 3), 3, (jbyte *)b);
		cto = (b[0] << 16) | (b[1] << 8) | b[2];
		if (cto & 0x800000)
			cto -= 0x1000000;
	}
	freeFrame(&in->pending);
	in->pending.data = data;
	in->pending.len = (int)length;
	in->pending.timecode = presentationTime;
	in->pending.offset = cto;
	in->pending.frameType = (int)frameType;
	in->hasPending = 1;
	UNLOCK_RETURN(0);
}

/* flags: 0x01 done, 0x02 ready, 0x04 valid, 0x08 key frame */
JNIEXPORT jlong NATIVE(videoDecoderDecode)(JNIEnv *env, jobject self, jlong ptr, jlong slotIndex, jobject flagsRef, jobject timecodeRef)
{
	LOCK(ptr);
	LICENSED();
	Frame *s = slot(in->decoderSlots, in->decoderSlotCount, slotIndex);
	if (!in->hasPending || s == NULL)
	{
		setLongRef(env, flagsRef, 0x01);
		setLongRef(env, timecodeRef, -1);
		UNLOCK_RETURN(0);
	}
	freeFrame(s);
	*s = in->pending;
	memset(&in->pending, 0, sizeof(Frame));
	in->hasPending = 0;
	setLongRef(env, flagsRef, 0x01 | 0x02 | 0x04 | (s->frameType == 1 ? 0x08 : 0));
	setLongRef(env, timecodeRef, s->timecode);
	UNLOCK_RETURN(0);
}

JNIEXPORT jlong NATIVE(videoDecoderTransferFrame)(JNIEnv *env, jobject self, jlong ptr, jlong decoderSlot, jlong encoderSlot)
{
	LOCK(ptr);
	LICENSED();
	Frame *src = slot(in->decoderSlots, in->decoderSlotCount, decoderSlot);
	Frame *dst = slot(in->encoderSlots, in->encoderSlotCount, encoderSlot);
	if (src == NULL || dst == NULL)
		UNLOCK_RETURN(-1);
	copyFrame(dst, src);
	UNLOCK_RETURN(0);
}

/* every frame size of an encoder buffer holds the same pass-through frame */
JNIEXPORT jlong NATIVE(videoDecoderTransferFrameSingle)(JNIEnv *env, jobject self, jlong ptr, jlong decoderSlot, jlong encoderSlot, jlong frameSizeIndex)
{
	return Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderTransferFrame(env, self, ptr, decoderSlot, encoderSlot);
}

JNIEXPORT jlong NATIVE(videoDecoderSetFrameSizeLimits)(JNIEnv *env, jobject self, jlong ptr, jlong maxW, jlong maxH, jlong minW, jlong minH)
{
	return inst(ptr) == NULL ? -1 : 0;
}

/* ---- video encoder ---- */

JNIEXPORT jlong NATIVE(videoEncoderBufferSetsCreate)(JNIEnv *env, jobject self, jlong ptr, jlong count)
{
	LOCK(ptr);
	LICENSED();
	allocSlots(&in->encoderSlots, &in->encoderSlotCount, count);
	in->frameSizeCount = 0;
	UNLOCK_RETURN(0);
}

JNIEXPORT jlong NATIVE(videoEncoderBufferAdd__JJJJJLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2)(JNIEnv *env, jobject self, jlong ptr, jlong width, jlong height, jlong fitMode, jlong fourcc, jobject indexRef)
{
	LOCK(ptr);
	LICENSED();
	if (in->frameSizeCount >= MAX_FRAMESIZES)
		UNLOCK_RETURN(-1);
	setLongRef(env, indexRef, in->frameSizeCount++);
	UNLOCK_RETURN(0);
}

JNIEXPORT jlong NATIVE(videoEncoderBufferAdd__JJJJLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2)(JNIEnv *env, jobject self, jlong ptr, jlong encoderPtr, jlong bufferSetPtr, jlong bufferIndex, jobject gpuHintRef)
{
	setLongRef(env, gpuHintRef, -1);
	return inst(ptr) == NULL ? -1 : 0;
}

JNIEXPORT jlong NATIVE(videoEncoderBufferGetVideoFrame)(JNIEnv *env, jobject self, jlong ptr, jlong slotIndex, jlong frameSizeIndex, jobject frame)
{
	return 1;
}

JNIEXPORT jlong NATIVE(videoEncoderBufferSetOverlayVideoFrame)(JNIEnv *env, jobject self, jlong ptr, jlong frameSizeIndex, jlong overlayIndex, jobject frame)
{
	return inst(ptr) == NULL ? -1 : 0;
}

JNIEXPORT jlong NATIVE(videoEncoderBufferSetCrop)(JNIEnv *env, jobject self, jlong ptr, jlong frameSizeIndex, jlongArray rect)
{
	return inst(ptr) == NULL ? -1 : 0;
}

JNIEXPORT jlong NATIVE(videoEncoderBufferSetSourceRect)(JNIEnv *env, jobject self, jlong ptr, jlong frameSizeIndex, jlongArray rect)
{
	return inst(ptr) == NULL ? -1 : 0;
}

JNIEXPORT jlong NATIVE(videoEncoderBufferSetPadding)(JNIEnv *env, jobject self, jlong ptr, jlong frameSizeIndex, jlongArray rect)
{
	return inst(ptr) == NULL ? -1 : 0;
}

JNIEXPORT jlong NATIVE(videoEncoderBufferSetDestinationRect)(JNIEnv *env, jobject self, jlong ptr, jlong frameSizeIndex, jlongArray rect)
{
	return inst(ptr) == NULL ? -1 : 0;
}

static jlong encoderAdd(JNIEnv *env, jlong ptr, Encoder *encoders, jlong codec, jobject idRef)
{
	LOCK(ptr);
	LICENSED();
	for (int e = 0; e < MAX_ENCODERS; e++)
	{
		if (!encoders[e].used)
		{
			memset(&encoders[e], 0, sizeof(Encoder));
			encoders[e].used = 1;
			encoders[e].codec = (int)codec;
			setLongRef(env, idRef, e);
			UNLOCK_RETURN(0);
		}
	}
	UNLOCK_RETURN(-1);
}

static Encoder *encoder(Encoder *encoders, jlong id)
{
	return id >= 0 && id < MAX_ENCODERS && encoders[id].used ? &encoders[id] : NULL;
}

JNIEXPORT jlong NATIVE(videoEncoderAdd)(JNIEnv *env, jobject self, jlong ptr, jlong codec, jlong implementation, jobject idRef)
{
	return encoderAdd(env, ptr, inst(ptr) == NULL ? NULL : inst(ptr)->videoEncoders, codec, idRef);
}

static jlong videoEncoderCheck(jlong ptr, jlong id)
{
	LOCK(ptr);
	LICENSED();
	UNLOCK_RETURN(encoder(in->videoEncoders, id) == NULL ? -1 : 0);
}

JNIEXPORT jlong NATIVE(videoEncoderSetDefaults)(JNIEnv *env, jobject self, jlong ptr, jlong id, jlong profile, jlong flags)
{
	return videoEncoderCheck(ptr, id);
}

JNIEXPORT jlong NATIVE(videoEncoderSetBitrate)(JNIEnv *env, jobject self, jlong ptr, jlong id, jlong bitrate)
{
	return videoEncoderCheck(ptr, id);
}

JNIEXPORT jlong NATIVE(videoEncoderSetFrameSize)(JNIEnv *env, jobject self, jlong ptr, jlong id, jlong width, jlong height)
{
	return videoEncoderCheck(ptr, id);
}

JNIEXPORT jlong NATIVE(videoEncoderSetKeyFrameFollow)(JNIEnv *env, jobject self, jlong ptr, jlong id, jlong follow)
{
	return videoEncoderCheck(ptr, id);
}

JNIEXPORT jlong NATIVE(videoEncoderSetFrameRate)(JNIEnv *env, jobject self, jlong ptr, jlong id, jdouble frameRate)
{
	return videoEncoderCheck(ptr, id);
}

JNIEXPORT jlong NATIVE(videoEncoderSetGPUID)(JNIEnv *env, jobject self, jlong ptr, jlong id, jlong gpuId)
{
	return videoEncoderCheck(ptr, id);
}

JNIEXPORT jlong NATIVE(videoEncoderApplyParameters)(JNIEnv *env, jobject self, jlong ptr, jlong id)
{
	return videoEncoderCheck(ptr, id);
}

JNIEXPORT jlong NATIVE(videoEncoderGetParameterValues)(JNIEnv *env, jobject self, jlong ptr, jlong id, jobjectArray values)
{
	return videoEncoderCheck(ptr, id);
}

JNIEXPORT jlong NATIVE(videoEncoderSetParameterValues)(JNIEnv *env, jobject self, jlong ptr, jlong id, jobjectArray values)
{
	return videoEncoderCheck(ptr, id);
}

JNIEXPORT jlong NATIVE(videoEncoderInitialize)(JNIEnv *env, jobject self, jlong ptr, jlong id)
{
	return videoEncoderCheck(ptr, id);
}

JNIEXPORT jlong NATIVE(videoEncoderPreprocessFrame)(JNIEnv *env, jobject self, jlong ptr, jlong id, jlong slotIndex, jlong frameSizeIndex)
{
	return videoEncoderCheck(ptr, id);
}

JNIEXPORT jlong NATIVE(videoEncoderAddFrame)(JNIEnv *env, jobject self, jlong ptr, jlong id, jlong slotIndex, jlong frameSizeIndex, jlong flags)
{
	LOCK(ptr);
	LICENSED();
	Encoder *e = encoder(in->videoEncoders, id);
	Frame *s = slot(in->encoderSlots, in->encoderSlotCount, slotIndex);
	if (e == NULL || s == NULL || s->data == NULL || e->queued >= MAX_QUEUE)
		UNLOCK_RETURN(-1);
	Frame *f = &e->queue[e->queued++];
	memset(f, 0, sizeof(Frame));
	copyFrame(f, s);
	/* key frames of H.264/H.265 carry their parameter sets */
	if (f->frameType == 1 && e->codec == in->videoCodec && (e->codec == 7 || e->codec == 12))
	{
		int max = in->videoConfigLen * 2 + 64;
		unsigned char *ps = malloc(max + f->len);
		int psLen = parameterSets(in, ps, max);
		memcpy(ps + psLen, f->data, f->len);
		free(f->data);
		f->data = ps;
		f->len += psLen;
	}
	UNLOCK_RETURN(0);
}

JNIEXPORT jlong NATIVE(videoEncoderGetEncodedFrames)(JNIEnv *env, jobject self, jlong ptr, jlong id, jobject list)
{
	LOCK(ptr);
	LICENSED();
	Encoder *e = encoder(in->videoEncoders, id);
	if (e == NULL)
		UNLOCK_RETURN(-1);
	for (int i = 0; i < e->queued; i++)
	{
		Frame *f = &e->queue[i];
		addPacket(env, list, NULL, 0, f->data, f->len, f->timecode - f->offset, f->offset, f->frameType == 1 ? 1 : 2);
		freeFrame(f);
	}
	e->queued = 0;
	UNLOCK_RETURN(0);
}

/* ---- audio decoder ---- */

static jlong audioDecoderCreate(jlong ptr, jlong codecId)
{
	LOCK(ptr);
	LICENSED();
	in->audioCodec = (int)codecId;
	in->firstFrameDecoded = 0;
	UNLOCK_RETURN(0);
}

JNIEXPORT jlong NATIVE(audioDecoderCreate__JJJJ)(JNIEnv *env, jobject self, jlong ptr, jlong implementation, jlong codecId, jlong channelType)
{
	return audioDecoderCreate(ptr, codecId);
}

JNIEXPORT jlong NATIVE(audioDecoderCreate__JJJ)(JNIEnv *env, jobject self, jlong ptr, jlong codecId, jlong implementation)
{
	return audioDecoderCreate(ptr, codecId);
}

JNIEXPORT jlong NATIVE(audioDecoderApplyParameters)(JNIEnv *env, jobject self, jlong ptr)
{
	return inst(ptr) == NULL ? -1 : 0;
}

JNIEXPORT jlong NATIVE(audioDecoderSetParameterValues)(JNIEnv *env, jobject self, jlong ptr, jobjectArray values)
{
	return inst(ptr) == NULL ? -1 : 0;
}

JNIEXPORT jlong NATIVE(audioDecoderGetParameterValues)(JNIEnv *env, jobject self, jlong ptr, jobjectArray values)
{
	return inst(ptr) == NULL ? -1 : 0;
}

JNIEXPORT jlong NATIVE(audioDecoderInitialize)(JNIEnv *env, jobject self, jlong ptr)
{
	LOCK(ptr);
	LICENSED();
	UNLOCK_RETURN(in->audioCodec < 0 ? -1 : 0);
}

/* an AAC AudioSpecificConfig: object type (5 bits), sample rate index (4), channels (4) */
JNIEXPORT jlong NATIVE(audioDecoderDecodeCodecConfig)(JNIEnv *env, jobject self, jlong ptr, jbyteArray buf, jlong offset, jlong length)
{
	LOCK(ptr);
	LICENSED();
	unsigned char *c = copyBytes(env, buf, offset, length);
	if (c == NULL)
		UNLOCK_RETURN(-1);
	if (in->audioCodec == 10 && length >= 2)
	{
		int rateIndex = ((c[0] & 0x07) << 1) | (c[1] >> 7);
		in->audioObjectType = c[0] >> 3;
		in->sampleRate = rateIndex < 13 ? AAC_RATES[rateIndex] : 44100;
		in->channels = (c[1] >> 3) & 0x0f;
	}
	free(c);
	UNLOCK_RETURN(0);
}

JNIEXPORT jlong NATIVE(audioDecoderIsFirstFrameDecoded)(JNIEnv *env, jobject self, jlong ptr)
{
	LOCK(ptr);
	UNLOCK_RETURN(in->firstFrameDecoded);
}

JNIEXPORT jlong NATIVE(audioDecoderDecodeFirstFrame)(JNIEnv *env, jobject self, jlong ptr, jbyteArray buf, jlong offset, jlong length)
{
	LOCK(ptr);
	LICENSED();
	unsigned char *d = copyBytes(env, buf, offset, length);
	if (d == NULL)
		UNLOCK_RETURN(-1);
	in->firstFrameDecoded = audioInfoFromFrame(in, d, (int)length);
	free(d);
	UNLOCK_RETURN(0);
}

JNIEXPORT jlong NATIVE(audioDecoderDecodeFrame)(JNIEnv *env, jobject self, jlong ptr, jbyteArray buf, jlong offset, jlong length, jlong timecode, jlong slotIndex)
{
	LOCK(ptr);
	LICENSED();
	Frame *s = slot(in->audioSlots, in->audioSlotCount, slotIndex);
	unsigned char *d = copyBytes(env, buf, offset, length);
	if (s == NULL || d == NULL)
	{
		free(d);
		UNLOCK_RETURN(-1);
	}
	freeFrame(s);
	s->data = d;
	s->len = (int)length;
	s->timecode = timecode;
	UNLOCK_RETURN(0);
}

JNIEXPORT jlong NATIVE(audioDecoderResetDecodedFrameState)(JNIEnv *env, jobject self, jlong ptr)
{
	LOCK(ptr);
	in->firstFrameDecoded = 0;
	UNLOCK_RETURN(0);
}

JNIEXPORT jlong NATIVE(audioDecoderGetSampleRate)(JNIEnv *env, jobject self, jlong ptr, jobject ref)
{
	LOCK(ptr);
	setLongRef(env, ref, in->sampleRate);
	UNLOCK_RETURN(0);
}

JNIEXPORT jlong NATIVE(audioDecoderGetChannels)(JNIEnv *env, jobject self, jlong ptr, jobject ref)
{
	LOCK(ptr);
	setLongRef(env, ref, in->channels);
	UNLOCK_RETURN(0);
}

JNIEXPORT jlong NATIVE(audioDecoderBuffersCreate)(JNIEnv *env, jobject self, jlong ptr, jlong count)
{
	LOCK(ptr);
	LICENSED();
	allocSlots(&in->audioSlots, &in->audioSlotCount, count);
	UNLOCK_RETURN(0);
}

JNIEXPORT jlong NATIVE(audioDecoderBuffersAllocate)(JNIEnv *env, jobject self, jlong ptr, jlong sampleBufferSize, jlong channels, jlong sampleRate)
{
	return inst(ptr) == NULL ? -1 : 0;
}

/* ---- audio encoder ---- */

JNIEXPORT jlong NATIVE(audioEncoderAdd)(JNIEnv *env, jobject self, jlong ptr, jlong codec, jlong implementation, jobject idRef)
{
	return encoderAdd(env, ptr, inst(ptr) == NULL ? NULL : inst(ptr)->audioEncoders, codec, idRef);
}

static jlong audioEncoderSet(jlong ptr, jlong id, int what, jlong value)
{
	LOCK(ptr);
	LICENSED();
	Encoder *e = encoder(in->audioEncoders, id);
	if (e == NULL)
		UNLOCK_RETURN(-1);
	if (what == 1)
		e->sampleRate = (int)value;
	else if (what == 2)
		e->channels = (int)value;
	UNLOCK_RETURN(0);
}

JNIEXPORT jlong NATIVE(audioEncoderSetSampleRate)(JNIEnv *env, jobject self, jlong ptr, jlong id, jlong sampleRate)
{
	return audioEncoderSet(ptr, id, 1, sampleRate);
}

JNIEXPORT jlong NATIVE(audioEncoderSetChannels)(JNIEnv *env, jobject self, jlong ptr, jlong id, jlong channels)
{
	return audioEncoderSet(ptr, id, 2, channels);
}

JNIEXPORT jlong NATIVE(audioEncoderSetQuality)(JNIEnv *env, jobject self, jlong ptr, jlong id, jdouble quality)
{
	return audioEncoderSet(ptr, id, 0, 0);
}

JNIEXPORT jlong NATIVE(audioEncoderSetBitrate)(JNIEnv *env, jobject self, jlong ptr, jlong id, jlong bitrate)
{
	return audioEncoderSet(ptr, id, 0, 0);
}

JNIEXPORT jlong NATIVE(audioEncoderApplyParameters)(JNIEnv *env, jobject self, jlong ptr, jlong id)
{
	return audioEncoderSet(ptr, id, 0, 0);
}

JNIEXPORT jlong NATIVE(audioEncoderSetParameterValues)(JNIEnv *env, jobject self, jlong ptr, jlong id, jobjectArray values)
{
	return audioEncoderSet(ptr, id, 0, 0);
}

JNIEXPORT jlong NATIVE(audioEncoderGetParameterValues)(JNIEnv *env, jobject self, jlong ptr, jlong id, jobjectArray values)
{
	return audioEncoderSet(ptr, id, 0, 0);
}

JNIEXPORT jlong NATIVE(audioEncoderInitialize)(JNIEnv *env, jobject self, jlong ptr, jlong id)
{
	return audioEncoderSet(ptr, id, 0, 0);
}

/* AAC needs no separate headers */
JNIEXPORT jlong NATIVE(audioEncoderGetHeaders)(JNIEnv *env, jobject self, jlong ptr, jlong id, jobject list)
{
	return audioEncoderSet(ptr, id, 0, 0);
}

/* the frame of a decoder buffer as the encoded packet, timecode in samples; AAC gets an ADTS header */
JNIEXPORT jlong NATIVE(audioEncoderAddSampleBuffer)(JNIEnv *env, jobject self, jlong ptr, jlong id, jlong slotIndex, jobject list)
{
	LOCK(ptr);
	LICENSED();
	Encoder *e = encoder(in->audioEncoders, id);
	Frame *s = slot(in->audioSlots, in->audioSlotCount, slotIndex);
	if (e == NULL || s == NULL || s->data == NULL)
		UNLOCK_RETURN(-1);
	int rate = e->sampleRate > 0 ? e->sampleRate : (in->sampleRate > 0 ? in->sampleRate : 44100);
	int channels = e->channels > 0 ? e->channels : in->channels;
	jlong samples = s->timecode * rate / 1000;
	if (e->codec == 10)
	{
		int rateIndex = 4;
		for (int i = 0; i < 13; i++)
		{
			if (AAC_RATES[i] == rate)
				rateIndex = i;
		}
		int frameLen = s->len + 7;
		int profile = (in->audioObjectType > 0 && in->audioObjectType < 5 ? in->audioObjectType : 2) - 1;
		unsigned char adts[7];
		adts[0] = 0xff;
		adts[1] = 0xf1;
		adts[2] = (unsigned char)((profile << 6) | (rateIndex << 2) | ((channels >> 2) & 1));
		adts[3] = (unsigned char)(((channels & 3) << 6) | ((frameLen >> 11) & 3));
		adts[4] = (unsigned char)((frameLen >> 3) & 0xff);
		adts[5] = (unsigned char)(((frameLen & 7) << 5) | 0x1f);
		adts[6] = 0xfc;
		addPacket(env, list, adts, 7, s->data, s->len, samples, 0, 1);
	}
	else
		addPacket(env, list, NULL, 0, s->data, s->len, samples, 0, 1);
	UNLOCK_RETURN(0);
}
