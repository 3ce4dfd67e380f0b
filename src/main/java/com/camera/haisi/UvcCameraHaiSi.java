package com.camera.haisi;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Overrides open and close of UvcCamera and adds recording, OSD, battery and T-card upgrade calls
 * for the box.
 */
public class UvcCameraHaiSi extends UvcCamera {
    private static final String TAG = "UvcCameraHaiSi";

    /**
     * Pass this pair to HaiSiPrjUtils.getUsbDevice(vid, pid) to look up the box on the USB bus.
     */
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

    /**
     * Upgrade results come back as UPGRADE_CODE, and progress comes back as an int through
     * onTCardUpgradeProgress.
     */
    public interface IHaiSiTcardUpdradeCallback {
        void onHaiSiNewVersion(boolean newVersion);
        void onIsHaiSiUpgradeSuccess(UPGRADE_CODE code);
        void onTCardUpgradeProgress(int progress);
    }

    /**
     * The stop callback reports whether the file went to the T-card, with STOP_ERROR_CODE giving
     * the reason.
     */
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

    /**
     * Needs a Context at construction.
     */
    public UvcCameraHaiSi(Context context) {

    }

    @Override
    public int open(int videoId) {
        return 0;
    }

    @Override
    public void close() {
    }

    public void onDestory() {

    }

    public void unregisterBcIntent() {
    }


    /**
     * 得到电池电量
     * @return 0 -- 100
     */
    public int  getElectricity()
    {


        return 0;
    }


    //打开hasi盒子上的视频录像灯，根据mode参数，确定什么模式
    public void openVideoRecordLed(LED_STATUS mode) {

    }


    /**当电池电量小于该值时，海思盒子停止录像
     *
     * @param percent 电量百分比
     */
    public void setStopRecordBatPercent(int percent) {

    }


    /**
     * 获得海思的UVC版本号
     */
    public String getHaiSiVersion() {


        return "";
    }

    /*根据TCARD中升级文件，来判断是否需要升级海思UVC
     */
    public void autoCheckUpgrade(IHaiSiTcardUpdradeCallback callback) {

    }

    public void startTcardUpgrade(IHaiSiTcardUpdradeCallback callback) {

    }

    public void directStartTcardUpgrade(IHaiSiTcardUpdradeCallback callback) {

    }

    public boolean isCanAndroidSleepRecord() {
        boolean bp = false;


        return bp;
    }

    /**
     * @param preRecordeSec 预录时长(s)
     */
    public void setHaiSiPreRecordSec(int preRecordeSec) {


    }

    //主动获取外界数据
    public void getHaiSiData(IHaiSiGetDataCallback callback) {

    }

    /**
     * @param encodeDuration 指定了录像时长多长，比如1分钟的录像
     * @param callback 回调函数
     */
    public boolean startHaiSiRecordMp4(int encodeDuration,
                                       final UvcCameraHaiSi.IHaiSiRecordCallback callback) {

        return false;
    }



    public void startAndroidSleepRecordMp4() {

    }

    public void resumeFromAndroidSleepRecord(SurfaceView surface) {

    }

    public void stopHaiSiRecordMp4() {

    }

    public boolean isHaiSiRecordingMp4() {
        boolean bp = false;


        return bp;
    }

    public void setHaiSiOsdEnable(Boolean enable) {

    }

    public void setHaiSiOsd2Enable(Boolean enable) {

    }

    public void setHaiSiOsdCharSize(int osd_char) {

    }

    public void setHaiSiOsd2CharSize(int osd_char) {

    }

    public void getHaiSiLightValue(){

    }

    /**
     * Declares a checked Exception, so callers must catch it or declare it.
     */
    public void setHaiSiOsdPosition(int x, int y) throws Exception {

    }

    /**
     * Same contract as setHaiSiOsdPosition, for the second OSD line.
     */
    public void setHaiSiOsd2Position(int x, int y) throws Exception {

    }

    public void setHaiSiOsdString(String osdstr) {

    }

    public void setHaiSiOsd2String(String osdstr) {

    }

    /**给海思设置时间。
     */
    public void setHaiSiTime(long timemillis) {

    }
}
