/*
 * Declares one operation: closing a device connection by address.
 */
package app.callback;

/**
 *
 * @description :应该提供的统一接口
 */

public interface BleManager {
    void closeDevice(String address);
}
