package com.camera.haisi;

import android.content.Context;
import android.hardware.usb.UsbDevice;

/**
 * Board-level helpers for this device: USB route, GPIO levels, laser, hand light, box power, SD
 * card switching and hex formatting.
 */
public class HaiSiPrjUtils {
	private Object mLock = new Object();

	/**
	 * Order of the constants is not used here; routes are picked by name in getUsbRoad.
	 */
	public enum USB_ROAD {
		MIC5PIN_PLAT,//四个值表示如何连接OTG，5pin麦克风，转接线，microUSB，接平板默认可以外接U盘等其他USB设备
		HAISI_PLAT, //接海思平板，不接转接线和第三方USB设备直接用
		MIC5PIN_HAISI,//接海思的蓝牙拔出来的那个线的麦克风
		PIN13_PLAT//接平板，需要蓝牙支持OTG功能的
	}

	public USB_ROAD getUsbRoad() {
		int gpio173 = getGpio(173);
		int gpio164 = getGpio(164);
		int gpio170 = getGpio(170);
		USB_ROAD road = USB_ROAD.MIC5PIN_PLAT;
		// the levels of GPIO 173, 164 and 170 together select the USB route
		String levels = new StringBuilder().append(gpio173).append(gpio164).append(gpio170).toString();
		// The string is built in the order GPIO 173, 164, 170. For example, levels 0, 1, 0 give
		// "010" and select MIC5PIN_HAISI. Only one high pin at most is mapped. Any other
		// combination, such as "011" or "111", falls to default and keeps MIC5PIN_PLAT.
		switch (levels) {
			case "000":
				road = USB_ROAD.MIC5PIN_PLAT;
				break;
			case "001":
				road = USB_ROAD.PIN13_PLAT;
				break;
			case "010":
				road = USB_ROAD.MIC5PIN_HAISI;
				break;
			case "100":
				road = USB_ROAD.HAISI_PLAT;
				break;
			default:
				break;
		}
		return road;
	}

	public void usbSwitch(USB_ROAD usb_switch) {
		switch (usb_switch) {
			default:
				break;
		}
	}

	public void enableOTG(boolean enable) {

	}

	//是否在UVC升级中
	public boolean isInHaiSiDownload() {
		return false;
	}

	public void enableHaiSiDownload(boolean enable) {

	}

	public void enableHaiSiCamera(boolean enable) {

	}

	public boolean isEnableHaiSiCamera() {
		return false;
	}

	private void setGPIO(int IoNum, int isEnable) {

	}

	private int getGpio(int IoNum) {
		int gpioRet = 0;

		return gpioRet;
	}

	public static void registerReceiver(Context context, UsbDeviceReceiver usbDeviceReceiver) {

	}

	public static void unRegisterReceiver(Context context, UsbDeviceReceiver usbDeviceReceiver) {

	}

	public boolean isHaiSiCameraOK() {
		boolean bp = false;


		return bp;
	}

	public UsbDevice getUsbDevice(int vid, int pid) {

		UsbDevice usbDevices = null;

		return usbDevices;
	}

	public int getUsbDeviceCount() {
		int count = 0;


		return count;
	}

	public void enableLaser(boolean enable) {

	}

	public boolean isLaserOn() {
		return false;
	}

	public void enableHandLight(boolean enable) {

	}

	public boolean isHandLightOn() {
		return false;
	}

	public void enableHaisiPower(boolean enable) {

	}

	public boolean isHaisiPowerOn() {
		return false;
	}

	public boolean isSdCardOnAndroid() {
		return false;
	}

	public void switchSdCardToAndroid(boolean enable) {

	}

	public void deleteFile(String fileDir) {

	}

	public static String byteBufferToHexString(byte[] buffer, int len) {
		return "";
	}

	public static String byteToHexString(byte b) {
		return "";
	}

	public static String byteBufferToHexString(byte[] buffer) {
		return "";
	}
}
