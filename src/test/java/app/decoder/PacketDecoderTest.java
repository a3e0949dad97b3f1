/*
 * Feeds PacketDecoder byte streams built with Headset's frame builders and checks what reaches its
 * listener. The cases are raw values, telemetry with and without extension bytes, CRC-checked
 * connect parameters, dropped frames with recovery, and the close triggered by a run of
 * status-zero telemetry. The listener turns each callback into an address-prefixed string, so a
 * single list records both order and content.
 */
package app.decoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.crc.Crc16;
import app.link.callback.DataListener;
import app.link.model.ConnectParams;
import app.link.model.Telemetry;
import dk.calmevel.curve.Headset;

@RunWith(RobolectricTestRunner.class)
public class PacketDecoderTest {
    static final String ADDRESS = "00:11:22:33:44:55";

    final List<Object> got = new ArrayList<>();
    final List<String> closed = new ArrayList<>();
    /**
     * The second argument receives the address of any device the decoder closes; here it is only
     * recorded.
     */
    final PacketDecoder decoder = new PacketDecoder(new DataListener() {
        @Override
        public void onShortValue(String address, int value) {
            got.add(address + " " + value);
        }

        @Override
        public void onConnectParams(String address, ConnectParams params) {
            got.add(address + " " + params.retryCount + " " + params.timeoutMs + " " + params.intervalMs);
        }

        @Override
        public void onTelemetry(String address, Telemetry telemetry) {
            got.add(address + " " + telemetry);
        }
    }, closed::add, ADDRESS);

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    /** AA AA 07 03, retry, timeout and interval as 16-bit values, then the payload's CRC-16. */
    static byte[] connectParams(int retry, int timeout, int interval) {
        // The payload is seven bytes: a leading 3, then three big-endian 16-bit values. The CRC
        // covers only these, not the AA AA header or the length byte.
        byte[] payload = {3, (byte) (retry >> 8), (byte) retry, (byte) (timeout >> 8), (byte) timeout,
                (byte) (interval >> 8), (byte) interval};
        int[] crc = Crc16.crc16(payload, 7);
        // The frame is twelve bytes in all, so index 11 is the last CRC byte.
        return concat(new byte[]{(byte) 0xAA, (byte) 0xAA, 7}, payload, new byte[]{(byte) crc[0], (byte) crc[1]});
    }

    void telemetry(int status, int reading1, int reading2) {
        // The extension after each frame lets the decoder deliver the telemetry within this same
        // feed, as the second test shows.
        decoder.feedBytes(concat(Headset.telemetry(status, reading1, reading2), Headset.extension(0, 0, 0, 0)));
    }

    @Test
    public void rawValueFramesGiveSignedValues() {
        // The frame is fed one byte at a time, then a second frame is fed whole, to show both
        // feeding paths give the same kind of result.
        for (byte b : new byte[]{(byte) 0xAA, (byte) 0xAA, 0x04, (byte) 0x80, 0x02, (byte) 0xFF, (byte) 0xC4, (byte) 0xBA}) {
            decoder.feedByte(b);
        }
        decoder.feedBytes(Headset.raw(300));
        assertEquals(List.of(ADDRESS + " -60", ADDRESS + " 300"), got);
    }

    @Test
    public void telemetryFramesWithAndWithoutTheExtension() {
        // The last value, 0xFFFFFF, comes back as 16777215 because 24-bit values are unsigned.
        // Without extension bytes, nothing is delivered yet.
        decoder.feedBytes(Headset.telemetry(3, 40, 55, 1, 2, 3, 4, 5, 6, 7, 0xFFFFFF));
        assertTrue(got.isEmpty());
        // After this stray byte and the next frame, the first telemetry arrives with its extension
        // fields left at zero.
        decoder.feedByte((byte) 0);
        decoder.feedBytes(concat(Headset.telemetry(0, 1, 2, 9), Headset.extension(60, 70, 8, 200)));
        assertEquals(List.of(
                ADDRESS + " Telemetry{status=3, value0=1, value1=2, value2=3, value3=4, value4=5, value5=6, value6=7, "
                        + "value7=16777215, reading1=40, reading2=55, reading3=0, reading4=0, code=0, extra=0}",
                ADDRESS + " Telemetry{status=0, value0=9, value1=0, value2=0, value3=0, value4=0, value5=0, value6=0, "
                        + "value7=0, reading1=1, reading2=2, reading3=60, reading4=70, code=8, extra=200}"), got);
    }

    @Test
    public void connectParamsFramesAreCheckedWithCrc16() {
        assertArrayEquals(new int[]{0x31, 0xC3}, Crc16.crc16("123456789".getBytes(), 9));
        decoder.feedBytes(connectParams(3, 1000, 250));
        assertEquals(List.of(ADDRESS + " 3 1000 250"), got);
    }

    @Test
    public void aBadChecksumOrCrcDropsTheFrameAndTheNextIsDecoded() {
        byte[] raw = Headset.raw(-60);
        // Index 7 is the checksum byte of the eight-byte raw frame.
        raw[7] ^= 1;
        byte[] params = connectParams(3, 1000, 250);
        params[11] ^= 1;
        int drops = 0;
        for (byte b : concat(raw, params)) {
            // feedByte reports -2 once for each rejected frame, so two corrupt frames give exactly
            // two.
            if (decoder.feedByte(b) == -2) drops++;
        }
        assertEquals(2, drops);
        decoder.feedBytes(Headset.raw(5));
        assertEquals(List.of(ADDRESS + " 5"), got);
    }

    @Test
    public void tenStatusZeroFramesWhoseReadingsNeverBothChangeCloseTheDevice() {
        // Nine status-zero frames in which only reading2 changes. That is one short of ten, so
        // nothing closes yet.
        for (int i = 0; i < 9; i++) telemetry(0, 1, i);
        assertTrue(closed.isEmpty());
        telemetry(0, 1, 9);
        assertEquals(List.of(ADDRESS), closed);

        // A non-zero status, or a change of both readings, starts the count again.
        for (int i = 0; i < 9; i++) telemetry(0, 1, 1);
        telemetry(1, 1, 1);
        for (int i = 0; i < 9; i++) telemetry(0, 1, 1);
        telemetry(0, 2, 2);
        for (int i = 0; i < 9; i++) telemetry(0, 2, 2);
        assertEquals(1, closed.size());
    }
}
