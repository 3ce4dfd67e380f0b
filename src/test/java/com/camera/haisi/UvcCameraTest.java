/*
 * Robolectric tests drive a camera library through its GPIO and USB helper, UvcCamera size and
 * control settings, preview with pictures and recording, the pre-record muxer, a time-limited
 * CamMp4Recoder and the UvcCameraHaiSi commands. Dynamic proxies and lambdas append "method
 * lastArgument" strings to events, and the tests assert on that list's order. A proxy IRecorder
 * stores the callback the muxer registers, so put() can push encoded buffers through it, and
 * buffer is the value every IRecorder call returns. Broadcasts run only when the main looper is
 * idled by hand, while camera work is waited for with real sleeps.
 */
package com.camera.haisi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.hardware.usb.*;
import android.media.*;
import android.os.Looper;
import android.view.SurfaceView;

import com.fenretro.video.*;
import com.fenretro.video.recorder.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.*;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class UvcCameraTest {
	/**
	 * A fresh folder is created for each test and deleted afterwards; it serves as the GPIO root
	 * and as the output directory.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();
	private final UvcCamera cam = new UvcCamera();
	/**
	 * Synchronized because the tests sleep while picture and recorder callbacks append from other
	 * threads.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Set only when a proxy IRecorder receives setCallback; put() and muxesATrackPerRecorder
	 * invoke it directly.
	 */
	private IRecorderCallback callback;
	/**
	 * Any call on a proxy IRecorder returns this, so the muxer reads the bytes of the frame that
	 * put() wrapped most recently.
	 */
	private ByteBuffer buffer;

	@After
	public void close() {
		// Runs even when a test fails, including tests that never open cam.
		cam.close();
	}

	private String read(String name) throws IOException {
		// ISO-8859-1 maps each byte to one char, so binary JPEG or MP4 content can be compared
		// with string prefixes.
		return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), "ISO-8859-1");
	}

	private void send(String action, int vid) {
		context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, new UsbDevice.Builder("usb", vid,
				UvcCameraHaiSi.HAISI_UVC_PRODUCT_ID, 0, 0, 0, "", "", "1", new UsbConfiguration[0], "", false, false, false, false, false).build(new IUsbSerialReader.Default())));
		// Registered receivers run only when the looper is idled, so this makes delivery happen
		// before the test continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// callbacks log "name lastArgument"; IRecorders are fed by put()
	private <T> T proxy(Class<T> type) {
		// IRecorder proxies only capture the callback; every other interface logs its call and
		// returns null.
		return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{type}, (p, method, args) -> {
			if (type == IRecorder.class) {
				callback = method.getName().equals("setCallback") ? (IRecorderCallback) args[0] : callback;
				return buffer;
			}
			// For example, onRecording(1) logs "onRecording 1", and a no-argument method logs its
			// name plus a trailing space, such as "onStart ".
			events.add(method.getName() + " " + (args == null ? "" : args[args.length - 1]));
			return null;
		}));
	}

	// "K3": a key frame at 1.5 s
	private void put(IRecorder recorder, String data) {
		buffer = ByteBuffer.wrap(data.getBytes());
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		// "K3" gives offset 0, size 2, time 3 × 500000 = 1500000 µs and the key-frame flag; "P1"
		// gives 500000 µs and no flag.
		info.set(0, 2, (data.charAt(1) - '0') * 500000L, data.charAt(0) == 'K' ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
		callback.onOutputBufferAvailable(recorder, 0, info);
	}

	@Test
	public void boardHexFilesGpioAndUsb() throws Exception {
		com.fenretro.Log.d("Cam", "hello");
		assertEquals(1, org.robolectric.shadows.ShadowLog.getLogsForTag("UCM-Cam").size());
		// Each byte becomes two uppercase digits: 0 → 00, -1 → FF, 127 → 7F.
		assertEquals("00FF7F", HaiSiPrjUtils.byteBufferToHexString(new byte[]{0, -1, 127}));
		HaiSiPrjUtils utils = new HaiSiPrjUtils(context);
		// Creates gpio100 to gpio199, so every pin the helper touches has a directory under the
		// redirected root.
		for (int n = 100; n < 200; n++) {
			tmp.newFolder("gpio" + n);
		}
		// Redirects the helper's GPIO paths into the temp folder; it is cleared again below so
		// other tests see the default.
		System.setProperty("haisi.gpio.root", tmp.getRoot().getPath());
		for (HaiSiPrjUtils.USB_ROAD road : HaiSiPrjUtils.USB_ROAD.values()) {
			utils.usbSwitch(road);
			assertEquals(road, utils.getUsbRoad());
		}
		Files.write(new File(tmp.getRoot(), "gpio164/value").toPath(), "1".getBytes());
		utils.enableLaser(true);
		// The road left by the final loop pass must survive enableLaser.
		assertTrue(utils.getUsbRoad() == HaiSiPrjUtils.USB_ROAD.MIC5PIN_PLAT && utils.isLaserOn());
		System.clearProperty("haisi.gpio.root");
		utils.deleteFile(tmp.getRoot().getPath());
		// deleteFile removes the whole temp root, not just its contents.
		assertFalse(tmp.getRoot().exists() || utils.isHaiSiCameraOK());
		UsbDeviceReceiver receiver = new UsbDeviceReceiver(proxy(UsbDeviceReceiver.UsbDeviceListener.class));
		HaiSiPrjUtils.registerReceiver(context, receiver);
		send(UsbManager.ACTION_USB_DEVICE_ATTACHED, 7);
		// Not a USB action, so the listener must log nothing for it.
		send(Intent.ACTION_BATTERY_LOW, 7);
		send(UsbManager.ACTION_USB_DEVICE_DETACHED, 7);
		HaiSiPrjUtils.unRegisterReceiver(context, receiver);
		// Sent after unregistering, so only the attach and detach above are logged.
		send(UsbManager.ACTION_USB_DEVICE_ATTACHED, 7);
		assertTrue(events.size() == 2 && events.get(0).startsWith("onUsbDeviceAtached") && events.get(1).startsWith("onUsbDeviceDetached"));
	}

	@Test
	public void deviceSizesAndControls() {
		// Index 5 has no device and returns a negative value, while index 0 returns 0.
		assertTrue(cam.open(5) < 0 && cam.open(0) == 0);
		assertEquals("HaiSi Camera 1920x1080,1280x720,640x480,16x16 -1", cam.getProperty() + " "
				+ String.join(",", cam.getH265SupportFmtSizeString()) + " " + cam.getParameterSizeIndex());
		// 800x600 is not among the sizes, so it is rejected; "1280x720" is the second entry,
		// giving index 1.
		assertTrue(!cam.setParameterSize(800, 600) && cam.setParameterSize("1280x720") && cam.getParameterSizeIndex() == 1);
		UvcCamera.CtrlParam brightness = cam.getCtrlParam(UvcCamera.CtrlParamItems.getCtrlParamId(0));
		brightness.setValue(10);
		// Outside [-64, 64], so the expected value stays 10 instead of being clamped.
		brightness.setValue(100);
		// Given in kb and read back in bits: 2000 → 2000000.
		cam.setBitRateKb(2000);
		assertEquals("Brightness = 10 [-64, 64] 10 2000000", brightness + " " + brightness.getValue() + " " + cam.getCtrlParam(0x9909CF).getValue());
	}

	@Test
	public void previewPicturesRawDataAndRecording() throws Exception {
		File raw = new File(System.getProperty("java.io.tmpdir"), "uvccamera_orignal.data");
		// Deleted first so the length checked at the end counts only this run.
		raw.delete();
		cam.setSaveOrignaDataToFileEnable(true);
		assertTrue(cam.open(0) == 0 && cam.startPreview(16, 16, new SurfaceView(context)));
		cam.setMp4RecEncodeFrame(true);
		assertTrue(cam.startPreRecorderMp4(1));
		// The second path cannot be written, so its callback must report false.
		for (String path : new String[]{tmp.getRoot() + "/p.jpg", "/nonexistent/p.jpg"}) {
			assertTrue(cam.takePicture(path, (ok, p) -> events.add(ok + " " + p)));
			Thread.sleep(500);
		}
		assertEquals(List.of("true " + tmp.getRoot() + "/p.jpg", "false /nonexistent/p.jpg"), events);
		assertTrue(read("p.jpg").startsWith("\u00FF\u00D8") && cam.startRecorderMp4(tmp.getRoot() + "/r.mp4", proxy(Mp4RecordCallback.class)));
		// Longer than the one-second pre-record window.
		Thread.sleep(1100);
		cam.stopRecorderMp4();
		// Stopping the recording must leave pre-recording running.
		assertTrue(cam.isPreRecordingMp4() && !cam.isRecordingMp4() && events.contains("onRecording 1"));
		assertTrue(read("r.mp4").startsWith("\0\0\0\1@\1ps") && read("r.mp4").contains("frame 1 "));
		assertTrue(events.get(3).startsWith("onEncodeFrame [B") && events.get(4).equals("onRecording 0"));
		assertEquals("onStop null", events.get(events.size() - 1));
		cam.stopPreview();
		assertTrue(!cam.isPreviewing() && raw.length() > 0 && raw.length() % 384 == 0);
	}

	@Test
	public void muxesATrackPerRecorder() throws Exception {
		IRecorder video = proxy(IRecorder.class), audio = proxy(IRecorder.class);
		Mp4RecorderWithPreRec rec = new Mp4RecorderWithPreRec(video, audio);
		rec.setCallback(proxy(Mp4RecordCallback.class));
		// Opens a one-second pre-record window.
		assertTrue(rec.startPreRecord(1, (info, data) -> { }, false));
		callback.onOutputFormatChanged(video, MediaFormat.createVideoFormat("video/avc", 16, 16));
		// Both recorders report a format before frames arrive; only the bytes are compared
		// afterwards.
		callback.onOutputFormatChanged(audio, MediaFormat.createVideoFormat("video/avc", 16, 16));
		// Frames arrive at 0, 0.5, 1.0, 1.5, 2.0 and 2.5 s, with key frames K0, K2 and K4.
		for (String frame : "K0 P1 K2 P3 K4 A5".split(" ")) {
			put(frame.charAt(0) == 'A' ? audio : video, frame);
		}
		assertTrue(rec.start(tmp.getRoot() + "/a.mp4", false));
		// An error from a recorder ends the recording and reaches onStop as its argument.
		callback.onError(video, new IOException("broken"));
		// K0 and P1 are dropped, so the output starts at the key frame K2 (1.0 s).
		assertEquals("K2P3K4A5", read("a.mp4"));
		assertEquals(List.of("onStart ", "onRecording 0", "onRecording 1", "onStop java.io.IOException: broken"), events);
	}

	@Test
	public void camMp4RecoderEndsAtMaxTime() throws Exception {
		AudioManager am = context.getSystemService(AudioManager.class);
		// A nonzero volume lets the test check that recording mutes it and that finishing restores
		// it.
		am.setStreamVolume(AudioManager.STREAM_SYSTEM, 5, 0);
		String path = tmp.getRoot() + "/c.mp4";
		CamMp4Recoder rec = new CamMp4Recoder(context, 0, new SurfaceView(context).getHolder(), 640, 480, 30, 1000000,
				path, false, 1, (result, full, src, dst) -> events.add(result + " " + full + " " + src + " " + dst));
		rec.start();
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_SYSTEM));
		new File(path + ".tmp").createNewFile(); // where the device's recorder writes
		// One second of looper time reaches the one-second limit, which finishes the recording.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(new File(path).exists() && am.getStreamVolume(AudioManager.STREAM_SYSTEM) == 5);
		// The callback reports the .tmp source and the final path.
		assertEquals(List.of("true true " + path + ".tmp " + path), events);
	}

	@Test
	public void boxAnswersThroughThePrivateControl() throws Exception {
		UvcCameraHaiSi box = new UvcCameraHaiSi(context);
		assertEquals(0, box.open(0));
		assertEquals("87 HS-UVC-1.0.3", box.getElectricity() + " " + box.getHaiSiVersion());
		box.getHaiSiData(value -> events.add("light " + value));
		box.setStopRecordBatPercent(90);
		UvcCameraHaiSi.IHaiSiRecordCallback cb = proxy(UvcCameraHaiSi.IHaiSiRecordCallback.class);
		// The reported charge of 87 is below the 90 threshold, so recording is refused; with a
		// threshold of 10 it starts.
		assertFalse(box.startHaiSiRecordMp4(60, cb));
		box.setStopRecordBatPercent(10);
		box.setHaiSiPreRecordSec(5);
		assertTrue(box.startHaiSiRecordMp4(60, cb) && box.isCanAndroidSleepRecord());
		box.startAndroidSleepRecordMp4();
		box.stopHaiSiRecordMp4();
		// The second stop has nothing to stop and reports STOP_RECORD_ERROR.
		box.stopHaiSiRecordMp4();
		box.setHaiSiOsdPosition(10, 10);
		assertThrows(Exception.class, () -> box.setHaiSiOsd2Position(1920, 0));
		box.autoCheckUpgrade(proxy(UvcCameraHaiSi.IHaiSiTcardUpdradeCallback.class));
		// The upgrade reports its progress from another thread.
		Thread.sleep(500);
		assertEquals(List.of("light 120", "onStartRecording true", "onSleepAndroidRecording true", "onStopRecording NO_ERROR",
				"onStopRecording STOP_RECORD_ERROR", "onHaiSiNewVersion true", "onTCardUpgradeProgress 10"), events.subList(0, 7));
		assertEquals("onTCardUpgradeProgress 100 onIsHaiSiUpgradeSuccess UPGRADE_SUCCESS", events.get(15) + " " + events.get(16));
		// A detach carrying the box's vendor id must close it.
		send(UsbManager.ACTION_USB_DEVICE_DETACHED, UvcCameraHaiSi.HAISI_UVC_VENDOR_ID);
		assertFalse(box.isOpen());
		box.onDestory();
	}

	// the example: an app using the library on the stand-in box
	@Test
	public void example() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		SurfaceView surface = new SurfaceView(activity);
		activity.setContentView(surface);
		UvcCameraHaiSi camera = new UvcCameraHaiSi(activity);
		camera.open(0);
		// Index 3 is "16x16", the last size listed in deviceSizesAndControls.
		System.out.println(camera.setParameterSize(camera.getH265SupportFmtSizeString()[3]) + " " + camera.startPreview(surface));
		camera.startPreRecorderMp4(2);
		// Fills the two-second pre-record buffer before recording starts.
		Thread.sleep(2000);
		File mp4 = new File(activity.getCacheDir(), "example.mp4");
		camera.startRecorderMp4(mp4.getPath(), proxy(Mp4RecordCallback.class));
		Thread.sleep(3000);
		camera.stopRecorderMp4();
		camera.takePicture(mp4 + ".jpg", (ok, path) -> System.out.println(path + " " + ok));
		Thread.sleep(1500);
		camera.setHaiSiOsdString("CAM 1");
		System.out.println(mp4.length() + " bytes " + events + " " + camera.getElectricity() + "% " + camera.getHaiSiVersion());
		camera.onDestory();
	}
}
