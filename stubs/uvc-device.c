/* Stand-in for the UVC camera box, preloaded under the tests: /dev/video0 as a plain UVC camera with a
 * synthetic H.264/H.265 stream, and the box behind its private control. All else passes through. */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <linux/videodev2.h>

#define CUST V4L2_CID_SHARPNESS
#define REAL(f) ((__typeof__(&f)) dlsym(RTLD_NEXT, #f))

static int dev = -1, streaming, nq, reg[64], progress, upgraded;
static unsigned fourcc, width = 1920, height = 1080, frame;
static struct v4l2_buffer queue[8];
static const unsigned sizes[] = { 1920, 1080, 1280, 720, 640, 480, 16, 16 };
static struct { int id; const char *name; int min, max, def, value; } ctrls[] = {
	{ V4L2_CID_BRIGHTNESS, "Brightness", -64, 64, 0, 0 }, { V4L2_CID_CONTRAST, "Contrast", 0, 95, 32, 32 },
	{ V4L2_CID_MPEG_VIDEO_BITRATE, "Video Bitrate", 0, 20000000, 4000000, 4000000 },
	{ CUST, "Box", -2147483647 - 1, 2147483647, 0, 0 },
};

/* the box's answer to cmd << 24 | arg; what is set stays in reg[cmd] */
static int box(int cmd, int arg)
{
	static char version[] = "HS-UVC-1.0.3";
	switch (cmd) {
	case 1: return 87;
	case 4: return arg < (int) sizeof version ? version[arg] : 0;
	case 5: return !upgraded;
	case 6: progress = 0; return 1;
	case 7: return progress += progress < 100 ? 10 : 0;
	case 8: return upgraded = progress == 100;
	case 10: if (reg[12] || 87 < reg[2]) return -1; reg[12] = 1; return reg[9] > 0;
	case 11: if (!reg[12]) return 1; reg[12] = 0; return 0;
	case 12: return reg[12];
	case 13: if (!reg[12]) return -1; reg[13] = arg; return reg[9] > 0;
	case 14: return 120;
	case 0x22: case 0x32: if (arg >> 12 >= (int) width || (arg & 0xFFF) >= (int) height) return -1;
	}
	reg[cmd & 63] = arg;
	return 0;
}

int open(const char *path, int flags, ...)
{
	va_list ap;
	va_start(ap, flags);
	int mode = flags & (O_CREAT | O_TMPFILE) ? va_arg(ap, int) : 0;
	va_end(ap);
	if (strncmp(path, "/dev/video", 10))
		return REAL(open)(path, flags, mode);
	if (strcmp(path + 10, "0")) {
		errno = ENOENT;
		return -1;
	}
	return dev = REAL(open)("/dev/null", O_RDWR);
}

int close(int fd)
{
	if (fd == dev)
		dev = -1;
	return REAL(close)(fd);
}

int ioctl(int fd, unsigned long req, ...)
{
	va_list ap;
	va_start(ap, req);
	void *arg = va_arg(ap, void *);
	va_end(ap);
	if (fd != dev || dev < 0)
		return REAL(ioctl)(fd, req, arg);
	struct v4l2_format *f = arg;
	struct v4l2_buffer *b = arg;
	struct v4l2_control *c = arg;
	struct v4l2_frmsizeenum *fs = arg;
	unsigned i, size = width * height * 3 / 2 < 512 ? width * height * 3 / 2 : 512;
	int hevc = fourcc == V4L2_PIX_FMT_HEVC, key = frame % 30 == 0, len = 0;
	switch (req) {
	case VIDIOC_QUERYCAP:
		strcpy((char *) ((struct v4l2_capability *) arg)->card, "HaiSi Camera");
		return 0;
	case VIDIOC_ENUM_FRAMESIZES:
		if ((fs->pixel_format != V4L2_PIX_FMT_H264 && fs->pixel_format != V4L2_PIX_FMT_HEVC) || fs->index >= 4)
			break;
		fs->type = V4L2_FRMSIZE_TYPE_DISCRETE;
		fs->discrete.width = sizes[fs->index * 2];
		fs->discrete.height = sizes[fs->index * 2 + 1];
		return 0;
	case VIDIOC_S_FMT:
		fourcc = f->fmt.pix.pixelformat;
		width = f->fmt.pix.width;
		height = f->fmt.pix.height;
		f->fmt.pix.sizeimage = 512;
		return 0;
	case VIDIOC_REQBUFS:
		nq = 0;
		return 0;
	case VIDIOC_QBUF:
		if (nq == 8 || b->memory != V4L2_MEMORY_USERPTR)
			break;
		queue[nq++] = *b;
		return 0;
	case VIDIOC_DQBUF: /* a frame numbered access unit, parameter sets + IDR every 30th */
		if (!streaming || !nq)
			break;
		nanosleep(&(struct timespec) { 0, 33333333 }, NULL);
		*b = queue[--nq];
		for (i = 0; key && i < 2U + hevc; i++)
			len += sprintf((char *) b->m.userptr + len, "%c%c%c%c%c%cps", 0, 0, 0, 1, hevc ? (32 + i) << 1 : 0x67 + (i > 0), 1);
		len += sprintf((char *) b->m.userptr + len, "%c%c%c%c%c%cframe %u ", 0, 0, 0, 1,
				hevc ? (key ? 19 : 1) << 1 : (key ? 0x65 : 0x41), 1, frame);
		memset((char *) b->m.userptr + len, 0xAA, size - len);
		b->flags = key ? V4L2_BUF_FLAG_KEYFRAME : 0;
		b->bytesused = size;
		frame++;
		return 0;
	case VIDIOC_STREAMON:
	case VIDIOC_STREAMOFF:
		streaming = req == VIDIOC_STREAMON;
		nq = streaming ? nq : 0;
		frame = 0;
		return 0;
	case VIDIOC_QUERYCTRL:
	case VIDIOC_G_CTRL:
	case VIDIOC_S_CTRL:
		for (i = 0; i < sizeof ctrls / sizeof *ctrls; i++) {
			if (ctrls[i].id != (int) c->id)
				continue;
			if (req == VIDIOC_QUERYCTRL) {
				*(struct v4l2_queryctrl *) arg = (struct v4l2_queryctrl) { c->id, V4L2_CTRL_TYPE_INTEGER, "",
						ctrls[i].min, ctrls[i].max, 1, ctrls[i].def };
				strcpy((char *) ((struct v4l2_queryctrl *) arg)->name, ctrls[i].name);
			} else if (req == VIDIOC_G_CTRL) {
				c->value = ctrls[i].value;
			} else if (c->value < ctrls[i].min || c->value > ctrls[i].max) {
				break;
			} else {
				ctrls[i].value = c->id == CUST ? box((unsigned) c->value >> 24, c->value & 0xFFFFFF) : c->value;
			}
			return 0;
		}
	}
	errno = EINVAL;
	return -1;
}
