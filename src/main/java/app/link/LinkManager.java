/*
 * Coordinates a classic Bluetooth manager and a BLE GATT manager so that together they hold at
 * most maxConnectCount device links. The caller sets names, mode, listeners and the limit, then
 * calls start(), which pushes these settings into both managers and starts searching. Each manager
 * reports link events through a listener installed in the constructor. That listener forwards the
 * event to the caller's connectListener, sets the other manager's cap to the total minus this
 * side's connected count, and then stops or restarts the other side's search. stop() clears
 * running before releasing both managers.
 */
package app.link;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import app.ble.gatt.GattManager;
import app.bluetooth.ClassicManager;
import app.decoder.ConnectConfig;
import app.link.bluetooth.BluetoothDeviceInfo;
import app.link.callback.ConnectListener;
import app.link.callback.DataListener;
import app.util.log.BleLog;

/**
 *@Description 设备连接管理
 **/
public class LinkManager {
    public static final String TAG = "LinkManager";
    /**
     * Shared instance, created lazily by getInstance and never reset here.
     */
    public static LinkManager instance;
    public ClassicManager classicManager;
    public GattManager bleManager;
    /**
     * Limit for both transports together; each side's own cap is this value minus the other side's
     * connected count, so it reaches zero or below when the other side already holds every slot.
     */
    public int maxConnectCount = 1;//连接数量 default :1
    public DataListener dataListener;//数据回调
    /**
     * True from the end of start() until stop(); the disconnect handlers restart a search only
     * while it is set.
     */
    public boolean running;
    public Handler handler = new Handler();
    public ConnectListener connectListener;
    public ConnectMode connectMode = ConnectMode.ALLDEVICE;//设备连接类型
    /**
     * Split on commas in start() into name filters for both managers; entries are not trimmed, so
     * spaces around commas stay part of the names.
     */
    public String deviceNames = "BrainLink_Lite,BrainLink_Pro,Mind Link,BRAINLINK_SW,BRAINLINK_SA,BRAINLINK_SC,BRAINLINK_SD,BRAINLINK_SF,BRAINLINK_SG,BRAINLINK_SH";
    /**
     * Given to both managers in start() only when non-null.
     */
    public ConnectConfig config;//解析数据

    public LinkManager(Context context) {
        classicManager = ClassicManager.getInstance(context);
        bleManager = GattManager.getInstance(context);
        // The listeners are installed once here, so they are in place before any start() call.
        initListeners();
    }


    public static LinkManager getInstance(Context context) {
        // The first call with a non-null context builds the instance, and later calls return it
        // whatever context they pass; a null context before that returns null.
        if (instance == null && context != null) {
            instance = new LinkManager(context);
        }
        return instance;
    }

    /**
     * 连接设备和数据接收监听
     */
    private void initListeners() {

        // 3.0连接监听
        classicManager.listener = new ConnectListener() {
            @Override
            public void onConnectStart(BluetoothDeviceInfo deviceInfo) {
                BleLog.log(TAG, "开始3.0连接 name:" + deviceInfo.getName() + " mac: " + deviceInfo.getMacAddress());
                if (connectListener != null) {
                    connectListener.onConnectStart(deviceInfo);
                }
            }

            @Override
            public void onConnected(BluetoothDeviceInfo deviceInfo) {
                BleLog.log(TAG, "3.0连接成功 name:" + deviceInfo.getName() + " mac: " + deviceInfo.getMacAddress());
                if (connectListener != null) {
                    deviceInfo.connected = false;
                    connectListener.onConnected(deviceInfo);
                }

                // A classic link adjusts the BLE side only in the ALLDEVICE and ONLYBLEBLUE modes.
                if (connectMode == ConnectMode.ALLDEVICE || connectMode == ConnectMode.ONLYBLEBLUE) {
                    //更新4.0重连上限数
                    bleManager.setMaxConnections(maxConnectCount - classicManager.getConnectedCount());
                    //停止4.0连接
                    // Scanning stops once both sides together reach the total. For example, 2 BLE
                    // links plus 1 classic link equals 3, which is at or above 3.
                    if (bleManager.getConnectedCount() + classicManager.getConnectedCount() >= maxConnectCount) {
                        bleManager.stopScan();
                    }
                }
            }

            @Override
            public void onConnectFailed(BluetoothDeviceInfo deviceInfo) {
                BleLog.log(TAG, "3.0连接失败 name:" + deviceInfo.getName() + " mac: " + deviceInfo.getMacAddress());
                // After a classic failure the BLE cap is recomputed and BLE scanning restarts
                // without comparing the combined count to the limit.
                if (connectMode == ConnectMode.ALLDEVICE || connectMode == ConnectMode.ONLYBLEBLUE) {
                    // 更新4.0重连上限数
                    bleManager.setMaxConnections(maxConnectCount - classicManager.getConnectedCount());
                    //开启4.0连接
                    bleManager.startScan();
                }
                if (connectListener != null) {
                    connectListener.onConnectFailed(deviceInfo);
                }
            }

            @Override
            public void onConnecting(BluetoothDeviceInfo deviceInfo) {
                BleLog.log(TAG, "3.0连接中 name:" + deviceInfo.getName() + " mac: " + deviceInfo.getMacAddress());
                if (connectListener != null) {
                    connectListener.onConnecting(deviceInfo);
                }
            }

            @Override
            public void onDisconnected(BluetoothDeviceInfo deviceInfo) {
                BleLog.log(TAG, "3.0连接丢失 namne:" + deviceInfo.getName() + " mac: " + deviceInfo.getMacAddress());
                if (connectListener != null) {
                    connectListener.onDisconnected(deviceInfo);
                }
                // Skipped after stop(), so links dropped by release do not restart scanning; for
                // example, with max 2, one BLE link and no classic links, 1 < 2 and scanning
                // resumes.
                if (running && (connectMode == ConnectMode.ALLDEVICE || connectMode == ConnectMode.ONLYBLEBLUE)) {
                    bleManager.setMaxConnections(maxConnectCount - classicManager.getConnectedCount());
                    if (bleManager.getConnectedCount() + classicManager.getConnectedCount() < maxConnectCount) {
                        BleLog.log(TAG, "启动4.0连接");
                        bleManager.startScan();
                    }
                }
            }
        };

        //4.0连接监听
        bleManager.connectionListener = new ConnectListener() {
            @Override
            public void onConnectStart(BluetoothDeviceInfo deviceInfo) {
                BleLog.log(TAG, "开始4.0连接 name:" + deviceInfo.getName() + " mac: " + deviceInfo.getMacAddress());
                if (connectListener != null) {
                    connectListener.onConnectStart(deviceInfo);
                }
            }

            @Override
            public void onConnected(BluetoothDeviceInfo deviceInfo) {
                BleLog.log(TAG, "4.0连接成功 name:" + deviceInfo.getName() + " mac: " + deviceInfo.getMacAddress());
                if (connectListener != null) {
                    deviceInfo.connected = true;
                    connectListener.onConnected(deviceInfo);
                }
                // For example, with max 2 and one BLE link the classic cap becomes 1; the classic
                // search stops once the two counts together reach 2.
                if (connectMode == ConnectMode.ALLDEVICE || connectMode == ConnectMode.ONLYCLASSBLUE) {
                    //更新3.0重连上限数
                    classicManager.maxConnections = maxConnectCount - bleManager.getConnectedCount();
                    //停止3.0重连
                    if (bleManager.getConnectedCount() + classicManager.getConnectedCount() >= maxConnectCount) {
                        BleLog.log(TAG, "停止3.0连接");
                        classicManager.stopSearch();
                    }
                }
            }

            @Override
            public void onConnectFailed(BluetoothDeviceInfo deviceInfo) {
                BleLog.log(TAG, "4.0连接失败 name:" + deviceInfo.getName() + " mac: " + deviceInfo.getMacAddress());
                if (connectListener != null) {
                    connectListener.onConnectFailed(deviceInfo);
                }
                // A BLE failure reuses the success path: it recomputes the classic cap and stops
                // the classic search when full, but it never restarts it.
                if (connectMode == ConnectMode.ALLDEVICE || connectMode == ConnectMode.ONLYCLASSBLUE) {
                    //更新3.0重连上限数
                    classicManager.maxConnections = maxConnectCount - bleManager.getConnectedCount();
                    //停止3.0重连
                    if (bleManager.getConnectedCount() + classicManager.getConnectedCount() >= maxConnectCount) {
                        BleLog.log(TAG, "停止3.0连接");
                        classicManager.stopSearch();
                    }
                }
            }

            @Override
            public void onConnecting(BluetoothDeviceInfo deviceInfo) {
                BleLog.log(TAG, "4.0连接中 name:" + deviceInfo.getName() + " mac: " + deviceInfo.getMacAddress());
                if (connectListener != null) {
                    connectListener.onConnecting(deviceInfo);
                }
            }

            @Override
            public void onDisconnected(BluetoothDeviceInfo deviceInfo) {
                BleLog.log(TAG, "4.0连接丢失 namne:" + deviceInfo.getName() + " mac: " + deviceInfo.getMacAddress());
                if (connectListener != null) {
                    connectListener.onDisconnected(deviceInfo);
                }

                // Unlike the classic handler, this one also stops the classic search when the
                // combined count is still at or above the limit.
                if (running && (connectMode == ConnectMode.ALLDEVICE || connectMode == ConnectMode.ONLYCLASSBLUE)) {
                    classicManager.maxConnections = maxConnectCount - bleManager.getConnectedCount();
                    if (bleManager.getConnectedCount() + classicManager.getConnectedCount() < maxConnectCount) {
                        BleLog.log(TAG, "启动3.0连接");
                        classicManager.start();
                    } else {
                        classicManager.stopSearch();
                    }
                }
            }
        };
    }


    /**
     * 停止连接，会主动断开所有的连接
     */
    public void stop() {
        // running is cleared first so the disconnect callbacks that release may trigger do not
        // start new searches.
        running = false;
        bleManager.release();
        classicManager.release();
    }

    /**
     * 发送数据
     *
     * @param address
     */
    public void sendData(String address) {
        if (bleManager != null) {
            bleManager.closeDevice(address);
        }

        if (classicManager != null) {
            classicManager.closeDevice(address);
        }
    }


    /**
     * 设置设备类型
     *
     * @param connectMode
     */
    public void setConnectMode(ConnectMode connectMode) {
        this.connectMode = connectMode;
    }

    /**
     * 打开Log
     *
     * @param debug
     */
    public void setDebug(boolean debug) {
        // Static flag, so it affects logging for every user of BleLog.
        BleLog.enabled = debug;
    }


    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    /**
     * 设置设备连接数
     *
     * @param maxConnectCount
     */
    public void setMaxConnectCount(int maxConnectCount) {
        // Takes effect in the next start() or the next connection callback, where the caps are
        // recomputed.
        this.maxConnectCount = maxConnectCount;
    }


    /**
     * 开始连接
     */
    public void start() {
        // A null listener or config is not copied, so the managers keep whatever they held before.
        if (dataListener != null) {
            bleManager.dataListener = dataListener;
            classicManager.dataListener = dataListener;
        }
        if (config != null) {
            classicManager.defaultDecoder = config;
            bleManager.parser = config;
        }
        // Initial caps from the current counts; the single-transport cases below overwrite one of
        // them.
        bleManager.setMaxConnections(maxConnectCount - classicManager.getConnectedCount());
        classicManager.maxConnections = maxConnectCount - bleManager.getConnectedCount();

        // 按逗号拆分设备名称，作为4.0和3.0的名称过滤
        bleManager.nameFilters.clear();
        // The lists are cleared first so repeated start() calls replace the names rather than pile
        // them up; a null or empty deviceNames leaves both filter lists empty.
        if (!TextUtils.isEmpty(deviceNames)) {
            for (String name : deviceNames.split(",")) {
                bleManager.nameFilters.add(name);
            }
        }
        classicManager.deviceNamePatterns.clear();
        if (!TextUtils.isEmpty(deviceNames)) {
            for (String name : deviceNames.split(",")) {
                classicManager.deviceNamePatterns.add(name);
            }
        }

        // Only the transports named by the mode are started; the other manager is left untouched.
        switch (connectMode) {
            case ALLDEVICE:
                classicManager.start();
                bleManager.startScan();
                break;
            case ONLYCLASSBLUE:
                classicManager.start();
                // In classic-only mode the classic cap is the full limit, set after start().
                classicManager.maxConnections = maxConnectCount;
                break;
            case ONLYBLEBLUE:
                bleManager.startScan();
                bleManager.setMaxConnections(maxConnectCount);
                break;
        }
        // Set only after both managers have been configured and started.
        running = true;
    }


    public void setConnectListener(ConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    public enum ConnectMode {
        ONLYCLASSBLUE,//只连接3.0
        ONLYBLEBLUE,//只连接4.0
        ALLDEVICE,//同时连接3.0和4.0
    }

    /**
     * 设置连接设备名称
     *
     * @param names
     */
    public void setDeviceNames(String names) {
        // Read only by start(), so a change applies on the next start().
        deviceNames = names;
    }

}
