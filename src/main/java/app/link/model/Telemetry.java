/*
 * A plain mutable record of public ints with no checks. toString lists every field by name in
 * declaration order. PacketDecoderTest compares decoded frames against that exact string, so
 * renaming or reordering fields breaks its assertions.
 */
package app.link.model;

/**
 * One telemetry frame of a headset: its status, eight 24-bit values, four readings, a code and
 * its extra byte.
 */
public class Telemetry {
    public int status;
    public int value0;
    public int value1;
    public int value2;
    public int value3;
    public int value4;
    public int value5;
    public int value6;
    public int value7;
    public int reading1;
    public int reading2;
    public int reading3;
    public int reading4;
    public int code;
    public int extra;

    @Override
    public String toString() {
        return "Telemetry{status=" + status + ", value0=" + value0 + ", value1=" + value1
                + ", value2=" + value2 + ", value3=" + value3 + ", value4=" + value4
                + ", value5=" + value5 + ", value6=" + value6 + ", value7=" + value7
                + ", reading1=" + reading1 + ", reading2=" + reading2 + ", reading3=" + reading3
                + ", reading4=" + reading4 + ", code=" + code + ", extra=" + extra + "}";
    }
}
