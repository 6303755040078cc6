/*
 * Turns an integer command code into a MorSensor command frame and sends it to the sensor through
 * BLEControlActivity.sendCommand. sendMorSensorCommands waits 300 ms, zeroes the shared buffer
 * MorSensorNewCommandKt.command, and then picks a branch. Each branch either replaces that buffer
 * with a frame from a MorSensorNewCommandKt builder or writes Wi-Fi credential bytes into it in
 * place. It then logs the frame and returns the buffer itself. Callers therefore share one array
 * with every later call. sendMorSensorStop sends stop frames directly, adding a second stop for
 * -64 when the sensor ID is -128.
 */
package tw.org.lormevex.morsensor

import android.util.Log
import java.util.Arrays
import tw.org.lormevex.control_activity.BLEControlActivity
import tw.org.lormevex.dataManage.MorSensorParameter

object SendMorSensorCommandsKt {

    const val TAG = "SendMorSensorCommandsKt"
    /**
     * Value 200 is also used by SEND_MORSENSOR_WIFI_STOP_TRANSMISSION, so code 200 reaches the
     * stop-transmission branch.
     */
    const val NULL_COMMAND = 200

    const val SEND_NEW_FIRMWAVE_VERSION = 0
    const val SEND_OLD_FIRMWAVE_VERSION = 1

    // 1. Communication Test
    const val SEND_MORSENSOR_ID = 2
    /**
     * There is no branch for code 3 in sendMorSensorCommands. It falls to the else case and
     * returns the zeroed buffer without sending it.
     */
    const val SEND_MORSENSOR_VERSION = 3
    /** 使用藍芽時取得感測器資料 **/
    const val SEND_MORSENSOR_BLE_SENSOR_DATA = 4
    /** 使用藍芽時取得紫外線感測器資料 **/
    const val SEND_MORSENSOR_BLE_SENSOR_DATA_UV = SEND_MORSENSOR_BLE_SENSOR_DATA + 1
    /** 使用藍芽時送指令到感測器, 開啟 LED */
    const val SEND_MORSENSOR_COLOR_LED_ON = 6
    /**
     * Evaluates to 7. Code 6 lights the color LED and 7 lights the SpO2 LED.
     */
    const val SEND_MORSENSOR_SPO2_LED_ON = SEND_MORSENSOR_COLOR_LED_ON + 1
    const val SEND_MORSENSOR_BLE_STOP_TRANSMISSION = 12

    // 2. Setting Stage
    /** 使用藍芽時, 使感測器發一個 sample */
    const val SEND_MORSENSOR_BLE_ONCE_TRANSMISSION = 8
    /**
     * Evaluates to 9. The continuous pair below is 10 and 11; stop transmission is 12.
     */
    const val SEND_MORSENSOR_BLE_ONCE_TRANSMISSION_UV = SEND_MORSENSOR_BLE_ONCE_TRANSMISSION + 1
    /** 使用藍芽時, sensor 連續發 sample */
    const val SEND_MORSENSOR_BLE_CONTINUOUS_TRANSMISSION = SEND_MORSENSOR_BLE_ONCE_TRANSMISSION_UV + 1
    /**
     * Evaluates to 11. The once/continuous codes run 8, 9, 10, 11, and the UV variants are the odd
     * values.
     */
    const val SEND_MORSENSOR_BLE_CONTINUOUS_TRANSMISSION_UV = SEND_MORSENSOR_BLE_CONTINUOUS_TRANSMISSION + 1
    /** 取得 TCamera 溫度 */
    const val SEND_MORSENSOR_BLE_IRI_TCAMERA = 13

    // 3. File API
    /** 使用藍芽時, File Transfer file_data */
    const val SEND_MORSENSOR_BLE_FILE_DATA = 107
    /** 使用藍芽時, File Transfer file_data_size */
    const val SEND_MORSENSOR_BLE_FILE_DATA_SIZE = SEND_MORSENSOR_BLE_FILE_DATA + 1
    /** 使用藍芽時, 取得電池電量百分比 */
    const val SEND_MORSENSOR_POWER_PERCENTAGE = SEND_MORSENSOR_BLE_FILE_DATA_SIZE + 1
    /** 取得充電狀態 */
    const val SEND_MORSENSOR_POWER_CHARGING = SEND_MORSENSOR_POWER_PERCENTAGE + 1
    /** 檢查電源狀態 */
    const val SEND_MORSENSOR_POWER_CHECK = SEND_MORSENSOR_POWER_CHARGING + 1

    /**
     * The chain gives -95, -94 and -93. None of them has a branch, so all three end in the else
     * case with nothing sent.
     */
    const val SEND_MORSENSOR_WIFI_FILE_DATA = -95
    const val SEND_MORSENSOR_WIFI_FILE_DATA_SIZE = SEND_MORSENSOR_WIFI_FILE_DATA + 1
    const val SEND_MORSENSOR_WIFI_SENSOR_DATA = SEND_MORSENSOR_WIFI_FILE_DATA_SIZE + 1
    /**
     * Equals NULL_COMMAND (200). It shares the BLE stop transmission branch.
     */
    const val SEND_MORSENSOR_WIFI_STOP_TRANSMISSION = NULL_COMMAND

    // 4. Wi-Fi Setting
    const val SEND_MORSENSOR_REGISTER = 106
    /**
     * Starts right after NULL_COMMAND (200). The chain below gives 202, 203, 204, 205, 206 and 207
     * for SSID_2 through TCP_CONNECTION_OFF.
     */
    const val SEND_MORSENSOR_SET_AP_SSID = 201
    const val SEND_MORSENSOR_SET_AP_SSID_2 = SEND_MORSENSOR_SET_AP_SSID + 1
    const val SEND_MORSENSOR_SET_AP_PASSWORD = SEND_MORSENSOR_SET_AP_SSID_2 + 1
    const val SEND_MORSENSOR_SET_AP_PASSWORD_2 = SEND_MORSENSOR_SET_AP_PASSWORD + 1
    const val SEND_MORSENSOR_SET_WIFI_SERVER_IP = SEND_MORSENSOR_SET_AP_PASSWORD_2 + 1
    const val SEND_MORSENSOR_SET_TCP_CONNECTION_ON = SEND_MORSENSOR_SET_WIFI_SERVER_IP + 1
    const val SEND_MORSENSOR_SET_TCP_CONNECTION_OFF = SEND_MORSENSOR_SET_TCP_CONNECTION_ON + 1

    var iriTemperatureVersion: Boolean = false
    /**
     * Holds one IPv4 octet or port byte each, stored as signed Byte. sendMorSensorCommands reads
     * the values from MorSensorParameter instead.
     */
    var ip1:Byte = 0
    var ip2:Byte = 0
    var ip3:Byte = 0
    var ip4:Byte = 0
    var port1:Byte = 0
    var port2:Byte = 0

    /**
     * Read only once, when sensorTempture is created. Changing it later does not resize that
     * array.
     */
    var clientCount = 5
    var sensorList: MutableList<ShortArray> = mutableListOf()
    var sensorTempture = BooleanArray(clientCount)
    /**
     * Each of these arrays has a fixed length of 20 shorts.
     */
    var ssid = ShortArray(20)
    var ssid2 = ShortArray(20)
    var pwd = ShortArray(20)
    var pwd2 = ShortArray(20)

    /**
     * Holds the text of the last handled command. The else branch and sendMorSensorStop leave the
     * previous value in place.
     */
    var sendCommandStatus = ""

    /** Send MorSensor Data */
    fun sendMorSensorCommands(command: Int, sensorID: Byte): ByteArray {
        // If the sleep is interrupted, the stack trace is printed and the command is still built
        // and sent after a shorter gap.
        try {
            // 兩道指令之間間隔 300 ms
            Thread.sleep(300)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        // 初始化 byte array
        Arrays.fill(MorSensorNewCommandKt.command, 0.toByte())

        when (command) {
            SEND_NEW_FIRMWAVE_VERSION -> {
                sendCommandStatus = "0x03 SEND_FIRMWAVE_VERSION"
                MorSensorNewCommandKt.command = MorSensorNewCommandKt.getFirmwareVersion()
                logCommand(sendCommandStatus)
            }
            SEND_MORSENSOR_ID -> {
                sendCommandStatus = "0x02 SEND_MORSENSOR_LIST"
                MorSensorNewCommandKt.command = MorSensorNewCommandKt.getSensorID()
                logCommand(sendCommandStatus)
            }
            SEND_MORSENSOR_BLE_SENSOR_DATA -> {
                // The same sensorID appears in both the log name and the frame, so the logged name
                // matches the sensor being addressed.
                sendCommandStatus = "0xF3 get ${MorSensorParameterKt.searchSensorName2(sensorID)} Data"
                MorSensorNewCommandKt.command = MorSensorNewCommandKt.getSensorData(sensorID)
                logCommand(sendCommandStatus)
            }
            SEND_MORSENSOR_BLE_SENSOR_DATA_UV -> {
                // The UV variants ignore the sensorID argument and always address sensor ID -64.
                sendCommandStatus = "0xF3 get ${MorSensorParameterKt.searchSensorName2((-64).toByte())} Data"
                MorSensorNewCommandKt.command = MorSensorNewCommandKt.getSensorData((-64).toByte())
                logCommand(sendCommandStatus)
            }
            SEND_MORSENSOR_COLOR_LED_ON -> {
                sendCommandStatus = "0x31 set LED ON"
                MorSensorNewCommandKt.command = MorSensorNewCommandKt.setLEDOn(3.toByte())
                logCommand(sendCommandStatus)
            }
            SEND_MORSENSOR_SPO2_LED_ON -> {
                sendCommandStatus = "0x23 set SpO2 LED ON"
                MorSensorNewCommandKt.command = MorSensorNewCommandKt.setSpO2SensorLEDOn((-96).toByte())
                logCommand(sendCommandStatus)
            }
            // Both stop codes, 12 and 200, build the same frame for the given sensorID.
            SEND_MORSENSOR_BLE_STOP_TRANSMISSION, SEND_MORSENSOR_WIFI_STOP_TRANSMISSION -> {
                sendCommandStatus = "0x22 Stop ${MorSensorParameterKt.searchSensorName2(sensorID)} Transmission"
                MorSensorNewCommandKt.command = MorSensorNewCommandKt.setStopTransmission(sensorID)
                logCommand(sendCommandStatus)
            }
            SEND_MORSENSOR_BLE_CONTINUOUS_TRANSMISSION -> {
                sendCommandStatus = "0x21 Set ${MorSensorParameterKt.searchSensorName2(sensorID)} Continuous"
                MorSensorNewCommandKt.command = MorSensorNewCommandKt.setTransmissionContinuous(sensorID)
                logCommand(sendCommandStatus)
            }
            SEND_MORSENSOR_BLE_CONTINUOUS_TRANSMISSION_UV -> {
                sendCommandStatus = "0x21 Set UV Continuous"
                MorSensorNewCommandKt.command = MorSensorNewCommandKt.setTransmissionContinuous((-64).toByte())
                // Logs fixed text rather than sendCommandStatus, unlike the other branches.
                logCommand("SEND MORSENSOR BLE UV CONTINUOUS TRANSMISSION")
            }
            SEND_MORSENSOR_BLE_ONCE_TRANSMISSION -> {
                sendCommandStatus = "0x21 Set ${MorSensorParameterKt.searchSensorName2(sensorID)} Once"
                MorSensorNewCommandKt.command = MorSensorNewCommandKt.setTransmissionSingle(sensorID)
                logCommand(sendCommandStatus)
            }
            SEND_MORSENSOR_BLE_ONCE_TRANSMISSION_UV -> {
                sendCommandStatus = "0x21 Set UV Once"
                MorSensorNewCommandKt.command = MorSensorNewCommandKt.setTransmissionSingle((-64).toByte())
                logCommand(sendCommandStatus)
            }
            SEND_MORSENSOR_BLE_IRI_TCAMERA -> {
                sendCommandStatus = "0x44 get TCamera Temperature"
                MorSensorNewCommandKt.command = MorSensorNewCommandKt.getTCameraTemperature()
                logCommand(sendCommandStatus)
            }
            SEND_MORSENSOR_BLE_FILE_DATA -> {
                sendCommandStatus = "0xF2 get ${MorSensorParameterKt.searchSensorName2(sensorID)} File Data"
                MorSensorNewCommandKt.command = MorSensorNewCommandKt.getFileData(sensorID)
                logCommand(sendCommandStatus)
            }
            SEND_MORSENSOR_BLE_FILE_DATA_SIZE -> {
                sendCommandStatus = "0xF1 get ${MorSensorParameterKt.searchSensorName2(sensorID)} File Data Size"
                MorSensorNewCommandKt.command = MorSensorNewCommandKt.getFileDataSize(sensorID)
                logCommand(sendCommandStatus)
            }
            SEND_MORSENSOR_POWER_PERCENTAGE -> {
                sendCommandStatus = "0x12 get Power Percentage"
                MorSensorNewCommandKt.command = MorSensorNewCommandKt.getPowerPercentage()
                logCommand(sendCommandStatus)
            }
            SEND_MORSENSOR_POWER_CHARGING -> {
                sendCommandStatus = "0x12 get Power Charging Status"
                MorSensorNewCommandKt.command = MorSensorNewCommandKt.getPowerChargingStatus()
                logCommand(sendCommandStatus)
            }
            SEND_MORSENSOR_POWER_CHECK -> {
                sendCommandStatus = "0x12 check Power Status"
                MorSensorNewCommandKt.command = MorSensorNewCommandKt.checkPowerStatus()
                logCommand(sendCommandStatus)
            }
            SEND_MORSENSOR_REGISTER -> {
                TODO("SpO2 get lost data")
            }
            SEND_MORSENSOR_SET_AP_SSID -> {
                sendCommandStatus = "0x41 Set SSID1"
                // Each Short is cut to its low 8 bits by toByte and written in place. Buffer
                // positions past the ssid length stay zero from the Arrays.fill above.
                for (index in MorSensorParameter.ssid.indices) MorSensorNewCommandKt.command[index] = MorSensorParameter.ssid[index].toByte()
                logCommand(sendCommandStatus)
            }
            SEND_MORSENSOR_SET_AP_SSID_2 -> {
                sendCommandStatus = "0x41 Set SSID2"
                for (index in MorSensorParameter.ssid2.indices) MorSensorNewCommandKt.command[index] = MorSensorParameter.ssid2[index].toByte()
                logCommand(sendCommandStatus)
            }
            SEND_MORSENSOR_SET_AP_PASSWORD -> {
                sendCommandStatus = "0x42 Set Password1"
                for (index in MorSensorParameter.pwd.indices) MorSensorNewCommandKt.command[index] = MorSensorParameter.pwd[index].toByte()
                logCommand(sendCommandStatus)
            }
            SEND_MORSENSOR_SET_AP_PASSWORD_2 -> {
                sendCommandStatus = "0x42 Set Password2"
                for (index in MorSensorParameter.pwd2.indices) MorSensorNewCommandKt.command[index] = MorSensorParameter.pwd2[index].toByte()
                logCommand(sendCommandStatus)
            }
            SEND_MORSENSOR_SET_WIFI_SERVER_IP -> {
                sendCommandStatus = "0x43 Set Server IP Port"
                // Passes the four address octets followed by the two port bytes, in that order.
                MorSensorNewCommandKt.command = MorSensorNewCommandKt.setWIFIServerIP(MorSensorParameter.ip1, MorSensorParameter.ip2,
                        MorSensorParameter.ip3, MorSensorParameter.ip4, MorSensorParameter.port1, MorSensorParameter.port2)
                logCommand(sendCommandStatus)
            }
            SEND_MORSENSOR_SET_TCP_CONNECTION_ON -> {
                sendCommandStatus = "0x44 set TCP Connection ON"
                MorSensorNewCommandKt.command = MorSensorNewCommandKt.setTCPConnection(true)
                logCommand(sendCommandStatus)
            }
            SEND_MORSENSOR_SET_TCP_CONNECTION_OFF -> {
                sendCommandStatus = "0x44 set TCP Connection OFF"
                MorSensorNewCommandKt.command = MorSensorNewCommandKt.setTCPConnection(false)
                logCommand(sendCommandStatus)
            }
            else -> {
                // No bytes are known for this code (old firmware version, Wi-Fi data), so nothing
                // is sent.
                return MorSensorNewCommandKt.command
            }
        }

        // 透過 controlActivity 送給感測器
        BLEControlActivity.sendCommand(MorSensorNewCommandKt.command)
        // Returns the shared buffer, not a copy. The next call to either method replaces its
        // contents or replaces the array.
        return MorSensorNewCommandKt.command
    }

    /** 印出狀態與指令的前四個 byte */
    private fun logCommand(status: String) {
        // Kotlin prints Byte values as signed numbers, so a byte 0xF3 shows as -13 and 0x80 as
        // -128. The buffer must hold at least four bytes.
        Log.d(TAG, status + " " +
                "${MorSensorNewCommandKt.command[0]},${MorSensorNewCommandKt.command[1]}," +
                "${MorSensorNewCommandKt.command[2]},${MorSensorNewCommandKt.command[3]}")
    }


    /**
     * Unlike sendMorSensorCommands, this method does not zero the buffer first, does not update
     * sendCommandStatus and returns nothing. Because the sleep sits inside the try, an
     * interruption during the first sleep skips both sends.
     */
    fun sendMorSensorStop(sensorID: Byte) {
        try {
            // 兩道指令之間間隔 300 ms
            Thread.sleep(300)

            // send stop transmission command to sensor
            MorSensorNewCommandKt.command = MorSensorNewCommandKt.setStopTransmission(sensorID)
            BLEControlActivity.sendCommand(MorSensorNewCommandKt.command)
            Log.e(TAG, "SendMorSensorStop $sensorID")

            // For sensor ID -128, a second stop frame is sent for -64 after another 300 ms gap.
            // Both log lines print -128, because the log uses sensorID.
            if (sensorID == (-128).toByte()) {
                // 兩道指令之間間隔 300 ms
                Thread.sleep(300)
                MorSensorNewCommandKt.command = MorSensorNewCommandKt.setStopTransmission((-64).toByte())
                BLEControlActivity.sendCommand(MorSensorNewCommandKt.command)
                Log.e(TAG, "SendMorSensorStop $sensorID")
            }
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }
}
