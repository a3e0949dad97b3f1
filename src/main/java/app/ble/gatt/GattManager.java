/*
 * Scans for Bluetooth LE devices and keeps up to maxConnections of them connected through one
 * process-wide instance. The scan callback matches advertised names against nameFilters and
 * records hits in scannedDevices. connectNext then opens a GATT connection to the first scanned
 * address not yet in attemptedDevices, one attempt at a time, guarded by connectingAddress. After
 * a connect, GattHandler starts service discovery, enableNotification turns on notifications and
 * reports the device, and notification bytes go to a PacketDecoder kept per address. Disconnects
 * and failures update the maps, tell the ConnectListener, and either restart scanning or try the
 * next candidate.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.callback.BleManager;
import app.decoder.ConnectConfig;
import app.decoder.PacketDecoder;
import app.ble.core.link.util.GattUuids;
import app.link.bluetooth.BluetoothDeviceInfo;
import app.link.callback.ConnectListener;
import app.link.callback.DataListener;
import app.util.log.BleLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GattManager implements BleManager {
    public static volatile GattManager instance = null;
    /**
     * Lazy double-checked creation. With a null context and no instance yet, this returns null and
     * creates nothing. After release() clears instance, the next call that passes a context builds
     * a new manager, which registers its own receiver.
     */
    public static GattManager getInstance(Context context) {
        if (instance == null && context != null) {
            synchronized (GattManager.class) {
                if (instance == null)
                    instance = new GattManager(context);
            }
        }
        return instance;
    }

    public static String getTag() {
        return "O8\u3007oO8\u300788";
    }

    public BluetoothAdapter adapter;

    /**
     * Does nothing while scanning is already true. scanning becomes true only if the adapter
     * accepts the scan, but scanWanted is set either way, so StateReceiver starts the scan again
     * on the next STATE_ON.
     */
    public void startScan() {
        if(!scanning) {

            if (adapter.startLeScan(leScanCallback))
                scanning = true;

            scanWanted = true;

            BleLog.log("O8\u3007oO8\u300788", "开始扫描4.0设备");
        }
    }

    /**
     * Clearing scannedDevices and attemptedDevices means the next scan starts with no candidates,
     * while connectedDevices is kept. Clearing scanWanted stops StateReceiver from restarting the
     * scan.
     */
    public void stopScan() {
        adapter.stopLeScan(leScanCallback);
        scannedDevices.clear();
        attemptedDevices.clear();
        scanning = false;
        BleLog.log("O8\u3007oO8\u300788", "停止扫描4.0设备");
        scanWanted = false;
    }


    /**
     * Both maps are keyed by device address. gatts holds the handle that connectNext opened, and
     * parsers holds the decoder that onCharacteristicChanged creates.
     */
    public Map<String, BluetoothGatt> gatts = new HashMap<>();
    public Map<String, ConnectConfig> parsers = new HashMap<>();
    public GattManager(Context context) {
        this.context = context;
        adapter = BluetoothAdapter.getDefaultAdapter();
        ScanSettings.Builder setting = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setting = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setting.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            setting.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
            if(adapter.isOffloadedScanBatchingSupported()){
                setting.setReportDelay(0);
            }
            setting.build();
        }

        if (stateReceiver == null)
            stateReceiver = new StateReceiver();

        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver stays registered until release(), which is the only place that unregisters
        // it.
        this.context.registerReceiver(stateReceiver, intentFilter);
        receiverRegistered = true;
    }

    /**
     * Drops the device from gatts and connectedDevices, then fills the free slot. It starts a scan
     * if none is running; otherwise it asks connectNext for another candidate. An address held
     * only in gatts (still connecting) reaches the listener as a null info.
     */
    @Override
    public void closeDevice(String address) {
        BluetoothGatt gatt = gatts.get(address);
        // An address this side does not hold is left alone: no null device reaches the listener.
        if (gatt == null && !connectedDevices.containsKey(address)) return;
        gatts.remove(address);
        if (gatt != null) {
            gatt.close();
            gatt.disconnect();
        }
        BluetoothDeviceInfo deviceInfo = connectedDevices.get(address);
        connectedDevices.remove(address);
        gatts.remove(address);
        // With maxConnections 1, closing the single connected device leaves size 0 < 1, so a new
        // scan starts or another scanned candidate is tried.
        if (connectedDevices.size() < maxConnections) {
            if (!scanning) {
                startScan();
            } else {
                connectNext();
            }
        }
        if (connectionListener != null) {
            // connectingAddress is reset only when a listener is set, so with no listener a
            // pending marker for this address stays in place.
            if (!TextUtils.isEmpty(connectingAddress) && connectingAddress.equals(address))
                connectingAddress = "";
            connectionListener.onDisconnected(deviceInfo);
        }
    }

    /**
     * Tears down every connection and empties every map, unregisters the receiver and drops the
     * singleton. Use getInstance with a context afterwards to get a working manager again.
     */
    public void release() {
        stopScan();
        if (gatts != null) {
            if (BleLog.enabled)
                Log.i("####", "=======断开蓝牙连接======");
            for (String key : gatts.keySet()) {
                BluetoothGatt gatt = gatts.get(key);
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();

                }
            }
            gatts.clear();
        }
        parsers.clear();
        connectedDevices.clear();
        scannedDevices.clear();
        attemptedDevices.clear();
        if (receiverRegistered) {
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
            receiverRegistered = false;
        }

        instance = null;
        scanWanted = false;
        connectingAddress = "";
    }

    /**
     * Compared with connectedDevices.size() to decide whether to keep scanning and connecting.
     * setMaxConnections does not drop connections that are already above a lowered limit.
     */
    public int maxConnections = 1;// 默认最大连接数量是1

    public void setMaxConnections(int maxConnections) {
        BleLog.log("O8\u3007oO8\u300788", "最大连接数量" + maxConnections);
        this.maxConnections = maxConnections;
    }

    /**
     * On API O and later these callbacks run on handler, which uses the main looper. On older
     * releases they run on a thread chosen by the Bluetooth stack.
     */
    public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            BluetoothDevice device = gatt.getDevice();
            String address = device.getAddress();
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // Service discovery is posted to GattHandler 500 ms later instead of starting
                    // here. what carries the new state and obj the address, which handleMessage
                    // uses to look up the gatt.
                    Message message = handler.obtainMessage();
                    message.what = newState;
                    message.obj = address;
                    handler.sendMessageDelayed(message, 500);

                    // The connected entry is a new info with rssi 0 and no scan record, not the
                    // one recorded by the scan.
                    connectedDevices.put(address, new BluetoothDeviceInfo(device, 0, null));
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    // Reports the info that connectNext stored in attemptedDevices when it chose
                    // this device.
                    connectionListener.onConnecting(attemptedDevices.get(address));
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // The info is read before removal so the listener still receives it. If
                    // connectingAddress names this address, the attempt never finished and is
                    // reported as a failure; otherwise an established link was lost.
                    BluetoothDeviceInfo deviceInfo = connectedDevices.get(address);
                    gatts.remove(address);
                    gatt.disconnect();
                    gatt.close();
                    connectedDevices.remove(address);

                    if (!TextUtils.isEmpty(connectingAddress) && connectingAddress.equals(address)) {
                        connectingAddress = "";
                        if (connectionListener != null)
                            connectionListener.onConnectFailed(deviceInfo);
                    } else {
                        if (connectionListener != null)
                            connectionListener.onDisconnected(deviceInfo);
                    }
                    // Same slot refill as in closeDevice.
                    if (connectedDevices.size() < maxConnections) {
                        if (!scanning) {
                            startScan();
                        } else {
                            connectNext();
                        }
                    }

                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    BleLog.log(getTag(), "STATE_DISCONNECTING");

                    // Clears the pending marker without telling the listener. With the marker
                    // gone, the STATE_DISCONNECTED that follows reports onDisconnected, not
                    // onConnectFailed.
                    if (!TextUtils.isEmpty(connectingAddress) && connectingAddress
                            .equals(address)) {
                        connectingAddress = "";
                    }
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            boolean openNotification = false;
            // service and characteristic are single shared fields, so each device that connects
            // overwrites the values of the one before.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                service = gatt.getService(GattUuids.SERVICE_UUID);
                if (service != null) {
                    characteristic = service.getCharacteristic(GattUuids.CHARACTERISTIC_UUID);
                    openNotification = true;
                }
            }
            if (openNotification) {
                enableNotification(true, gatt, characteristic);

            } else {
                // Failure path, as in GattHandler: close the link, clear the marker, remove the
                // address from the maps, report onConnectFailed and try the next candidate.
                BleLog.log("onServicesDiscovered", "获取服务失败");

                gatt.disconnect();
                gatt.close();
                connectingAddress = "";
                BluetoothDeviceInfo deviceInfo = connectedDevices.remove(gatt.getDevice().getAddress());
                gatts.remove(gatt.getDevice().getAddress());
                connectionListener.onConnectFailed(deviceInfo);
                connectNext();
            }

        }

        // Read and write completions are ignored; data arrives only through notifications.
        @Override
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int i) {

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int i) {

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String address = gatt.getDevice().getAddress();
            // One decoder per address, created on the first notification and only once a
            // dataListener is set; earlier notifications are not decoded.
            if (!parsers.containsKey(address) && dataListener != null) {

                BleLog.log("添加解释器", address);
                parsers.put(address, new PacketDecoder(dataListener, GattManager.this, address));
            }

            // The notification bytes are fed one at a time into this address's decoder, which was
            // built with dataListener.
            ConnectConfig connectConfig = parsers.get(address);
            if (connectConfig != null) {
                byte[] value = characteristic.getValue();
                PacketDecoder decoder = (PacketDecoder) connectConfig;
                for (byte b : value) {
                    decoder.feedByte(b);
                }
            }

            // The shared parser field, when set, also receives every notification from every
            // address, as a whole array.
            if (parser != null) {
                ((PacketDecoder) parser).feedBytes(characteristic.getValue());
            }
        }

    };

    /**
     * Turns on notification delivery locally, then writes the client configuration descriptor so
     * the peripheral starts sending. A true return from writeDescriptor counts as a successful
     * connection; no descriptor-write callback is waited for. A null gatt or characteristic
     * returns with nothing reported.
     */
    public final void enableNotification(boolean enable, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (gatt == null)
            return;

        if (characteristic == null)
            return;
        gatt.setCharacteristicNotification(characteristic, enable);

        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(GattUuids.DESCRIPTOR_UUID);
        if (enable) {
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        boolean result = gatt.writeDescriptor(clientConfig);
        if (result) {
            BleLog.log("O8\u3007oO8\u300788", " 打开通知监听");

            // Clearing the marker lets connectNext start the next attempt.
            connectingAddress = "";
            // With maxConnections 2, the second device to finish gives size 2, so scanning stops
            // and the device is reported as connected. If size reaches 3, the device just set up
            // is dropped and reported as failed instead.
            if (connectedDevices.size() >= maxConnections) {//连接设备达到最大数量
                if (scanning)
                    stopScan();

                if (connectedDevices.size() > maxConnections) {
                    gatt.disconnect();
                    gatt.close();
                    BluetoothDeviceInfo deviceInfo = connectedDevices.remove(gatt.getDevice().getAddress());
                    attemptedDevices.remove(gatt.getDevice().getAddress());
                    connectionListener.onConnectFailed(deviceInfo);
                } else {
                    if (connectionListener != null) {
                        String address = gatt.getDevice().getAddress();
                        connectionListener.onConnected(connectedDevices.get(address));
                    }
                }

            } else {
                // Below the limit, the device is reported and the next scanned candidate is tried
                // at once.
                if (connectionListener != null) {
                    String address = gatt.getDevice().getAddress();
                    connectionListener.onConnected(connectedDevices.get(address));
                }
                connectNext();
            }
        } else {
            //设置通知失败
            gatt.disconnect();
            gatt.close();
            if (!TextUtils.isEmpty(connectingAddress) && connectingAddress.equals(gatt.getDevice().getAddress())) {
                connectingAddress = "";
            }
            // Failure path matching onServicesDiscovered: remove the address from the maps, report
            // the failure and move on.
            BluetoothDeviceInfo deviceInfo = connectedDevices.remove(gatt.getDevice().getAddress());
            gatts.remove(gatt.getDevice().getAddress());
            connectionListener.onConnectFailed(deviceInfo);
            connectNext();
        }
    }

    /**
     * Candidates are devices with a non-empty name that are not yet in scannedDevices and whose
     * name matches a filter. With an empty nameFilters nothing matches.
     */
    public BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            String address = device.getAddress();

            long time = System.currentTimeMillis();
            if (time - lastScanTime > 1000) {

                lastScanTime = System.currentTimeMillis();
            }
            if (!scannedDevices.containsKey(address) && !TextUtils.isEmpty(device.getName())) {
                boolean isContains = false;
                // A filter ending in "***" matches any name that contains the rest; for example
                // "Band***" matches "My Band 2". Any other filter must equal the name exactly.
                for (String tempName : nameFilters) {
                    //如果过滤名称以***结尾
                    if (tempName.endsWith("***")) {
                        tempName = tempName.replace("***", "");
                        //如果设备的名称包含设置的此蓝牙名称
                        if (device.getName().contains(tempName)) {
                            isContains = true;
                            break;
                        }
                    } else {
                        if (tempName.equals(device.getName())) {
                            isContains = true;
                            break;
                        }
                    }
                }
                if (isContains) {
                    BluetoothDeviceInfo deviceInfo = new BluetoothDeviceInfo(device, rssi, scanRecord);

                    // excludeNames is searched for the device name followed by a comma. For
                    // example, "Band A,Band B," excludes "Band A" but not "Band".
                    if(!TextUtils.isEmpty(excludeNames)){
                        if(excludeNames.contains(device.getName()+",")){
                            return;
                        }
                    }
                    // Once recorded, the address is not considered again until connectNext or
                    // stopScan clears scannedDevices.
                    scannedDevices.put(address, deviceInfo);
                    connectNext();
                }
            }
        }
    };

    /**
     * Acts only while no connection attempt is pending (connectingAddress empty); every other call
     * returns without doing anything.
     */
    public final void connectNext() {
        if (TextUtils.isEmpty(connectingAddress)) {
            BluetoothDeviceInfo deviceInfo = null;
            // Equal sizes mark the end of a round: both maps are reset to the connected set, so
            // connected devices are never tried again, and scanning restarts. For example, scanned
            // {A,B}, attempted {A,B} and connected {A} become {A} and {A}. With both maps empty,
            // as after stopScan, this only starts a scan.
            if (attemptedDevices.size() == scannedDevices.size()) {
                attemptedDevices.clear();
                scannedDevices.clear();
                attemptedDevices.putAll(connectedDevices);
                scannedDevices.putAll(connectedDevices);
                if (!scanning) {
                    startScan();
                }
                return;
            }
            // HashMap iteration order, not scan order, decides which untried device is picked.
            for (String key : scannedDevices.keySet()) {
                if (!attemptedDevices.containsKey(key)) {
                    deviceInfo = scannedDevices.get(key);
                    break;
                }
            }
            if (deviceInfo != null && connectedDevices.size() < maxConnections && !connectedDevices.containsKey(deviceInfo.getAddress())) {
                // The device is marked as attempted before connecting, so a failure moves on to
                // another candidate instead of retrying it in this round.
                attemptedDevices.put(deviceInfo.getAddress(), deviceInfo);
                BluetoothDevice device = deviceInfo.getDevice();

                // Without a connectionListener no connection is opened, but the device still
                // counts as attempted.
                if (connectionListener != null) {
                    connectionListener.onConnectStart(new BluetoothDeviceInfo(device, deviceInfo.getRssi(), deviceInfo.getScanRecord()));
                    BluetoothGatt gatt = null;
                    connectingAddress = device.getAddress();
                    // Auto-connect is requested only from N on; TRANSPORT_LE is available from M.
                    // From O on, the callbacks run on the main-looper handler, as the scan callback
                    // and GattHandler do, so the maps are only touched on that thread.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        gatt = device.connectGatt(context, true, gattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, handler);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        gatt = device.connectGatt(context, true, gattCallback, BluetoothDevice.TRANSPORT_LE);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                    } else {
                        gatt = device.connectGatt(context, false, gattCallback);
                    }
                    // Stored so GattHandler and the failure paths can find the handle by address.
                    gatts.put(device.getAddress(), gatt);
                }
            }
        }
    }

    public int getConnectedCount() {
        return connectedDevices.size();
    }


    public Context context;
    public boolean receiverRegistered;
    public long lastScanTime;//上次扫描时间
    /**
     * When set, it receives every notification from every device; the cast in
     * onCharacteristicChanged requires it to be a PacketDecoder.
     */
    public ConnectConfig parser;
    public String excludeNames;//过滤关键字
    public Map<String, BluetoothDeviceInfo> connectedDevices = new HashMap<>();// 已经连接的设备
    public Map<String, BluetoothDeviceInfo> attemptedDevices = new HashMap<>();// 尝试连接的设备
    public Map<String, BluetoothDeviceInfo> scannedDevices = new HashMap<>();// 扫描到的设备
    public boolean scanning = false;// 当前的扫描状态，是否正在扫描
    /**
     * Records that a scan was requested, so StateReceiver can restart it once the adapter is back
     * on.
     */
    public boolean scanWanted = false;
    public List<String> nameFilters = new ArrayList<>();// 过滤字符串
    public DataListener dataListener;
    public ConnectListener connectionListener;// 设备连接监听
    public BluetoothGattService service;//设备通信服务
    public BluetoothGattCharacteristic characteristic;//设备通信特征
    public GattHandler handler = new GattHandler(Looper.getMainLooper());
    /**
     * An empty string means no attempt is in progress. connectNext sets it, and it is cleared on
     * success, on failure, or when that address disconnects.
     */
    public String connectingAddress = "";// 标记设备是否是主动连接的，还是被动连接的，如果是主动连接，需要在连接失败后回调失败信息，被动连接则不需要

    /**
     * Runs on the main looper. 500 ms after STATE_CONNECTED it starts service discovery, and
     * onServicesDiscovered carries on from there. If the gatt has already left gatts, the message
     * is ignored; if discoverServices returns false, the usual failure path runs.
     */
    public final class GattHandler extends Handler {

        public GattHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == BluetoothProfile.STATE_CONNECTED) {
                BluetoothGatt gatt = gatts.get(msg.obj);
                if (gatt != null && !gatt.discoverServices()) { // discoverServices，等待回调函数中的通知再enableNotification
                    gatt.disconnect();
                    gatt.close();

                    if (!TextUtils.isEmpty(connectingAddress) && connectingAddress.equals(msg.obj))
                        connectingAddress = "";
                    BluetoothDeviceInfo deviceInfo = connectedDevices.remove(msg.obj);
                    gatts.remove(msg.obj);
                    connectionListener.onConnectFailed(deviceInfo);
                    connectNext();
                }
            } else {
                super.handleMessage(msg);
            }
        }
    }

    public volatile StateReceiver stateReceiver = new StateReceiver();

    /**
     * Handles only ACTION_STATE_CHANGED. Exceptions are printed and swallowed, so none escapes
     * onReceive.
     */
    public class StateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // The default 0 matches none of the cases below, so an intent without the
                    // extra changes nothing.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_TURNING_ON://正在打开
                            break;
                        case BluetoothAdapter.STATE_ON://已经打开
                            // STATE_ON restarts a scan that was requested before Bluetooth came
                            // back on.
                            if(scanWanted){
                                startScan();
                            }
                            break;
                        case BluetoothAdapter.STATE_OFF://已经关闭
                            // The stack ends a running scan when Bluetooth goes off.
                            scanning = false;
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF://正在关闭
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


}
