/*
 * Receives USB attach and detach broadcasts and forwards the UsbDevice to a UsbDeviceListener.
 * registerReceiver subscribes this instance to both actions on a Context, and unRegisterReceiver
 * must later be called on the same Context to stop delivery.
 */
package com.camera.haisi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class UsbDeviceReceiver extends BroadcastReceiver {
	private UsbDeviceListener mUsbDeviceListener;

	public UsbDeviceReceiver(UsbDeviceListener usbDeviceListener) {
		mUsbDeviceListener = usbDeviceListener;
	}

	public UsbDeviceReceiver() {

	}

	public void setUsbDeviceListener(UsbDeviceListener usbDeviceListener) {
		mUsbDeviceListener = usbDeviceListener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that arrive while no listener is set are dropped, and actions other than
		// attach and detach are ignored.
		UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		if (mUsbDeviceListener == null) {
			return;
		}
		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
			mUsbDeviceListener.onUsbDeviceAtached(device);
		} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
			mUsbDeviceListener.onUsbDeviceDetached(device);
		}
	}

	public void registerReceiver(Context context) {
		IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// Both actions share one filter, so a single registration covers plug and unplug.
		context.registerReceiver(this, filter);
	}

	public void unRegisterReceiver(Context context) {
		// Android throws IllegalArgumentException if this receiver is not currently registered on
		// that context.
		context.unregisterReceiver(this);
	}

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
