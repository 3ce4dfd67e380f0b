/*
 * Reads encoded frames from a Linux video device through native calls and routes each frame to a
 * hardware decoder for preview, to an MP4 recorder and, when enabled, to a raw dump file. open
 * gets a descriptor, and setParameterSize picks a size the device lists for the current pixel
 * format. startPreview then starts the stream, a VideoDecoder and a reader thread running run()
 * until stopPreview clears mPreviewing and joins it. Recording goes through Mp4RecorderWithPreRec,
 * fed by the inner FrameRecorder instead of an encoder, and device controls, including the private
 * command channel behind custCommand, go through CtrlParam objects.
 */
package com.camera.haisi;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Size;
import android.view.SurfaceView;

import com.fenretro.Log;
import com.fenretro.video.Mp4RecordCallback;
import com.fenretro.video.Mp4RecorderWithPreRec;
import com.fenretro.video.recorder.IRecorder;
import com.fenretro.video.recorder.IRecorderCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class UvcCamera implements Runnable {
	private static final String TAG = "UvcCamera";
	/**
	 * Indexed by the pixel-format constants 0 to 3 below, so mPixFmt must stay in that range
	 * wherever it serves as an index.
	 */
	private static final int[] FOURCC = {0x56595559, 0x47504A4D, 0x34363248, 0x43564548};
	/**
	 * nativeReadFrame marks a key frame by setting bit 30 of its returned length, and run() tests
	 * and strips that bit.
	 */
	private static final int KEY_FRAME = 1 << 30, FRAME_RATE = 30, V4L2_CID_MPEG_VIDEO_BITRATE = 0x9909CF;
	private static final int CMD_IRCUT_LED = 17, CMD_IRCUT_THRESHOLD = 18;

	static {
		System.loadLibrary("uvccamera");
	}

	/**
	 * mFd is -1 whenever no device is open. mVideoId survives close, so the reopen methods can
	 * reuse it.
	 */
	private int mFd = -1, mVideoId, mPixFmt = V4L2_PIX_FMT_H265;
	private Size mSize;
	private IFrameCallback mFrameCallback;
	private SurfaceView mSurfaceView;
	private Thread mThread;
	private VideoDecoder mDecoder;
	/**
	 * These are volatile because run() polls them on the reader thread while other threads change
	 * them.
	 */
	private volatile boolean mPreviewing, mSaveOrignalData;
	private boolean mPreRecording;
	/**
	 * This must stay above mRecorder, since the recorder is built around it and field initializers
	 * run in textual order.
	 */
	private final FrameRecorder mVideoRecorder = new FrameRecorder();
	private final Mp4RecorderWithPreRec mRecorder = new Mp4RecorderWithPreRec(mVideoRecorder);
	private Mp4RecorderWithPreRec.PreviewEncodeFrameCallback mPreviewEncodeCallback;

	public static final int V4L2_PIX_FMT_YUYV  = 0;
	public static final int V4L2_PIX_FMT_MJPEG = 1;
	public static final int V4L2_PIX_FMT_H264 = 2;
	public static final int V4L2_PIX_FMT_H265 = 3;

	public int getPixFmt() {
		return mPixFmt;
	}

	public void setPixFmt(int pixFmt) {
		mPixFmt = pixFmt;
	}

	public interface IFrameCallback {
	}

	public class SupportFmtSize
	{
	}

	public void setFrameCallback(IFrameCallback mFrameCallback) {
		this.mFrameCallback = mFrameCallback;
	}

	public IFrameCallback getFrameCallback() {

		return mFrameCallback;

	}

	public void IRCutLightThreshold(int IRCutLightLowThreshold, int IRCutLightHighThreshold)
	{
		setIrcutLedThreshold(IRCutLightLowThreshold, IRCutLightHighThreshold);
	}

	public int open(int videoId) {
		int result = 0;
		// Any previous device is closed first, so calling open twice keeps only one descriptor. A
		// non-negative native result is the descriptor and maps to 0, while a negative one is
		// returned as the error.
		close();
		result = nativeOpen("/dev/video" + videoId);
		if (result >= 0) {
			mFd = result;
			mVideoId = videoId;
			result = 0;
		}
		return result;
	}

	public boolean isOpen() {
		return mFd >= 0;
	}



	public boolean setParameterSize(int width, int height) {
		boolean bp = false;
		// A size is accepted only if the device lists it for the current mPixFmt, so call
		// setPixFmt first. On refusal mSize keeps its previous value.
		bp = getSupportSizes(mPixFmt).contains(new Size(width, height));
		if (bp) {
			mSize = new Size(width, height);
		}

		return bp;
	}

	public boolean setParameterSize(String with_height) {
		boolean bp = false;
		// Expects text like "1280x720". A string without an x, or with non-numeric parts, throws
		// instead of returning false.
		String[] wh = with_height.split("x");
		bp = setParameterSize(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));

		return bp;
	}


	public ArrayList<Size> getH265SupportFmtSize() {
		return getSupportSizes(V4L2_PIX_FMT_H265);
	}

	private ArrayList<Size> getSupportSizes(int pixFmt) {
		ArrayList<Size> al = new ArrayList<>();
		// The native call returns a flat array of width and height pairs; the i + 1 bound skips a
		// trailing odd element.
		int[] wh = nativeGetFrameSizes(mFd, FOURCC[pixFmt]);
		for (int i = 0; i + 1 < wh.length; i += 2) {
			al.add(new Size(wh[i], wh[i + 1]));
		}
		return al;
	}

	public String[] getH265SupportFmtSizeString() {
		return getH265SupportFmtSize().stream().map(Size::toString).toArray(String[]::new);
	}


	public Size getParameterSize() {

		return mSize;
	}

	public int getParameterSizeIndex() {

		// Returns -1 when no size is set or the chosen size is not in the H.265 list.
		return getH265SupportFmtSize().indexOf(mSize);
	}

	public static class IrcutLedStatus {
		public boolean isAuto = true;    //是否自动模式
		public boolean isIrcutOn = false;    //如果isAuto = false，那么自行设定两个值
		public boolean isLedOn = false;
		@Override
		public String toString() {

			return "isAuto=" + isAuto + ", isIrcutOn=" + isIrcutOn + ", isLedOn=" + isLedOn;
		}
	}

	public void setIrcutLedStatus(IrcutLedStatus ils) {
		// The flags become bits: auto is 1, IR-cut is 2 and LED is 4. Manual mode with both on
		// sends 6.
		custCommand(CMD_IRCUT_LED, (ils.isAuto ? 1 : 0) | (ils.isIrcutOn ? 2 : 0) | (ils.isLedOn ? 4 : 0));
	}

	public void setIrcutLedThreshold(int LowThreshold, int HighThreshold) {
		// Each threshold is cut to 12 bits, with low in bits 12-23 and high in bits 0-11. Low 100
		// and high 200 give 409800.
		custCommand(CMD_IRCUT_THRESHOLD, (LowThreshold & 0xFFF) << 12 | (HighThreshold & 0xFFF));
	}

	public void setSurfaceView( final SurfaceView imageSurface) {
		mSurfaceView = imageSurface;
	}

	public boolean startPreview(final SurfaceView inPreviewSurfaceView) {
		return startPreview(0, 0, inPreviewSurfaceView);
	}

	public boolean startPreview(int changeW, int changeH,//如果不需要修改分辨率，两个都传0就可以了。
								final SurfaceView inPreviewSurfaceView) {
		boolean bp =false;
		// Fails when the device is not open, is already previewing, or a requested size is
		// unsupported. With both sizes 0, the size from an earlier setParameterSize is used, and a
		// null mSize makes the start fail.
		if (!isOpen() || mPreviewing || (changeW != 0 || changeH != 0) && !setParameterSize(changeW, changeH)) {
			return bp;
		}
		setSurfaceView(inPreviewSurfaceView);
		bp = mSize != null && nativeStartStream(mFd, FOURCC[mPixFmt], mSize.getWidth(), mSize.getHeight()) == 0;
		if (bp) {
			// The decoder starts before mPreviewing is set and the thread launched, because run()
			// feeds mDecoder from its first frame. Every format other than H.264 is decoded as
			// H.265.
			mDecoder = new VideoDecoder(videoType(), mSize.getWidth(), mSize.getHeight());
			mDecoder.setSurface(inPreviewSurfaceView.getHolder().getSurface());
			mDecoder.startDecode();
			mPreviewing = true;
			mThread = new Thread(this, TAG);
			mThread.start();
		} else {
			// This runs on every failed start, including when mSize was null and no start was
			// attempted.
			nativeStopStream(mFd);
		}
		return bp;
	}



	public boolean reOpenAndStartPreview() {
		boolean bp =false;
		// Reuses the last video id and size, and the surface view saved by the last startPreview
		// or setSurfaceView.
		close();
		bp = open(mVideoId) == 0 && startPreview(mSurfaceView);
		return bp;
	}

	public boolean reOpenAndStartPreviewNoClose(final SurfaceView inPreviewSurfaceView) {
		boolean bp =false;
		// Unlike reOpenAndStartPreview, this keeps an open descriptor and opens again only when
		// none is open.
		stopPreview();
		bp = (isOpen() || open(mVideoId) == 0) && startPreview(inPreviewSurfaceView);
		return bp;
	}



	public boolean isPreviewing() {

		return mPreviewing;

	}

	public void setMp4RecEncodeFrame(boolean enable)
	{
		mRecorder.setMp4RecCbDataEnable(enable);
	}

	public boolean isMp4RecEncodeFrame()
	{
		return mRecorder.isMp4RecCbDataEnable();
	}

	public boolean takePicture(String path_filename, VideoDecoder.PictureCallback cb) {
		// Works only while previewing; the decoder then has its own conditions for accepting the
		// request.
		return mPreviewing && mDecoder.takePicture(path_filename, cb);
	}

	public void setPreviewEncodeFrame(boolean enable)
	{
		mRecorder.setRecRecCbEnable(enable);
	}

	public boolean isPreviewEncodeFrame()
	{
		return mRecorder.isRecRecCbEnable();
	}

	public boolean startPreRecorderMp4(final int preRecSec, final Mp4RecorderWithPreRec.PreviewEncodeFrameCallback pe) {
		boolean bp = false;
		// The flag and callback are remembered so stopRecorderMp4 can restart pre-recording after
		// a recording ends.
		bp = mPreRecording = mRecorder.startPreRecord(preRecSec, pe);
		mPreviewEncodeCallback = pe;


		return bp;
	}

	public boolean startPreRecorderMp4(int preRecSec) {
		return startPreRecorderMp4(preRecSec, null);
	}

	public boolean startRecorderMp4(final String path_filename, final Mp4RecordCallback cb) {
		boolean bp = false;
		mRecorder.setCallback(cb);
		bp = mRecorder.start(path_filename, false);


		return bp;
	}


	// the camera's frames from a key frame, whose parameter sets are csd-0
	private class FrameRecorder implements IRecorder {
		/**
		 * Stands in for the encoder of Mp4RecorderWithPreRec, handing over frames that are already
		 * compressed through one output slot at index 0.
		 */
		private IRecorderCallback mCallback;
		private volatile boolean mPrepared;
		private MediaFormat mFormat;
		private ByteBuffer mBuffer;
		private long mFrameCount;

		@Override
		public void prepare() {
			// Clearing the format makes the next recording wait for a fresh key frame and rebuild
			// its csd-0.
			mFormat = null;
			mPrepared = true;
		}

		@Override
		public void stop() {
			mPrepared = false;
		}

		@Override
		public void release() {
			stop();
		}

		@Override
		public void setCallback(IRecorderCallback recorderCallback) {
			mCallback = recorderCallback;
		}

		@Override
		public void put(byte[] data, int frameRate, int flag) {
			// Frames are dropped until prepare is called and, while no format exists yet, until a
			// key frame arrives, so each recording starts on a key frame.
			if (!mPrepared || mFormat == null && (flag & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 0) {
				return;
			}
			if (mFormat == null) {
				mFormat = MediaFormat.createVideoFormat(videoType().getDescription(), mSize.getWidth(), mSize.getHeight());
				// csd-0 is the key frame's prefix up to the first unit that is not a parameter
				// set. The format callback fires before the first buffer callback.
				mFormat.setByteBuffer("csd-0", ByteBuffer.wrap(data, 0, parameterSetsLength(data)));
				mCallback.onOutputFormatChanged(this, mFormat);
			}
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			// Presentation time is frame count times 1,000,000 divided by frameRate, so frame 45
			// at 30 fps is stamped 1,500,000 µs.
			info.set(0, data.length, mFrameCount++ * 1000000L / frameRate, flag);
			// The array is wrapped, not copied, so the caller must pass an array nobody rewrites;
			// run() passes a fresh copy for that reason.
			mBuffer = ByteBuffer.wrap(data);
			mCallback.onOutputBufferAvailable(this, 0, info);
		}

		private int parameterSetsLength(byte[] d) {
			boolean hevc = mPixFmt == V4L2_PIX_FMT_H265;
			// Looks for a 00 00 01 start code whose unit type is not a parameter set. For HEVC the
			// type is bits 1-6 of the next byte and 32-34 are parameter sets; for H.264 it is the
			// low 5 bits and 7 and 8 are. The offset steps back over a fourth leading zero, so in
			// H.264 data 00 00 00 01 67 … 00 00 00 01 65 the type-5 unit ends the prefix at its
			// first zero. With no such unit, the whole frame is used.
			for (int i = 0; i + 3 < d.length; i++) {
				int type = hevc ? d[i + 3] >> 1 & 0x3F : d[i + 3] & 0x1F;
				if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1 && (hevc ? type < 32 || type > 34 : type != 7 && type != 8)) {
					return i > 0 && d[i - 1] == 0 ? i - 1 : i;
				}
			}
			return d.length;
		}

		@Override
		public ByteBuffer getOutputBuffer(int index) {
			return mBuffer;
		}

		@Override
		public void releaseOutputBuffer(int index) {
			mBuffer = null;
		}
	}

	public void exitRecorderMp4() {
		// Clearing the flag before quitting keeps stopRecorderMp4 from restarting pre-recording
		// later.
		mPreRecording = false;
		mRecorder.quit();
	}

	public void stopRecorderMp4() {
		// After a recording stops, pre-recording resumes with the same length and callback if it
		// was on.
		if (isRecordingMp4()) {
			mRecorder.quit();
			if (mPreRecording) {
				startPreRecorderMp4(mRecorder.getPreRecSec(), mPreviewEncodeCallback);
			}
		}
	}

	public boolean isRecordingMp4() {
		return mRecorder.isRecording();
	}

	public boolean isPreRecordingMp4() {
		return mRecorder.isPreRecord();
	}

	public void stopPreview() {
		// The reader thread notices the cleared flag once its current native read returns, then
		// tears down the stream itself. join waits for that, so this call blocks until the read
		// finishes.
		mPreviewing = false;
		if (mThread != null) {
			try {
				mThread.join();
			} catch (InterruptedException ignored) {
			}
			mThread = null;
		}
	}

	public void close() {
		// The reader thread is stopped before the descriptor is closed, so it never reads a closed
		// fd. mFd is reset even when nothing was open.
		stopPreview();
		if (isOpen()) {
			nativeClose(mFd);
		}
		mFd = -1;
	}

	public static String getSDKVersion() {
		return "1.0";
	}



	private VideoDecoder.VIDEO_TYPE videoType() {
		return mPixFmt == V4L2_PIX_FMT_H264 ? VideoDecoder.VIDEO_TYPE.VIDEO_H264 : VideoDecoder.VIDEO_TYPE.VIDEO_H265;
	}

	@Override
	public void run() {
		// One 2 MiB buffer (1 << 21 bytes) is reused for every frame, so anything kept past an
		// iteration must be copied.
		byte[] buf = new byte[1 << 21];
		FileOutputStream raw = null;
		while (mPreviewing) {
			// A negative result ends the loop. Otherwise 0x40000400, for example, is a 1024-byte
			// key frame.
			int r = nativeReadFrame(mFd, buf);
			if (r < 0) {
				break;
			}
			int len = r & ~KEY_FRAME;
			boolean key = (r & KEY_FRAME) != 0;
			mDecoder.onFrame(buf, 0, len, 0);
			if (mRecorder.getIsRunning()) {
				// Frames go to the recorder only while it runs. Arrays.copyOf gives FrameRecorder
				// its own array because the next read overwrites buf.
				mVideoRecorder.put(Arrays.copyOf(buf, len), FRAME_RATE, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
			}
			if (mSaveOrignalData) {
				try {
					// The dump file opens lazily on the first saved frame in append mode, so
					// earlier data is kept. Write failures are logged and the loop goes on.
					raw = raw != null ? raw : new FileOutputStream(new File(System.getProperty("java.io.tmpdir"), "uvccamera_orignal.data"), true);
					raw.write(buf, 0, len);
				} catch (IOException e) {
					Log.e(TAG, "orignal data", e);
				}
			}
		}
		try {
			if (raw != null) {
				raw.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "orignal data", e);
		}
		// The flag is cleared here too, so a read error also leaves the camera reported as not
		// previewing. The stream and decoder stop on this thread after the last frame.
		mPreviewing = false;
		nativeStopStream(mFd);
		mDecoder.stopDecode();
	}

	public native String getProperty();

	private native int nativeOpen(String path);
	private native void nativeClose(int fd);
	private native int[] nativeGetFrameSizes(int fd, int fourcc);
	private native int nativeStartStream(int fd, int fourcc, int width, int height);
	private native int nativeReadFrame(int fd, byte[] data);
	private native void nativeStopStream(int fd);
	private native boolean nativeQueryCtrl(int fd, int id, CtrlParam param);
	private native int nativeCtrl(int fd, int id, boolean set, int value);

	/**
	 * The command goes in the top 8 bits and the argument in the low 24, so command 17 with
	 * argument 5 becomes 0x11000005. The reply is the control value read back right after the
	 * write, and -1 means the control could not be queried. synchronized keeps each write and its
	 * read-back together when several threads send commands.
	 */
	synchronized int custCommand(int cmd, int arg) {
		CtrlParam p = getCtrlParam(CtrlParamItems.CTRL_FENRETRO_CUST_DEV_CONTROL);
		if (p == null) {
			return -1;
		}
		p.setValue(cmd << 24 | (arg & 0xFFFFFF));
		return p.getValue();
	}

	/**
	 * While enabled, the frames, as they come from the device, are appended to
	 * uvccamera_orignal.data in java.io.tmpdir (the app's cache folder on Android).
	 */

	public void setSaveOrignaDataToFileEnable(boolean enable) {
		mSaveOrignalData = enable;
	}

	public boolean isSaveOrignalDataToFileEnable() {
		return mSaveOrignalData;
	}


	public static class CtrlParamItem
	{
		public final String name;
		public final int id;

		CtrlParamItem(String name, int id) {
			this.name = name;
			this.id = id;
		}
	}

	public static class CtrlParamItems {

		public static final int CTRL_BRIGHTNESS = 9963776;
		public static final int CTRL_CONTRAST = 9963777;
		public static final int CTRL_SATURATION = 9963778;
		public static final int CTRL_HUE = 9963779;
		public static final int CTRL_GAMMA_ID = 9963792;
		public static final int CTRL_POWER_LINE_FREQUENCY = 9963800;
		public static final int CTRL_WHITE_BALANCE_TEMP = 9963802;

		public static final int CTRL_SHARPNESS = 9963803;
		public static final int CTRL_FENRETRO_CUST_DEV_CONTROL = 9963803;// 私有的控制协议

		public static final int CTRL_BACKLIGHT_COMPENSATION = 9963804;//背光补偿

		public static final int CTRL_EXPOSURE_AUTO = 10094849;
		public static final int CTRL_EXPOSURE_ABSOLUTE = 10094850;
		public static final int CTRL_EXPOSURE_AUTO_PRIORITY = 10094851;
		public static final int CTRL_PAN_RELATIVE = 10094852;
		public static final int CTRL_TILT_RELATIVE = 10094853;
		public static final int CTRL_PAN_RESET = 10094854;
		public static final int CTRL_TILT_RESET = 10094855;
		public static final int CTRL_PAN_ABSOLUTE = 10094856;
		public static final int CTRL_TILT_ABSOLUTE = 10094857;
		public static final int CTRL_FOCUS_ABSOLUTE = 10094858;
		public static final int CTRL_FOCUS_RELATIVE = 10094859;
		public static final int CTRL_FOCUS_AUTO = 10094860;
		public static final int CTRL_ZOOM_ABSOLUTE = 10094861;
		public static final int CTRL_ZOOM_RELATIVE = 10094862;
		public static final int CTRL_ZOOM_CONTINUOUS = 10094863;
		public static final int CTRL_PRIVACY = 10094864;

		public static final int CTRL_AUTO_EXPOSURE_BIAS = 10094867;
		public static final int CTRL_IRIS_ABSOLUTE = 10094865;
		public static final int CTRL_IRIS_RELATIVE = 10094866;

		public static final int CTRL_AUTO_N_PRESET_WHITE_BALANCE = 10094868;

		/**
		 * The list helpers expose only brightness and contrast. NAMES and IDS must keep the same
		 * order and length, since they are paired by index.
		 */
		private static final String[] NAMES = {"Brightness", "Contrast"};
		private static final int[] IDS = {CTRL_BRIGHTNESS, CTRL_CONTRAST};

		public static ArrayList<CtrlParamItem> getCtrlParams() {

			ArrayList<CtrlParamItem> al = null;
			al = new ArrayList<>();
			for (int i = 0; i < IDS.length; i++) {
				al.add(new CtrlParamItem(NAMES[i], IDS[i]));
			}


			return al;
		}


		public static String[] getCtrlParamNames() {

			// Returns a copy, so callers cannot change the shared names array.
			return NAMES.clone();
		}

		public static int getCtrlParamId(int pos) {

			// pos indexes the same list as getCtrlParams; an out-of-range value throws.
			return IDS[pos];
		}

		public static String getCtrlParamName(int pos) {
			return NAMES[pos];
		}

	}

	public static class CtrlParam {
		/**
		 * Holds one control's limits and last known value. It uses the camera's descriptor as it
		 * stands at each call, not at creation.
		 */
		private final UvcCamera mCamera;
		private String mName;
		private int mId, mType, mMin, mMax, mStep, mDef, mValue;

		public CtrlParam(UvcCamera uvcCamera, int id) {
			mCamera = uvcCamera;
			mId = id;
		}

		public void initValues(String name, int id, int type,
							   int min, int max, int step, int def, int value) {
			mName = name;
			mId = id;
			mType = type;
			mMin = min;
			mMax = max;
			mStep = step;
			mDef = def;
			mValue = value;
		}

		public String getName() {
			return mName;
		}

		public int getId() {
			return mId;
		}


		public int getType() {

			return mType;
		}

		public int getMinimum() {
			return mMin;
		}

		public int getMaximum() {

			return mMax;
		}

		public int getStep() {

			return mStep;
		}

		public int getDefaultValue() {

			return mDef;
		}

		public int getValue() {

			// Each call reads the device again and caches the result in mValue.
			return mValue = mCamera.nativeCtrl(mCamera.mFd, mId, false, 0);
		}

		public void setValue(int value) {
			// The cached value changes only when the native call returns 0, so a failed set leaves
			// it unchanged.
			if (mCamera.nativeCtrl(mCamera.mFd, mId, true, value) == 0) {
				mValue = value;
			}
		}

		@Override
		public String toString() {
			return mName + " = " + mValue + " [" + mMin + ", " + mMax + "]";
		}
	}

	public CtrlParam getCtrlParam(int ctrlId) {

		CtrlParam ctlp = null;
		CtrlParam p = new CtrlParam(this, ctrlId);
		// The parameter is returned only when the native query reports success; otherwise the
		// result is null.
		if (nativeQueryCtrl(mFd, ctrlId, p)) {
			ctlp = p;
		}

		return ctlp;
	}




	public void setBitRateKb(int bitrateKb) {
		// Kilobits become bits per second, so 4000 sends 4,000,000. The native result is
		// discarded.
		nativeCtrl(mFd, V4L2_CID_MPEG_VIDEO_BITRATE, true, bitrateKb * 1000);

	}
}
