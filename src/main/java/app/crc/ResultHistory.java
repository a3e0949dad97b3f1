/*
 * Two ten-element int arrays, keys and values, plus a count, all public fields.
 */
package app.crc;

/**
 * The last readings 1 and 2 of a device's telemetry, kept for the false connection check.
 */
public class ResultHistory {
    public int[] keys = new int[10];
    public int[] values = new int[10];
    public int count;
}
