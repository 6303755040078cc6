package tw.org.lormevex.morsensor

import android.content.Intent
import android.util.Log
import tw.org.lormevex.control_activity.BLEControlActivity
import tw.org.lormevex.dataManage.DataTransform
import tw.org.lormevex.dataManage.MorSensorParameter
import tw.org.lormevex.morsensor_2.AlcoholViewActivity
import tw.org.lormevex.morsensor_2.ColorViewActivity
import tw.org.lormevex.morsensor_2.MicTestViewActivity
import tw.org.lormevex.morsensor_2.PlotterViewActivity
import tw.org.lormevex.morsensor_2.SpO2ViewActivity
import tw.org.lormevex.morsensor_2.THUViewActivity
import tw.org.lormevex.morsensor_2_1.AlcoholViewActivity_2_1
import tw.org.lormevex.morsensor_2_1.ColorViewActivity_2_1
import tw.org.lormevex.morsensor_2_1.SpO2ViewActivity_2_1
import tw.org.lormevex.morsensor_2_1.THUViewActivity_2_1
import tw.org.lormevex.morsensor_3.CO2ViewActivity_3
import tw.org.lormevex.morsensor_3.COViewActivity_3
import tw.org.lormevex.morsensor_3.IRDViewActivity_3
import tw.org.lormevex.morsensor_3.IRIViewActivity_3
import tw.org.lormevex.morsensor_3.MicViewActivity_3
import tw.org.lormevex.morsensor_3.PressureActivity_3
import tw.org.lormevex.morsensor_3.USDViewActivity_3
import tw.org.lormevex.morsensor_3_1.HCHOViewActivity
import tw.org.lormevex.morsensor_3_1.MotionViewActivity
import tw.org.lormevex.morsensor_3_1.PM25ViewActivity
import tw.org.lormevex.morsensor_3_1.SpectrometerViewActivity

/**
 * Reads each notification of the board (the byte formats are those of SendMorSensorCommandsKt's
 * commands) and moves the connection on: firmware, then the sensor list, then the sensor's screen
 * and its data. Runs on the main thread, from BLEControlActivity's receiver.
 */
object MorSensorCommandsDecode {
    private const val TAG = "MorSensorCommandsDecode"

    /** Firmware generation: 20 for 2.0, 21 for 2.1, 30 and above for 3.x. */
    var generation = 0

    fun decode(values: ByteArray, hexText: String) {
        Log.d(TAG, "decode $hexText")
        when (values[0].toInt() and 0xFF) {
            0x03 -> decodeFirmware(values)
            0x02 -> decodeSensorList(values)
            0x12 -> decodePower(values)
        }
    }

    private fun decodeFirmware(values: ByteArray) {
        generation = values[1] * 10 + values[2]
        BLEControlActivity.power = values[3].toInt() and 1 != 0
        MorSensorParameter.iriTemperatureVersion = values[3].toInt() and 2 != 0
        SendMorSensorCommandsKt.sendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_ID, 0)
    }

    private fun decodeSensorList(values: ByteArray) {
        val sensors = ShortArray(values.size) { values[it].toShort() }
        val sensorID = MorSensorParameter.searchSensor(sensors).toByte()
        MorSensorParameterKt.sensorIDTemp = sensorID
        if (BLEControlActivity.protocol == BLEControlActivity.PROTOCOL_BLE) MorSensorParameter.sensorList.clear()
        MorSensorParameter.sensorList.add(sensors)
        MorSensorParameter.sensorTempture[MorSensorParameter.sensorList.size - 1] = sensorID == (-128).toByte()
        if (BLEControlActivity.power) {
            SendMorSensorCommandsKt.sendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_POWER_PERCENTAGE, sensorID)
            SendMorSensorCommandsKt.sendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_POWER_CHARGING, sensorID)
        }
        val activity = BLEControlActivity.mBLEControlActivity ?: return
        activity.startActivity(Intent(activity, screenOf(sensorID)))
        // These screens start their sensor with their own Start button.
        if (sensorID in byteArrayOf(-96, -56, -122, -124)) return
        SendMorSensorCommandsKt.sendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_BLE_CONTINUOUS_TRANSMISSION, sensorID)
        if (sensorID == (-128).toByte())
            SendMorSensorCommandsKt.sendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_BLE_CONTINUOUS_TRANSMISSION_UV, sensorID)
    }

    /** The BLE screen of a sensor for the board's generation. */
    fun screenOf(sensorID: Byte): Class<*> = when (sensorID.toInt()) {
        -128, -64 -> if (generation == 20) THUViewActivity::class.java else THUViewActivity_2_1::class.java
        -96 -> if (generation == 20) SpO2ViewActivity::class.java else SpO2ViewActivity_2_1::class.java
        -94 -> if (generation == 20) AlcoholViewActivity::class.java else AlcoholViewActivity_2_1::class.java
        82 -> if (generation == 20) ColorViewActivity::class.java else ColorViewActivity_2_1::class.java
        -92 -> if (generation < 30) MicTestViewActivity::class.java else MicViewActivity_3::class.java
        -120 -> PressureActivity_3::class.java
        -56 -> IRIViewActivity_3::class.java
        -122 -> CO2ViewActivity_3::class.java
        -124 -> COViewActivity_3::class.java
        -60 -> IRDViewActivity_3::class.java
        -58 -> USDViewActivity_3::class.java
        -48, 80 -> MotionViewActivity::class.java
        -118 -> HCHOViewActivity::class.java
        -116 -> PM25ViewActivity::class.java
        8 -> SpectrometerViewActivity::class.java
        else -> PlotterViewActivity::class.java
    }

    private fun decodePower(values: ByteArray) {
        if (values[3].toInt() == 0x2C) DataTransform.PowerPercentage = values[4].toInt() and 0xFF
        else if (values[3].toInt() == 0x14) DataTransform.PowerChargingStatus = values[4].toInt() != 0
    }
}
