/*
 * Drives board hardware lines through sysfs GPIO value files and queries the Android USB service.
 * Each enable and is pair writes or reads one GPIO through setGPIO and getGpio, which build the
 * path with gpioFile and serialize file access on mLock. getUsbRoad and usbSwitch treat GPIO 173,
 * 164 and 170 as a three-bit route selector. The other helpers find attached USB devices by vendor
 * and product id, register a UsbDeviceReceiver, delete directory trees and format bytes as hex.
 */
package com.camera.haisi;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.fenretro.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class HaiSiPrjUtils {
	private static final String TAG = "HaiSiPrjUtils";
	private static final int GPIO_OTG = 171, GPIO_HAISI_DOWNLOAD = 172, GPIO_HAISI_CAMERA = 165,
			GPIO_LASER = 166, GPIO_HAND_LIGHT = 167, GPIO_HAISI_POWER = 168, GPIO_SDCARD = 169;
	/**
	 * Guards every sysfs read and write, so calls from different threads never touch a value file
	 * at the same time.
	 */
	private Object mLock = new Object();
	private final Context mContext;

	public HaiSiPrjUtils(Context context) {
		mContext = context;
	}

	public enum USB_ROAD {
		MIC5PIN_PLAT,//四个值表示如何连接OTG，5pin麦克风，转接线，microUSB，接平板默认可以外接U盘等其他USB设备
		HAISI_PLAT, //接海思平板，不接转接线和第三方USB设备直接用
		MIC5PIN_HAISI,//接海思的蓝牙拔出来的那个线的麦克风
		PIN13_PLAT//接平板，需要蓝牙支持OTG功能的
	}

	public USB_ROAD getUsbRoad() {
		// A pin that cannot be read comes back as 0 from getGpio, so a failed read counts as a low
		// level here.
		int gpio173 = getGpio(173);
		int gpio164 = getGpio(164);
		int gpio170 = getGpio(170);
		USB_ROAD road = USB_ROAD.MIC5PIN_PLAT;
		// the levels of GPIO 173, 164 and 170 together select the USB route
		String levels = new StringBuilder().append(gpio173).append(gpio164).append(gpio170).toString();
		// Only the four listed patterns select a route. For example, 173=1, 164=0 and 170=0 give
		// "100" and HAISI_PLAT. Any other mix, such as "011" or a pin reading 2, keeps the
		// MIC5PIN_PLAT default.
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
		// This is the inverse of getUsbRoad: MIC5PIN_PLAT falls to the default and writes all
		// three pins low.
		String levels = "000";
		switch (usb_switch) {
			case PIN13_PLAT:
				levels = "001";
				break;
			case MIC5PIN_HAISI:
				levels = "010";
				break;
			case HAISI_PLAT:
				levels = "100";
				break;
			default:
				break;
		}
		setGPIO(173, levels.charAt(0) - '0');
		setGPIO(164, levels.charAt(1) - '0');
		setGPIO(170, levels.charAt(2) - '0');
	}

	public void enableOTG(boolean enable) {
		setGPIO(GPIO_OTG, enable ? 1 : 0);
	}

	//是否在UVC升级中
	public boolean isInHaiSiDownload() {
		return getGpio(GPIO_HAISI_DOWNLOAD) == 1;
	}

	public void enableHaiSiDownload(boolean enable) {
		setGPIO(GPIO_HAISI_DOWNLOAD, enable ? 1 : 0);
	}

	public void enableHaiSiCamera(boolean enable) {
		setGPIO(GPIO_HAISI_CAMERA, enable ? 1 : 0);
	}

	public boolean isEnableHaiSiCamera() {
		return getGpio(GPIO_HAISI_CAMERA) == 1;
	}

	private static File gpioFile(int IoNum) {
		// The root can be overridden with the haisi.gpio.root system property; pin 171 under the
		// default root gives /sys/class/gpio/gpio171/value.
		return new File(System.getProperty("haisi.gpio.root", "/sys/class/gpio"), "gpio" + IoNum + "/value");
	}

	private void setGPIO(int IoNum, int level) {
		synchronized (mLock) {
			try {
				// The level is written as decimal text, so 1 becomes the single character "1".
				// Write errors are only logged and the caller is not told.
				Files.write(gpioFile(IoNum).toPath(), String.valueOf(level).getBytes());
			} catch (IOException e) {
				Log.e(TAG, "setGPIO " + IoNum, e);
			}
		}
	}

	private int getGpio(int IoNum) {
		int gpioRet = 0;
		synchronized (mLock) {
			try {
				// The file holds text such as "1\n", and trim strips the newline before parsing. A
				// missing file or non-numeric text is logged and leaves the result at 0.
				gpioRet = Integer.parseInt(new String(Files.readAllBytes(gpioFile(IoNum).toPath())).trim());
			} catch (Exception e) {
				Log.e(TAG, "getGpio " + IoNum, e);
			}
		}
		return gpioRet;
	}

	public static void registerReceiver(Context context, UsbDeviceReceiver usbDeviceReceiver) {
		usbDeviceReceiver.registerReceiver(context);
	}

	public static void unRegisterReceiver(Context context, UsbDeviceReceiver usbDeviceReceiver) {
		usbDeviceReceiver.unRegisterReceiver(context);
	}

	public boolean isHaiSiCameraOK() {
		return getUsbDevice(UvcCameraHaiSi.HAISI_UVC_VENDOR_ID, UvcCameraHaiSi.HAISI_UVC_PRODUCT_ID) != null;
	}

	public UsbDevice getUsbDevice(int vid, int pid) {

		UsbDevice usbDevices = null;
		// Every attached device is checked without breaking, so if several match, the last one in
		// the map's iteration wins; null means none matched.
		for (UsbDevice d : mContext.getSystemService(UsbManager.class).getDeviceList().values()) {
			if (d.getVendorId() == vid && d.getProductId() == pid) {
				usbDevices = d;
			}
		}
		return usbDevices;
	}

	public int getUsbDeviceCount() {
		return mContext.getSystemService(UsbManager.class).getDeviceList().size();
	}

	public void enableLaser(boolean enable) {
		setGPIO(GPIO_LASER, enable ? 1 : 0);
	}

	public boolean isLaserOn() {
		return getGpio(GPIO_LASER) == 1;
	}

	public void enableHandLight(boolean enable) {
		setGPIO(GPIO_HAND_LIGHT, enable ? 1 : 0);
	}

	public boolean isHandLightOn() {
		return getGpio(GPIO_HAND_LIGHT) == 1;
	}

	public void enableHaisiPower(boolean enable) {
		setGPIO(GPIO_HAISI_POWER, enable ? 1 : 0);
	}

	public boolean isHaisiPowerOn() {
		return getGpio(GPIO_HAISI_POWER) == 1;
	}

	public boolean isSdCardOnAndroid() {
		return getGpio(GPIO_SDCARD) == 1;
	}

	public void switchSdCardToAndroid(boolean enable) {
		setGPIO(GPIO_SDCARD, enable ? 1 : 0);
	}

	public void deleteFile(String fileDir) {
		// Depth-first: children go before the directory itself, because File.delete fails on a
		// non-empty directory. A missing path yields null from listFiles and a false delete, both
		// ignored.
		File[] children = new File(fileDir).listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child.getPath());
			}
		}
		new File(fileDir).delete();
	}

	public static String byteBufferToHexString(byte[] buffer, int len) {
		StringBuilder sb = new StringBuilder();
		// len must not exceed buffer.length. Each byte adds two upper-case hex digits, so {0x0A,
		// -1} gives "0AFF".
		for (int i = 0; i < len; i++) {
			sb.append(byteToHexString(buffer[i]));
		}
		return sb.toString();
	}

	public static String byteToHexString(byte b) {
		// Masking with 0xFF makes the byte unsigned first, so -1 prints as FF rather than a
		// sign-extended value.
		return String.format("%02X", b & 0xFF);
	}

	public static String byteBufferToHexString(byte[] buffer) {
		return byteBufferToHexString(buffer, buffer.length);
	}
}
