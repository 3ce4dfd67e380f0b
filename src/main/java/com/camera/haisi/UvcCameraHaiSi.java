/*
 * Extends UvcCamera for a board-attached capture box. Opening first powers the box and its camera
 * through HaiSiPrjUtils GPIOs, and unplugging the device with the box's vendor and product id
 * closes the camera. Battery, version, recording, memory-card upgrade, OSD text and clock are all
 * command numbers sent through custCommand, whose reply carries the result or -1 when the control
 * is missing. The constructor registers the USB receiver, so onDestory or unregisterBcIntent must
 * be called to release it.
 */
package com.camera.haisi;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.view.SurfaceView;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

public class UvcCameraHaiSi extends UvcCamera {
    private static final String TAG = "UvcCameraHaiSi";
    /**
     * These numbers land in the top byte through custCommand. OSD2 is added to an OSD command to
     * address the second overlay, so CMD_OSD_CHAR + OSD2 is 0x33.
     */
    private static final int CMD_BATTERY = 1, CMD_STOP_REC_BAT = 2, CMD_REC_LED = 3, CMD_VERSION = 4,
            CMD_UPGRADE_CHECK = 5, CMD_UPGRADE_START = 6, CMD_UPGRADE_PROGRESS = 7, CMD_UPGRADE_RESULT = 8,
            CMD_PRE_REC_SEC = 9, CMD_REC_START = 10, CMD_REC_STOP = 11, CMD_REC_STATE = 12, CMD_SLEEP_REC = 13,
            CMD_LIGHT = 14, CMD_DATE = 15, CMD_TIME = 16,
            CMD_OSD_ENABLE = 0x20, CMD_OSD_CHAR_SIZE = 0x21, CMD_OSD_POSITION = 0x22, CMD_OSD_CHAR = 0x23, OSD2 = 0x10;
    private final Context mContext;
    private final HaiSiPrjUtils mPrjUtils;
    private UsbDeviceReceiver mUsbDeviceReceiver;
    private IHaiSiRecordCallback mRecordCallback;
    private IHaiSiGetDataCallback mGetDataCallback;

    public static final int HAISI_UVC_VENDOR_ID = 0x1D6B;
    public static final int HAISI_UVC_PRODUCT_ID = 0x0102;

    public enum UPGRADE_CODE {
        TCARD_NOTEXIST,    //TCARD不存在
        UPGRADE_SUCCESS,   //升级成功
        UPGRADE_FAILED     //升级失败
    }

    public enum STOP_ERROR_CODE {
        NO_ERROR,            //没有错误
        STOP_RECORD_ERROR,   //停止录像时出现错误
        TCARD_FULL,          //TCARD满了
        UNKNOW_ERROR         //未知错误
    }

    public interface IHaiSiTcardUpdradeCallback {
        void onHaiSiNewVersion(boolean newVersion);
        void onIsHaiSiUpgradeSuccess(UPGRADE_CODE code);
        void onTCardUpgradeProgress(int progress);
    }

    public interface IHaiSiRecordCallback {
        void onStartRecording(boolean headRecord);
        void onStopRecording(boolean saveToTcard, STOP_ERROR_CODE code);
        void onSleepAndroidRecording(boolean headRecord);
    }

    public interface IHaiSiGetDataCallback {
        void onGetLightSensitive(int value);
    }

    public enum LED_STATUS {
        VIDEO_RECORDING_NOMAL,
        RECORD_RECORDING_NOMAL,
        NOMAL,
    }

    public UvcCameraHaiSi(Context context) {
        mContext = context;
        mPrjUtils = new HaiSiPrjUtils(context);
        mUsbDeviceReceiver = new UsbDeviceReceiver(new UsbDeviceReceiver.UsbDeviceListener() {
            public void onUsbDeviceAtached(UsbDevice device) {
            }

            public void onUsbDeviceDetached(UsbDevice device) {
                // Only the box's own device closes the camera. Other devices, and all attach
                // events, are ignored.
                if (device.getVendorId() == HAISI_UVC_VENDOR_ID
                        && device.getProductId() == HAISI_UVC_PRODUCT_ID) {
                    close();
                }
            }
        });
        HaiSiPrjUtils.registerReceiver(context, mUsbDeviceReceiver);
    }

    @Override
    public int open(int videoId) {
        // The power and camera lines are raised before the device node is opened.
        mPrjUtils.enableHaisiPower(true);
        mPrjUtils.enableHaiSiCamera(true);
        return super.open(videoId);
    }

    @Override
    public void close() {
        super.close();
    }

    public void onDestory() {
        close();
        unregisterBcIntent();
    }

    public void unregisterBcIntent() {
        // Nulling the field makes a second call do nothing instead of unregistering twice.
        if (mUsbDeviceReceiver != null) {
            HaiSiPrjUtils.unRegisterReceiver(mContext, mUsbDeviceReceiver);
            mUsbDeviceReceiver = null;
        }
    }


    /**
     * 得到电池电量
     * @return 0 -- 100
     */
    public int  getElectricity()
    {


        // Returns -1 when the custom control cannot be queried.
        return custCommand(CMD_BATTERY, 0);
    }


    //打开hasi盒子上的视频录像灯，根据mode参数，确定什么模式
    public void openVideoRecordLed(LED_STATUS mode) {
        // Sends the enum's ordinal, so reordering LED_STATUS changes what the box receives.
        custCommand(CMD_REC_LED, mode.ordinal());
    }


    /**当电池电量小于该值时，海思盒子停止录像
     *
     * @param percent 电量百分比
     */
    public void setStopRecordBatPercent(int percent) {
        custCommand(CMD_STOP_REC_BAT, percent);
    }


    /**
     * 获得海思的UVC版本号
     */
    public String getHaiSiVersion() {
        StringBuilder sb = new StringBuilder();
        // Characters are requested one at a time, with the current length as the index, until a
        // reply of 0 or less. Replies 'V', '1', 0 give "V1", and an immediate -1 gives an empty
        // string.
        for (int c; (c = custCommand(CMD_VERSION, sb.length())) > 0; ) {
            sb.append((char) c);
        }
        return sb.toString();
    }

    /*根据TCARD中升级文件，来判断是否需要升级海思UVC
     */
    public void autoCheckUpgrade(IHaiSiTcardUpdradeCallback callback) {
        upgrade(callback, true);
    }

    public void startTcardUpgrade(IHaiSiTcardUpdradeCallback callback) {
        upgrade(callback, true);
    }

    public void directStartTcardUpgrade(IHaiSiTcardUpdradeCallback callback) {
        upgrade(callback, false);
    }

    private void upgrade(final IHaiSiTcardUpdradeCallback callback, final boolean checkVersion) {
        // Runs on its own thread so the polling does not block the caller, and every callback is
        // invoked on that thread.
        new Thread(() -> {
            // Without checkVersion the upgrade starts without asking the box, and
            // onHaiSiNewVersion is not called.
            boolean newVersion = !checkVersion || custCommand(CMD_UPGRADE_CHECK, 0) == 1;
            if (checkVersion) {
                callback.onHaiSiNewVersion(newVersion);
            }
            if (!newVersion) {
                return;
            }
            // Any reply other than 1 is reported as TCARD_NOTEXIST, including -1 from a missing
            // control.
            if (custCommand(CMD_UPGRADE_START, 0) != 1) {
                callback.onIsHaiSiUpgradeSuccess(UPGRADE_CODE.TCARD_NOTEXIST);
                return;
            }
            // Polls with no pause until the box reports 100 or more, or a negative value, and
            // passes on each reading.
            for (int progress = 0; progress >= 0 && progress < 100; ) {
                progress = custCommand(CMD_UPGRADE_PROGRESS, 0);
                callback.onTCardUpgradeProgress(progress);
            }
            // Only a result of 1 counts as success.
            callback.onIsHaiSiUpgradeSuccess(custCommand(CMD_UPGRADE_RESULT, 0) == 1 ? UPGRADE_CODE.UPGRADE_SUCCESS
                    : UPGRADE_CODE.UPGRADE_FAILED);
        }, TAG).start();
    }

    public boolean isCanAndroidSleepRecord() {
        return isHaiSiRecordingMp4();
    }

    /**
     * @param preRecordeSec 预录时长(s)
     */
    public void setHaiSiPreRecordSec(int preRecordeSec) {
        custCommand(CMD_PRE_REC_SEC, preRecordeSec);

    }

    //主动获取外界数据
    public void getHaiSiData(IHaiSiGetDataCallback callback) {
        mGetDataCallback = callback;
        getHaiSiLightValue();
    }

    /**
     * @param encodeDuration 指定了录像时长多长，比如1分钟的录像
     * @param callback 回调函数
     */
    public boolean startHaiSiRecordMp4(int encodeDuration,
                                       final UvcCameraHaiSi.IHaiSiRecordCallback callback) {
        mRecordCallback = callback;
        // A reply of 1 marks head recording and 0 a plain start. A negative reply counts as
        // failure and skips the callback.
        int headRecord = custCommand(CMD_REC_START, encodeDuration);
        if (headRecord >= 0 && callback != null) {
            callback.onStartRecording(headRecord == 1);
        }
        return headRecord >= 0;
    }



    public void startAndroidSleepRecordMp4() {
        // Local preview stops before the box is told to record during sleep. The descriptor stays
        // open, so resumeFromAndroidSleepRecord can restart preview with the same size.
        stopPreview();
        int headRecord = custCommand(CMD_SLEEP_REC, 1);
        if (headRecord >= 0 && mRecordCallback != null) {
            mRecordCallback.onSleepAndroidRecording(headRecord == 1);
        }
    }

    public void resumeFromAndroidSleepRecord(SurfaceView surface) {
        custCommand(CMD_SLEEP_REC, 0);
        startPreview(surface);
    }

    public void stopHaiSiRecordMp4() {
        int code = custCommand(CMD_REC_STOP, 0);
        // Replies 0, 1 and 2 map to the first three codes in declaration order; anything else,
        // including -1, becomes UNKNOW_ERROR. Only NO_ERROR reports the recording as saved.
        STOP_ERROR_CODE stopCode = code >= 0 && code < 3 ? STOP_ERROR_CODE.values()[code] : STOP_ERROR_CODE.UNKNOW_ERROR;
        if (mRecordCallback != null) {
            mRecordCallback.onStopRecording(stopCode == STOP_ERROR_CODE.NO_ERROR, stopCode);
        }
    }

    public boolean isHaiSiRecordingMp4() {
        return custCommand(CMD_REC_STATE, 0) == 1;
    }

    public void setHaiSiOsdEnable(Boolean enable) {
        custCommand(CMD_OSD_ENABLE, enable ? 1 : 0);
    }

    public void setHaiSiOsd2Enable(Boolean enable) {
        custCommand(CMD_OSD_ENABLE + OSD2, enable ? 1 : 0);
    }

    public void setHaiSiOsdCharSize(int osd_char) {
        custCommand(CMD_OSD_CHAR_SIZE, osd_char);
    }

    public void setHaiSiOsd2CharSize(int osd_char) {
        custCommand(CMD_OSD_CHAR_SIZE + OSD2, osd_char);
    }

    public void getHaiSiLightValue(){
        if (mGetDataCallback != null) {
            // Does nothing until getHaiSiData has set a callback, and the reading is passed on
            // synchronously.
            mGetDataCallback.onGetLightSensitive(custCommand(CMD_LIGHT, 0));
        }
    }

    private void setOsdPosition(int cmd, int x, int y) throws Exception {
        // x goes in bits 12-23 and y in bits 0-11, each cut to 12 bits, so (10, 20) sends 40980.
        // Any non-zero reply throws.
        if (custCommand(cmd, (x & 0xFFF) << 12 | (y & 0xFFF)) != 0) {
            throw new Exception("OSD position refused: " + x + "," + y);
        }
    }

    private void setOsdString(int cmd, String osdstr) {
        // Each UTF-8 byte is sent unsigned as its own command, then 0 ends the string; a character
        // outside ASCII takes several commands.
        for (byte b : osdstr.getBytes(StandardCharsets.UTF_8)) {
            custCommand(cmd, b & 0xFF);
        }
        custCommand(cmd, 0);
    }

    public void setHaiSiOsdPosition(int x, int y) throws Exception {
        setOsdPosition(CMD_OSD_POSITION, x, y);
    }

    public void setHaiSiOsd2Position(int x, int y) throws Exception {
        setOsdPosition(CMD_OSD_POSITION + OSD2, x, y);
    }

    public void setHaiSiOsdString(String osdstr) {
        setOsdString(CMD_OSD_CHAR, osdstr);
    }

    public void setHaiSiOsd2String(String osdstr) {
        setOsdString(CMD_OSD_CHAR + OSD2, osdstr);
    }

    /**给海思设置时间。
     */
    public void setHaiSiTime(long timemillis) {
        // Date and time go as six-digit numbers in the default time zone, parsed to int, so
        // leading zeros vanish: 00:05:01 is sent as 501.
        custCommand(CMD_DATE, Integer.parseInt(new SimpleDateFormat("yyMMdd").format(timemillis)));
        custCommand(CMD_TIME, Integer.parseInt(new SimpleDateFormat("HHmmss").format(timemillis)));
    }
}
