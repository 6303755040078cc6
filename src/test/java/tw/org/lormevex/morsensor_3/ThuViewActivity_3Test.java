package tw.org.lormevex.morsensor_3;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.org.lormevex.AppHost;
import tw.org.lormevex.control_activity.MainTabPagesTest;
import tw.org.lormevex.dataManage.WIFIException;
import tw.org.lormevex.protocol.WifiServerThread;
import tw.org.lormevex.stubs.MorSensorBoard;
import tw.org.lormevex.stubs.MorSensorData;

@RunWith(RobolectricTestRunner.class)
public class ThuViewActivity_3Test {
	/**
	 * Board n is named MorSensor_0n at address 00:11:22:33:44:0n. It lists one sensor and carries
	 * that sensor's reading.
	 */
	private final MorSensorBoard thu = board(1, 0x80, 25.3f, 60.2f), uv = board(2, 0xC0, 3.25f);
	private final AppHost host = new AppHost();

	@After
	public void close() {
		if (host.top() instanceof ThuViewActivity_3) {
			host.top().finish();
			host.settle();
		}
		MainTabPagesTest.leave(host);
		thu.close();
		uv.close();
	}

	private static MorSensorBoard board(int n, int sensor, float... values) {
		return new MorSensorBoard("MorSensor_0" + n, "00:11:22:33:44:0" + n).sensors((byte) sensor).reading((byte) sensor, values);
	}

	/** A Wi-Fi reply as the board sends it: A3 id 00 len payload. */
	static byte[] reply(int id, float... values) {
		// The reply is always 12 bytes, and byte 3 holds that whole length. The payload starts at
		// byte 4, so arraycopy throws if a payload is longer than 8 bytes.
		byte[] payload = MorSensorData.payload((byte) id, values), p = new byte[12];
		p[0] = (byte) 0xA3;
		p[1] = (byte) id;
		p[3] = 12;
		System.arraycopy(payload, 0, p, 4, payload.length);
		return p;
	}

	/** Temperature, humidity and UV as page {@code page} shows them. */
	private String page(int page) {
		StringBuilder sb = new StringBuilder();
		for (String id : new String[] {"tv_Temp", "tv_Humi", "tv_UV"}) {
			int res = host.top().getResources().getIdentifier(id, "id", host.top().getPackageName());
			// A space goes only before the second and third values, so the three fields give a
			// string such as "25.3 60.2 --".
			sb.append(sb.length() > 0 ? " " : "").append(((TextView) ThuViewActivity_3.viewList.get(page).findViewById(res)).getText());
		}
		return sb.toString();
	}

	@Test
	public void aPagePerClientAndEachPacketShowsOnlyOnThePageItIsGivenFor() {
		MainTabPagesTest.connect(host, thu, uv);
		host.top().startActivity(new Intent(host.top(), ThuViewActivity_3.class));
		host.settle();
		// Two connected boards should give exactly two pages.
		assertEquals(2, ((ViewPager) host.view("viewpager")).getAdapter().getCount());
		// The 0x80 reply is given for client 1, so only page 1 changes and page 0 keeps its
		// placeholders.
		WIFIException.Decode(reply(0x80, 25.3f, 60.2f), 1);
		host.pass(100);
		assertEquals("25.3 60.2 --", page(1));
		assertEquals("-- -- --", page(0));

		// as the server's reader holds it: the reply in a zero-filled buffer of PacketLength
		WIFIException.Decode(Arrays.copyOf(reply(0xC0, 3.25f), WifiServerThread.PacketLength), 0);
		host.pass(100);
		// The UV value goes to page 0, and page 1 keeps what it showed before.
		assertEquals("-- -- 3.25", page(0));
		assertEquals("25.3 60.2 --", page(1));

		// two readings in a row, before the first one's page is drawn
		WIFIException.Decode(reply(0x80, 20.5f, 40.6f), 0);
		WIFIException.Decode(reply(0x80, 25.3f, 45.5f), 1);
		host.pass(100);
		// Each page keeps the fields it had and takes only its own newest reading, so page 0 still
		// shows 3.25 next to 20.5 and 40.6.
		assertEquals("20.5 40.6 3.25", page(0));
		assertEquals("25.3 45.5 --", page(1));
	}
}
