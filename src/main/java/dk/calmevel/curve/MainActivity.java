/*
 * Bridges a Flutter screen to a Bluetooth link library. A start_connection call builds a
 * ScanConnection for a given address and registers it on a c_2 of the same name, and
 * stop_connection stops the current one. Once b hands the ScanConnection a sink, its first poll
 * sets up and starts the scanner, and every second after that it sends the latest telemetry text.
 * Short values from the matching device collect in rawValues until stopping writes them to
 * rawData.txt in the cache directory. A disconnect stops everything and calls c on the sink.
 */
package dk.calmevel.curve;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import app.link.LinkManager;
import app.link.bluetooth.BluetoothDeviceInfo;
import app.link.callback.ConnectListener;
import app.link.callback.DataListener;
import app.link.model.ConnectParams;
import app.link.model.Telemetry;

import g.a.c.a.c_2;
import g.a.c.a.i_2;
import g.a.c.a.j_2;

import io.flutter.embedding.android.e_2;
import io.flutter.embedding.engine.b_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends e_2 {

    /**
     * Holds only the ScanConnection made by the latest start_connection; stop_connection acts on
     * that one.
     */
    private ScanConnection connection;

    /**
     * Chooses the branch by the name in call.a; start_connection reads its address argument, and
     * any unmatched name is answered through result.c().
     */
    private void handleMethodCall(b_2 flutterEngine, i_2 call, j_2.d_2 result){
        if (call.a.equals("start_connection")) {
            String address = call.a("address");
            // The assignment inside the argument stores the new ScanConnection in connection
            // before d receives it, so a later stop_connection can reach it.
            new c_2(
                    flutterEngine.h().j(),
                    "start_connection").d(connection = new ScanConnection(this,address));
            result.b(null);
        } else if (call.a.equals("stop_connection")) {
            connection.stopScanning();
            result.b(null);
        } else {
            result.c();
        }
    }

    @Override
    public void o(b_2 flutterEngine) {
        super.o(flutterEngine);
        new j_2(
                flutterEngine.h().j(),
                "curve.dev/brainscanner").e((call, result) -> {
                    this.handleMethodCall(flutterEngine, call, result);
                });
    }

    /**
     * The wrapped activity context is what LinkManager.getInstance and getCacheDir receive; the
     * c_2.d_2 callbacks b and c start and cancel the one-second poll.
     */
    public static class ScanConnection extends ContextWrapper implements c_2.d_2 {
        public String connectedAddress;
        public String address;
        public String rawValue;
        /**
         * Last telemetry as text, read by each poll; it stays null until the first telemetry
         * arrives.
         */
        public String payload;
        /**
         * Set in b; pollTask and onDisconnected both use it, so b must run before either.
         */
        private c_2.b_2 eventSink;
        LinkManager scanner;
        /**
         * Makes only the first poll set up the scanner; onDisconnected clears it so a later b sets
         * it up again.
         */
        private boolean setupDone = false;
        private boolean dataSaved = false;
        /**
         * Written with List.toString, so the values 12 and 15 are saved as "[12, 15]".
         */
        public List<String> rawValues = new ArrayList<>();

        public ScanConnection(Context base, String address) {
            super(base);
            this.address = address;
            System.out.println("Setting address to "+address);
        }

        /**
         * Detaching the data listener stops new values from being appended, and c(this) cancels
         * the pending poll before the list is saved.
         */
        private synchronized void stopScanning() {
            scanner.stop();
            scanner.setDataListener(null);
            c(this);
            // stop_connection and the disconnect that it causes reach this method on two threads:
            // the lock lets the first write finish before stop_connection answers, and the flag
            // stops a second write.
            if (!dataSaved) {
                dataSaved = true;
                saveRawData(rawValues);
            }
        }

        /**
         * Runs from the first poll on the main looper and takes the shared LinkManager for this
         * context, allowing one connection and filtering by three comma-separated device names.
         */
        private void startScanning() {
            scanner = LinkManager.getInstance(this);
            scanner.setDebug(true);
            scanner.setDataListener(new DataListener() {
                @Override
                public void onTelemetry(String deviceAddress, Telemetry telemetry) {
                    // only the part of the address after the first ':' identifies the device
                    if (address != null) {
                        // For address "AB:CD:EF", split(":",2)[1] is "CD:EF", and deviceAddress
                        // must contain it; with no ':' there is no index 1, so address needs one.
                        if (deviceAddress.contains(address.split(":",2)[1])) {
                            payload = telemetry.toString();
                        } else {
                            // Telemetry from any other device is dropped, and that device's
                            // address goes to sendData.
                            scanner.sendData(deviceAddress);
                        }
                    } else {
                        payload = telemetry.toString();
                    }
                }

                @Override
                public void onShortValue(String deviceAddress, int value) {
                    if (address != null) {
                        // Only readings from the matching device reach rawValues; the early
                        // return skips the add for every other id.
                        if (!deviceAddress.contains(address.split(":", 2)[1])) {
                            scanner.sendData(deviceAddress);
                            return;
                        } else {
                            rawValue = String.valueOf(value);
                        }
                    } else {
                        rawValue = String.valueOf(value);
                    }
                    rawValues.add(rawValue);
                }

                @Override
                public void onConnectParams(String deviceAddress, ConnectParams connectParams) {}
            });

            scanner.setConnectListener(new ConnectListener() {
                @Override
                public void onConnecting(BluetoothDeviceInfo bluetoothDeviceInfo) {

                }

                @Override
                public void onConnected(BluetoothDeviceInfo bluetoothDeviceInfo) {
                    if (address != null) {
                        // A non-matching connection passes its address to sendData and restarts
                        // the scanner instead of setting connectedAddress.
                        if (!bluetoothDeviceInfo.getAddress().contains(address.split(":", 2)[1])) {
                            scanner.sendData(bluetoothDeviceInfo.getAddress());
                            scanner.start();
                        } else {
                            connectedAddress = bluetoothDeviceInfo.getAddress();
                        }
                    } else {
                        connectedAddress = bluetoothDeviceInfo.getAddress();
                    }
                }

                @Override
                public void onConnectFailed(BluetoothDeviceInfo bluetoothDeviceInfo) {

                }

                @Override
                public void onConnectTimeout(BluetoothDeviceInfo bluetoothDeviceInfo) {

                }

                @Override
                public void onDisconnected(BluetoothDeviceInfo bluetoothDeviceInfo) {
                    // stopScanning saves the list and cancels the poll; the flags are cleared
                    // afterwards so the next session sets up again and can save again.
                    stopScanning();
                    setupDone = false;
                    dataSaved = false;
                    scanner.stop();
                    eventSink.c();
                }
            });
            scanner.setMaxConnectCount(1);
            scanner.setConnectMode(LinkManager.ConnectMode.ONLYCLASSBLUE);
            scanner.setDeviceNames("CURVEx_Pro,CURVEx_NEO_PRO,CURVExNEO PRO");
            scanner.start();
        }

        /**
         * Overwrites rawData.txt on each save; getBytes uses the platform default charset, and an
         * IOException is only printed, never thrown.
         */
        private void saveRawData(List<String> rawData) {
            FileOutputStream stream = null;
            try {
                String content = rawData.toString();
                File file = new File(ScanConnection.this.getCacheDir(), "rawData.txt");
                stream = new FileOutputStream(file);
                stream.write(content.getBytes());
                stream.flush();
                System.out.println("File Written Successfully");
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                //close resources
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        System.out.println("Error in closing the Stream");
                    }
                }
            }
        }

        /**
         * Bound to the main looper, so pollTask and the scanner setup that it triggers run on the
         * main thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable pollTask = new Runnable() {
            @Override
            public void run() {
                if (!setupDone) {
                    startScanning();
                    setupDone = true;
                }
                eventSink.b(payload);
                // Reposts itself after 1000 ms, so the loop goes on until c removes the pending
                // post.
                handler.postDelayed(this, 1000);
            }
        };

        @Override
        public void b(Object args, c_2.b_2 eventSink) {
            this.eventSink = eventSink;
            // Runs the first poll at once inside b, so setup and the first send happen before b
            // returns.
            pollTask.run();
        }

        @Override
        public void c(Object args) {
            // Removes the pending repost, which ends the one-second loop.
            handler.removeCallbacks(pollTask);
        }
    }
}
