/*
 * Computes a 16-bit CRC over the first len bytes from a zero start and returns its high and low
 * bytes.
 */
package app.crc;

public class Crc16 {

    // CRC-16 (polynomial 0x1021), computed byte by byte; returns {high byte, low byte}
    public static int[] crc16(byte[] bytes, int len) {
        int crc = 0; // initial value
        for (int index = 0; index < len; index++) {
            int value = (char) (crc << 8 | crc >> 8) ^ bytes[index] & 0xff;
            value ^= (char) ((value & 0xff) >> 4);
            value ^= (char) (value << 12);
            crc = value ^ (char) ((value & 0xff) << 5);
        }
        // crc never exceeds 0xFFFF, so both parts lie in 0..255.
        return new int[] {crc/256, crc%256};
    }

}
