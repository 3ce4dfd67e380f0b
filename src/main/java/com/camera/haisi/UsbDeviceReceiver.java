package com.camera.haisi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

/**
 * Must be registered with a Context to get broadcasts, either through its own registerReceiver or
 * the static HaiSiPrjUtils one.
 */
public class UsbDeviceReceiver extends BroadcastReceiver {
	public UsbDeviceReceiver(UsbDeviceListener usbDeviceListener) {

	}

	/**
	 * The listener can also be supplied later through setUsbDeviceListener.
	 */
	public UsbDeviceReceiver() {

	}

	public void setUsbDeviceListener(UsbDeviceListener usbDeviceListener) {

	}

	@Override
	public void onReceive(Context context, Intent intent) {

	}

	public void registerReceiver(Context context) {

	}

	public void unRegisterReceiver(Context context) {

	}

	/**
	 * Both callbacks get the UsbDevice that was attached or removed.
	 */
	public interface UsbDeviceListener {
		/**
		 * 有usb设备插入
		 * @param device
		 */
		public void onUsbDeviceAtached(UsbDevice device);

		/**
		 * 有usb设备拔出
		 * @param device
		 */
		public void onUsbDeviceDetached(UsbDevice device);
	}
}
