package de.pridaria.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Scans a QR code with the camera and returns its content. Every result carries the flashlight
 * state handed in, so the caller can switch the torch back on.
 */
@SuppressWarnings("deprecation")
public class QRCodeScannerActivity extends Activity implements ZXingScannerView.ResultHandler {

	/** Result code of a camera that could not be opened. */
	public static final int RESULT_SCAN_ERROR = 2;

	private ZXingScannerView mScannerView;

	private boolean mFlashlightEnabled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFlashlightEnabled = getIntent().getBooleanExtra("is_flashlight_already_enabled", false);

		mScannerView = new ZXingScannerView(this) {

			@Override
			public void setupCameraPreview(Camera camera) {
				super.setupCameraPreview(camera);
				// The scanner hands over null when the camera could not be opened.
				if (camera == null) {
					finishWithResult(RESULT_SCAN_ERROR, null);
				}
			}

		};
		setContentView(mScannerView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mScannerView.setResultHandler(this);
		mScannerView.startCamera();
		// Applied once the camera is open, so the torch stays as it was before scanning.
		mScannerView.setFlash(mFlashlightEnabled);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mScannerView.stopCamera();
	}

	@Override
	public void handleResult(Result rawResult) {
		finishWithResult(RESULT_OK, rawResult.getText());
	}

	@Override
	public void onBackPressed() {
		finishWithResult(RESULT_CANCELED, null);
	}

	private void finishWithResult(int resultCode, String qrCodeContent) {
		Intent data = new Intent();
		if (qrCodeContent != null) {
			data.putExtra("qr_code_content", qrCodeContent);
		}
		data.putExtra("is_flashlight_already_enabled", mFlashlightEnabled);
		setResult(resultCode, data);
		finish();
	}
}
