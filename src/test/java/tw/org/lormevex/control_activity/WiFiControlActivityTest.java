/*
 * Tests the Wi-Fi path of the app and holds the helpers the other overview tests share. connect()
 * drives the Wi-Fi list as a user and waits until every stub board has joined the app's TCP
 * server. leave() closes that server, waits for its reader threads to end and then backs out of
 * the overview. waitFor() advances simulated time until a condition holds, and row() reads a
 * device's row on the Main tab.
 */
package tw.org.lormevex.control_activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.org.lormevex.AppHost;
import tw.org.lormevex.dataManage.MorSensorParameter;
import tw.org.lormevex.protocol.WifiServerThread;
import tw.org.lormevex.stubs.MorSensorBoard;

@RunWith(RobolectricTestRunner.class)
public class WiFiControlActivityTest {
	static final String SSID = "MorSensor-Lab-Access-Point-030"; // 30 characters: two SSID parts
	/**
	 * Each test gets its own boards, host and free port, all released in close().
	 */
	final MorSensorBoard thu = thuBoard(), co2 = co2Board();
	final AppHost host = new AppHost();
	final int port = freePort();

	/** A 2.1 board with T/H and UV on a charging battery, and a 3.0 CO2 board. */
	static MorSensorBoard thuBoard() {
		return new MorSensorBoard("MorSensor_01", "00:11:22:33:44:01").version(2, 1).battery(80, true)
				.sensors((byte) 0x80, (byte) 0xC0).reading((byte) 0x80, 25.3f, 60.2f).reading((byte) 0xC0, 3.25f);
	}

	static MorSensorBoard co2Board() {
		// Version 3.0 board with a 55% battery that is not charging, and CO2 reading 412.
		return new MorSensorBoard("MorSensor_02", "00:11:22:33:44:02").version(3, 0).battery(55, false)
				.sensors((byte) 0x86).reading((byte) 0x86, 412f);
	}

	@After
	public void close() {
		leave(host);
		thu.close();
		co2.close();
	}

	/**
	 * Back and 確認 from the overview: a phone never keeps an old overview's rows for the next one.
	 * The server closes first and its readers end, so none posts a reading the overview's end
	 * has already cleared the rows for (a phone's main thread would take that reading earlier).
	 */
	static void leave(AppHost host) {
		// Without an overview there is nothing to leave.
		if (MainTabActivity.mMainTabActivity == null) return;
		// The reader threads are taken before the server closes, and each is joined for up to 2 s.
		Thread[] readers = WifiServerThread.receiveThread.clone();
		WiFiControlActivity.closeServer();
		for (Thread reader : readers) {
			try {
				if (reader != null) reader.join(2000);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		host.back();
		host.dialogButton("確認");
	}

	static int freePort() {
		// Binding port 0 lets the system pick a free port; the socket closes at once, so the port
		// is free but not held.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	static void type(AppHost host, String id, String text) {
		((EditText) host.view(id)).setText(text);
	}

	static void waitFor(AppHost host, BooleanSupplier done) {
		// Polls at most 200 times with 50 ms passes, 10 s in all, and on failure reports the
		// screen text.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) host.pass(50);
		assertTrue(host.screenText(), done.getAsBoolean());
	}

	/** As a user: Wi-Fi list, check the boards, type the fields, Connect; returns once every board is served. */
	static void connect(AppHost host, int port, MorSensorBoard... boards) {
		host.launch(null);
		host.click("imgbtn_WIFI");
		for (MorSensorBoard b : boards) b.advertise();
		host.pass(100);
		for (MorSensorBoard b : boards) host.clickText(b.name());
		// The 30-character SSID makes the boards receive it in two parts.
		type(host, "ed_SSID", SSID);
		type(host, "ed_PWD", "secret");
		type(host, "ed_IP1", "127");
		type(host, "ed_IP2", "0");
		type(host, "ed_IP3", "0");
		type(host, "ed_IP4", "1");
		type(host, "ed_Port", "" + port);
		host.click("imgbtn_connect");
		// Returns only when every given board reports a Wi-Fi connection.
		waitFor(host, () -> Arrays.stream(boards).allMatch(MorSensorBoard::wifiConnected));
	}

	static String row(int device) {
		// The text of device's row on the Main tab.
		return MainTabActivity.tv_device_sensor_data.get(device).getText().toString();
	}

	@Test
	public void connectSetsUpEachCheckedBoardOverBleThenOpensTheOverview() {
		// The leftover entry is gone after connect: the list holds exactly one entry per board.
		MorSensorParameter.sensorList.add(new short[] {0x02, 1, -96}); // left by a BLE session before
		connect(host, port, thu, co2);
		assertEquals(MainTabActivity.class, host.top().getClass());
		for (MorSensorBoard b : Arrays.asList(thu, co2)) {
			assertEquals(SSID, b.wifiSsid());
			assertEquals("secret", b.wifiPassword());
			assertEquals("127.0.0.1", b.serverIp());
			assertEquals(port, b.serverPort());
			// Neither board ever gets a command containing 4202.
			assertFalse(b.commands().toString(), b.commands().toString().contains("4202"));
		}
		assertEquals(2, MorSensorParameter.sensorList.size());
		// The entries match the boards' sensor bytes: (byte) 0x80 is −128 and (byte) 0x86 is −122.
		assertEquals(-128, MorSensorParameter.searchSensor(MorSensorParameter.sensorList.get(0)));
		assertEquals(-122, MorSensorParameter.searchSensor(MorSensorParameter.sensorList.get(1)));
		// The temperature flag is set for the T/H board only.
		assertArrayEquals(new boolean[] {true, false}, Arrays.copyOf(MorSensorParameter.sensorTempture, 2));
	}

	@Test
	public void eachBoardConnectsFromItsOwnAddressAndItsRepliesReachTheOverview() {
		connect(host, port, thu, co2);
		// The server records each board's own local address, in connect order.
		assertEquals(Arrays.asList(thu.localAddress(), co2.localAddress()), WifiServerThread.mClientAddress.subList(0, 2));
		waitFor(host, () -> row(1).equals("CO2\n412"));
		co2.reading((byte) 0x86, 415f);
		waitFor(host, () -> row(1).equals("CO2\n415"));
		((TabLayout) host.view("pager_tabs")).getTabAt(2).select();
		host.settle();
		assertEquals("415", ((TextView) host.view("tv_co2_wifi")).getText().toString());
	}

	@Test
	public void backAndConfirmCloseTheServerAndReturnToTheChooser() throws IOException {
		connect(host, port, thu, co2);
		host.back();
		host.dialogButton("確認");
		assertEquals(MainChoseActivity.class, host.top().getClass());
		// Leaving clears the server socket, and the boards drop their connections.
		assertNull(WiFiControlActivity.mServerSocket);
		waitFor(host, () -> !thu.wifiConnected() && !co2.wifiConnected());
		// Binding the same port again succeeds only if the server released it.
		new ServerSocket(port).close();
	}
}
