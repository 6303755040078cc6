/*
 * MorSensorBoard: a plain stand-in for a MorSensor board, written from
 * ../shared/morsensor-protocol.md (and the app's own BluetoothLeService, BLEListActivity,
 * WifiServerThread and WiFiControlActivity, to match their side). It is not the board's firmware and
 * holds no byte captures: every reply is encoded from the settings below (payload encoding and the
 * two file generators are in MorSensorData).
 *
 * Use under Robolectric (PAUSED looper, test thread = main looper thread):
 *   MorSensorBoard b = new MorSensorBoard("MorSensor_01", "00:11:22:33:44:01")
 *       .version(3, 0).battery(80, true).iriTemperature(true)
 *       .sensors((byte) 0x86).reading((byte) 0x86, 412f);
 *   b.advertise();              // or advertiseEvery(1000): the app's list empties every 10 s
 *   ... idle the main looper; the app connects, the board answers by notifications ...
 *   b.reading((byte) 0x86, 415f); // the next reply carries the new value
 *   b.close();
 *
 * BLE: advertise() reaches both the legacy startLeScan callbacks and BluetoothLeScanner's active
 * ScanCallbacks. advertise()/install() give the device (adapter.getRemoteDevice(address)) its name
 * and type LE and a GATT connection interceptor: one primary service SERVICE_UUID with the write
 * characteristic WRITE_UUID (WRITE | WRITE_NO_RESPONSE) and the notify characteristic NOTIFY_UUID
 * (NOTIFY, with a 0x2902 descriptor). Each 20-byte write is logged (commands()) and answered on
 * the main looper by 20-byte, zero-padded notifications, as the protocol table says:
 *   03 → 03 major minor flags (bit0 battery, bit1 camera temperature); 02 → 02 n ids…;
 *   F3 id → F3 id payload; 21 id 00 → one F3 reply; 21 id 01 → an F3 reply now and every
 *   CONTINUOUS_PERIOD_MS (200 ms) of main-looper time until 22 id; 44 C8 → 44 C8 float °C;
 *   F1 id → F1 id count_hi count_lo; F2 id → count packets, each posted on its own;
 *   12 AA 00 2C → 12 AA 00 2C percent; 12 AA 00 14 → 12 AA 00 14 0|1;
 *   41/42 part c1…c18 (SSID/password parts 1 and 2), 43 ip1..ip4 port_hi port_lo: recorded;
 *   44 01 → connects over TCP (below); 44 00 → closes that connection; 31, 23: no reply.
 * File packets, both files alike: F2 id k/10 k%10 + 16 data bytes, k = 0 … count−1.
 *   A0 (SpO2): 256 packets of 4 samples, each u16 red, u16 ir (big-endian).
 *   C8 (camera): 600 packets of 8 u16 pixels; packet k holds row k/10, columns 8·(k%10)…+7.
 * Readings per sensor id (reading(id, values…)), encoded as the protocol says:
 *   80 T °C, H %: u16 raws from T = raw·175.72/65536 − 46.85, H = raw·125/65536 − 6;
 *   C0 UV: u16 little-endian raw = UV·100; C4 IRD: i16 raw; C6 USD: float echo µs;
 *   88: float mmHg, float °C; 52: float r, g, b; D0/50: 9 i16 = gyro x,y,z ×10, acc ×1000,
 *   mag ×1000; C8: the camera temperature float (44 C8 / 81 C8 replies); any other id: one float.
 *   Missing values are 0.
 *
 * SpO2 file (set by spo2(percent, heartRate)): MorSensorData.SPO2_SAMPLES = 1024 samples at
 * MorSensorData.SPO2_SAMPLE_RATE_HZ = 100 Hz, each (u16 red, u16 ir):
 *     s[n]   = −cos(2π·HR·n / (60·100))                 a plain pulse wave at HR beats per minute
 *     ir[n]  = round(40000 + 2000/2 · s[n])             DCir 40000, ACir 2000 (peak to peak)
 *     red[n] = round(30000 + ACred/2 · s[n]),  ACred = R · (2000/40000) · 30000,  R = (110 − SpO2)/25
 *   The app's decoder must compute, over all 1024 samples of each channel:
 *     DC = mean, AC = max − min, R = (ACred/DCred) / (ACir/DCir), SpO2 = 110 − 25·R;
 *     heart rate from the upward crossings of the ir mean (n with ir[n−1] < DC ≤ ir[n]): with k
 *     crossings, the first at n1 and the last at nk, HR = 60 · 100 · (k − 1) / (nk − n1).
 *   That gives back the configured SpO2 (±0.1) and heart rate (±0.5 bpm for 40–200 bpm).
 * Thermal camera file: 4800 u16 pixels, 80 × 60, row by row:
 *     pixel(x, y) = 8000 + 3·x + 2·y + (d² < 100 ? 6·(100 − d²) : 0),  d² = (x − 56)² + (y − 24)²
 *   (a gradient 8000 … 8355 plus a warm disc of radius 10 at column 56, row 24, peak 8816).
 *   A board without the camera-temperature flag sends the same frame as 1 + (pixel − 8000)·269/816,
 *   i.e. 1 … 270, the range the app's colour bands for that firmware cover.
 *
 * Wi-Fi: on 44 01 a background thread opens a plain java.net.Socket bound to this board's own
 * loopback address (127.0.0.2, 127.0.0.3, … one per instance in creation order)
 * and connected to the IP and port the app sent in 43 (retrying for up to 10 s while refused). It
 * first sends its power reply, then reads 20-byte requests (logged, wifiRequests()) and answers each
 * with one write; byte 3 of a reply is its whole length where the protocol gives one:
 *   A3 id 00 len → A3 id 00 len payload, zero-padded to len bytes in all (id AA → spectrometer 08,
 *   id 11 → development EE); 81 AA 00 2C → 81 AA 00 2C percent (5 bytes); 81 AA 00 14 →
 *   81 AA 00 14 0|1 (5 bytes); 81 C8 → 81 C8 00 08 float °C; A1 id → A1 id 00 06 count_hi count_lo
 *   (SpO2 3, camera 7; the file is fixed at this moment and the packet cursor reset);
 *   A2 id 05 84 → A2 id 05 84 + 1408 data bytes = 1412 = WifiServerThread.PacketLength, the next
 *   chunk of the file (SpO2: 352 (red, ir) pairs, camera: 704 pixels; the last zero-padded);
 *   22 id and an all-zero request → no reply; anything else → E1 op 00 04.
 * close() ends the socket and its thread, the advertising and the continuous replies.
 */
package tw.org.lormevex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** A stand-in MorSensor board: BLE peripheral under Robolectric's shadows, and a Wi-Fi TCP client. */
public class MorSensorBoard implements AutoCloseable {
    public static final UUID SERVICE_UUID = UUID.fromString("00001523-1212-efde-1523-785feabcd123");
    public static final UUID WRITE_UUID = UUID.fromString("00001525-1212-efde-1523-785feabcd123");
    public static final UUID NOTIFY_UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final long CONTINUOUS_PERIOD_MS = 200;
    public static final int RSSI = -60;
    /** Data bytes in one Wi-Fi file packet (A2 reply without its 4 header bytes). */
    public static final int WIFI_FILE_CHUNK = 1408;

    private static final int PACKET = 20;
    private static final AtomicInteger instances = new AtomicInteger();

    private final String name;
    private final String address;
    private final String localAddress;

    // Settings (guarded by this).
    private int major = 3, minor = 0;
    private boolean hasBattery, charging, iriTemperature;
    private int percent = 100;
    private byte[] sensors = new byte[0];
    private final Map<Byte, float[]> readings = new HashMap<>();
    private float spo2Percent = 97f, heartRate = 75f;

    // What the app told the board (guarded by this).
    private final String[] ssidParts = {"", ""};
    private final String[] passwordParts = {"", ""};
    private byte[] serverIp;
    private int serverPort = -1;

    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private final List<String> wifiRequests = Collections.synchronizedList(new ArrayList<>());

    // BLE side, main looper only (except install).
    private Handler main;
    private Runnable advertiser;
    private final Map<Byte, Runnable> continuous = new HashMap<>();
    private volatile boolean closed;

    // Wi-Fi side.
    private final Object wifiLock = new Object();
    private volatile Thread wifiThread;
    private volatile Socket socket;
    private volatile boolean wifiConnected;

    public MorSensorBoard(String name, String address) {
        this.name = name;
        this.address = address;
        int n = instances.getAndIncrement();
        this.localAddress = "127.0." + (n / 250) + "." + (2 + n % 250);
    }

    // ---- settings ------------------------------------------------------------------------------

    /** Firmware version reported to 03: 2.0, 2.1 or 3.x pick the app's screen generation. */
    public synchronized MorSensorBoard version(int major, int minor) {
        this.major = major;
        this.minor = minor;
        return this;
    }

    /** Has a battery (flags bit0) at this percentage, charging or not. */
    public synchronized MorSensorBoard battery(int percent, boolean charging) {
        this.hasBattery = true;
        this.percent = percent;
        this.charging = charging;
        return this;
    }

    /** Flags bit1: the thermal camera reports its temperature. */
    public synchronized MorSensorBoard iriTemperature(boolean on) {
        this.iriTemperature = on;
        return this;
    }

    /** The sensor list answered to 02 (signed byte ids as the app switches on them). */
    public synchronized MorSensorBoard sensors(byte... ids) {
        this.sensors = ids.clone();
        return this;
    }

    /** The values the next replies for sensor {@code id} carry; may be changed between readings. */
    public synchronized MorSensorBoard reading(byte id, float... values) {
        readings.put(id, values.clone());
        return this;
    }

    /** SpO2 % and heart rate (bpm) the SpO2 file is generated from. */
    public synchronized MorSensorBoard spo2(float percent, float heartRateBpm) {
        this.spo2Percent = percent;
        this.heartRate = heartRateBpm;
        return this;
    }

    public String name() {
        return name;
    }

    public String address() {
        return address;
    }

    /** The loopback address the Wi-Fi socket binds to. */
    public String localAddress() {
        return localAddress;
    }

    // ---- what a test may read ------------------------------------------------------------------

    /** Every BLE command written to the board, as upper-case hex of the written bytes. */
    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    /** Every 20-byte Wi-Fi request received, as upper-case hex. */
    public List<String> wifiRequests() {
        synchronized (wifiRequests) {
            return new ArrayList<>(wifiRequests);
        }
    }

    /** True while the Wi-Fi socket is connected to the app's server. */
    public boolean wifiConnected() {
        return wifiConnected;
    }

    /** SSID from the 41 commands (parts 1 and 2 joined). */
    public synchronized String wifiSsid() {
        return ssidParts[0] + ssidParts[1];
    }

    /** Password from the 42 commands (parts 1 and 2 joined). */
    public synchronized String wifiPassword() {
        return passwordParts[0] + passwordParts[1];
    }

    /** Server IP from 43, dotted, or null before it came. */
    public synchronized String serverIp() {
        if (serverIp == null) return null;
        return (serverIp[0] & 0xFF) + "." + (serverIp[1] & 0xFF) + "." + (serverIp[2] & 0xFF) + "." + (serverIp[3] & 0xFF);
    }

    /** Server port from 43, or −1 before it came. */
    public synchronized int serverPort() {
        return serverPort;
    }

    // ---- BLE -----------------------------------------------------------------------------------

    /**
     * Gives the device its name, type LE and the GATT interceptor. Called by advertise(); call it
     * directly when the app connects by address without scanning. Idempotent.
     */
    public synchronized MorSensorBoard install() {
        if (main != null) return this;
        main = new Handler(Looper.getMainLooper());
        ShadowBluetoothDevice device = shadowOf(device());
        device.setName(name);
        device.setType(BluetoothDevice.DEVICE_TYPE_LE);
        device.setGattConnectionInterceptor(this::onNewGatt);
        return this;
    }

    /**
     * Posts one advertisement to every LeScanCallback (onLeScan) and every BluetoothLeScanner
     * ScanCallback (onScanResult) active when it runs.
     */
    public void advertise() {
        install();
        main.post(this::deliverScan);
    }

    /** Advertises now and then every {@code periodMs} of main-looper time, until stopAdvertising. */
    public void advertiseEvery(long periodMs) {
        install();
        stopAdvertising();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (closed || advertiser != this) return;
                deliverScan();
                main.postDelayed(this, periodMs);
            }
        };
        advertiser = r;
        main.post(r);
    }

    public void stopAdvertising() {
        Runnable r = advertiser;
        advertiser = null;
        if (r != null && main != null) main.removeCallbacks(r);
    }

    private BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    private void deliverScan() {
        if (closed) return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        byte[] record = scanRecord();
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            cb.onLeScan(device, RSSI, record);
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), RSSI, SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans())) {
            if (scan.scanCallback() != null) scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Flags (LE general discoverable, no BR/EDR) and the complete local name, padded to 62 bytes. */
    private byte[] scanRecord() {
        byte[] n = name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
        int len = Math.min(n.length, 31 - 5);
        byte[] r = new byte[62];
        r[0] = 2; r[1] = 0x01; r[2] = 0x06;
        r[3] = (byte) (len + 1); r[4] = 0x09;
        System.arraycopy(n, 0, r, 5, len);
        return r;
    }

    private void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        Link link = new Link(gatt, shadow, app, notify);
        shadow.setGattCallback(new Wrapper(app, link));
        main.post(() -> {
            stopContinuous();
            shadow.notifyConnection(address);
        });
    }

    /** One GATT connection: where notifications go. */
    private final class Link {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic notify;

        Link(BluetoothGatt gatt, ShadowBluetoothGatt shadow, BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.gatt = gatt;
            this.shadow = shadow;
            this.app = app;
            this.notify = notify;
        }

        boolean open() {
            return !closed && !shadow.isClosed();
        }

        /** Sends one notification (zero-padded to 20 bytes), as Android 15 delivers it. */
        void send(byte... head) {
            if (!open()) return;
            byte[] value = Arrays.copyOf(head, Math.max(PACKET, head.length));
            notify.setValue(value);
            app.onCharacteristicChanged(gatt, notify, value);
        }
    }

    /**
     * Runs on the main looper, after the write that carried {@code cmd} has returned. Settings
     * (41/42/43/44) take effect even if the app closed the GATT connection meanwhile; replies are
     * then dropped.
     */
    private void handle(Link link, byte[] cmd) {
        if (closed || cmd.length == 0) return;
        byte id = cmd.length > 1 ? cmd[1] : 0;
        switch (cmd[0] & 0xFF) {
            case 0x03: {
                byte[] r;
                synchronized (this) {
                    int flags = (hasBattery ? 1 : 0) | (iriTemperature ? 2 : 0);
                    r = new byte[] {0x03, (byte) major, (byte) minor, (byte) flags};
                }
                link.send(r);
                break;
            }
            case 0x02: {
                byte[] ids;
                synchronized (this) {
                    ids = sensors;
                }
                byte[] r = new byte[2 + Math.min(ids.length, PACKET - 2)];
                r[0] = 0x02;
                r[1] = (byte) ids.length;
                System.arraycopy(ids, 0, r, 2, r.length - 2);
                link.send(r);
                break;
            }
            case 0xF3:
                link.send(sensorReply(id));
                break;
            case 0x21:
                if (cmd.length > 2 && cmd[2] == 0x01) startContinuous(link, id);
                else link.send(sensorReply(id));
                break;
            case 0x22: {
                Runnable r = continuous.remove(id);
                if (r != null) main.removeCallbacks(r);
                break;
            }
            case 0x44:
                if (id == (byte) 0xC8) link.send(concat(new byte[] {0x44, (byte) 0xC8}, floats(cameraTemperature())));
                else if (id == 0x01) connectWifi();
                else if (id == 0x00) disconnectWifi();
                break;
            case 0xF1: {
                int count = blePacketCount(id);
                link.send((byte) 0xF1, id, (byte) (count >> 8), (byte) count);
                break;
            }
            case 0xF2: {
                byte[] file = fileBytes(id);
                for (int k = 0; k * 16 < file.length; k++) {
                    byte[] p = new byte[PACKET];
                    p[0] = (byte) 0xF2; p[1] = id; p[2] = (byte) (k / 10); p[3] = (byte) (k % 10);
                    System.arraycopy(file, k * 16, p, 4, Math.min(16, file.length - k * 16));
                    main.post(() -> link.send(p));
                }
                break;
            }
            case 0x12:
                if (cmd.length > 3 && id == (byte) 0xAA && (cmd[3] == 0x2C || cmd[3] == 0x14)) {
                    byte[] r = powerReply(cmd[3]);
                    r[0] = 0x12;
                    link.send(r);
                }
                break;
            case 0x41:
            case 0x42: {
                int part = id == 2 ? 1 : 0;
                StringBuilder text = new StringBuilder();
                for (int i = 2; i < Math.min(cmd.length, 20) && cmd[i] != 0; i++) text.append((char) (cmd[i] & 0xFF));
                synchronized (this) {
                    ((cmd[0] == 0x41) ? ssidParts : passwordParts)[part] = text.toString();
                }
                break;
            }
            case 0x43:
                if (cmd.length > 6) {
                    synchronized (this) {
                        serverIp = Arrays.copyOfRange(cmd, 1, 5);
                        serverPort = ((cmd[5] & 0xFF) << 8) | (cmd[6] & 0xFF);
                    }
                }
                break;
            default: // 31 03 (colour LED), 23 A0 (SpO2 LED): nothing to answer
                break;
        }
    }

    private void startContinuous(Link link, byte id) {
        Runnable old = continuous.remove(id);
        if (old != null) main.removeCallbacks(old);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (continuous.get(id) != this) return;
                if (!link.open()) {
                    continuous.remove(id);
                    return;
                }
                link.send(sensorReply(id));
                main.postDelayed(this, CONTINUOUS_PERIOD_MS);
            }
        };
        continuous.put(id, r);
        r.run();
    }

    private void stopContinuous() {
        for (Runnable r : continuous.values()) main.removeCallbacks(r);
        continuous.clear();
    }

    private byte[] sensorReply(byte id) {
        return concat(new byte[] {(byte) 0xF3, id}, payloadOf(id));
    }

    private synchronized byte[] payloadOf(byte id) {
        return MorSensorData.payload(id, readings.get(id));
    }

    private synchronized float cameraTemperature() {
        float[] v = readings.get((byte) 0xC8);
        return v != null && v.length > 0 ? v[0] : 0f;
    }

    private synchronized byte[] fileBytes(byte id) {
        return MorSensorData.fileBytes(id, spo2Percent, heartRate, iriTemperature);
    }

    private static int blePacketCount(byte id) {
        if (id == (byte) 0xA0) return MorSensorData.SPO2_SAMPLES / 4;
        if (id == (byte) 0xC8) return MorSensorData.THERMAL_PIXELS / 8;
        return 0;
    }

    /** Forwards to the app's callback what Robolectric reports; sees each write the app makes. */
    private final class Wrapper extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final Link link;

        Wrapper(BluetoothGattCallback app, Link link) {
            this.app = app;
            this.link = link;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            if (WRITE_UUID.equals(c.getUuid()) && value != null) {
                byte[] cmd = value.clone();
                commands.add(MorSensorData.hex(cmd, cmd.length));
                main.post(() -> handle(link, cmd));
            }
            app.onCharacteristicWrite(gatt, c, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }
    }

    // ---- Wi-Fi ---------------------------------------------------------------------------------

    private void connectWifi() {
        byte[] ip;
        int port;
        synchronized (this) {
            if (serverIp == null || serverPort < 0) return;
            ip = serverIp.clone();
            port = serverPort;
        }
        String local = localAddress;
        synchronized (wifiLock) {
            disconnectWifi();
            if (closed) return;
            Thread t = new Thread(() -> runWifi(ip, port, local), "MorSensorBoard-wifi-" + name);
            t.setDaemon(true);
            wifiThread = t;
            t.start();
        }
    }

    private void disconnectWifi() {
        synchronized (wifiLock) {
            Thread t = wifiThread;
            wifiThread = null;
            closeSocket();
            if (t != null) {
                t.interrupt();
                try {
                    t.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private void closeSocket() {
        Socket s = socket;
        socket = null;
        wifiConnected = false;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void runWifi(byte[] ip, int port, String local) {
        Thread me = Thread.currentThread();
        Socket s = null;
        for (int attempt = 0; attempt < 40 && !closed && !me.isInterrupted(); attempt++) {
            s = new Socket();
            socket = s;
            try {
                s.bind(new InetSocketAddress(InetAddress.getByName(local), 0));
                s.connect(new InetSocketAddress(InetAddress.getByAddress(ip), port), 2000);
                break;
            } catch (IOException e) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
                s = null;
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
        if (s == null) return;
        if (closed || wifiThread != me) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            return;
        }
        try {
            s.setTcpNoDelay(true);
            wifiConnected = true;
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            out.write(powerReply((byte) 0x2C));
            out.flush();
            byte[] req = new byte[PACKET];
            while (!closed && !me.isInterrupted()) {
                in.readFully(req);
                wifiRequests.add(MorSensorData.hex(req, req.length));
                byte[] reply = wifiReply(req);
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException ignored) {
            // the app closed the connection, or close()/44 00 did
        } finally {
            wifiConnected = false;
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private final Map<Byte, byte[]> wifiFiles = new HashMap<>();
    private final Map<Byte, Integer> wifiCursor = new HashMap<>();

    /** The reply to one Wi-Fi request, or null for none. Runs on the Wi-Fi thread. */
    private synchronized byte[] wifiReply(byte[] req) {
        byte op = req[0], id = req[1];
        switch (op & 0xFF) {
            case 0xA3: {
                byte sensor = id == (byte) 0xAA ? 0x08 : id == 0x11 ? (byte) 0xEE : id;
                byte[] payload = payloadOf(sensor);
                int len = ((req[2] & 0xFF) << 8) | (req[3] & 0xFF);
                byte[] r = new byte[Math.max(len, 4 + payload.length)];
                r[0] = op; r[1] = id; r[2] = req[2]; r[3] = req[3];
                System.arraycopy(payload, 0, r, 4, payload.length);
                return r;
            }
            case 0x81:
                if (id == (byte) 0xAA && (req[3] == 0x2C || req[3] == 0x14)) return powerReply(req[3]);
                if (id == (byte) 0xC8) return concat(new byte[] {(byte) 0x81, (byte) 0xC8, 0x00, 0x08}, floats(cameraTemperature()));
                break;
            case 0xA1: {
                byte[] file = fileBytes(id);
                wifiFiles.put(id, file);
                wifiCursor.put(id, 0);
                int count = (file.length + WIFI_FILE_CHUNK - 1) / WIFI_FILE_CHUNK;
                return new byte[] {(byte) 0xA1, id, 0x00, 0x06, (byte) (count >> 8), (byte) count};
            }
            case 0xA2: {
                byte[] file = wifiFiles.computeIfAbsent(id, this::fileBytes);
                int count = (file.length + WIFI_FILE_CHUNK - 1) / WIFI_FILE_CHUNK;
                int k = wifiCursor.getOrDefault(id, 0);
                if (k >= count) k = 0;
                wifiCursor.put(id, k + 1);
                byte[] r = new byte[4 + WIFI_FILE_CHUNK];
                r[0] = (byte) 0xA2; r[1] = id; r[2] = 0x05; r[3] = (byte) 0x84;
                if (count > 0) System.arraycopy(file, k * WIFI_FILE_CHUNK, r, 4, Math.min(WIFI_FILE_CHUNK, file.length - k * WIFI_FILE_CHUNK));
                return r;
            }
            case 0x22:
                return null;
            case 0x00: {
                boolean allZero = true;
                for (byte b : req) allZero &= b == 0;
                if (allZero) return null;
                break;
            }
            default:
                break;
        }
        return new byte[] {(byte) 0xE1, op, 0x00, 0x04};
    }

    private synchronized byte[] powerReply(byte which) {
        int value = which == 0x2C ? percent : (charging ? 1 : 0);
        return new byte[] {(byte) 0x81, (byte) 0xAA, 0x00, which, (byte) value};
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static byte[] floats(float... v) {
        ByteBuffer b = ByteBuffer.allocate(4 * v.length);
        for (float f : v) b.putFloat(f);
        return b.array();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Stops advertising, the continuous replies and the Wi-Fi connection. */
    @Override
    public void close() {
        closed = true;
        stopAdvertising();
        if (main != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) stopContinuous();
            else main.post(this::stopContinuous);
        }
        disconnectWifi();
    }
}
