/*
 * Checks that the launcher shows its version text and that its two buttons open the BLE list and
 * the Wi-Fi list.
 */
package tw.org.lormevex.control_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.org.lormevex.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MainChoseActivityTest {

	@Test
	public void launcherShowsVersionAndOpensBothLists() {
		AppHost host = new AppHost();
		assertEquals(MainChoseActivity.class, host.launch(null).getClass());
		assertTrue(host.screenText(), host.screenText().contains("Ver. 1.0"));

		host.click("imgbtn_BLE");
		assertEquals(BLEListActivity.class, host.top().getClass());

		// A second host is used because the first one is already on the BLE list.
		AppHost wifi = new AppHost();
		wifi.launch(null);
		wifi.click("imgbtn_WIFI");
		assertEquals(WIFIListActivity.class, wifi.top().getClass());
	}
}
