/*
 * Runs the connection screen for a MorSensor board: it binds BluetoothLeService, connects to one
 * address and reacts to the service's GATT broadcasts. The address comes from NFCContral.MACaddrs
 * or the launching intent. An address of 17 or more characters selects the BLE protocol. Anything
 * shorter selects Wi-Fi, whose addresses are taken in turn from
 * WiFiControlActivity.list_connect_mac. After service discovery, displayGattServices keeps a
 * notify and a write characteristic, and incoming hex packets go to MorSensorCommandsDecode. The
 * service and write characteristic live in the companion object, so sendCommand and the other
 * static callers work only once discovery has run and a service is bound.
 */
package tw.org.lormevex.control_activity

import android.app.Activity
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView

import java.util.ArrayList
import java.util.HashMap

import kotlin.jvm.JvmField

import tw.org.lormevex.Ulits.storagePermission
import tw.org.lormevex.control_activity.WiFiControlActivity
import tw.org.lormevex.dataManage.DataFormat
import tw.org.lormevex.dataManage.DataTransform
import tw.org.lormevex.dataManage.Preference
import tw.org.lormevex.extend.ActivityForExtend
import tw.org.lormevex.morsensor.MorSensorCommandsDecode
import tw.org.lormevex.morsensor.MorSensorNewCommandKt
import tw.org.lormevex.morsensor.MorSensorParameterKt
import tw.org.lormevex.morsensor.SendMorSensorCommandsKt
import tw.org.lormevex.morsensor_2.R
import tw.org.lormevex.protocol.BluetoothLeService
import tw.org.lormevex.protocol.NFCContral
import tw.org.lormevex.protocol.SampleGattAttributes
import tw.org.lormevex.view.DisplayScreen

/**
 * Activity whose lifecycle drives one board connection at a time; in Wi-Fi mode deviceCount is the
 * index of the next board in list_connect_mac.
 */
class BLEControlActivity : ActivityForExtend() {
    private var mDeviceName: String? = null
    private var mDeviceAddress: String? = null
    private var mGattServicesList: ExpandableListView? = null
    private var mNotifyCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Public counter reset to 0 on every onResume; nothing else in this class changes it.
     */
    var mTimeCount = 0
    private var mDataField: TextView? = null
    private var mConnectionState: TextView? = null
    /**
     * Set once discovery has run; onResume uses it, together with ReceviceData being false, to
     * jump straight to a sensor screen, and btDisconnect clears it.
     */
    var mServicesDiscovered = false
    /**
     * Packets received since the last service discovery.
     */
    private var ReceviceCount: Int = 0
    /**
     * Follows the connect and disconnect broadcasts; btDisconnect does nothing while it is false.
     */
    private var mConnected = false
    /**
     * Guards registerGattUpdateReceiver against a second registration and tells onDestroy whether
     * to unregister.
     */
    private var mReceiverRegistered = false

    /**
     * Callback for bindService: when the service binds, it is stored in the shared companion field
     * and asked to connect to mDeviceAddress.
     */
    private val mServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            // The cast works only for a binder from the local BluetoothLeService running in this
            // process.
            mBluetoothLeService = (service as BluetoothLeService.LocalBinder).service
            if (!mBluetoothLeService!!.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth")
                finish()
            }
            // Automatically connects to the device upon successful start-up initialization.
            mBluetoothLeService!!.connect(mDeviceAddress)
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            // Clearing the field makes the null checks in btDisconnect and onResume skip the
            // service once its process is gone.
            mBluetoothLeService = null
        }
    }

    /**
     * Handles the four actions listed in makeGattUpdateIntentFilter, matched by their exact action
     * strings.
     */
    private val mGattUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.getAction()
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED" == action) {
                Log.i(TAG, "ACTION_GATT_CONNECTED")
                // invalidateOptionsMenu makes the framework rebuild the options menu for the new
                // connection state.
                invalidateOptionsMenu()
                mConnected = true
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" == action) {
                Log.i(TAG, "ACTION_GATT_DISCONNECTED")
                invalidateOptionsMenu()
                mConnected = false
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" == action) {
                Log.i(TAG, "ACTION_GATT_SERVICES_DISCOVERED")
                // displayGattServices runs before the firmware-version request, so notifications
                // are already enabled, and the write characteristic chosen if present, when that
                // request is sent.
                displayGattServices(mBluetoothLeService!!.getSupportedGattServices())
                SendMorSensorCommandsKt.sendMorSensorCommands(SendMorSensorCommandsKt.SEND_NEW_FIRMWAVE_VERSION, 0.toByte())
                ReceviceCount = 0
                mServicesDiscovered = true
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE" == action) {
                // EXTRA_DATA carries the packet as a hex string; the !! below throws if the extra
                // is missing.
                val mDeviceData = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")
                Log.d(TAG, "mDeviceData:" + mDeviceData)

                ReceviceCount += 1
                // The decoder gets the packet both as bytes and as the original hex text.
                MorSensorCommandsDecode.decode(DataTransform.hexToBytes(mDeviceData!!), mDeviceData)
            }
        }
    }

    private var items: ArrayList<String>? = null
    private var adapter: ArrayAdapter<String>? = null

    private var mGattCharacteristics = ArrayList<ArrayList<BluetoothGattCharacteristic>>()

    private var SwitchStatus = false

    private val LIST_NAME = "NAME"
    private val LIST_UUID = "UUID"

    private var mReadCharacteristic: BluetoothGattCharacteristic? = null

    private var ReceviceData = false
    private var deviceCount: Int = 0

    private var rawCommand = ByteArray(20)
    /**
     * command and commandDataByte are 20-element buffers used by sendMorSensorStop, whose copy
     * loop reads and writes indices 0 to 19.
     */
    private var command = shortArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
    var commandDataByte = ByteArray(20)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.main)
        setActivityPosition(0)

        // Stored in the companion so code outside this activity can reach the running instance.
        mBLEControlActivity = this
        mDeviceAddress = NFCContral.MACaddrs
        deviceCount = 0
        // When NFCContral.MACaddrs holds "1234", the address comes from the launching intent
        // instead.
        if (mDeviceAddress == "1234") {
            mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS)
        }
        Log.i(TAG, "mDeviceAddress:" + mDeviceAddress + "  mBLEControlActivity:" + mBLEControlActivity)
        // A colon-separated address such as 00:11:22:33:44:55 has 17 characters. Shorter values
        // select Wi-Fi mode, which starts with list_connect_mac[0] because deviceCount is still 0
        // here.
        if (mDeviceAddress != null && mDeviceAddress!!.length >= 17) {
            var TV = findViewById<View>(R.id.tv_title) as TextView
            TV.text = getString(R.string.ble_control)
            protocol = PROTOCOL_BLE
        } else {
            var TV = findViewById<View>(R.id.tv_title) as TextView
            TV.text = getString(R.string.wifi_control)
            mDeviceAddress = WiFiControlActivity.list_connect_mac[deviceCount]
            protocol = PROTOCOL_WIFI
        }

        DataTransform.setImageViewDrawable(mBLEControlActivity, findViewById<View>(R.id.img_bg) as ImageView, R.drawable.scanning_bg)
        DataTransform.setImageViewDrawable(mBLEControlActivity, findViewById<View>(R.id.imgLogo) as ImageView, R.drawable.scan_main)
        DataTransform.setImageViewDrawable(mBLEControlActivity, findViewById<View>(R.id.imgConnection) as ImageView, R.drawable.connection)

        DisplayScreen.DisplayScreen(mBLEControlActivity)
        var imgLogo = findViewById<View>(R.id.imgLogo) as ImageView
        // Scales the logo to 502 px per 1080 px of screen width; for example, a width of 720 gives
        // 720*502/1080 = 334 after integer division.
        imgLogo.layoutParams.height = DisplayScreen.vWidth * 502 / 1080

        // The permission result is only logged; the screen goes on either way.
        storagePermission(this, { success -> Log.i(TAG, "storagePermission:" + success) })
        val gattServiceIntent = Intent(this, BluetoothLeService::class.java)
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected then connects to the
        // address chosen above.
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Tears down a live connection: it sends stop commands if data was flowing and clears the
     * state flags. It also sets the address to "123", which is shorter than 17 characters, so a
     * later onResume opens the device list.
     */
    private fun btDisconnect() {
        if (mConnected) {
            // Each sendMorSensorStop sleeps at least 300 ms on the calling thread, so the three
            // repeats block for at least 900 ms.
            if (ReceviceData) for (i in 0..2) sendMorSensorStop()

            ReceviceData = false
            mServicesDiscovered = false
            mConnected = false
            mDeviceAddress = "123"
            // Without a service or write characteristic, the flags are already cleared above, but
            // the receiver stays registered until onDestroy and the activity does not finish.
            if (mBluetoothLeService != null && mWriteCharacteristic != null) {
                mBluetoothLeService!!.disconnect()
                this@BLEControlActivity.unregisterReceiver(mGattUpdateReceiver)
                mReceiverRegistered = false
                try {
                    // Unbinding a connection that is not bound throws IllegalArgumentException;
                    // any failure here is ignored.
                    this@BLEControlActivity.unbindService(mServiceConnection)
                } catch (e: Exception) {
                }

                mBluetoothLeService = null
                // finish leads to onDestroy, whose btDisconnect call returns at once because
                // mConnected is now false.
                finish()
                Log.i(TAG, "BluetoothLe Disconnected.")
            }
        }
    }

    /** Wi-Fi: this board is set up; connects the next checked board, or ends after the last. */
    fun nextDevice() {
        // Example: with two listed boards, onResume has already raised deviceCount to 1, so this
        // call connects list_connect_mac[1], titles it "BLE Control - 02" and sets deviceCount to
        // 2; the next call disconnects.
        if (deviceCount >= WiFiControlActivity.list_connect_mac.size) return btDisconnect()
        // The previous board's connection is closed before the next address is connected.
        mBluetoothLeService!!.close()
        mDeviceAddress = WiFiControlActivity.list_connect_mac[deviceCount]
        (findViewById<View>(R.id.tv_title) as TextView).text = "BLE Control - 0" + (deviceCount + 1)
        deviceCount++
        mBluetoothLeService!!.connect(mDeviceAddress)
    }

    /**
     * Writes a stop command for the current sensorIDTemp through the shared write characteristic
     * after a 300 ms pause.
     */
    private fun sendMorSensorStop() {
        try {
            Thread.sleep(300)
            commandDataByte = MorSensorNewCommandKt.setStopTransmission(MorSensorParameterKt.sensorIDTemp)
            mWriteCharacteristic!!.value = commandDataByte
            mBluetoothLeService!!.writeCharacteristic(mWriteCharacteristic)
            Log.e(TAG, "sendMorSensorStop " + MorSensorParameterKt.sensorIDTemp)
            // A sensorIDTemp of -128 gets a second stop, for ID -64, another 300 ms later.
            if (MorSensorParameterKt.sensorIDTemp == (-128).toByte()) {
                Thread.sleep(300)
                // UV sensor ID
                command = MorSensorNewCommandKt.setStopTransmission((-64).toByte()).map { it.toShort() }.toShortArray()
                for (i in 0..19) commandDataByte[i] = command[i].toByte()
                mWriteCharacteristic!!.value = commandDataByte
                mBluetoothLeService!!.writeCharacteristic(mWriteCharacteristic)
                Log.e(TAG, "sendMorSensorStop " + MorSensorParameterKt.sensorIDTemp)
            }
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

    }

    override fun onResume() {
        super.onResume()
        // The !! throws if the address is null, for example when the intent carried no address
        // extra.
        if (mDeviceAddress!!.length < 17) {
            startActivityForResult(Intent(this, BLEListActivity::class.java), REQUEST_CONNECT_DEVICE)
        } else {
            var TV = findViewById<View>(R.id.tv_title) as TextView
            // Title numbering: deviceCount 0 gives "BLE Control - 01" and then becomes 1, so
            // nextDevice continues with list_connect_mac[1].
            TV.text = "BLE Control - 0" + (deviceCount + 1)
            deviceCount++

            val gattServiceIntent = Intent(this, BluetoothLeService::class.java)
            // The result of bindService is only logged.
            val bol = this@BLEControlActivity.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)
            Log.d(TAG, "bindService:" + bol + " deviceCount:" + deviceCount)
            registerGattUpdateReceiver()
            Log.i(TAG, "MorSensor connected. ")
        }

        mTimeCount = 0
        val intent = Intent()
        // After discovery, while ReceviceData is false, the first index from 1 upward with
        // ActivityVisible set is opened. The rest of onResume, including the reconnect, is then
        // skipped.
        if (mServicesDiscovered && !ReceviceData) {
            for (i in 1 until classList!!.size) {
                if (ActivityForExtend.ActivityVisible!![i]) {
                    intent.setClass(this, classList!![i])
                    this@BLEControlActivity.startActivity(intent)
                    return
                }
            }
        }

        // The guard inside makes this a no-op when the branch above has already registered.
        registerGattUpdateReceiver()
        if (mBluetoothLeService != null) {
            // Asks for a connection to the same address on each resume; skipped until
            // onServiceConnected has stored the service.
            val result = mBluetoothLeService!!.connect(mDeviceAddress)
            Log.d(TAG, "Connect request result=" + result)
        }
    }

    private fun registerGattUpdateReceiver() {
        // onResume can call this twice, and every resume calls it again: a second registration
        // would hand each notification to the decoder twice.
        if (mReceiverRegistered) return
        mReceiverRegistered = true
        // RECEIVER_NOT_EXPORTED, available from API 33, keeps broadcasts from other apps out of
        // this receiver; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this@BLEControlActivity.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED)
        } else {
            this@BLEControlActivity.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter())
        }
    }

    override fun onPause() {
        super.onPause()
        if (mGattUpdateReceiver.isInitialStickyBroadcast) this@BLEControlActivity.unregisterReceiver(mGattUpdateReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        btDisconnect()
        // Before the board is connected with its write characteristic, btDisconnect releases nothing.
        if (mReceiverRegistered) unregisterReceiver(mGattUpdateReceiver)
        // Unbinding a connection that btDisconnect already released throws
        // IllegalArgumentException, which is ignored.
        try {
            unbindService(mServiceConnection)
        } catch (e: Exception) {
        }
    }

    /**
     * Walks every service and characteristic of the connected board. The characteristic whose UUID
     * contains the notify string becomes mReadCharacteristic, with notifications turned on. The
     * one containing the write string becomes mWriteCharacteristic. If several match, the last one
     * seen wins.
     */
    private fun displayGattServices(gattServices: List<BluetoothGattService>?) {
        Log.d(TAG, "displayGattServices")
        // A null list leaves both characteristics as they were.
        if (gattServices == null) return
        var uuid: String?
        val unknownServiceString = resources.getString(R.string.unknown_service)
        val unknownCharaString = resources.getString(R.string.unknown_characteristic)
        val gattServiceData = ArrayList<HashMap<String, String>>()
        val gattCharacteristicGroupData = ArrayList<HashMap<String, String>>()

        mGattCharacteristics = ArrayList()

        // Loops through available GATT Services.
        for (gattService in gattServices) {
            val currentServiceData = HashMap<String, String>()
            uuid = gattService.uuid.toString()
            println(uuid)
            currentServiceData[LIST_NAME] = SampleGattAttributes.lookup(uuid, unknownServiceString)
            currentServiceData[LIST_UUID] = uuid
            gattServiceData.add(currentServiceData)

            val gattCharacteristicGroupData = ArrayList<HashMap<String, String>>()
            val gattCharacteristics = gattService.characteristics
            val charas = ArrayList<BluetoothGattCharacteristic>()

            // Loops through available Characteristics.
            for (gattCharacteristic in gattCharacteristics) {
                val uuid = gattCharacteristic.uuid.toString()

                // java.util.UUID.toString gives lowercase hex, so these lowercase constants match.
                if (uuid.contains("00002a37-0000-1000-8000-00805f9b34fb")) {
                    var ProtypeNo = 0
                    ProtypeNo = ProtypeNo or BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    if ((gattCharacteristic.properties or ProtypeNo) > 0) {
                        mReadCharacteristic = null
                        mReadCharacteristic = gattCharacteristic
                        // Notifications are turned on as soon as the characteristic is found,
                        // before onReceive sends the firmware-version request.
                        mBluetoothLeService!!.setCharacteristicNotification(gattCharacteristic, true)
                    }
                }

                if (uuid.contains("00001525-1212-efde-1523-785feabcd123")) {
                    var ProtypeNo = 0
                    ProtypeNo = ProtypeNo or BluetoothGattCharacteristic.PROPERTY_WRITE
                    if ((gattCharacteristic.properties or ProtypeNo) > 0) {
                        if (mWriteCharacteristic != null) mWriteCharacteristic = null
                        // Kept in the companion, so sendCommand and sendMorSensorStop write
                        // through it.
                        mWriteCharacteristic = gattCharacteristic
                    }
                }
            }

        }

    }

    /**
     * State shared by every instance of the activity and by static callers such as sendCommand.
     */
    companion object {

        private val TAG = BLEControlActivity::class.java.simpleName
        /**
         * PROTOCOL_BLE or PROTOCOL_WIFI once onCreate has run; 0 before then.
         */
        @JvmField var protocol = 0
        @JvmField var mBLEControlActivity: Activity? = null
        /** Set when the board's firmware reports a battery. */
        @JvmField var power = false
        /** Set by the colour screen: the decoder takes the next colour reading as white. */
        @JvmField var Calibration = false
        @JvmField var EXTRAS_DEVICE_NAME = "DEVICE_NAME"
        @JvmField var EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS"

        private const val REQUEST_CONNECT_DEVICE = 1
        const val PROTOCOL_BLE = 1
        const val PROTOCOL_WIFI = 2
        private var mBluetoothLeService: BluetoothLeService? = null
        private var mWriteCharacteristic: BluetoothGattCharacteristic? = null

        private fun makeGattUpdateIntentFilter(): IntentFilter {
            val intentFilter = IntentFilter()
            intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
            intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
            intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
            intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
            return intentFilter
        }

        /**
         * Needs a bound service and a discovered write characteristic, or the !! throws. The log
         * reads rawCommands[0] to [3], so shorter arrays throw as well, and the write result is
         * only logged.
         */
        fun sendCommand(rawCommands: ByteArray) {
            mWriteCharacteristic!!.value = rawCommands
            val bool = mBluetoothLeService!!.writeCharacteristic(mWriteCharacteristic)
            Log.d(TAG, ("bool:"
                    + bool
                    + " sendCommand "
                    + rawCommands[0]
                    + ","
                    + rawCommands[1]
                    + ","
                    + rawCommands[2]
                    + ","
                    + rawCommands[3]))
        }

        /** Sends that SendMorSensorCommandsKt command for the current sensor. */
        @JvmStatic fun SendMorSensorCommands(command: Int) {
            SendMorSensorCommandsKt.sendMorSensorCommands(command, MorSensorParameterKt.sensorIDTemp)
        }

        /** Stops the current sensor's data. */
        @JvmStatic fun SendMorSensorStop() {
            SendMorSensorCommandsKt.sendMorSensorStop(MorSensorParameterKt.sensorIDTemp)
        }

        /**
         * Rebuilds the chart buffers as one list of zeros per channel; for example, 3 channels
         * with 100 points per chart give 3 lists of 100 zeros each.
         */
        internal fun initialDataPoint() {
            if (DataFormat.getDataArray().size > 0) DataFormat.getDataArray().clear()

            val channelNumber = DataFormat.getChannelNumber()
            for (i in 0 until channelNumber) {
                DataFormat.getDataArray().add(ArrayList<Float>())
                val totalDataNumberShowInChart = Preference.getTotalDataNumberShowInChart()
                for (j in 0 until totalDataNumberShowInChart) {
                    DataFormat.getDataArray()[i].add(0.0f)
                }
            }
        }
    }

}
