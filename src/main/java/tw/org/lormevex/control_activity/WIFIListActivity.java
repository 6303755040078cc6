/*
 * Scans for Bluetooth LE boards whose names start with "MorSensor", lets the user check up to
 * three of them, and collects Wi-Fi SSID, password, IPv4 octets and a port to hand to
 * WiFiControlActivity. onResume makes sure Bluetooth is on, then checkLocation gets the location
 * permission and providers before scanLeDevice(true) starts a scan. The scan callbacks add
 * "name\naddress" rows to mNewDevicesArrayAdapter, and row clicks record the checked positions in
 * listShow_new. The connect button converts the fields, puts them in MorSensorParameter's static
 * fields, passes names and MACs as Intent extras, and finishes. Each text field is kept in its own
 * private file, restored in onResume and saved on connect and in onDestroy.
 */
package tw.org.lormevex.control_activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tw.org.lormevex.dataManage.DataTransform;
import tw.org.lormevex.dataManage.MorSensorParameter;
import tw.org.lormevex.extend.ActivityForExtend;
import tw.org.lormevex.morsensor_2.R;
import tw.org.lormevex.view.DisplayScreen;

/**
 * The Activity publishes itself through the static mWIFIListActivity, which the listeners use as
 * their Context and to finish it.
 */
public class WIFIListActivity extends Activity {

    // Debugging
    private static final String TAG = "WIFIListActivity";
    /**
     * Only the onCreate and onDestroy logs check this flag; the other Log calls always run.
     */
    private final static boolean D = true;

    // Intent extras
    public static String EXTRA_DEVICE_NAME = "Device_Name";
    /**
     * Both extras carry an ArrayList<String>, filled in the same order, so index i of the names
     * and index i of the addresses belong to the same board.
     */
    public static String EXTRA_DEVICE_ADDRESS = "Device_Address";

    // Member fields
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * These strings are file names in app-private storage, one file per text field, read by
     * getKeepParameter and written by setKeepParameter.
     */
    public static final String PARAMETER_AP_SSID = "SSID";
    public static final String PARAMETER_AP_PASSWORD = "Password";
    public static final String PARAMETER_AP_IP_1 = "IP 1";
    public static final String PARAMETER_AP_IP_2 = "IP 2";
    public static final String PARAMETER_AP_IP_3 = "IP 3";
    public static final String PARAMETER_AP_IP_4 = "IP 4";
    public static final String PARAMETER_SERVER_PORT = "Port";

    // Member fields
    private ArrayAdapter<String> mNewDevicesArrayAdapter;
    private ArrayAdapter<String> mPairedDevicesArrayAdapter;
    /**
     * On API 23 and above, settingBLEScan sets mLEScanner, settings and filters; they must be set
     * before scanLeDevice(true) takes that branch.
     */
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    /**
     * True from a scan start until the matching stop; onDestroy reads it to decide whether a stop
     * is needed.
     */
    private boolean mScanning;

    // 紀錄選取的裝置位置
    ArrayList<Short> listShow_new, listShow_paired;

    /**
     * Filled in parallel on each connect click from the checked rows, and cleared again if the IP
     * or port text fails to parse.
     */
    ArrayList<String> list_connect_name, list_connect_mac;

    // Layout Views
    ListView listview_new, listview_paired;

    // Context, System
    private Context context;
    public static Activity mWIFIListActivity;

    /**
     * Assigned only in checkLocation on API 23 and above, and read later in
     * onRequestPermissionsResult, which runs only after checkLocation asked for the permission.
     */
    LocationManager status;

    ImageView imgMain, imgKey, imgKeyChoice;
    EditText ed_SSID, ed_PWD, ed_IP1, ed_IP2, ed_IP3, ed_IP4, ed_Port;

    ImageButton imgbtn_connect;

    /**
     * ssid2 and pwd2 start as null and are assigned only when the SSID or password text is longer
     * than 18 characters.
     */
    short[] ssid, ssid2 = null, pwd, pwd2 = null;
    /**
     * port1 holds the high byte of the port and port2 the low byte.
     */
    byte ip1, ip2, ip3, ip4, port1, port2;
    /**
     * Request code passed with ACTION_REQUEST_ENABLE in onResume and matched in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 3;
    /**
     * True while checkLocation is waiting on a permission answer or the location dialog; onResume
     * skips checkLocation while it is set.
     */
    boolean checking = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (D) Log.e(TAG, "-- onCreate --");

        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_wifi_list);

        mWIFIListActivity = this;
        context = this;

        DisplayScreen.DisplayScreen(mWIFIListActivity);

        // 其他 view 物件
        imgKeyChoice = (ImageView) findViewById(R.id.imgKeyChoice);
        imgMain = (ImageView) findViewById(tw.org.lormevex.morsensor_3.R.id.imgMain);

        // ImageView 物件
        imgKey = (ImageView) findViewById(R.id.imgKey);

        // EditText 物件
        ed_SSID = (EditText) findViewById(R.id.ed_SSID);
        ed_PWD = (EditText) findViewById(R.id.ed_PWD);
        ed_IP1 = (EditText) findViewById(R.id.ed_IP1);
        ed_IP2 = (EditText) findViewById(R.id.ed_IP2);
        ed_IP3 = (EditText) findViewById(R.id.ed_IP3);
        ed_IP4 = (EditText) findViewById(R.id.ed_IP4);
        ed_Port = (EditText) findViewById(R.id.ed_Port);

        // 設定背景圖片
        DataTransform.setImageViewDrawable(mWIFIListActivity, imgKeyChoice, R.drawable.wifi_enter_choice);
        DataTransform.setImageViewDrawable(mWIFIListActivity, imgKey, R.drawable.wifi_enter_key);

        // 定義 ArrayAdapter
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name_select);

        /**
         *確認裝置是否支援BLE功能
         */
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // finish() does not return from onCreate, so the return skips the setup below.
            Toast.makeText(this, "BLE Not Supported",
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }


        // 取得手機內建藍芽硬體裝置，即抽象化代表裝置本身的藍芽，在後續的動作中藉由 BluetoothAdapter 開始對藍芽操作
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Without Bluetooth hardware this adapter can be null; onResume checks for null before
        // using it.
        mBluetoothAdapter = bluetoothManager.getAdapter();


        // 清空"以連接的裝置清單"
        listShow_new = new ArrayList<Short>();
        list_connect_name = new ArrayList<String>();
        list_connect_mac = new ArrayList<String>();
        listShow_new.clear();
        list_connect_name.clear();
        list_connect_mac.clear();

        // 設定清單的 listview
        listview_new = (ListView) findViewById(R.id.new_devices);
        listview_new.setAdapter(mNewDevicesArrayAdapter);
        // 設定清單的 setOnItemClickListener
        listview_new.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The checked state lives in the row's CheckedTextView, and listShow_new mirrors
                // it by position.
                CheckedTextView ch = (CheckedTextView) v.findViewById(R.id.check1);
                Log.e(TAG, "listShow_new.size():" + listShow_new.size());

                // 如果 選擇的裝置大於規定的數量，限制在選取
                if (listShow_new.size() >= 3 && !ch.isChecked()) {
                    Toast.makeText(WIFIListActivity.this, "最多僅可選取3個!", Toast.LENGTH_SHORT).show();
                } else {
                    ch.setChecked(!ch.isChecked());
                }

                // 若 Checked，填入裝置的 ID
                if (ch.isChecked()) {
                    // A position is added only when its row turns checked, so each position
                    // appears at most once.
                    listShow_new.add((short) position);
                } else {
                    // Removes the entry equal to the unchecked position; since a position appears
                    // at most once, one removal is enough.
                    for (int i = 0; i < listShow_new.size(); i++) {
                        // 取消選取，移除該裝置
                        if (position == listShow_new.get(i)) {
                            listShow_new.remove(i);
                        }
                    }
                }
            }
        });

        // Find and set up the ImageButton to Connect
        imgbtn_connect = (ImageButton) findViewById(R.id.imgbtn_connect);
        imgbtn_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any exception from these size checks gives the same prompt and return.
                    if ((listShow_new.size() == 0) && (listShow_paired.size() == 0)) {
                        Toast.makeText(mWIFIListActivity, "請選擇欲連結之MorSensor！", Toast.LENGTH_LONG).show();
                        return;
                    }
                } catch (Exception e) {
                    Toast.makeText(mWIFIListActivity, "請選擇欲連結之MorSensor！", Toast.LENGTH_LONG).show();
                    return;
                }

                // Stops the scan before reading the adapter; the parse-failure path below starts
                // it again.
                scanLeDevice(false);

                // 取得"選擇的裝置名稱"
                for (int i = 0; i < listShow_new.size(); i++) {
                    // listShow_new.get(i) unboxes the stored Short and widens it to the adapter
                    // index; part [0] of the split row is the name and part [1] the MAC.
                    list_connect_name.add(mNewDevicesArrayAdapter.getItem(listShow_new.get(i)).split("\n")[0]);
                    list_connect_mac.add(mNewDevicesArrayAdapter.getItem(listShow_new.get(i)).split("\n")[1]);
                    Log.e(TAG, "mPairedName:" + mNewDevicesArrayAdapter.getItem(listShow_new.get(i)).split("\n")[0] + " mPairedAddress:" + mNewDevicesArrayAdapter.getItem(listShow_new.get(i)).split("\n")[1]);
                }

                // 將 SSID、密碼、IP 及 Port 轉為傳送用的格式
                ssid = DataTransform.checkLengthASCII(1, ed_SSID.getText().toString(), (byte) 0x41);
                if (ed_SSID.length() > 18) {
                    ssid2 = DataTransform.checkLengthASCII(2, ed_SSID.getText().toString(), (byte) 0x41);
                }

                pwd = DataTransform.checkLengthASCII(1, ed_PWD.getText().toString(), (byte) 0x42);
                if (ed_PWD.length() > 18) {
                    pwd2 = DataTransform.checkLengthASCII(2, ed_PWD.getText().toString(), (byte) 0x42);
                }

                // Parsing as short and then casting keeps the low 8 bits, so octets 128..255
                // become negative bytes with the same bit pattern. For example, 192 becomes (byte)
                // -64, which is 0xC0. Empty or non-numeric text asks for the fields again, with
                // the boards still checked and the scan going on.
                try {
                    ip1 = (byte) Short.parseShort(ed_IP1.getText().toString());
                    ip2 = (byte) Short.parseShort(ed_IP2.getText().toString());
                    ip3 = (byte) Short.parseShort(ed_IP3.getText().toString());
                    ip4 = (byte) Short.parseShort(ed_IP4.getText().toString());
                    // The port is split into two bytes. Example: 8080 is 0x1F90, so port1 is 0x1F
                    // (31) and port2 is 0x90, which as a byte reads -112.
                    port1 = (byte) ((Integer.parseInt(ed_Port.getText().toString()) >> 8) & 0xFF);
                    port2 = (byte) (Integer.parseInt(ed_Port.getText().toString()) & 0xFF);
                } catch (NumberFormatException e) {
                    Toast.makeText(mWIFIListActivity, "請輸入正確的IP及Port！", Toast.LENGTH_LONG).show();
                    list_connect_name.clear();
                    list_connect_mac.clear();
                    scanLeDevice(true);
                    return;
                }

                // Create the Intent for the control activity with the selected devices
                Intent intent = new Intent(mWIFIListActivity, WiFiControlActivity.class);

                // Pass the device lists and the connection parameters, then start the control activity
                intent.putExtra(EXTRA_DEVICE_NAME, list_connect_name);
                intent.putExtra(EXTRA_DEVICE_ADDRESS, list_connect_mac);
                // MorSensorParameter's static fields carry the Wi-Fi settings to the control
                // activity, while the board names and MACs go in the Intent.
                MorSensorParameter.ssid = ssid;
                MorSensorParameter.ssid2 = ssid2;
                MorSensorParameter.pwd = pwd;
                MorSensorParameter.pwd2 = pwd2;
                MorSensorParameter.ip1 = ip1;
                MorSensorParameter.ip2 = ip2;
                MorSensorParameter.ip3 = ip3;
                MorSensorParameter.ip4 = ip4;
                MorSensorParameter.port1 = port1;
                MorSensorParameter.port2 = port2;
                startActivity(intent);

                try {
                    // 將控制的parameter存入keep parameter中
                    setKeepParameter(ed_SSID, PARAMETER_AP_SSID);
                    setKeepParameter(ed_PWD, PARAMETER_AP_PASSWORD);
                    setKeepParameter(ed_IP1, PARAMETER_AP_IP_1);
                    setKeepParameter(ed_IP2, PARAMETER_AP_IP_2);
                    setKeepParameter(ed_IP3, PARAMETER_AP_IP_3);
                    setKeepParameter(ed_IP4, PARAMETER_AP_IP_4);
                    setKeepParameter(ed_Port, PARAMETER_SERVER_PORT);
                } catch (IOException e) {
                    Log.e(TAG, "getParameter:" + e.toString());
                }

                Log.e(TAG, "List Send to Control" + "\nDevice_name:" + list_connect_name + "　Device Address:" + list_connect_mac + "　ssid:" + ssid + "　ssid2:" + ssid2 + "　pwd:" + pwd + "　pwd2:" + pwd2 + "　ip1:" + ip1 + "　ip2:" + ip2 + "　ip3:" + ip3 + "　ip4:" + ip4 + "　port1:" + port1 + "　port2:" + port2);
                // The scan is already stopped, so onDestroy sees mScanning false and skips the
                // stop.
                mWIFIListActivity.finish();
            }

        });

    }

    /**
     * Handles the answer to the ACTION_REQUEST_ENABLE prompt from onResume: OK moves on to the
     * location checks, cancel shows a toast and calls ActivityForExtend.mExit(); other result
     * codes do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled
                    Log.e(TAG, "Ver.SDK:" + Build.VERSION.SDK_INT + " 藍芽已開啟！");
                    checkLocation();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // User did not enable Bluetooth or an error occurred
                    Log.e(TAG, "Ver.SDK:" + Build.VERSION.SDK_INT + " 藍芽未開啟，關閉App！");
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_LONG).show();
                    ActivityForExtend.mExit();
                }
                break;

        }
    }

    /**
     * Runs on first show and again on each return, for example from the Bluetooth prompt or the
     * location settings screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.e(TAG, "-- onResume --");
        // Bluetooth 確認藍芽是否有開啟
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            if (!checking) {
                // 進入掃描功能
                checkLocation();
            }
        } else {
            // Request the user for permission to enable BT
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        try {
            // 讀取上次存起的parameter
            getKeepParameter(ed_SSID, PARAMETER_AP_SSID);
            getKeepParameter(ed_PWD, PARAMETER_AP_PASSWORD);
            getKeepParameter(ed_IP1, PARAMETER_AP_IP_1);
            getKeepParameter(ed_IP2, PARAMETER_AP_IP_2);
            getKeepParameter(ed_IP3, PARAMETER_AP_IP_3);
            getKeepParameter(ed_IP4, PARAMETER_AP_IP_4);
            getKeepParameter(ed_Port, PARAMETER_SERVER_PORT);
        } catch (IOException e) {
            Log.e(TAG, "getParameter:" + e.toString());
        }

        // 取得本機端的 IP address 並指定給 ed_IP1~ed_IP4
        String myip = getLocalIpAddress();
        Log.e(TAG, "Local Ip Address:" + myip);

    }

    /**
     * Saves the fields, stops any running scan, drops scanner references and clears the device
     * list before showing an empty layout.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (D) Log.e(TAG, "-- onDestroy --");
        try {
            setKeepParameter(ed_SSID, PARAMETER_AP_SSID);
            setKeepParameter(ed_PWD, PARAMETER_AP_PASSWORD);
            setKeepParameter(ed_IP1, PARAMETER_AP_IP_1);
            setKeepParameter(ed_IP2, PARAMETER_AP_IP_2);
            setKeepParameter(ed_IP3, PARAMETER_AP_IP_3);
            setKeepParameter(ed_IP4, PARAMETER_AP_IP_4);
            setKeepParameter(ed_Port, PARAMETER_SERVER_PORT);
        } catch (IOException e) {
            Log.e(TAG, "getParameter:" + e.toString());
        }
        checking = false;
        // The scan is stopped before mScanCallback is nulled, because stopScan needs the same
        // callback object that started it. Without Bluetooth or BLE no scan ever started.
        if (mScanning) scanLeDevice(false);
        // Make sure we're not doing discovery anymore
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
            mScanCallback = null;
            mLEScanner = null;
        }
        // Clearing the list and swapping to activity_null releases the rows and the views of this
        // screen.
        mNewDevicesArrayAdapter.clear();
        imgMain = null;
        imgKey = null;
        imgKeyChoice = null;
        setContentView(R.layout.activity_null);
    }

    /**
     * On API 23 and above it ends in one of three ways: asking for the permission (answered in
     * onRequestPermissionsResult with request code 0), showing the location dialog, or starting
     * the scan; checking stays true only in the first two. Below API 23 it scans at once with the
     * older API.
     */
    private void checkLocation() {
        checking = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.e(TAG, "Ver.SDK:" + Build.VERSION.SDK_INT + " Ver.SDK >= 23，開始要求'App定位權限'及'系統定位權限'！");
            // 另外要開啟位置的 ACCESS_COARSE_LOCATION，才能順利的掃描到 ble device
            status = (LocationManager) (this.getSystemService(Context.LOCATION_SERVICE));
            // Called in every API 23+ path, so mLEScanner is set before any scanLeDevice(true)
            // that uses it.
            settingBLEScan();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        0);

                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_CONTACTS);
                // 1.請求位置模組
                Log.e(TAG, "Ver.SDK:" + Build.VERSION.SDK_INT + " 要求取得'App定位權限'。");

            } else if (!status.isProviderEnabled(LocationManager.GPS_PROVIDER) && !status.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // 2.開啟位置模組
                LocationAlertDialog().show();
                Log.e(TAG, "Ver.SDK:" + Build.VERSION.SDK_INT + " 要求取得'系統定位權限'。");
            } else {
                // 3.開始 scan
                scanLeDevice(true);
                checking = false;
                Log.e(TAG, "Ver.SDK:" + Build.VERSION.SDK_INT + " '系統定位權限'已開啟，開始掃描。");
            }
        } else {
            // 沒有問題，啟動服務
            Log.e(TAG, "Ver.SDK:" + Build.VERSION.SDK_INT + " Ver.SDK < 23，開始掃描！");
            checking = false;
            scanLeDevice(true);
        }

    }

    /**
     * The filter list stays empty, so the scanner reports every advertiser; the "MorSensor" name
     * match happens in mScanCallback.
     */
    private void settingBLEScan() {
        mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        filters = new ArrayList<ScanFilter>();
    }

    /**
     * Request code 0 is the one checkLocation uses; a granted permission either scans or shows the
     * location dialog, while a denial calls ActivityForExtend.mExit().
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            String permission;
            int grantResult;
            for (int i = 0; i < permissions.length; i++) {
                permission = permissions[i];
                grantResult = grantResults[i];
                Log.e(TAG, "Ver.SDK:" + Build.VERSION.SDK_INT + " permission:" + permission + " grantResult:" + grantResult);
                if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        // This is the same condition as in checkLocation: the scan starts when
                        // either provider is enabled.
                        if (status.isProviderEnabled(LocationManager.GPS_PROVIDER) || status.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            Log.e(TAG, "Ver.SDK:" + Build.VERSION.SDK_INT + " 允許開啟'App定位權限'，'系統定位權限'已開啟，開始掃描。");
                            checking = false;
                            scanLeDevice(true);
                        } else {
                            LocationAlertDialog().show();
                            Log.e(TAG, "Ver.SDK:" + Build.VERSION.SDK_INT + " 允許開啟'App定位權限'，並要求開啟'系統定位權限'。");
                        }
                    } else {
                        Log.e(TAG, "Ver.SDK:" + Build.VERSION.SDK_INT + " 不允許開啟'App定位權限'，關閉App。");
                        ActivityForExtend.mExit();
                    }
                }
            }
        }
    }

    // 跳出 Dialog 要求使用者開啟"定位服務"
    private AlertDialog LocationAlertDialog() {
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
        normalDialog.setMessage("請開啟'定位服務'來搜尋 BLE device.");
        normalDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // ----------------------- 跳出定位訊息 -----------------------
                        Intent locationIntent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Clearing checking lets the onResume on return from settings run
                        // checkLocation again, which checks the providers anew.
                        startActivity(locationIntent);
                        checking = false;
                    }
                });
        return normalDialog.create();
    }

    /**
     * Scan callback used on API 23 and above; its mLeDevices list keeps one entry per device,
     * separate from mLeScanCallback's list.
     */
    private ScanCallback mScanCallback = new ScanCallback() {

        ArrayList<BluetoothDevice> mLeDevices = new ArrayList<BluetoothDevice>();
        /**
         * Callback when a BLE advertisement has been found.
         *
         * @param callbackType Determines how this callback was triggered. Could be one of {@link
         *                     ScanSettings#CALLBACK_TYPE_ALL_MATCHES}, {@link ScanSettings#CALLBACK_TYPE_FIRST_MATCH} or
         *                     {@link ScanSettings#CALLBACK_TYPE_MATCH_LOST}
         * @param result       A Bluetooth LE scan result.
         */
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            Log.i("callbackType", String.valueOf(callbackType));
            Log.i("result", result.toString());
            // The check and the add both run on the UI thread, so updates to the adapter and to
            // mLeDevices happen one at a time.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mLeDevices.contains(result.getDevice()) && result.getDevice().getName() != null) {
                        // Only the part before the first underscore is compared: "MorSensor_01"
                        // and "MorSensor" match, "MorSensorX" does not.
                        if (result.getDevice().getName().split("_")[0].equals("MorSensor")) {
                            mLeDevices.add(result.getDevice());
                            mNewDevicesArrayAdapter.add(result.getDevice().getName() + "\n" + result.getDevice().getAddress());
                            mNewDevicesArrayAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }

        /**
         * Callback when batch results are delivered.
         *
         * @param results List of scan results that are previously scanned.
         */
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results are only logged; devices reach the list only through onScanResult.
            for (ScanResult sr : results) {
                Log.i("ScanResult - Results", sr.toString());
            }
        }

        /**
         * Callback when scan could not be started.
         *
         * @param errorCode Error code (one of SCAN_FAILED_*) for scan failure.
         */
        @Override
        public void onScanFailed(int errorCode) {
            Log.e("Scan Failed", "Error Code: " + errorCode);
        }
    };

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        ArrayList<BluetoothDevice> mLeDevices = new ArrayList<BluetoothDevice>();

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("onLeScan", device.toString());
                    if (!mLeDevices.contains(device) && device.getName() != null) {
                        if (device.getName().split("_")[0].equals("MorSensor")) {
                            mLeDevices.add(device);
                            mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                            mNewDevicesArrayAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    };

    /**
     * The same SDK test picks the API on start and on stop, so a stop reaches the scanner and
     * callback that started the scan.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                mLEScanner.startScan(filters, settings, mScanCallback);
            }
            mScanning = true;
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            } else {
                mLEScanner.stopScan(mScanCallback);
            }
            mScanning = false;
        }
    }

    /**
     * Fills the SSID and the four IP fields from the current Wi-Fi connection and returns the
     * address as dotted text, or null when there is no address or an exception is caught.
     */
    private String getLocalIpAddress() {
        // 這會取出本機端 IP，因為一般的網路連線會有兩組 IP ，一組是以無線網
        // 路或 3G 連線後的 IP，另外一組是可以對內通訊的 127.0.0.1 ，為了要
        // 取得非 127.0.0.1 的本機端網路位址，利用以下的方法取出
        try {
            WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Off Wi-Fi there is no address (and the SSID reads "<unknown ssid>"): the saved fields stay.
            if (wifiInfo.getIpAddress() == 0) return null;
            // 去掉 SSID 前後的引號
            ed_SSID.setText(wifiInfo.getSSID().substring(1, wifiInfo.getSSID().length() - 1));
            int ipAddr = wifiInfo.getIpAddress();
            String ip = String.format("%d.%d.%d.%d", (ipAddr & 0xff), (ipAddr >> 8 & 0xff), (ipAddr >> 16 & 0xff), (ipAddr >> 24 & 0xff));
            ed_IP1.setText(String.format("%d", (ipAddr & 0xff)));
            ed_IP2.setText(String.format("%d", (ipAddr >> 8 & 0xff)));
            ed_IP3.setText(String.format("%d", (ipAddr >> 16 & 0xff)));
            ed_IP4.setText(String.format("%d", (ipAddr >> 24 & 0xff)));
            Log.e(TAG, "ip:" + ip);
            return ip;

        } catch (Exception e) {
            Log.e("ServerActivity", "getLocalIpAddress:" + e.toString());
        }
        return null;
    }

    /**
     * Reads the whole file into a buffer sized by available() and shows it in tv; an empty file
     * gives length 0 and sets empty text. A missing file makes openFileInput throw, and the caller
     * catches it.
     */
    private void getKeepParameter(TextView tv, String fileName) throws IOException {
        FileInputStream fin = openFileInput(fileName);
        int length = fin.available();
        byte[] buffer = new byte[length];
        // Loops while bytes remain; length ends as the count from the last read, which for these
        // short files is the whole content.
        while (true) {
            if (fin.available() > 0) {
                length = fin.read(buffer);
            } else {
                break;
            }
        }
        tv.setText(new String(buffer, 0, length));
        fin.close();
    }

    /**
     * MODE_PRIVATE replaces any earlier content, so each file holds only the latest text;
     * getBytes() and new String in getKeepParameter both use the default charset, so the text
     * comes back unchanged.
     */
    private void setKeepParameter(TextView tv, String fileName) throws IOException {
        FileOutputStream fos = openFileOutput(fileName, Context.MODE_PRIVATE);
        fos.write((tv.getText().toString()).getBytes());
        fos.close();
    }
}
