/*
 * Part of the plain stand-in for a MorSensor board (see MorSensorBoard), written from
 * ../shared/morsensor-protocol.md: encodes readings into payload bytes and generates the SpO2 and
 * thermal camera files from settings (no byte captures). The formulas the app's decoders must
 * match are in MorSensorBoard's header comment.
 */
package tw.org.lormevex.stubs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Payload encoding and file generation for MorSensorBoard. */
public final class MorSensorData {
    /** SpO2 file: samples per second. The decoder must use the same rate for the heart rate. */
    public static final int SPO2_SAMPLE_RATE_HZ = 100;
    /** SpO2 file: number of (red, ir) samples. */
    public static final int SPO2_SAMPLES = 1024;
    public static final int SPO2_DC_RED = 30000;
    public static final int SPO2_DC_IR = 40000;
    public static final int SPO2_AC_IR = 2000;

    public static final int THERMAL_WIDTH = 80;
    public static final int THERMAL_HEIGHT = 60;
    public static final int THERMAL_PIXELS = THERMAL_WIDTH * THERMAL_HEIGHT;

    private MorSensorData() {
    }

    /**
     * The BLE payload of sensor {@code id} (after {@code F3 id}), big-endian unless said otherwise;
     * the Wi-Fi A3 reply carries the same bytes. Missing values count as 0.
     */
    public static byte[] payload(byte id, float[] v) {
        ByteBuffer b = ByteBuffer.allocate(18).order(ByteOrder.BIG_ENDIAN);
        switch (id & 0xFF) {
            case 0x80: // T/H: inverse of T = raw·175.72/65536 − 46.85, H = raw·125/65536 − 6
                b.putShort((short) u16(Math.round((at(v, 0) + 46.85) * 65536.0 / 175.72)));
                b.putShort((short) u16(Math.round((at(v, 1) + 6.0) * 65536.0 / 125.0)));
                break;
            case 0xC0: { // UV: u16 little-endian, raw = value·100
                int raw = u16(Math.round(at(v, 0) * 100.0));
                b.put((byte) raw).put((byte) (raw >> 8));
                break;
            }
            case 0xC4: // IRD: i16 raw reading
                b.putShort(i16(Math.round(at(v, 0))));
                break;
            case 0x88: // pressure: float mmHg, float °C
                b.putFloat(at(v, 0)).putFloat(at(v, 1));
                break;
            case 0x52: // colour: float r, g, b
                b.putFloat(at(v, 0)).putFloat(at(v, 1)).putFloat(at(v, 2));
                break;
            case 0xD0:
            case 0x50: // motion: gyro ×10, acc ×1000, mag ×1000, each i16
                for (int i = 0; i < 9; i++) b.putShort(i16(Math.round(at(v, i) * (i < 3 ? 10.0 : 1000.0))));
                break;
            default: // one float: CO2, CO, HCHO, PM2.5, spectrometer, alcohol, mic dB, USD µs, PIR, …
                b.putFloat(at(v, 0));
                break;
        }
        byte[] out = new byte[b.position()];
        System.arraycopy(b.array(), 0, out, 0, out.length);
        return out;
    }

    /** The SpO2 file: [0] red, [1] ir, SPO2_SAMPLES each, as in the header formula. */
    public static int[][] spo2Samples(float spo2Percent, float heartRateBpm) {
        double r = (110.0 - spo2Percent) / 25.0;
        double acRed = r * ((double) SPO2_AC_IR / SPO2_DC_IR) * SPO2_DC_RED;
        int[][] s = new int[2][SPO2_SAMPLES];
        for (int n = 0; n < SPO2_SAMPLES; n++) {
            double w = -Math.cos(2 * Math.PI * heartRateBpm * n / (60.0 * SPO2_SAMPLE_RATE_HZ));
            s[0][n] = u16(Math.round(SPO2_DC_RED + acRed / 2 * w));
            s[1][n] = u16(Math.round(SPO2_DC_IR + SPO2_AC_IR / 2.0 * w));
        }
        return s;
    }

    /** The thermal camera file: THERMAL_PIXELS raw values, row by row, as in the header formulas. */
    public static int[] thermalPixels(boolean iriTemperature) {
        int[] p = new int[THERMAL_PIXELS];
        for (int y = 0; y < THERMAL_HEIGHT; y++) {
            for (int x = 0; x < THERMAL_WIDTH; x++) {
                int d2 = (x - 56) * (x - 56) + (y - 24) * (y - 24);
                int v = 8000 + 3 * x + 2 * y + (d2 < 100 ? 6 * (100 - d2) : 0);
                p[y * THERMAL_WIDTH + x] = iriTemperature ? v : 1 + (v - 8000) * 269 / 816;
            }
        }
        return p;
    }

    /** File contents as bytes: SpO2 as (red, ir) u16 pairs, camera as u16 pixels, big-endian. */
    static byte[] fileBytes(byte id, float spo2Percent, float heartRateBpm, boolean iriTemperature) {
        if (id == (byte) 0xA0) {
            int[][] s = spo2Samples(spo2Percent, heartRateBpm);
            ByteBuffer b = ByteBuffer.allocate(SPO2_SAMPLES * 4);
            for (int n = 0; n < SPO2_SAMPLES; n++) b.putShort((short) s[0][n]).putShort((short) s[1][n]);
            return b.array();
        }
        if (id == (byte) 0xC8) {
            ByteBuffer b = ByteBuffer.allocate(THERMAL_PIXELS * 2);
            for (int v : thermalPixels(iriTemperature)) b.putShort((short) v);
            return b.array();
        }
        return new byte[0];
    }

    static String hex(byte[] bytes, int length) {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) sb.append(String.format("%02X", bytes[i]));
        return sb.toString();
    }

    private static float at(float[] v, int i) {
        return v != null && i < v.length ? v[i] : 0f;
    }

    private static int u16(long raw) {
        return (int) Math.max(0, Math.min(0xFFFF, raw));
    }

    private static short i16(long raw) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, raw));
    }
}
