package tw.org.lormevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import tw.org.lormevex.morsensor_2.R;
import tw.org.lormevex.control_activity.BLEControlActivity;
import tw.org.lormevex.control_activity.MainTabActivity;
import tw.org.lormevex.control_activity.WiFiControlActivity;
import tw.org.lormevex.dataManage.MorSensorParameter;
import tw.org.lormevex.extend.ActivityForExtend;
import tw.org.lormevex.protocol.BluetoothLeService;
import tw.org.lormevex.protocol.NFCContral;
import tw.org.lormevex.protocol.WifiServerThread;

/**
 * Plays Android's part for the app under Robolectric: starts the launcher activity from the
 * manifest, starts every activity the app asks for, finishes what the app finishes, and lets a
 * test or the start command tap, read and photograph the screen.
 */
public class AppHost {
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** For each screen on the stack: the intent that started it, and whether its starter waits for a result. */
	private final List<ShadowActivity.IntentForResult> started = new ArrayList<>();
	private final Application app = RuntimeEnvironment.getApplication();

	public AppHost() {
		// Robolectric keeps the app's own statics from test to test; a phone starts a new process.
		NFCContral.MACaddrs = "1234";
		java.util.Arrays.fill(ActivityForExtend.ActivityVisible, false);
		ActivityForExtend.exitStatus = false;
		MorSensorParameter.sensorList.clear();
		java.util.Arrays.fill(MorSensorParameter.sensorTempture, false);
		java.util.Arrays.fill(MainTabActivity.temptureCalibration, 0);
		WiFiControlActivity.closeServer();
		for (String field : new String[] {"mBluetoothLeService", "mWriteCharacteristic"}) {
			try {
				Field f = BLEControlActivity.class.getDeclaredField(field);
				f.setAccessible(true);
				f.set(null, null); // else the last test's service would connect a second time
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
		WifiServerThread.mClient.clear(); // closeServer closes the clients but keeps them listed
		WifiServerThread.mClientAddress.clear();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Location services on, with both providers, as the Wi-Fi list's check wants before it scans.
		LocationManager location = app.getSystemService(LocationManager.class);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
				"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
				"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
				"android.permission.INTERNET");
		// Android creates the app's Bluetooth service when an activity binds it.
		Intent bind = new Intent(app, BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, BluetoothLeService.class),
				Robolectric.buildService(BluetoothLeService.class, bind).create().get().onBind(bind));
		// MediaPlayer.create finds a sound only once the host knows it. Each sound lasts 10 s: a
		// looping ShadowMediaPlayer schedules its restart twice at every end, so short loops
		// double their events until the main looper never idles.
		for (Field f : R.raw.class.getFields()) {
			try {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + f.getInt(null)),
						new ShadowMediaPlayer.MediaInfo(10_000, 0));
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the app as the launcher does, or with the given intent's extras and action. */
	public Activity launch(Intent extra) {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (extra != null) intent.setAction(extra.getAction()).setType(extra.getType()).putExtras(extra);
		start(new ShadowActivity.IntentForResult(intent, -1, null));
		settle();
		return top();
	}

	/** Starts the app as an NFC tag whose text is the board's address does. */
	public Activity launchByNfc(String address) {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		NdefMessage tag = new NdefMessage(NdefRecord.createMime("text/plain", address.getBytes()));
		return launch(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain")
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {tag}));
	}

	/** Ends every screen still open, as the end of the app's process does; their timer threads stop. */
	public void close() {
		while (!stack.isEmpty()) stack.remove(stack.size() - 1).pause().stop().destroy();
		started.clear();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	private void start(ShadowActivity.IntentForResult forResult) {
		Intent intent = forResult.intent;
		ComponentName c = intent.getComponent();
		if (c == null) {
			ResolveInfo r = app.getPackageManager().resolveActivity(intent, 0);
			if (r == null) return; // e.g. a system settings screen: nothing to show here
			c = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
		}
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(c.getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			return;
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().getClass() == cls) {
					while (stack.size() > i) {
						started.remove(stack.size() - 1);
						stack.remove(stack.size() - 1).pause().stop().destroy();
					}
					break;
				}
			}
		}
		if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
		ActivityController<? extends Activity> ac = Robolectric.buildActivity(cls, intent);
		stack.add(ac);
		started.add(forResult);
		ac.setup();
	}

	/** Runs what the main thread has to do, and every activity start and finish that follows. */
	public void settle() {
		for (int round = 0; round < 50; round++) {
			ShadowLooper.idleMainLooper();
			boolean changed = false;
			ShadowActivity.IntentForResult next;
			while (!stack.isEmpty() && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
				shadowOf(app).getNextStartedActivity(); // the same start, in Robolectric's other list
				start(next);
				changed = true;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> ac = stack.get(i);
				if (ac.get().isFinishing()) {
					boolean wasTop = i == stack.size() - 1;
					ShadowActivity.IntentForResult how = started.remove(i);
					stack.remove(i);
					ac.pause().stop().destroy();
					if (i > 0 && how.requestCode >= 0) {
						shadowOf(stack.get(i - 1).get()).receiveResult(how.intent, shadowOf(ac.get()).getResultCode(),
								shadowOf(ac.get()).getResultIntent());
					}
					if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).resume();
					changed = true;
				}
			}
			if (!changed) return;
		}
	}

	/** Lets time pass on the main thread's clock, as on a phone, in steps of 50 ms. */
	public void pass(long ms) {
		for (long t = 0; t < ms; t += 50) {
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			settle();
			try {
				Thread.sleep(1); // lets background threads (TCP) deliver
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public View view(String idName) {
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		View v = top().findViewById(id);
		if (v == null) throw new AssertionError("no view " + idName + " on " + top().getClass().getSimpleName());
		return v;
	}

	public void click(String idName) {
		view(idName).performClick();
		settle();
	}

	/** Taps the row of a list, or the view, that shows the text. */
	public void clickText(String text) {
		if (!clickText(top().getWindow().getDecorView(), text)) throw new AssertionError("no " + text + " on screen");
		settle();
	}

	private boolean clickText(View v, String text) {
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getChildCount(); i++) {
				if (texts(list.getChildAt(i)).contains(text)) {
					list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, i);
					return true;
				}
			}
		}
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			// A tap lands on the nearest view that takes clicks, e.g. the tab around a tab's title.
			for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
				if (c.isClickable()) return c.performClick();
			}
			return v.performClick();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	/** Presses Back on the top screen. */
	public void back() {
		top().onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		settle();
	}

	/** Taps the dialog button with that text ("確認", "取消"). */
	public void dialogButton(String text) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
			if (d.getButton(which) != null && text.contentEquals(d.getButton(which).getText())) {
				d.getButton(which).performClick();
				settle();
				return;
			}
		}
		throw new AssertionError("no dialog button " + text);
	}

	/** The texts shown on the top screen, and on a dialog over it, in reading order. */
	public String screenText() {
		StringBuilder sb = new StringBuilder(texts(top().getWindow().getDecorView()));
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) sb.append("[dialog] ").append(texts(d.getWindow().getDecorView()));
		return sb.toString();
	}

	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
		}
	}

	/** Writes a PNG of the top screen. */
	public void screenshot(String file) throws Exception {
		View decor = top().getWindow().getDecorView();
		int w = decor.getWidth() > 0 ? decor.getWidth() : 720, h = decor.getHeight() > 0 ? decor.getHeight() : 1280;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
