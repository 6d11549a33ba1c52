/*
 * Drives the home screen's scan flow from start to finish under Robolectric. The intent that the
 * scan button starts is used to build the scanner activity, a synthetic camera frame holding a QR
 * code is fed to the scanner view, and the scanner's result is handed back to the home activity by
 * the test. Each test begins from the home activity launched in setUp and checks one outcome: a
 * page load, a refusal dialog, the torch hand-over, or a camera failure.
 */
package de.pridaria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import de.pridaria.Host;
import de.pridaria.R;
import de.pridaria.util.FlashlightHelper;

import java.lang.reflect.Field;
import java.util.Arrays;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class QRCodeScannerActivityTest {

	/**
	 * The home activity from setUp; scan results are delivered to it, and its started activities
	 * and views are inspected.
	 */
	private HomeWebViewActivity home;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		// The cast only works if Host.launch brings up HomeWebViewActivity.
		home = (HomeWebViewActivity) Host.launch();
		Host.settle();
	}

	/** The tab bar's scan button, as the user taps it, opens the scanner. */
	private ShadowActivity.IntentForResult tapScan() {
		home.findViewById(R.id.bar_code_menu).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(QRCodeScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
		// The scanner must be started for result with this request code; the same intent is later
		// passed back together with the result.
		assertEquals(51234, scan.requestCode);
		return scan;
	}

	private static ZXingScannerView scannerView(Activity scanner) {
		// The scanner view is taken as the first child of the content frame, so the scanner must
		// set that view directly as its content.
		return (ZXingScannerView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The camera the scanner opened on its camera thread. */
	private static Camera camera(ZXingScannerView scannerView) throws Exception {
		// Reads the camera by reflection from a private field of the library's base view class.
		Field field = BarcodeScannerView.class.getDeclaredField("mCamera");
		field.setAccessible(true);
		// Polls at most 100 times, 20 ms apart (about 2 s), idling the main looper each time so
		// that work posted back from the camera thread can run; the assert below fails if the
		// camera is still missing.
		for (int i = 0; i < 100 && field.get(scannerView) == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Camera camera = (Camera) field.get(scannerView);
		assertNotNull("the scanner opened the camera", camera);
		return camera;
	}

	/** A preview frame holding the QR code, as the camera delivers it. */
	private static void holdInFront(ZXingScannerView scannerView, Camera camera, String content) throws Exception {
		// Gives the view a fixed 480×640 size before the frame is decoded.
		scannerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
		scannerView.layout(0, 0, 480, 640);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code takes a third of the shorter preview side; for a 640×480 preview that is 160
		// pixels.
		int side = Math.min(size.width, size.height) / 3;
		BitMatrix code = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, side, side);
		// Builds an NV21 frame, the camera's default preview format: width×height luma bytes
		// followed by half as many chroma bytes, 460800 bytes in all for 640×480. Luma 0xff makes
		// the picture white, and chroma 0x80 keeps it colourless.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, 0, size.width * size.height, (byte) 0xff);
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
		// Centres the code; for a 640×480 preview and a code 160 pixels wide, left is 240 and top
		// is 160.
		int left = (size.width - code.getWidth()) / 2;
		int top = (size.height - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					// Dark modules become black luma bytes; the chroma plane is left untouched.
					frame[(top + y) * size.width + left + x] = 0;
				}
			}
		}
		// Hands the frame over as the camera would, then idles the main looper so that anything
		// posted while decoding also runs.
		scannerView.onPreviewFrame(frame, camera);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scans the code and hands the scanner's result to the home screen. */
	private void scan(String content) throws Exception {
		ShadowActivity.IntentForResult scan = tapScan();
		// The scanner is built from the exact intent the home screen started, so every extra that
		// intent carries reaches the scanner.
		QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, scan.intent).setup().get();
		ZXingScannerView scannerView = scannerView(scanner);
		holdInFront(scannerView, camera(scannerView), content);

		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		assertEquals(content, shadowOf(scanner).getResultIntent().getStringExtra("qr_code_content"));
		// Robolectric does not return results by itself, so the scanner's result code and intent
		// are passed to the home activity's result handling here.
		shadowOf(home).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	@Test
	public void scannedBikeCodeOpensTheBikesPage() throws Exception {
		scan("http://qr.example/ABC123");

		Intent page = shadowOf(home).getNextStartedActivity();
		assertEquals(HomeWebViewActivity.ACTION_LOAD_URL, page.getAction());
		// Robolectric does not deliver the started ACTION_LOAD_URL intent, so the test hands it to
		// onNewIntent directly; the bike id from the scanned code must appear in the loaded URL.
		home.onNewIntent(page);
		assertEquals("https://webview.bikeshare.example/bike/ABC123", shadowOf((android.webkit.WebView) home.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void otherCodeIsRefused() throws Exception {
		scan("https://elsewhere.example/ABC123");

		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(refused.isShowing());
		assertEquals("This is not a bike's code.", shadowOf(refused).getMessage());
	}

	@Test
	public void torchStaysOnWhileScanningAndComesBackAfterCancel() throws Exception {
		// The torch is switched on before scanning so that the hand-over to the scanner can be
		// checked.
		FlashlightHelper.getInstance().startFlashlight();

		ShadowActivity.IntentForResult scan = tapScan();
		assertFalse("the scanner takes the camera", FlashlightHelper.getInstance().isFlashlightOn());
		QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, scan.intent).setup().get();
		// The scanner's camera must run in torch mode, so the light stays on while the scanner
		// holds the camera.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(scannerView(scanner)).getParameters().getFlashMode());

		scanner.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
		// A cancelled scan may carry no result intent; the home activity must still switch the
		// torch back on.
		shadowOf(home).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertTrue(FlashlightHelper.getInstance().isFlashlightOn());
	}

	@Test
	public void cameraThatCannotBeOpenedIsAScanError() throws Exception {
		ShadowActivity.IntentForResult scan = tapScan();
		QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, scan.intent).setup().get();
		// Waits until the camera thread has opened the camera, so that thread cannot hand over a
		// camera after the simulated failure below.
		camera(scannerView(scanner));

		// what the scanner's camera thread hands over when opening the camera failed
		scannerView(scanner).setupCameraPreview(null);

		assertEquals(QRCodeScannerActivity.RESULT_SCAN_ERROR, shadowOf(scanner).getResultCode());
		shadowOf(home).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		// The home screen must answer the error result code with a dialog.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
