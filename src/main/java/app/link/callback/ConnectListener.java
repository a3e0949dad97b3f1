/*
 * Declares the link events a listener receives, each with the device's info. onConnectStart and
 * onConnectTimeout have empty defaults, so implementers need only the other four.
 */
package app.link.callback;

import app.link.bluetooth.BluetoothDeviceInfo;

/**
 * Hears the link events of the classic and BLE managers and of LinkManager.
 */
public interface ConnectListener {
    default void onConnectStart(BluetoothDeviceInfo deviceInfo) {
    }

    void onConnecting(BluetoothDeviceInfo deviceInfo);

    void onConnected(BluetoothDeviceInfo deviceInfo);

    void onConnectFailed(BluetoothDeviceInfo deviceInfo);

    default void onConnectTimeout(BluetoothDeviceInfo deviceInfo) {
    }

    void onDisconnected(BluetoothDeviceInfo deviceInfo);
}
