/*
 * Scans for Bluetooth LE advertisements, keeps devices whose name's first underscore-separated
 * part is "MorSensor" and lists them in a ListView through a private BaseAdapter. onCreate checks
 * for BLE support, asks to enable Bluetooth, requests permissions and then starts the scan.
 * onActivityResult restarts the scan once Bluetooth is enabled. While scanning, a Handler loop
 * wipes both the found-device list and the adapter every SCAN_PERIOD, so only boards that keep
 * advertising reappear. deviceList and the adapter's list are filled together and must be cleared
 * together.
 */
package tw.org.lormevex.control_activity

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import android.widget.Toast
import kotlinx.android.synthetic.main.activity_ble_list.*
import tw.org.lormevex.Ulits.internetPermission
import tw.org.lormevex.Ulits.locationPermission
import tw.org.lormevex.Ulits.locationSourceSettingPermission
import tw.org.lormevex.dataManage.DataTransform
import tw.org.lormevex.morsensor_2.R
import tw.org.lormevex.view.DisplayScreen

/**
 * Lists nearby BLE devices whose name starts with "MorSensor" before any underscore. Tapping a row
 * stops the scan, opens BLEControlActivity for that board and closes this screen.
 */
class BLEListActivity : Activity() {

    /**
     * True between scanLeDevice(true) and scanLeDevice(false); the item click and onDestroy read
     * it to decide whether a stop is needed.
     */
    private var mScanning: Boolean = false
    lateinit var context: Context

    private fun PackageManager.missingSystemFeature(name: String): Boolean = !hasSystemFeature(name)

    private fun BluetoothAdapter.isDisabled(): Boolean = !isEnabled

    /**
     * Taken when the activity is constructed; it is null where there is no Bluetooth, and then the
     * ?. calls in scanLeDevice do nothing.
     */
    private val mBluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private val mHandler = Handler()
    /**
     * Reposts itself after each run, so it repeats every SCAN_PERIOD until removeCallbacks;
     * clearing deviceList too lets the scan callback's contains check add a board again, e.g. a
     * board seen at 2 s is wiped at 10 s and returns on its next advertisement.
     */
    private var runnableScanListClear = object : Runnable {
        override fun run() {
            Log.d(TAG, "runnableScanListClear")
            deviceList.clear()
            mLeDeviceListAdapter.clearDevices()
            mLeDeviceListAdapter.notifyDataSetChanged()
            mHandler.postDelayed(this, SCAN_PERIOD)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ble_list)
        Log.d(TAG, "BLEListActivity onCreate")
        // Static reference used by the click listener to finish this screen.
        mBLEListActivity = this
        context =this

        DataTransform.setImageViewDrawable(mBLEListActivity, imgLogo, R.drawable.scan_main)

        //畫面調整
        DisplayScreen.DisplayScreen(mBLEListActivity)

        // Keeps the logo at 502/1080 of the screen width in integer math, e.g. width 720 gives
        // 720*502/1080 = 334 px.
        imgLogo.layoutParams.height = DisplayScreen.vWidth * 502 / 1080

        lvSelectDeviceList.adapter = mLeDeviceListAdapter

        lvSelectDeviceList.setOnItemClickListener { _, _, position, _ ->
            Log.i(localClassName, "setOnItemClickListener position:" + position)
            if (mScanning) {
                scanLeDevice(false)
            }
            // The row position indexes the adapter's list directly, which only ever holds
            // BluetoothDevice objects.
            val device = mLeDeviceListAdapter.getItem(position) as BluetoothDevice
            startActivity(Intent(this, BLEControlActivity::class.java)
                    .putExtra(BLEControlActivity.EXTRAS_DEVICE_ADDRESS, device.address))
            mBLEListActivity.finish()
        }

        // Returning here skips the scan, so mScanning stays false and onDestroy does not stop
        // anything.
        packageManager.apply {
            if (missingSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(context, R.string.ble_not_supported, Toast.LENGTH_SHORT).show()
                finish()
                return
            }
        }

        // Local lazy delegate resolved on its first read just below; it is separate from the
        // mBluetoothAdapter field that scanning uses.
        val bluetoothAdapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
            val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            bluetoothManager.adapter
        }

        // The enable dialog does not block: the scan at the end of onCreate still starts, and a
        // granted request starts it again in onActivityResult.
        bluetoothAdapter?.also { bluetoothAdapter ->
            if (bluetoothAdapter.isDisabled()) {
                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).also { enableBtIntent ->
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
                }
            }
        }
        // These helpers only log the results; scanning does not wait for any of them.
        locationSourceSettingPermission(this,mBLEListActivity){isGranted ->
            Log.i("BLEListActivity", "locationSourceSettingPermission:"+isGranted.toString())
        }

        locationPermission(this){isGranted ->
            Log.i("BLEListActivity", "locationPermission:"+isGranted.toString())
        }
        internetPermission(this){isGranted ->
            Log.i("BLEListActivity", "internetPermission:"+isGranted.toString())
        }

        scanLeDevice(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Back, a tapped board or a missing BLE ends the screen: the clear loop and the scan end too.
        mHandler.removeCallbacks(runnableScanListClear)
        if (mScanning) scanLeDevice(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_ENABLE_BT -> if (resultCode == Activity.RESULT_OK) {
                scanLeDevice(true)
            }
        }
    }

    private fun scanLeDevice(enable: Boolean) {
        if (enable) {            //開始掃描
            // Removing before posting keeps a single pending clear when the scan is started twice,
            // from onCreate and from onActivityResult.
            mHandler.removeCallbacks(runnableScanListClear)
            mHandler.postDelayed(runnableScanListClear, SCAN_PERIOD)
            mScanning = true
            mBluetoothAdapter?.startLeScan(mLeScanCallback)
        } else {            //停止掃描
            mScanning = false
            mBluetoothAdapter?.stopLeScan(mLeScanCallback)
        }
    }

    // 接受廣播訊號
    private val mLeScanCallback = BluetoothAdapter.LeScanCallback { device, _, _ ->
        if (!deviceList.contains(device)) {    //如果list中沒有該BLE裝置
            // Runs for each advertisement not yet in deviceList; unnamed devices are dropped.
            if (device.name != null) {        //過濾掉名字為空的BLE裝置
                // "MorSensor_01" splits to ["MorSensor","01"] and matches; "MorSensor" alone also
                // matches, while "MorSensorX_1" does not.
                val nameListArray = device.name.split("_")
                if (nameListArray[0] == "MorSensor") {
                    mLeDeviceListAdapter.addDevice(device)
                    mLeDeviceListAdapter.notifyDataSetChanged()
                    deviceList.add(device)
                }
            }
            // Filtered devices are never added to deviceList, so each of their advertisements is
            // logged again.
            Log.i("mLeScanCallback", "Deivce:${device.name} ${device.address}")
        }
    }

    private val deviceList = ArrayList<BluetoothDevice>()
    // Adapter for holding devices found through scanning.
    private val mLeDeviceListAdapter = LeDeviceListAdapter()

    /**
     * Keeps its own list; addDevice ignores duplicates and the caller must call
     * notifyDataSetChanged.
     */
    private class LeDeviceListAdapter : BaseAdapter() {
        private val mLeDevices: ArrayList<BluetoothDevice> = ArrayList()

        fun clearDevices() {
            mLeDevices.clear()
        }

        fun addDevice(device: BluetoothDevice) {
            if (!mLeDevices.contains(device)) {
                mLeDevices.add(device)
            }
        }

        override fun getCount(): Int {
            return mLeDevices.size
        }

        override fun getItem(i: Int): Any {
            return mLeDevices[i]
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        // Inflates a row only when no recycled view is passed, storing the two TextViews in the
        // view's tag for reuse.
        override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
            var nowView = view
            // General ListView optimization code.
            if (nowView == null) {
                nowView = LayoutInflater.from(viewGroup.context).inflate(R.layout.listitem_device, viewGroup, false)
                val deviceName = nowView.findViewById<View>(R.id.device_name) as TextView
                val deviceAddress = nowView.findViewById<View>(R.id.device_address) as TextView
                val viewHolder = ViewHolder(nameTextView = deviceName, addressTextView = deviceAddress)
                nowView.tag = viewHolder
            }

            val viewHolder = nowView!!.tag as ViewHolder
            val device = mLeDevices[i]
            val deviceName = device.name
            // A null or empty name shows the unknown-device string instead.
            if (deviceName != null && deviceName.isNotEmpty())
                viewHolder.nameTextView.text = device.name
            else
                viewHolder.nameTextView.setText(R.string.unknown_device)
            viewHolder.addressTextView.text = device.address

            return nowView

        }
    }

    class ViewHolder(val nameTextView: TextView, val addressTextView: TextView)

    companion object{
        /**
         * Set in onCreate; reading it before any onCreate throws
         * UninitializedPropertyAccessException.
         */
        lateinit var mBLEListActivity: Activity
        private const val REQUEST_ENABLE_BT = 1
        private const val TAG = "BLEListActivity"
    }
}

// Period after which the scanned device list is cleared.
private const val SCAN_PERIOD: Long = 10000
