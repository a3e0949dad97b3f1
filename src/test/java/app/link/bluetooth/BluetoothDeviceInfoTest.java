/*
 * Checks that a BluetoothDeviceInfo and a ConnectParams, written one after the other into the same
 * Parcel, are read back by their CREATORs with every field intact. This includes the scan record
 * bytes and the connected flag, which is set after construction.
 */
package app.link.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import app.link.model.ConnectParams;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceInfoTest {
    @Test
    public void deviceInfoAndConnectParamsComeBackEqualThroughAParcel() {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        BluetoothDeviceInfo info = new BluetoothDeviceInfo(device, -42, new byte[]{1, 2, 3});
        info.connected = true;
        ConnectParams params = new ConnectParams();
        params.retryCount = 3;
        params.timeoutMs = 1000;
        params.intervalMs = 250;
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        params.writeToParcel(parcel, 0);
        // Rewinds the Parcel so reading starts at the first value written. A Parcel carries no
        // field markers, so the objects must be created in the order they were written: info
        // first, then params.
        parcel.setDataPosition(0);

        BluetoothDeviceInfo infoBack = BluetoothDeviceInfo.CREATOR.createFromParcel(parcel);
        ConnectParams paramsBack = ConnectParams.CREATOR.createFromParcel(parcel);
        assertEquals(device, infoBack.device);
        assertEquals(-42, infoBack.rssi);
        assertArrayEquals(new byte[]{1, 2, 3}, infoBack.scanRecord);
        assertTrue(infoBack.connected);
        assertEquals(3, paramsBack.retryCount);
        assertEquals(1000, paramsBack.timeoutMs);
        assertEquals(250, paramsBack.intervalMs);
    }
}
