/*
 * Tests wifiDecode for the page of each board type on a hand-built Wi-Fi overview. overview()
 * rebuilds the overview for a list of sensor bytes, one board per device, as the BLE setup would
 * leave them. Replies are built from MorSensorData payloads and decoded for one device, then the
 * main looper is drained before the page texts are read. Camera and SpO2 files arrive as 1412-byte
 * packets and complete only with their last packet.
 */
package tw.org.lormevex.dataManage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import tw.org.lormevex.AppHost;
import tw.org.lormevex.control_activity.MainTabActivity;
import tw.org.lormevex.control_activity.WiFiControlActivity;
import tw.org.lormevex.morsensor_2.R;
import tw.org.lormevex.stubs.MorSensorData;
import tw.org.lormevex.view.AlcoholView;
import tw.org.lormevex.view.IRIView;

@RunWith(RobolectricTestRunner.class)
public class WifiDecodeTest {
	/**
	 * The current overview, destroyed before the next one is built and after each test.
	 */
	private ActivityController<MainTabActivity> tab;

	@After
	public void close() {
		if (tab != null) tab.pause().stop().destroy();
		// The camera temperature flag is static, so it is reset for the next test.
		MorSensorParameter.iriTemperatureVersion = false;
	}

	/** The Wi-Fi overview of boards with these sensors, one each, as the BLE setup leaves it. */
	private void overview(int... sensors) {
		if (tab != null) tab.pause().stop().destroy();
		new AppHost();
		WiFiControlActivity.list_connect_mac = new ArrayList<>();
		for (int i = 0; i < sensors.length; i++) {
			WiFiControlActivity.list_connect_mac.add("00:11:22:33:44:0" + i);
			// Each device gets one sensorList entry holding its single sensor byte.
			MorSensorParameter.sensorList.add(new short[] {0x02, 1, (byte) sensors[i]});
		}
		tab = Robolectric.buildActivity(MainTabActivity.class).setup();
	}

	private static void decode(int device, byte[] packet) {
		// The last index of the packet marks its end.
		DataTransform.wifiDecode(packet, device, packet.length - 1);
		ShadowLooper.idleMainLooper();
	}

	/** A3 id 00 len and the board's payload (the spectrometer is read as AA). */
	private static byte[] reply(int id, float... values) {
		byte[] payload = MorSensorData.payload((byte) (id == 0xAA ? 8 : id), values);
		// A 20-byte packet: four header bytes, then the payload, with zeros after it.
		return ByteBuffer.allocate(20).put(new byte[] {(byte) 0xA3, (byte) id, 0, 20}).put(payload).array();
	}

	private static String text(int device, int id) {
		return ((TextView) view(device, id)).getText().toString();
	}

	private static View view(int device, int id) {
		return MainTabActivity.views.get(device + 1).findViewById(id);
	}

	@Test
	public void eachReplyTextIsWhatItsPageParses() {
		overview(0x84, 0x86, 0xC4, 0xC6, 0x8A);
		decode(0, reply(0x84, 3.5f));
		decode(1, reply(0x86, 412.7f));
		decode(2, reply(0xC4, -45));
		decode(3, reply(0xC6, 1160));
		decode(4, reply(0x8A, 0.6f));
		// The CO2 page shows 412.7 as "412" and the HCHO page shows 0.6 as "0.60"; HCHO 0.6
		// selects the level03 image.
		assertEquals("3.5 412 -45.0 20.0 0.60", text(0, R.id.tv_co_wifi) + " " + text(1, R.id.tv_co2_wifi) + " "
				+ text(2, R.id.tv_ird_wifi) + " " + text(3, R.id.tv_usd_wifi) + " " + text(4, R.id.tv_hcho_wifi));
		assertEquals(R.drawable.hcho_app_level03, shadowOf(((ImageView) view(4, R.id.im_level)).getDrawable()).getCreatedFromResId());

		overview(0xA2, 0xA4, 0x08, 0x52);
		decode(0, reply(0xA2, 0.3f));
		decode(1, reply(0xA4, 65.4f));
		decode(2, reply(0xAA, 532.25f));
		decode(3, reply(0x52, 300, 128, -5)); // out of range before calibration: held to 0..255
		// Held to 0..255, 300, 128 and −5 become FF, 80 and 00, giving FF8000.
		assertEquals("0.3 65 532.25 FF8000", text(0, R.id.tv_alco_wifi) + " " + text(1, R.id.tv_mic_wifi) + " "
				+ text(2, R.id.tv_alco_wifi) + " " + text(3, R.id.tv_color_wifi));
		assertEquals(AlcoholView.describe(0.3f), text(0, R.id.tv_alco_wifi_imfor));
	}

	/** Packet k of a file as the board sends it: A2 id 05 84 and the next 1408 bytes, zero-padded. */
	private static byte[] filePacket(int id, byte[] file, int k) {
		// 4 header bytes plus 1408 file bytes; the last packet copies only what is left and stays
		// zero after it.
		byte[] p = new byte[1412];
		p[0] = (byte) 0xA2;
		p[1] = (byte) id;
		p[2] = 5;
		p[3] = (byte) 0x84;
		System.arraycopy(file, k * 1408, p, 4, Math.min(1408, file.length - k * 1408));
		return p;
	}

	@Test
	public void cameraAndSpO2FilesCompleteOnlyWithTheirLastPacket() {
		MorSensorParameter.iriTemperatureVersion = true;
		overview(0xC8, 0xA0);
		// 9600 bytes hold 4800 pixels as shorts; the SpO2 samples take 4096 bytes.
		ByteBuffer frame = ByteBuffer.allocate(9600), samples = ByteBuffer.allocate(4096);
		for (int p : MorSensorData.thermalPixels(true)) frame.putShort((short) p);
		int[][] s = MorSensorData.spo2Samples(97, 75);
		// Each sample is stored as two shorts in turn, one from each of the stub's two rows.
		for (int n = 0; n < MorSensorData.SPO2_SAMPLES; n++) samples.putShort((short) s[0][n]).putShort((short) s[1][n]);
		WiFiControlActivity.iriCount[0] = 2; // as after the A1C8 request
		WiFiControlActivity.spo2Count[1] = true; // as after the A1A0 request

		// The last two bytes equal the packet counts: 9600 bytes need 7 packets of 1408, and 4096
		// need 3.
		decode(0, new byte[] {(byte) 0xA1, (byte) 0xC8, 0, 6, 0, 7});
		decode(1, new byte[] {(byte) 0xA1, (byte) 0xA0, 0, 6, 0, 3});
		// Six of the seven frame packets.
		for (int k = 0; k < 6; k++) decode(0, filePacket(0xC8, frame.array(), k));
		decode(1, filePacket(0xA0, samples.array(), 0));
		// An E1 error packet between SpO2 packets does not drop the packets already received.
		decode(1, new byte[] {(byte) 0xE1, (byte) 0xA2, 0, 4});
		decode(1, filePacket(0xA0, samples.array(), 1));
		assertEquals(2, WiFiControlActivity.iriCount[0]);
		// 6 of 7 packets is 85.7%, shown as 85%, and no frame view is added yet.
		assertEquals("85%", text(0, R.id.tvProgress));
		assertEquals(0, ((FrameLayout) view(0, R.id.layout_thermal)).getChildCount());
		assertEquals(true, WiFiControlActivity.spo2Count[1]);
		// The SpO2 result stays "--" until the third packet arrives.
		assertEquals("--", text(1, R.id.tv_spo2_spo2));

		// The last packets complete both files: the frame counter resets, an IRIView is added and
		// SpO2 shows 97.0 and 75.0.
		decode(0, filePacket(0xC8, frame.array(), 6));
		decode(1, filePacket(0xA0, samples.array(), 2));
		assertEquals(0, WiFiControlActivity.iriCount[0]);
		assertEquals(View.INVISIBLE, view(0, R.id.tvProgress).getVisibility());
		assertEquals(IRIView.class, ((FrameLayout) view(0, R.id.layout_thermal)).getChildAt(0).getClass());
		int[] pixels = MorSensorData.thermalPixels(true);
		for (int i = 0; i < DataTransform.IRI_PIXEL_COUNT; i++) assertEquals(pixels[i], DataTransform.iriPixels[0][i], 0);
		assertEquals(false, WiFiControlActivity.spo2Count[1]);
		assertEquals("97.0 75.0", text(1, R.id.tv_spo2_spo2) + " " + text(1, R.id.tv_spo2_hr));
	}
}
