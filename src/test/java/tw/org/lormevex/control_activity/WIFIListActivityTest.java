/*
 * Tests the Wi-Fi setup list: boards found over BLE are checked in the list, at most three at a
 * time. Connect checks the selection and the IP and port fields, and the fields come back as typed
 * when the list is reopened. It also covers the list closing after Bluetooth is declined, and
 * scanning with the network location provider off.
 */
package tw.org.lormevex.control_activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;

import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import tw.org.lormevex.AppHost;
import tw.org.lormevex.stubs.MorSensorBoard;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a phone: the four rows fit
public class WIFIListActivityTest {
	/**
	 * Up to four boards; slots a test does not fill stay null and are skipped at close.
	 */
	private final MorSensorBoard[] boards = new MorSensorBoard[4];

	@After
	public void close() {
		for (MorSensorBoard b : boards) if (b != null) b.close();
	}

	@Test
	public void checksAtMostThreeBoardsAndTheFieldsComeBackAsSaved() {
		for (int i = 0; i < 4; i++) boards[i] = new MorSensorBoard("MorSensor_0" + (i + 1), "00:11:22:33:44:0" + (i + 1)).sensors((byte) 0x86);
		AppHost host = new AppHost();
		host.launch(null);
		host.click("imgbtn_WIFI");
		for (MorSensorBoard b : boards) b.advertise();
		host.pass(100);
		// Connect with nothing checked only shows a toast asking to pick a board.
		host.click("imgbtn_connect");
		assertEquals("請選擇欲連結之MorSensor！", ShadowToast.getTextOfLatestToast());

		// Checking all four: the fourth click is refused with the at-most-3 toast, which leaves
		// the first three checked.
		for (MorSensorBoard b : boards) host.clickText(b.name());
		assertEquals("最多僅可選取3個!", ShadowToast.getTextOfLatestToast());
		ListView list = (ListView) host.view("new_devices");
		boolean[] checked = new boolean[4];
		for (int i = 0; i < 4; i++) checked[i] = ((CheckedTextView) list.getChildAt(i)).isChecked();
		assertEquals("[true, true, true, false]", Arrays.toString(checked));
		host.clickText("MorSensor_02");
		// Unchecking 02 and 03 leaves only 01, which the last check confirms as the single
		// connected address.
		host.clickText("MorSensor_03");

		String[][] fields = {{"ed_SSID", "LabAP"}, {"ed_PWD", "pw1234"}, {"ed_IP1", "127"}, {"ed_IP2", "0"}, {"ed_IP3", "0"},
				{"ed_IP4", "1"}, {"ed_Port", "" + WiFiControlActivityTest.freePort()}};
		// An empty port makes Connect refuse with the IP and Port toast.
		WiFiControlActivityTest.type(host, "ed_Port", "");
		host.click("imgbtn_connect");
		assertEquals("請輸入正確的IP及Port！", ShadowToast.getTextOfLatestToast());
		for (String[] f : fields) WiFiControlActivityTest.type(host, f[0], f[1]);
		host.click("imgbtn_connect");
		assertEquals(Collections.singletonList("00:11:22:33:44:01"), WiFiControlActivity.list_connect_mac);

		// Leaving through the confirm dialog and reopening the list shows every field as it was
		// typed.
		host.back();
		host.dialogButton("確認");
		host.click("imgbtn_WIFI");
		for (String[] f : fields) assertEquals(f[1], ((TextView) host.view(f[0])).getText().toString());
	}

	@Test
	public void listClosesAfterBluetoothIsDeclinedAndScansWithOneLocationProvider() {
		boards[0] = new MorSensorBoard("MorSensor_01", "00:11:22:33:44:01");
		AppHost host = new AppHost();
		// Bluetooth is off, so opening the list asks to enable it.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		host.launch(null);
		host.click("imgbtn_WIFI");
		// The enable request is declined; after back the chooser is on top again.
		shadowOf(host.top()).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_CANCELED, null);
		host.top().onBackPressed();
		host.settle();
		assertEquals(MainChoseActivity.class, host.top().getClass());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// With the network location provider off, one provider is left, and the scan still lists
		// the board.
		shadowOf(host.top().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		host.click("imgbtn_WIFI");
		boards[0].advertise();
		host.pass(100);
		assertEquals(1, ((ListView) host.view("new_devices")).getAdapter().getCount());
	}
}
