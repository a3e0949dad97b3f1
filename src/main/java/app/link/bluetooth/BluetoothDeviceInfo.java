/*
 * Bundles a BluetoothDevice with its RSSI, raw scan record and a connected flag, and makes the
 * bundle Parcelable. writeToParcel and the Parcel constructor must keep the same field order:
 * device, rssi, scanRecord, then connected as a byte.
 */
package app.link.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 *@Description 封装蓝牙设备相关信息
 **/
public class BluetoothDeviceInfo implements Parcelable {

    public int rssi;
    public BluetoothDevice device;
    public byte[] scanRecord;
    public boolean connected;

    public BluetoothDeviceInfo(BluetoothDevice device) {
        // Used when there is no scan data: rssi is 0, scanRecord is null and connected keeps its
        // default of false.
        this(device, 0, null);
    }

    public BluetoothDeviceInfo(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other corrupts every field after it.
     */
    public BluetoothDeviceInfo(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        rssi = in.readInt();
        scanRecord = in.createByteArray();
        connected = in.readByte() != 0;
    }

    public static final Creator<BluetoothDeviceInfo> CREATOR = new Creator<BluetoothDeviceInfo>() {
        @Override
        public BluetoothDeviceInfo createFromParcel(Parcel in) {
            return new BluetoothDeviceInfo(in);
        }

        @Override
        public BluetoothDeviceInfo[] newArray(int size) {
            return new BluetoothDeviceInfo[size];
        }
    };

    public String getMacAddress() {
        // Returns an empty string when no device is held; getAddress delegates here.
        return device != null ? device.getAddress() : "";
    }

    public String getAddress() {
        return getMacAddress();
    }

    /**
     * 返回引用的蓝牙的设备
     *
     * @return 蓝牙设备 BluetoothDevice
     */
    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * 返回当前蓝牙设备的名字BluetoothDevice
     *
     * @return 当前蓝牙设备的名字
     */
    public String getName() {
        String name = device.getName();
        // Substitutes the text "NULL" when the device reports a null or empty name, so log
        // messages always get a value.
        return TextUtils.isEmpty(name) ? "NULL" : name;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public byte[] getScanRecord() {
        return scanRecord;
    }

    @Override
    public String toString() {
        return ", mac = " + device.getAddress();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeInt(rssi);
        dest.writeByteArray(scanRecord);
        // The boolean travels as byte 1 or 0 and is read back as true for any non-zero byte.
        dest.writeByte((byte) (connected ? 1 : 0));
    }
}
