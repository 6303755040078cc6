package tw.org.lormevex.morsensor

import tw.org.lormevex.dataManage.MorSensorParameter

/**
 * BLE-side state of the sensor being read. Names come from MorSensorParameter, so both sides show
 * the same text.
 */
object MorSensorParameterKt {

    /** ID of the sensor the BLE screens started; the stop commands are sent for it. */
    @JvmField
    var sensorIDTemp: Byte = 0

    /** Display name of a sensor ID, e.g. -94 gives "Alcohol". */
    @JvmStatic
    fun searchSensorName2(sensorID: Byte): String = MorSensorParameter.sensorName(sensorID.toShort())
}
