package tw.org.lormevex.morsensor

import android.content.Intent
import android.graphics.Color
import android.util.Log
import tw.org.lormevex.control_activity.BLEControlActivity
import tw.org.lormevex.dataManage.DataFormat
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
import tw.org.lormevex.view.MyGLRenderer
import java.util.Locale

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
            0xF3 -> decodeSensorData(values)
            0xF1 -> decodeFileSize(values)
            0xF2 -> decodeFilePacket(values)
            0x44 -> decodeCameraTemperature(values)
        }
    }

    /** F3 id payload: one reading of sensor id. */
    private fun decodeSensorData(values: ByteArray) {
        when (values[1].toInt()) {
            -92 -> {
                val dB = DataTransform.bytesToFloat(values, 2)
                // Highest and average count from the opening of the screen: a new screen starts them anew.
                if (micScreen !== MicViewActivity_3.mMicViewActivity_3) {
                    micScreen = MicViewActivity_3.mMicViewActivity_3
                    micMax = dB
                    micSum = 0.0
                    micCount = 0
                }
                micMax = maxOf(micMax, dB)
                micSum += dB
                micCount++
                DataTransform.setRawData(floatArrayOf(dB, micMax, (micSum / micCount).toFloat()))
                MicViewActivity_3.mMicViewActivity_3?.let { MicViewActivity_3.DisplayMicData() }
            }
            -120 -> {
                DataTransform.setRawData(floatArrayOf(DataTransform.bytesToFloat(values, 2), DataTransform.bytesToFloat(values, 6)))
                PressureActivity_3.mPressureActivity_3?.let { PressureActivity_3.DisplayPressureData() }
            }
            -122 -> {
                DataTransform.setRawData(floatArrayOf(DataTransform.bytesToFloat(values, 2)))
                CO2ViewActivity_3.DisplayCO2Data()
                // Start asks for one reading; its reply turns on continuous data, which the screen's stops end.
                if (DataTransform.co2Count++ == 0)
                    SendMorSensorCommandsKt.sendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_BLE_CONTINUOUS_TRANSMISSION, values[1])
            }
            -124 -> {
                DataTransform.setRawData(floatArrayOf(DataTransform.bytesToFloat(values, 2)))
                COViewActivity_3.DisplayCOData()
            }
            -60 -> IRDViewActivity_3.DisplayDistanceData(values)
            -58 -> {
                val echo = DataTransform.bytesToFloat(values, 2)
                // µs of the echo's way there and back: 58 µs a cm
                DataTransform.setRawData(floatArrayOf(echo, echo / 58))
                USDViewActivity_3.mUSDViewActivity_3?.let { USDViewActivity_3.DisplayUSDData() }
            }
            -48, 80 -> {
                val motion = DataTransform.motionFromRaw(values, 2, values.size)
                MyGLRenderer.setSensorValues(motion)
                MotionViewActivity.mMotionViewActivity?.let {
                    MotionViewActivity.displayData(String.format(Locale.US, "Gyro: %.1f, %.1f, %.1f °/s", motion[0], motion[1], motion[2]),
                            String.format(Locale.US, "Acc: %.3f, %.3f, %.3f g", motion[3], motion[4], motion[5]),
                            String.format(Locale.US, "Mag: %.3f, %.3f, %.3f gauss", motion[6], motion[7], motion[8]))
                }
            }
            -118 -> {
                DataTransform.setRawData(floatArrayOf(DataTransform.bytesToFloat(values, 2)))
                HCHOViewActivity.mHCHOViewActivity?.let { HCHOViewActivity.DisplayHCHOData() }
            }
            -116 -> {
                DataTransform.setRawData(floatArrayOf(DataTransform.bytesToFloat(values, 2)))
                PM25ViewActivity.mPM25ViewActivity?.let { PM25ViewActivity.DisplayPM25Data() }
            }
            8 -> {
                DataTransform.setRawData(floatArrayOf(DataTransform.bytesToFloat(values, 2)))
                SpectrometerViewActivity.mSpectrometerViewActivity?.let { SpectrometerViewActivity.DisplaySpectrometerData() }
            }
            -128 -> {
                val temp = DataTransform.temperatureFromRaw(DataTransform.convertTwoBytesToIntUnsigned(values[2], values[3]))
                val humi = DataTransform.humidityFromRaw(DataTransform.convertTwoBytesToIntUnsigned(values[4], values[5]))
                // The first readings can come before the screen has built its views.
                if (generation == 20) THUViewActivity.mTHUViewActivity?.let { THUViewActivity.MeterDisplayTempHumi(temp, humi) }
                else THUViewActivity_2_1.mTHUViewActivity_2_1?.let { THUViewActivity_2_1.MeterDisplayTempHumi(temp, humi) }
            }
            -64 -> {
                // little-endian
                val uv = DataTransform.uvFromRaw(DataTransform.convertTwoBytesToIntUnsigned(values[3], values[2]))
                if (generation == 20) THUViewActivity.mTHUViewActivity?.let { THUViewActivity.MeterDisplayUV(uv) }
                else THUViewActivity_2_1.mTHUViewActivity_2_1?.let { THUViewActivity_2_1.MeterDisplayUV(uv) }
            }
            -94 -> DataFormat.addData(DataTransform.bytesToFloat(values, 2))
            82 -> decodeColor(values)
            else -> if (screenOf(values[1]) == PlotterViewActivity::class.java) DataFormat.addData(DataTransform.bytesToFloat(values, 2))
        }
    }

    /** White reference of the colour sensor: the reading taken while BLEControlActivity.Calibration was raised. */
    private var white = floatArrayOf(255f, 255f, 255f)

    /** 52 r g b (floats): scaled by the white reference into DataTransform.color. */
    private fun decodeColor(values: ByteArray) {
        val rgb = FloatArray(3) { DataTransform.bytesToFloat(values, 2 + 4 * it) }
        if (BLEControlActivity.Calibration) {
            white = rgb
            BLEControlActivity.Calibration = false
        }
        val c = IntArray(3) { DataTransform.colourChannel(rgb[it] * 255 / white[it]) }
        DataTransform.color = Color.rgb(c[0], c[1], c[2])
    }

    /** F1 id count_hi count_lo: the number of file packets that F2 id will bring. */
    private fun decodeFileSize(values: ByteArray) {
        when (values[1].toInt()) {
            -56 -> {
                IRIViewActivity_3.DisplayPicture(values)
                SendMorSensorCommandsKt.sendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_BLE_FILE_DATA, values[1])
            }
            -96 -> {
                spo2Samples = 0
                // [4] SpO2, [5] heart rate, [6] samples so far; other sensors may have left a shorter array.
                DataTransform.setRawData(FloatArray(7))
                SendMorSensorCommandsKt.sendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_BLE_FILE_DATA, values[1])
            }
        }
    }

    /** F2 id k/10 k%10 + 16 data bytes: packet k of sensor id's file. */
    private fun decodeFilePacket(values: ByteArray) {
        when (values[1].toInt()) {
            -56 -> IRIViewActivity_3.DisplayPicture(values)
            -96 -> decodeSpO2Packet(values)
        }
    }

    private val spo2Red = IntArray(DataTransform.SPO2_SAMPLE_COUNT)
    private val spo2Ir = IntArray(DataTransform.SPO2_SAMPLE_COUNT)
    /** SpO2 samples received since the file size reply. */
    private var spo2Samples = 0

    /** Four samples (u16 red, u16 ir) a packet; SpO2 and heart rate from all so far go to getData()[4..6]. */
    private fun decodeSpO2Packet(values: ByteArray) {
        for (i in 4 until values.size - 3 step 4) {
            if (spo2Samples == DataTransform.SPO2_SAMPLE_COUNT) break
            spo2Red[spo2Samples] = DataTransform.convertTwoBytesToIntUnsigned(values[i], values[i + 1])
            spo2Ir[spo2Samples++] = DataTransform.convertTwoBytesToIntUnsigned(values[i + 2], values[i + 3])
        }
        val result = DataTransform.spo2FromSamples(spo2Red, spo2Ir, spo2Samples)
        val data = DataTransform.getData()
        data[4] = result[0]
        data[5] = result[1]
        data[6] = spo2Samples.toFloat()
        if (generation == 20) SpO2ViewActivity.DisplaySpO2Data() else SpO2ViewActivity_2_1.DisplaySpO2Data()
    }

    /** 44 C8 float: the thermal camera's own temperature. */
    private fun decodeCameraTemperature(values: ByteArray) {
        DataTransform.tCameraTemp = DataTransform.bytesToFloat(values, 2)
        // then the picture: its packet count, and the packets
        SendMorSensorCommandsKt.sendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_BLE_FILE_DATA_SIZE, values[1])
    }

    /** The microphone screen the highest and average dB belong to, and what they are made of. */
    private var micScreen: Any? = null
    private var micMax = 0f
    private var micSum = 0.0
    private var micCount = 0

    /** The firmware's camera-temperature flag; it becomes iriTemperatureVersion only on a board with the camera. */
    private var iriTemperatureFlag = false

    private fun decodeFirmware(values: ByteArray) {
        generation = values[1] * 10 + values[2]
        BLEControlActivity.power = values[3].toInt() and 1 != 0
        iriTemperatureFlag = values[3].toInt() and 2 != 0
        SendMorSensorCommandsKt.sendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_ID, 0)
    }

    private fun decodeSensorList(values: ByteArray) {
        val sensors = ShortArray(values.size) { values[it].toShort() }
        val sensorID = MorSensorParameter.searchSensor(sensors).toByte()
        if (sensors.drop(2).take(values[1].toInt()).contains((-56).toShort())) MorSensorParameter.iriTemperatureVersion = iriTemperatureFlag
        MorSensorParameterKt.sensorIDTemp = sensorID
        if (BLEControlActivity.protocol == BLEControlActivity.PROTOCOL_BLE) MorSensorParameter.sensorList.clear()
        MorSensorParameter.sensorList.add(sensors)
        MorSensorParameter.sensorTempture[MorSensorParameter.sensorList.size - 1] = sensorID == (-128).toByte()
        if (BLEControlActivity.protocol == BLEControlActivity.PROTOCOL_WIFI) return sendWifiSettings()
        if (BLEControlActivity.power) {
            SendMorSensorCommandsKt.sendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_POWER_PERCENTAGE, sensorID)
            SendMorSensorCommandsKt.sendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_POWER_CHARGING, sensorID)
        }
        val activity = BLEControlActivity.mBLEControlActivity ?: return
        // The alcohol, SpO2 and plotter screens read and clear one chart list per channel.
        DataFormat.initialize(MorSensorParameterKt.searchSensorName2(sensorID))
        BLEControlActivity.initialDataPoint()
        activity.startActivity(Intent(activity, screenOf(sensorID)))
        // The colour and SpO2 sensors measure by their own LEDs.
        if (sensorID == 82.toByte())
            SendMorSensorCommandsKt.sendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_COLOR_LED_ON, sensorID)
        if (sensorID == (-96).toByte())
            SendMorSensorCommandsKt.sendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_SPO2_LED_ON, sensorID)
        // These screens start their sensor with their own Start button.
        if (sensorID in byteArrayOf(-96, -56, -122, -124)) return
        SendMorSensorCommandsKt.sendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_BLE_CONTINUOUS_TRANSMISSION, sensorID)
        if (sensorID == (-128).toByte())
            SendMorSensorCommandsKt.sendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_BLE_CONTINUOUS_TRANSMISSION_UV, sensorID)
    }

    /**
     * Wi-Fi: tells the board the AP (the second parts only for texts over 18 characters), the
     * server's IP and port and TCP on, then BLEControlActivity goes on to the next checked board.
     */
    private fun sendWifiSettings() {
        SendMorSensorCommandsKt.sendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_SET_AP_SSID, 0)
        if (MorSensorParameter.ssid2 != null)
            SendMorSensorCommandsKt.sendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_SET_AP_SSID_2, 0)
        SendMorSensorCommandsKt.sendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_SET_AP_PASSWORD, 0)
        if (MorSensorParameter.pwd2 != null)
            SendMorSensorCommandsKt.sendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_SET_AP_PASSWORD_2, 0)
        SendMorSensorCommandsKt.sendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_SET_WIFI_SERVER_IP, 0)
        SendMorSensorCommandsKt.sendMorSensorCommands(SendMorSensorCommandsKt.SEND_MORSENSOR_SET_TCP_CONNECTION_ON, 0)
        (BLEControlActivity.mBLEControlActivity as? BLEControlActivity)?.nextDevice()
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
        if (values[3].toInt() == 0x2C) DataTransform.PowerPercentage = (values[4].toInt() and 0xFF).toFloat()
        else if (values[3].toInt() == 0x14) DataTransform.PowerChargingStatus = values[4].toInt() != 0
    }
}
