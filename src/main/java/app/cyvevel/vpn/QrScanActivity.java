/*
 * Shows a camera preview, decodes each preview frame as a QR code and, once a code yields a valid
 * profile, saves it to ProfileStore and closes the screen. The camera is opened in onResume, after
 * the permission request if one is needed, and released in onPause. The preview starts only when
 * both the camera and the surface exist, so whichever arrives last calls preview. Frames with no
 * code, or with a code that QrsProfile or Profile rejects, leave the scan running.
 */
package app.cyvevel.vpn;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Scans a local profile's QR code with the camera and stores the profile for the next connect.
 */
public final class QrScanActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
	private static final int CAMERA_PERMISSION = 1;
	private final QRCodeReader reader = new QRCodeReader();
	private TextView message;
	private SurfaceHolder surface;
	private Camera camera;

	@Override protected void onCreate(Bundle state) {
		super.onCreate(state);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xfff7f9f6);

		Button back = new Button(this);
		back.setText("‹  Назад");
		back.setAllCaps(false);
		back.setOnClickListener(v -> finish());
		root.addView(back, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT));

		message = new TextView(this);
		message.setText(R.string.qr_hint);
		message.setTextColor(0xff18332c);
		root.addView(message);

		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		// Zero height with weight 1 lets the preview fill the space below the message.
		root.addView(preview, new LinearLayout.LayoutParams(-1, 0, 1));
		setContentView(root);
	}

	@Override protected void onResume() {
		super.onResume();
		if (Camera.getNumberOfCameras() == 0) message.setText(R.string.qr_unsupported);
		else if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
		} else open();
	}

	@Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
		if (request != CAMERA_PERMISSION) return;
		if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) open();
		else message.setText(R.string.qr_permission_denied);
	}

	private void open() {
		// open can be reached both from onResume and from a permission grant; this guard keeps it
		// to one camera.
		if (camera != null) return;
		try {
			// Camera.open throws when the camera is busy and returns null when there is no
			// back-facing camera; both cases end in the same message.
			camera = Camera.open();
		} catch (RuntimeException unavailable) {
			camera = null;
		}
		if (camera == null) {
			message.setText(R.string.qr_camera_unavailable);
			return;
		}
		camera.setPreviewCallback(this);
		preview();
	}

	private void preview() {
		// Called from both open and surfaceCreated; only the second of the two actually starts the
		// preview.
		if (camera == null || surface == null) return;
		try {
			camera.setPreviewDisplay(surface);
			camera.startPreview();
		} catch (Exception failure) {
			message.setText(R.string.qr_camera_unavailable);
		}
	}

	@Override public void onPreviewFrame(byte[] data, Camera source) {
		Camera.Size size = source.getParameters().getPreviewSize();
		String text;
		try {
			// Decodes the whole frame, reading the luminance plane at the start of the preview
			// bytes at the preview size.
			text = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
				data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
		} catch (ReaderException none) {
			// This frame holds no readable code; the next frame is tried.
			return;
		} finally {
			// Clears the reader's state after every frame, decoded or not.
			reader.reset();
		}
		try {
			new ProfileStore(this).save(Profile.parse(QrsProfile.decode(text)));
		} catch (Exception refused) {
			// Scanning goes on; the message says why this code was not taken.
			message.setText(refused.getMessage());
			return;
		}
		Toast.makeText(this, "Профиль сохранён", Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override public void surfaceCreated(SurfaceHolder holder) {
		surface = holder;
		preview();
	}

	@Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	@Override public void surfaceDestroyed(SurfaceHolder holder) {
		surface = null;
		// The preview stops with its surface, but the camera stays open until onPause.
		if (camera != null) camera.stopPreview();
	}

	@Override protected void onPause() {
		if (camera != null) {
			// The callback is cleared before release so no frame reaches a released camera; the
			// null field lets onResume open it again.
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
		super.onPause();
	}
}
