// Stand-in for a CURVEx headset on the classic (SPP) link, for the example and the tests: a bonded
// device on Robolectric's Bluetooth adapter. Once the app's RFCOMM socket to it is open, it sends
// the frames given to it, in order; it stops sending when its link is closed, and once it has
// stopped, its link fails (the app's read throws), as a real link does. The frames are built from
// numbers as the headset's frame format says.
package dk.calmevel.curve;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.bluetooth.ClassicManager;
import app.link.LinkManager;

/**
 * One instance plays one device. Its frames, its on flag and its socket are shared between the
 * test thread and the thread that bond starts.
 */
public class Headset {
    public final BluetoothDevice device;
    /** The app's socket to this headset, once it is open. */
    public volatile BluetoothSocket socket;
    /**
     * Frames are added on the constructing thread and drained by the headset's thread, which is
     * why this is a blocking queue. Nothing is re-added, so each frame is sent once.
     */
    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    /**
     * stop clears this from another thread; it is volatile so the send loop sees the change.
     */
    private volatile boolean on = true;

    public Headset(String name, String address, byte[]... frames) {
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        for (byte[] frame : frames) this.frames.add(frame);
    }

    /** Bonds the headsets with the phone and switches them on. */
    public static void bond(Headset... headsets) {
        // A LinkedHashSet keeps the argument order, so the bonded set lists devices in the order
        // they were given.
        LinkedHashSet<BluetoothDevice> devices = new LinkedHashSet<>();
        for (Headset headset : headsets) {
            devices.add(headset.device);
            // Each headset's thread starts at once and waits for a socket, so bond may run before
            // or after the app's LinkManager exists.
            new Thread(headset::run, "headset " + headset.device.getAddress()).start();
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
    }

    /** Switches the headset off. */
    public void stop() {
        on = false;
    }

    private void run() {
        try {
            // The loop polls every 10 ms until the app has opened a socket to this address.
            // LinkManager.instance is read fresh on every pass because tests replace it.
            while (on && socket == null) {
                // The connecting task puts the socket in the manager's map under the class lock.
                synchronized (ClassicManager.class) {
                    LinkManager manager = LinkManager.instance;
                    socket = manager == null ? null : manager.classicManager.sockets.get(device.getAddress());
                }
                Thread.sleep(10);
            }
            // Bytes written to this feeder are what the app reads from its socket's input stream.
            OutputStream out = shadowOf(socket).getInputStreamFeeder();
            do {
                // The 100 ms timeout lets the loop re-check the on flag and the link even after
                // all frames are sent. The do-while always makes at least one attempt.
                byte[] frame = frames.poll(100, TimeUnit.MILLISECONDS);
                if (frame != null) out.write(frame);
            } while (on && socket.isConnected());
        } catch (Exception e) {
            // The app closed its end of the link.
        }
    }

    /** A raw value frame: AA AA 04 80 02 hi lo checksum. */
    public static byte[] raw(int value) {
        // Worked example: raw(-60) gives hi = -60 >> 8 = -1, sent as FF, and lo C4. The payload
        // bytes 80+02+FF+C4 sum to 0x245, and the low byte 45 inverted gives the checksum BA.
        return frame(0x80, 0x02, value >> 8, value);
    }

    /** A telemetry frame: 02 status 83 18, eight 24-bit values, 04 reading1 05 reading2. */
    public static byte[] telemetry(int status, int reading1, int reading2, int... values) {
        // The payload is thirty-two bytes, so the frame is 36 long. At most eight values fit, and
        // any not given stay zero.
        int[] payload = new int[32];
        payload[0] = 0x02;
        payload[1] = status;
        payload[2] = 0x83;
        // 24 is the byte count of the eight three-byte values that follow.
        payload[3] = 24;
        for (int i = 0; i < values.length; i++) {
            // Each value is written big-endian over three bytes. The byte cast in frame keeps only
            // the low eight bits of each shift.
            payload[4 + 3 * i] = values[i] >> 16;
            payload[5 + 3 * i] = values[i] >> 8;
            payload[6 + 3 * i] = values[i];
        }
        payload[28] = 0x04;
        payload[29] = reading1;
        payload[30] = 0x05;
        payload[31] = reading2;
        return frame(payload);
    }

    /** What may follow a telemetry frame: 06 reading3 07 reading4 08 code extra. */
    public static byte[] extension(int reading3, int reading4, int code, int extra) {
        // These seven bytes have no header, length or checksum; they are written straight after a
        // telemetry frame.
        return new byte[]{6, (byte) reading3, 7, (byte) reading4, 8, (byte) code, (byte) extra};
    }

    /** AA AA length payload checksum, the checksum being the inverted low byte of the payload's sum. */
    private static byte[] frame(int... payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = frame[1] = (byte) 0xAA;
        // The length counts only the payload, not the two header bytes, the length byte itself or
        // the checksum.
        frame[2] = (byte) payload.length;
        int sum = 0;
        for (int i = 0; i < payload.length; i++) {
            frame[3 + i] = (byte) payload[i];
            // Masking makes a negative payload entry count by its low byte, which is the byte
            // actually sent.
            sum += payload[i] & 0xFF;
        }
        frame[frame.length - 1] = (byte) ~sum;
        return frame;
    }
}
