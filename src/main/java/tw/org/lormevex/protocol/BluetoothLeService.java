/*
 * Wraps a single GATT client for BLEControlActivity, which must call initialize before connect,
 * since connect refuses every address while no adapter is held. After a connect, the callback
 * starts service discovery by itself and reports each step as a broadcast limited to this app's
 * package. Once services are discovered, the caller takes them from getSupportedGattServices,
 * switches on notifications and sends commands with writeCharacteristic. The GATT object, its
 * address and mConnectionState are shared by connect, close and the callback, and close resets all
 * three when the service is unbound.
 */
package tw.org.lormevex.protocol;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Holds the GATT connection to one MorSensor and hands what happens on it to BLEControlActivity as
 * broadcasts: connected, disconnected, services discovered, and each notification as hex text in
 * EXTRA_DATA.
 */
public class BluetoothLeService extends Service {
	private final static String TAG = BluetoothLeService.class.getSimpleName();

	public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

	/** Client Characteristic Configuration, written to switch notifications on. */
	private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;
	/** BluetoothProfile.STATE_DISCONNECTED, STATE_CONNECTING or STATE_CONNECTED. */
	private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Stored before broadcasting, so connect treats the link as live while it is
			// connecting or connected and reconnects only after a disconnect.
			mConnectionState = newState;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(ACTION_GATT_CONNECTED);
				// Discovery is requested as soon as the link is up; its result comes back in
				// onServicesDiscovered, and the log shows only whether the request was accepted.
				Log.i(TAG, "Connected to GATT server, discovering services: " + mBluetoothGatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery broadcasts nothing, so receivers never get a services event for
			// that connection.
			if (status == BluetoothGatt.GATT_SUCCESS) broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] data = characteristic.getValue();
			if (data == null) return;
			StringBuilder hex = new StringBuilder(data.length * 2);
			// Two uppercase hex digits per byte, negative bytes included: the bytes {0x03, -1}
			// give "03FF".
			for (byte b : data) hex.append(String.format("%02X", b));
			Intent intent = new Intent(ACTION_DATA_AVAILABLE).setPackage(getPackageName());
			intent.putExtra(EXTRA_DATA, hex.toString());
			sendBroadcast(intent);
		}
	};

	private void broadcastUpdate(String action) {
		sendBroadcast(new Intent(action).setPackage(getPackageName()));
	}

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Unbinding drops the GATT object, so a later bind needs a new connect.
		close();
		return super.onUnbind(intent);
	}

	public boolean initialize() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// With no adapter, initialize returns false and connect then refuses every address.
		if (bluetoothManager != null) mBluetoothAdapter = bluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) return false;
		// Reuses the connection that an earlier call opened, or is opening, to the same device.
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			// Already connecting or connected, so no second request is made.
			if (mConnectionState != BluetoothProfile.STATE_DISCONNECTED) return true;
			mConnectionState = BluetoothProfile.STATE_CONNECTING;
			return mBluetoothGatt.connect();
		}
		mConnectionState = BluetoothProfile.STATE_CONNECTING;
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// autoConnect false makes this a direct connection attempt; the address is kept so the
		// reuse branch above applies next time.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		mBluetoothDeviceAddress = address;
		return true;
	}

	public void disconnect() {
		// The GATT object is kept, so a later connect to the same address reconnects through it;
		// close discards it.
		if (mBluetoothGatt != null) mBluetoothGatt.disconnect();
	}

	public void close() {
		if (mBluetoothGatt == null) return;
		mBluetoothGatt.close();
		mBluetoothGatt = null;
		mBluetoothDeviceAddress = null;
		mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		// Null before connect or after close, and the list holds services only after discovery has
		// succeeded.
		return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
	}

	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothGatt == null) return;
		// Enabling locally only routes notifications to the callback; the device starts sending
		// them once the descriptor write below reaches it.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		// The caller sets the characteristic's value first; false means there is no connection or
		// the write was not started.
		return mBluetoothGatt != null && mBluetoothGatt.writeCharacteristic(characteristic);
	}
}
