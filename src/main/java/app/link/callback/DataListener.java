/*
 * Three callbacks, one for each kind of decoded frame: a signed short value, connect parameters,
 * or a full telemetry record, each with its address.
 */
package app.link.callback;

import app.link.model.ConnectParams;
import app.link.model.Telemetry;

/**
 * Receives what a PacketDecoder takes out of a device's frames, with the device's address.
 */
public interface DataListener {
    void onShortValue(String address, int value);

    void onConnectParams(String address, ConnectParams params);

    void onTelemetry(String address, Telemetry telemetry);
}
