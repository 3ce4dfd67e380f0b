package com.camera.haisi;

import android.util.Size;
import android.view.SurfaceView;

import com.fenretro.video.Mp4RecordCallback;
import com.fenretro.video.Mp4RecorderWithPreRec;

import java.util.ArrayList;

/**
 * Implements Runnable, so an instance can be passed to a Thread, which calls run().
 */
public class UvcCamera implements Runnable {

	/**
	 * These are local format codes 0 to 3, not V4L2 fourcc values. getPixFmt and setPixFmt use
	 * these same codes.
	 */
	public static final int V4L2_PIX_FMT_YUYV  = 0;
	public static final int V4L2_PIX_FMT_MJPEG = 1;
	public static final int V4L2_PIX_FMT_H264 = 2;
	public static final int V4L2_PIX_FMT_H265 = 3;

	public int getPixFmt() {
		int fmt = 0;

		return fmt;
	}

	public void setPixFmt(int pixFmt) {

	}

	public interface IFrameCallback {
	}

	public class SupportFmtSize
	{
	}

	public void setFrameCallback(IFrameCallback mFrameCallback) {

	}

	public IFrameCallback getFrameCallback() {

		IFrameCallback mFrameCallback = null;

		return mFrameCallback;

	}

	public void IRCutLightThreshold(int IRCutLightLowThreshold, int IRCutLightHighThreshold)
	{

	}

	public int open(int videoId) {
		int result = 0;

		return result;
	}

	public boolean isOpen() {
		boolean bp = false;


		return bp;
	}



	public boolean setParameterSize(int width, int height) {
		boolean bp = false;


		return bp;
	}

	public boolean setParameterSize(String with_height) {
		boolean bp = false;


		return bp;
	}


	public ArrayList<Size> getH265SupportFmtSize() {
		ArrayList<Size> al = null;

		return al;
	}

	/**
	 * Return type is an array of strings for display, next to the ArrayList<Size> form above.
	 */
	public String[] getH265SupportFmtSizeString() {
		String[] as = null;


		return as;
	}


	public Size getParameterSize() {

		Size sz = null;

		return sz;
	}

	/**
	 * -1 is the value when no size index is set.
	 */
	public int getParameterSizeIndex() {

		int index = -1;

		return index;
	}

	/**
	 * A new instance means automatic mode, with both the IR-cut and the LED flags off.
	 */
	public static class IrcutLedStatus {
		public boolean isAuto = true;    //是否自动模式
		public boolean isIrcutOn = false;    //如果isAuto = false，那么自行设定两个值
		public boolean isLedOn = false;
		@Override
		public String toString() {

			String str = "";
			return str;
		}
	}

	public void setIrcutLedStatus(IrcutLedStatus ils) {

	}

	public void setIrcutLedThreshold(int LowThreshold, int HighThreshold) {

	}

	public void setSurfaceView( final SurfaceView imageSurface) {

	}

	public boolean startPreview(final SurfaceView inPreviewSurfaceView) {
		boolean bp =false;


		return bp;
	}

	public boolean startPreview(int changeW, int changeH,//如果不需要修改分辨率，两个都传0就可以了。
								final SurfaceView inPreviewSurfaceView) {
		boolean bp =false;

		return bp;
	}



	public boolean reOpenAndStartPreview() {
		boolean bp =false;

		return bp;
	}

	public boolean reOpenAndStartPreviewNoClose(final SurfaceView inPreviewSurfaceView) {
		boolean bp =false;

		return bp;
	}



	public boolean isPreviewing() {

		boolean bp =false;

		return bp;

	}

	public void setMp4RecEncodeFrame(boolean enable)
	{

	}

	public boolean isMp4RecEncodeFrame()
	{
		boolean bp = false;

		return bp;
	}

	public boolean takePicture(String path_filename, VideoDecoder.PictureCallback cb) {
		boolean bp = false;
		return bp;
	}

	public void setPreviewEncodeFrame(boolean enable)
	{

	}

	public boolean isPreviewEncodeFrame()
	{
		boolean bp = false;

		return bp;
	}

	/**
	 * preRecSec is the length of pre-recording, in seconds.
	 */
	public boolean startPreRecorderMp4(final int preRecSec, final Mp4RecorderWithPreRec.PreviewEncodeFrameCallback pe) {
		boolean bp = false;



		return bp;
	}

	/**
	 * Overload without a PreviewEncodeFrameCallback.
	 */
	public boolean startPreRecorderMp4(int preRecSec) {
		boolean bp = false;


		return bp;
	}

	public boolean startRecorderMp4(final String path_filename, final Mp4RecordCallback cb) {
		boolean bp = false;



		return bp;
	}


	public void exitRecorderMp4() {

	}

	public void stopRecorderMp4() {

	}

	public boolean isRecordingMp4() {
		boolean bp = false;

		return bp;
	}

	public boolean isPreRecordingMp4() {
		boolean bp = false;

		return bp;
	}

	public void stopPreview() {

	}

	public void close() {
	}

	public static String getSDKVersion() {
		String sv = "";

		return sv;
	}



	@Override
	public void run() {

	}

	/**
	 * Native method. Its library must be loaded before the first call, or the JVM throws
	 * UnsatisfiedLinkError.
	 */
	public native String getProperty();


	public void setSaveOrignaDataToFileEnable(boolean enable) {

	}

	public boolean isSaveOrignalDataToFileEnable() {
		boolean bp = false;


		return bp;
	}


	public static class CtrlParamItem
	{
	}

	/**
	 * Ids follow the Linux V4L2 control numbering. The user-class block starts at 0x980900 =
	 * 9963776 for brightness and counts up, so contrast is +1 and saturation is +2.
	 */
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

		/**
		 * Camera-class ids start at 0x9A0901 = 10094849 for auto exposure and count up to
		 * 10094868.
		 */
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

		public static ArrayList<CtrlParamItem> getCtrlParams() {

			ArrayList<CtrlParamItem> al = null;



			return al;
		}


		public static String[] getCtrlParamNames() {

			String[] ss = null;


			return ss;
		}

		public static int getCtrlParamId(int pos) {

			int id = 0;


			return id;
		}

		public static String getCtrlParamName(int pos) {
			String name = "";

			return name;
		}

	}

	/**
	 * Holds one control's description: id, type, range, step, default and current value.
	 */
	public static class CtrlParam {
		public CtrlParam(UvcCamera uvcCamera, int id) {

		}

		/**
		 * Argument order is name, id, type, min, max, step, def, value. Because these are all ints
		 * after name, swapping two of them still compiles.
		 */
		public void initValues(String name, int id, int type,
							   int min, int max, int step, int def, int value) {
		}

		public String getName() {
			return "";
		}

		public int getId() {
			int id = 0;

			return id;
		}


		public int getType() {

			int type = 0;


			return type;
		}

		public int getMinimum() {
			int mnin = 0;

			return mnin;
		}

		public int getMaximum() {

			int max = 0;


			return max;
		}

		public int getStep() {

			int step = 0;

			return step;
		}

		public int getDefaultValue() {

			int def = 0;


			return def;
		}

		public int getValue() {

			int value = 0;

			return value;
		}

		public void setValue(int value) {

		}

		@Override
		public String toString() {
			return "";
		}
	}

	/**
	 * ctrlId is one of the CTRL_* values in CtrlParamItems.
	 */
	public CtrlParam getCtrlParam(int ctrlId) {

		CtrlParam ctlp = null;


		return ctlp;
	}




	public void setBitRateKb(int bitrate_Kkb) {


	}
}
