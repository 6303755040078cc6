package tw.org.lormevex;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import tw.org.lormevex.stubs.MorSensorBoard;

/**
 * The start command (see README): starts the app from its launcher entry on stand-in boards,
 * plays the given steps as a user would, and after each prints the screen's texts (and a toast
 * the step showed); the last screen is written as a PNG. Not part of the test run.
 *
 * -Dboards="name=MorSensor_01 address=00:11:22:33:44:01 version=2.1 battery=80 sensors=80,C0 80=25.3,60.2 C0=3.25; ..."
 * -Dsteps="click:imgbtn_BLE; wait:2000; text:MorSensor_01; wait:3000; shot:target/thu.png; back; dialog:確認"
 * -Dnfc=00:11:22:33:44:01 starts the app as an NFC tag with that address would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private final List<MorSensorBoard> boards = new ArrayList<>();

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		for (String spec : System.getProperty("boards", "").split(";")) {
			if (!spec.isBlank()) boards.add(board(spec.trim()));
		}
		for (MorSensorBoard b : boards) b.advertiseEvery(1000);
		String nfc = System.getProperty("nfc", "");
		if (nfc.isEmpty()) host.launch(null);
		else host.launchByNfc(nfc);
		show(host, "start");
		for (String step : System.getProperty("steps", "").split(";")) {
			step = step.trim();
			if (step.isEmpty()) continue;
			String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
			switch (step.contains(":") ? step.substring(0, step.indexOf(':')) : step) {
				case "click": host.click(arg); break;
				case "text": host.clickText(arg); break;
				case "type": ((EditText) host.view(arg.split("=", 2)[0])).setText(arg.split("=", 2)[1]); break;
				case "wait": host.pass(Long.parseLong(arg)); break;
				case "back": host.back(); break;
				case "dialog": host.dialogButton(arg); break;
				case "set": set(boards.get(Integer.parseInt(arg.split(":", 2)[0])), arg.split(":", 2)[1]); break;
				case "shot": host.screenshot(arg); break;
				default: throw new IllegalArgumentException("unknown step " + step);
			}
			show(host, step);
		}
		String shot = System.getProperty("shot", "target/screen.png");
		host.screenshot(shot);
		System.out.println("PNG of the last screen: " + shot);
	}

	@After
	public void closeBoards() {
		for (MorSensorBoard b : boards) b.close();
	}

	private static int toasts;

	private static void show(AppHost host, String step) {
		System.out.println("== after " + step + ": " + host.top().getClass().getSimpleName());
		System.out.print(host.screenText());
		if (ShadowToast.shownToastCount() > toasts) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
		toasts = ShadowToast.shownToastCount();
	}

	private static MorSensorBoard board(String spec) {
		String name = "MorSensor_01", address = "00:11:22:33:44:01";
		for (String kv : spec.split("\\s+")) {
			if (kv.startsWith("name=")) name = kv.substring(5);
			if (kv.startsWith("address=")) address = kv.substring(8);
		}
		MorSensorBoard b = new MorSensorBoard(name, address);
		set(b, spec);
		return b;
	}

	/** Applies settings such as "version=2.1 battery=80,1 sensors=80,C0 80=25.3,60.2 spo2=97,75 iritemp=1". */
	private static void set(MorSensorBoard b, String spec) {
		for (String kv : spec.split("\\s+")) {
			String[] p = kv.split("=", 2);
			if (p.length < 2) continue;
			String[] v = p[1].split(",");
			switch (p[0]) {
				case "name": case "address": break;
				case "version": b.version(Integer.parseInt(v[0].split("\\.")[0]), Integer.parseInt(p[1].split("\\.")[1])); break;
				case "battery": b.battery(Integer.parseInt(v[0]), v.length > 1 && v[1].equals("1")); break;
				case "iritemp": b.iriTemperature(v[0].equals("1")); break;
				case "spo2": b.spo2(Float.parseFloat(v[0]), Float.parseFloat(v[1])); break;
				case "sensors":
					byte[] ids = new byte[v.length];
					for (int i = 0; i < v.length; i++) ids[i] = (byte) Integer.parseInt(v[i], 16);
					b.sensors(ids);
					break;
				default:
					float[] values = new float[v.length];
					for (int i = 0; i < v.length; i++) values[i] = Float.parseFloat(v[i]);
					b.reading((byte) Integer.parseInt(p[0], 16), values);
			}
		}
	}
}
