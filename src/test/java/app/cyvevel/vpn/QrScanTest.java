/*
 * Drives a QR import from camera frame to connection, and pins the refusal message for each broken
 * field of a profile payload. payload builds a Base64 import string with every header field open
 * to change, and frame draws a string as a QR code into an NV21 preview buffer. The screen test
 * feeds such frames to the scanner's camera callback, then connects through Screens, whose kept
 * service tearDown resets.
 */
package app.cyvevel.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import app.cyvevel.vpn.host.Host;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
	private static final String JSON = "{\"outbounds\":[{\"type\":\"vless\",\"server\":\"qr.exit.example\"}]}";

	@Before public void setUp() throws Exception {
		Host.install();
		// Registers camera 0 so the scan screen has a camera to open; tearDown clears it so each
		// test starts with exactly one.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
	}

	@After public void tearDown() {
		Screens.reset();
		ShadowCamera.clearCameraInfo();
	}

	/** A local profile's QR payload: format bytes, profile type, and the header fields as given. */
	private static String payload(int version, int crcMask, byte format, int type, String json) throws Exception {
		// The innermost layer is gzip of a one-byte name length (the 7-letter name is 14 UTF-8
		// bytes), the name, the type as a big-endian int, the config length and the config.
		ByteArrayOutputStream inner = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(inner)) {
			byte[] name = "Профиль".getBytes(StandardCharsets.UTF_8);
			byte[] config = json.getBytes(StandardCharsets.UTF_8);
			gzip.write(name.length);
			gzip.write(name);
			gzip.write(ByteBuffer.allocate(4).putInt(type).array());
			// The length is written as two 7-bit groups, low group first with its top bit set: the
			// 59-byte JSON gives 0xBB then 0x00. Only lengths below 16384 keep the second byte's
			// top bit clear.
			gzip.write(config.length & 0x7f | 0x80);
			gzip.write(config.length >> 7);
			gzip.write(config);
		}
		byte[] profile = inner.toByteArray();
		// The third big-endian int counts what follows it: the format byte, a byte of 1 and the
		// gzip data, hence profile.length + 2.
		ByteBuffer wrapped = ByteBuffer.allocate(12 + profile.length + 2).putInt(4).putInt(0).putInt(profile.length + 2)
			.put(format).put((byte) 1).put(profile);
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflate = new DeflaterOutputStream(compressed)) {
			deflate.write(wrapped.array());
		}
		CRC32 crc = new CRC32();
		crc.update(wrapped.array());
		// Five little-endian ints: version, 0, 1, deflated size, and a checksum of the
		// uncompressed wrapped bytes. With crcMask 0 the decoder accepts the stored value; any
		// other mask flips bits so the checksum check fails.
		ByteBuffer header = ByteBuffer.allocate(20 + compressed.size()).order(ByteOrder.LITTLE_ENDIAN)
			.putInt(version).putInt(0).putInt(1).putInt(compressed.size()).putInt((int) (crc.getValue() ^ 1 ^ crcMask)).put(compressed.toByteArray());
		return Base64.getEncoder().encodeToString(header.array());
	}

	/** An NV21 preview frame of the camera's size showing the text as a QR code. */
	private static byte[] frame(Camera camera, String text) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code is a square as tall as the preview, drawn from the left edge; columns past its
		// width stay white.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
		// NV21 is a full luma plane then interleaved chroma at half resolution each way, so
		// 640×480 needs 460,800 bytes. The fill of 128 leaves chroma neutral; the loop rewrites
		// only luma, 0 for dark modules and 255 for light.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				nv21[y * size.width + x] = (byte) (x < code.getWidth() && code.get(x, y) ? 0 : 255);
		return nv21;
	}

	@Test public void scannedProfileIsStoredAndUsedByConnect() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Screens.find(main, RuntimeEnvironment.getApplication().getString(R.string.qr_scan)).performClick();
		QrScanActivity scan = Robolectric.buildActivity(QrScanActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		Screens.find(scan, "Наведите камеру");
		// The preview is found by position, as the third child of the screen's root layout.
		SurfaceView preview = (SurfaceView) ((ViewGroup) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
		// The fake surface holder never creates a surface itself, so the test calls each callback
		// before reading the screen's private camera field.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(preview.getHolder());
		Camera camera = ReflectionHelpers.getField(scan, "camera");
		// A readable QR code that holds no profile must leave the screen open with the refusal
		// shown.
		shadowOf(camera).invokePreviewCallback(frame(camera, "Привет"));
		Screens.find(scan, "Нужен QR локального профиля SFA");
		// A payload after an import link's # is accepted and the screen closes.
		shadowOf(camera).invokePreviewCallback(frame(camera, "https://import.example/#" + payload(1, 0, (byte) 3, 0, JSON)));
		assertEquals(true, scan.isFinishing());

		Screens.toggle(main);
		Screens.until(() -> VpnState.get().phase() == VpnState.Phase.CONNECTED);
		// The exit reported after connecting is the server named in JSON, so the scanned profile
		// was the one used.
		assertEquals("qr.exit.example", VpnState.get().exitIp());
		Screens.toggle(main);
		Screens.until(() -> VpnState.get().phase() == VpnState.Phase.OFF);
	}

	@Test public void refusedCameraPermissionIsSaid() {
		QrScanActivity scan = Robolectric.setupActivity(QrScanActivity.class);
		ShadowActivity.PermissionsRequest request = shadowOf(scan).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
		// No permission was granted, so the screen asked for it; the test answers that request
		// itself with a denial.
		scan.onRequestPermissionsResult(request.requestCode, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
		Screens.find(scan, RuntimeEnvironment.getApplication().getString(R.string.qr_permission_denied));
	}

	private static String refusal(String source) {
		// Returns the message of whatever decode throws; the test fails if decode returns
		// normally.
		return assertThrows(Exception.class, () -> QrsProfile.decode(source)).getMessage();
	}

	@Test public void decoderRules() throws Exception {
		assertEquals(JSON, QrsProfile.decode(payload(1, 0, (byte) 3, 0, JSON)));
		assertEquals("Неверный QR-код", refusal("A".repeat(12_001)));
		// '***' is not Base64; the expected refusal asks for an SFA local profile QR.
		assertEquals("Нужен QR локального профиля SFA", refusal("https://import.example/#***"));
		// Twenty zero bytes are exactly the header size with nothing after it.
		assertEquals("Неполный QR-код", refusal(Base64.getEncoder().encodeToString(new byte[20])));
		assertEquals("Для многочастного QR используйте импорт JSON", refusal(payload(2, 0, (byte) 3, 0, JSON)));
		// Mask 4 flips one bit of the stored checksum.
		assertEquals("Контрольная сумма QR не совпала", refusal(payload(1, 4, (byte) 3, 0, JSON)));
		assertEquals("Неподдерживаемый формат профиля", refusal(payload(1, 0, (byte) 2, 0, JSON)));
		// Type 1 instead of 0 is expected to be refused as not a local profile.
		assertEquals("Нужен локальный профиль", refusal(payload(1, 0, (byte) 3, 1, JSON)));
		byte[] cut = Base64.getDecoder().decode(payload(1, 0, (byte) 3, 0, JSON));
		// Offset 12 is the fourth little-endian int, the deflated size; the buffer's length there
		// claims 20 bytes more than follow the header.
		ByteBuffer.wrap(cut).order(ByteOrder.LITTLE_ENDIAN).putInt(12, cut.length);
		assertEquals("Повреждённый QR-код", refusal(Base64.getEncoder().encodeToString(cut)));
		// A config that is JSON but an array makes decode throw JSONException instead of a refusal
		// message.
		assertThrows(org.json.JSONException.class, () -> QrsProfile.decode(payload(1, 0, (byte) 3, 0, "[1]")));
	}
}
