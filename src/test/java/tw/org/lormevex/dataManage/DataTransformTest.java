/*
 * Tests two DataTransform routines directly: splitting an SSID into 20-short command parts, and
 * decoding Wi-Fi replies into the overview's rows. A MainTabActivity is built by hand and packets
 * are fed to wifiDecode for device 0. After each packet the main looper is drained so the posted
 * text updates have run before the checks.
 */
package tw.org.lormevex.dataManage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import tw.org.lormevex.AppHost;
import tw.org.lormevex.control_activity.MainTabActivity;
import tw.org.lormevex.control_activity.WiFiControlActivity;

@RunWith(RobolectricTestRunner.class)
public class DataTransformTest {

	@Test
	public void checkLengthASCIISplitsA30CharacterSsidIntoTwo18CharacterParts() {
		String ssid = "MorSensor-Lab-Access-Point-030";
		// Each part is the command byte, the part number, then up to 18 characters; part 2 gets
		// characters 18 to 29 and the rest stays zero.
		short[] part1 = new short[20], part2 = new short[20];
		part1[0] = part2[0] = 0x41;
		part1[1] = 1;
		part2[1] = 2;
		for (int i = 0; i < 18; i++) part1[2 + i] = (short) ssid.charAt(i);
		for (int i = 18; i < 30; i++) part2[2 + i - 18] = (short) ssid.charAt(i);
		assertArrayEquals(part1, DataTransform.checkLengthASCII(1, ssid, (byte) 0x41));
		assertArrayEquals(part2, DataTransform.checkLengthASCII(2, ssid, (byte) 0x41));
	}

	private static void decode(int... bytes) {
		// Pads the bytes into a 20-byte packet and passes the index of the last given byte as the
		// end.
		byte[] packet = new byte[20];
		for (int i = 0; i < bytes.length; i++) packet[i] = (byte) bytes[i];
		DataTransform.wifiDecode(packet, 0, bytes.length - 1);
		ShadowLooper.idleMainLooper();
	}

	private static String row(ArrayList<TextView> views) {
		return views.get(0).getText().toString();
	}

	@Test
	public void wifiDecodeShowsTHUvAndPowerAsTheOverviewReadsThem() {
		new AppHost();
		WiFiControlActivity.list_connect_mac = new ArrayList<>(Collections.singletonList("00:11:22:33:44:01"));
		// Device 0 lists two sensors, (byte) 0x80 and (byte) 0xC0.
		MorSensorParameter.sensorList.add(new short[] {0x02, 2, -128, -64});
		// A power reply before the overview exists leaves no trace: the row below still shows its
		// labels.
		decode(0x81, 0xAA, 0x00, 0x2C, 0x50); // before the overview exists: dropped
		ActivityController<MainTabActivity> tab = Robolectric.buildActivity(MainTabActivity.class).setup();
		assertEquals("電池電量\n充電狀態", row(MainTabActivity.tv_device_power_data));
		// A 1.5 calibration: −35.87 − 1.5 = −37.37, shown as −37.4.
		MainTabActivity.temptureCalibration[0] = 1.5f;

		decode(0xA3, 0x80, 0x00, 0x0C, 0x10, 0x00, 0x80, 0x00); // -35.87 °C, 56.5 %
		// 0x0145 is 325, shown as 3.25.
		decode(0xA3, 0xC0, 0x00, 0x0A, 0x45, 0x01); // raw 0x0145 little-endian
		assertEquals("Temp: -37.4\nHumi: 56.5\nUV: 3.25", row(MainTabActivity.tv_device_sensor_data));
		// An E1 error packet and a cut-off T/H reply leave the row as it was.
		decode(0xE1, 0xA3, 0x00, 0x04);
		decode(0xA3, 0x80, 0x00);
		assertEquals("Temp: -37.4\nHumi: 56.5\nUV: 3.25", row(MainTabActivity.tv_device_sensor_data));

		decode(0x81, 0xAA, 0x00, 0x2C, 0x50);
		// 0x50 is 80, so the level is 80%; the next packet's last byte 1 shows 充電中 and 0 shows
		// 未充電.
		decode(0x81, 0xAA, 0x00, 0x14, 0x01);
		assertEquals("電池電量: 80%\n充電中", row(MainTabActivity.tv_device_power_data));
		decode(0x81, 0xAA, 0x00, 0x14, 0x00);
		assertEquals("電池電量: 80%\n未充電", row(MainTabActivity.tv_device_power_data));
		tab.pause().stop().destroy();
	}
}
