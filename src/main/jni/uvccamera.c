/* UvcCamera's natives: V4L2 on the UVC device, streaming into USERPTR buffers */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdlib.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <linux/videodev2.h>

#define FN(ret, name, ...) JNIEXPORT ret JNICALL Java_com_camera_haisi_UvcCamera_##name(JNIEnv *env, jobject thiz, ##__VA_ARGS__)
#define E (*env)
#define NBUF 4

static void *bufs[NBUF];
static size_t bufsize;

static int xioctl(int fd, unsigned long req, void *arg)
{
	return ioctl(fd, req, arg) < 0 ? -errno : 0;
}

FN(jint, nativeOpen, jstring path)
{
	const char *p = E->GetStringUTFChars(env, path, NULL);
	int fd = open(p, O_RDWR);
	E->ReleaseStringUTFChars(env, path, p);
	return fd < 0 ? -errno : fd;
}

FN(void, nativeClose, jint fd)
{
	close(fd);
}

FN(jintArray, nativeGetFrameSizes, jint fd, jint fourcc)
{
	struct v4l2_frmsizeenum fs = { .pixel_format = fourcc };
	jint wh[128], n = 0;
	for (; n < 128 && !xioctl(fd, VIDIOC_ENUM_FRAMESIZES, &fs); fs.index++) {
		if (fs.type == V4L2_FRMSIZE_TYPE_DISCRETE) {
			wh[n++] = fs.discrete.width;
			wh[n++] = fs.discrete.height;
		}
	}
	jintArray a = E->NewIntArray(env, n);
	E->SetIntArrayRegion(env, a, 0, n, wh);
	return a;
}

FN(jint, nativeStartStream, jint fd, jint fourcc, jint w, jint h)
{
	struct v4l2_format f = { V4L2_BUF_TYPE_VIDEO_CAPTURE, .fmt.pix = { .pixelformat = fourcc, .width = w, .height = h } };
	struct v4l2_requestbuffers rb = { NBUF, f.type, V4L2_MEMORY_USERPTR };
	int r, i;
	if ((r = xioctl(fd, VIDIOC_S_FMT, &f)) || (r = xioctl(fd, VIDIOC_REQBUFS, &rb)))
		return r;
	bufsize = f.fmt.pix.sizeimage ? f.fmt.pix.sizeimage : 1 << 21;
	for (i = 0; i < NBUF; i++) {
		struct v4l2_buffer b = { i, f.type, .memory = rb.memory, .length = bufsize };
		b.m.userptr = (unsigned long) (bufs[i] = malloc(bufsize));
		if ((r = xioctl(fd, VIDIOC_QBUF, &b)))
			return r;
	}
	return xioctl(fd, VIDIOC_STREAMON, &f.type);
}

/* one frame into data: its length, with bit 30 set for a key frame; or -errno */
FN(jint, nativeReadFrame, jint fd, jbyteArray data)
{
	struct v4l2_buffer b = { .type = V4L2_BUF_TYPE_VIDEO_CAPTURE, .memory = V4L2_MEMORY_USERPTR };
	int r = xioctl(fd, VIDIOC_DQBUF, &b), len = E->GetArrayLength(env, data);
	if (r)
		return r;
	len = b.bytesused < len ? b.bytesused : len;
	E->SetByteArrayRegion(env, data, 0, len, (jbyte *) b.m.userptr);
	b.length = bufsize;
	return (r = xioctl(fd, VIDIOC_QBUF, &b)) ? r : len | (b.flags & V4L2_BUF_FLAG_KEYFRAME ? 1 << 30 : 0);
}

FN(void, nativeStopStream, jint fd)
{
	struct v4l2_requestbuffers rb = { 0, V4L2_BUF_TYPE_VIDEO_CAPTURE, V4L2_MEMORY_USERPTR };
	xioctl(fd, VIDIOC_STREAMOFF, &rb.type);
	xioctl(fd, VIDIOC_REQBUFS, &rb);
	for (int i = 0; i < NBUF; i++) {
		free(bufs[i]);
		bufs[i] = NULL;
	}
}

FN(jboolean, nativeQueryCtrl, jint fd, jint id, jobject param)
{
	struct v4l2_queryctrl q = { id };
	struct v4l2_control c = { id };
	if (xioctl(fd, VIDIOC_QUERYCTRL, &q) || xioctl(fd, VIDIOC_G_CTRL, &c))
		return JNI_FALSE;
	E->CallVoidMethod(env, param, E->GetMethodID(env, E->GetObjectClass(env, param), "initValues", "(Ljava/lang/String;IIIIIII)V"),
			E->NewStringUTF(env, (char *) q.name), id, q.type, q.minimum, q.maximum, q.step, q.default_value, c.value);
	return JNI_TRUE;
}

FN(jint, nativeCtrl, jint fd, jint id, jboolean set, jint value)
{
	struct v4l2_control c = { id, value };
	int r = xioctl(fd, set ? VIDIOC_S_CTRL : VIDIOC_G_CTRL, &c);
	return r || set ? r : c.value;
}

FN(jstring, getProperty)
{
	struct v4l2_capability cap;
	int fd = E->GetIntField(env, thiz, E->GetFieldID(env, E->GetObjectClass(env, thiz), "mFd", "I"));
	return xioctl(fd, VIDIOC_QUERYCAP, &cap) ? NULL : E->NewStringUTF(env, (char *) cap.card);
}
