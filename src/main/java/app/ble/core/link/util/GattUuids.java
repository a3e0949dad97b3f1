/*
 * Holds, as constants, the UUIDs the BLE side looks up. LinkManagerTest builds its simulated
 * service, characteristic and descriptor from these same three.
 */
package app.ble.core.link.util;

import java.util.UUID;

/**
 * The headset's data service and characteristic, and the client characteristic configuration
 * descriptor that turns its notifications on.
 */
public class GattUuids {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
