package tw.org.lormevex.morsensor

/**
 * Builders for the 20-byte MorSensor commands. Each returns a new zero-padded array; the bytes are
 * those listed in the labels of SendMorSensorCommandsKt.
 */
object MorSensorNewCommandKt {

    const val COMMAND_LENGTH = 20

    /** The buffer SendMorSensorCommandsKt fills and sends. */
    @JvmField
    var command = ByteArray(COMMAND_LENGTH)

    private fun build(vararg bytes: Int): ByteArray {
        val result = ByteArray(COMMAND_LENGTH)
        for (i in bytes.indices) result[i] = bytes[i].toByte()
        return result
    }

    /** 0x03: firmware version */
    @JvmStatic
    fun getFirmwareVersion(): ByteArray = build(0x03)

    /** 0x02: sensor list */
    @JvmStatic
    fun getSensorID(): ByteArray = build(0x02)

    /** 0xF3 id: one reading of the sensor */
    @JvmStatic
    fun getSensorData(sensorID: Byte): ByteArray = build(0xF3, sensorID.toInt())

    /** 0x21 id 0x01: the sensor sends a reading every 200 ms */
    @JvmStatic
    fun setTransmissionContinuous(sensorID: Byte): ByteArray = build(0x21, sensorID.toInt(), 0x01)

    /** 0x21 id 0x00: the sensor sends one reading */
    @JvmStatic
    fun setTransmissionSingle(sensorID: Byte): ByteArray = build(0x21, sensorID.toInt(), 0x00)

    /** 0x22 id: stops continuous transmission */
    @JvmStatic
    fun setStopTransmission(sensorID: Byte): ByteArray = build(0x22, sensorID.toInt())

    /** 0x31 led: colour sensor LED on */
    @JvmStatic
    fun setLEDOn(led: Byte): ByteArray = build(0x31, led.toInt())

    /** 0x23 id: SpO2 sensor LED on */
    @JvmStatic
    fun setSpO2SensorLEDOn(sensorID: Byte): ByteArray = build(0x23, sensorID.toInt())

    /** 0x44 0xC8: thermal camera temperature */
    @JvmStatic
    fun getTCameraTemperature(): ByteArray = build(0x44, 0xC8)

    /** 0xF2 id: file data */
    @JvmStatic
    fun getFileData(sensorID: Byte): ByteArray = build(0xF2, sensorID.toInt())

    /** 0xF1 id: number of file packets */
    @JvmStatic
    fun getFileDataSize(sensorID: Byte): ByteArray = build(0xF1, sensorID.toInt())

    /** 0x12 0xAA 0x00 0x2C: battery percentage */
    @JvmStatic
    fun getPowerPercentage(): ByteArray = build(0x12, 0xAA, 0x00, 0x2C)

    /** 0x12 0xAA 0x00 0x14: charging status */
    @JvmStatic
    fun getPowerChargingStatus(): ByteArray = build(0x12, 0xAA, 0x00, 0x14)

    /** Power check: the battery percentage request. */
    @JvmStatic
    fun checkPowerStatus(): ByteArray = getPowerPercentage()

    /** 0x43 ip1 ip2 ip3 ip4 port_hi port_lo: the TCP server the board connects to */
    @JvmStatic
    fun setWIFIServerIP(ip1: Byte, ip2: Byte, ip3: Byte, ip4: Byte, port1: Byte, port2: Byte): ByteArray =
            build(0x43, ip1.toInt(), ip2.toInt(), ip3.toInt(), ip4.toInt(), port1.toInt(), port2.toInt())

    /** 0x44 0x01 / 0x44 0x00: connect to / disconnect from the server */
    @JvmStatic
    fun setTCPConnection(on: Boolean): ByteArray = build(0x44, if (on) 0x01 else 0x00)
}
