/*
 * Keeps one shared manager that finds bonded classic Bluetooth devices whose names match
 * configured patterns, connects to them over RFCOMM with the serial port UUID, and feeds their
 * bytes into packet decoders. start sets running and calls scanBondedDevices, which fills
 * pendingDevices and calls connectNext. connectNext hands the head of the queue to a ConnectTask
 * on the executor. Each outcome calls connectNext again: finishConnect after a failure, the task
 * itself after a success, and readFromSocket's cleanup after a disconnect, so the queue drains one
 * device at a time. An empty queue schedules a rescan six seconds later, and an adapter turning on
 * also rescans. The collections are plain maps and lists used from both the handler's thread and
 * executor threads, while connecting is serialized by a lock on the class object.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.callback.BleManager;
import app.decoder.ConnectConfig;
import app.decoder.PacketDecoder;
import app.link.bluetooth.BluetoothDeviceInfo;
import app.link.callback.ConnectListener;
import app.link.callback.DataListener;
import app.util.log.BleLog;

/**
 *
 * @description :管理传统蓝牙，包含连接尝试，数据读取
 */
@SuppressLint("MissingPermission")
public class ClassicManager implements BleManager {
    /**
     * Used only to register and unregister stateReceiver.
     */
    public Context context;
    public BluetoothAdapter mAdapter;
    /**
     * Set by getInstance and cleared by release, so the next getInstance after a release builds a
     * new manager and registers a new receiver.
     */
    public volatile static ClassicManager instance;
    /**
     * Each ConnectTask stays on its pool thread inside readFromSocket for as long as its
     * connection lives, so there is one busy thread per connected device; scanBondedDevices
     * replaces the pool after closeConnections shuts it down.
     */
    public ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * 所有已绑定的将要连接的设备
     */
    public List<BluetoothDeviceInfo> pendingDevices = new ArrayList<>();
    /**
     * 所有已连接设备
     */
    public HashMap<String, BluetoothDevice> connectedDevices = new HashMap<>();
    /**
     * Keyed by device address, with the same keys as connectedDevices; closeDevice and
     * closeConnections close the sockets held here.
     */
    public HashMap<String, BluetoothSocket> sockets = new HashMap<>();
    /**
     * 定义最大连接数
     */
    public int maxConnections = 1;
    public volatile StateReceiver stateReceiver = new StateReceiver();
    /**
     * Checked by scanBondedDevices and ConnectTask before any work; only start sets it and only
     * release clears it.
     */
    public boolean running = false;
    /**
     * 响应监听
     */
    public ConnectListener listener;
    /**
     * One decoder per device address, created on first read and emptied by closeConnections.
     */
    public Map<String, ConnectConfig> decoders = new HashMap<>();
    /**
     * A bonded device is queued only when one of these patterns matches its name, so an empty list
     * means nothing is ever queued.
     */
    public List<String> deviceNamePatterns = new ArrayList<>();
    /**
     * Keeps release from unregistering the receiver a second time.
     */
    public boolean receiverRegistered;

    /**
     * Double-checked creation under the class lock; a null context never creates an instance and
     * just returns the current one, which may be null.
     */
    public static ClassicManager getInstance(Context context) {
        if (instance == null && context != null) {
            synchronized (ClassicManager.class) {
                if (instance == null) {
                    instance = new ClassicManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 是否已开始搜索
     */
    public boolean searching = false;

    public ClassicManager(Context context) {
        this.context = context;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (stateReceiver == null) stateReceiver = new StateReceiver();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.context.registerReceiver(stateReceiver, filter);
        receiverRegistered = true;
    }

    /**
     * Fixed tag used by several log calls in this class.
     */
    public static String getTag() {
        return "O8\u3007oO8\u300788";
    }

    /**
     * Only STATE_ON does anything (a bonded-device scan); any exception in handling is printed and
     * swallowed.
     */
    public class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                switch (action) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // The default of 0 matches none of the adapter state cases, so a missing
                        // extra is ignored.
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                        switch (state) {
                            case BluetoothAdapter.STATE_OFF:
                                break;
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                break;
                            case BluetoothAdapter.STATE_ON:
                                scanBondedDevices();
                                break;
                            case BluetoothAdapter.STATE_TURNING_ON:
                                break;
                        }
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the manager, so
     * delayed rescans run there even when posted from pool threads.
     */
    public Handler handler = new Handler();

    @Override
    public void closeDevice(String address) {
        BluetoothSocket socket = sockets.get(address);
        if (mAdapter != null && sockets.containsKey(address)) {
            try {
                // Closing a connected socket makes the blocked read in readFromSocket throw, and
                // that catch block removes the device from the maps and reports the disconnect.
                if (mAdapter != null && mAdapter.isEnabled() && socket != null && socket.isConnected()) {
                    socket.close();
                } else {
                    BleLog.logError("blue", "closeDevice faield please check bluetooth is enable and the mSocket is connected !");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 停止一切活动
     */
    public void release() {
        try {
            // Connections are closed before the receiver is dropped, and clearing instance lets
            // getInstance build a new manager afterwards.
            closeConnections();
            searching = false;
            if (receiverRegistered) {
                context.unregisterReceiver(stateReceiver);
                stateReceiver = null;
                receiverRegistered = false;
            }
            pendingDevices.clear();
            stateReceiver = null;
            instance = null;
            running = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 用于创建解释器
     */
    public DataListener dataListener;

    /**
     * 默认解码器，接收所有设备读到的数据
     */
    public ConnectConfig defaultDecoder;

    /**
     * Blocks reading one byte per call until end of stream or an exception. Each byte goes to both
     * the device's own decoder and the default decoder. End of stream is cleaned up in the catch
     * block like a failed read.
     */
    public final void readFromSocket(BluetoothDeviceInfo info, InputStream is, BluetoothSocket socket) {
        try {
            String key = info.getAddress();
            // A one-byte buffer means each read yields at most one byte, which is handed to the
            // decoders on its own.
            byte[] buffer = new byte[1];
            int bytes;
            ConnectConfig decoder = null;
            // A per-device decoder is created only when dataListener is set; otherwise bytes reach
            // only defaultDecoder, if that is set.
            if (!decoders.containsKey(key) && dataListener != null) {
                BleLog.logError("添加解释器", key);
                decoders.put(key, new PacketDecoder(dataListener, this, key));
            }
            decoder = decoders.get(key);
            while (true) {
                bytes = is.read(buffer);
                if (bytes == -1) throw new IOException("end of stream");
                if (bytes > 0) {
                    if (decoder != null) {
                        ((PacketDecoder) decoder).feedByte(buffer[0]);
                    }
                    if (defaultDecoder != null) {
                        ((PacketDecoder) defaultDecoder).feedByte(buffer[0]);
                    }
                }
            }
            // 结束读取
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                if (is != null) is.close();
                if (socket != null) socket.close();
            } catch (Exception exx) {
                exx.printStackTrace();
            }

            // Computed before this device is removed: with maxConnections 1 and one connected
            // device, the value is true and connectNext is called to fill the freed slot.
            boolean needMore = maxConnections == connectedDevices.size();
            if (listener != null) {
                // The device is dropped from all three collections before onDisconnected is
                // called.
                connectedDevices.remove(info.getAddress());
                sockets.remove(info.getAddress());
                pendingDevices.remove(info);
                listener.onDisconnected(info);
            }
            if (needMore) {
                connectNext();
            }
        }
    }

    /**
     * The head of the queue is read but not removed; it leaves the queue only when its task
     * succeeds or finishConnect runs. If no slot is free, or listener is null, nothing is started
     * and the head stays queued.
     */
    public final void connectNext() {
        if (pendingDevices.size() > 0) {
            BluetoothDeviceInfo di = pendingDevices.get(0);
            BleLog.logError("O8\u3007oO8\u300788.O8\u3007oO8\u300788.O8\u3007oO8\u300788.\u3007Ooo.O8\u3007oO8\u300788.O8\u3007oO8\u300788",
                    "开始连接" + di.getName());
            if (maxConnections > connectedDevices.size()) {
                // Android recommends cancelling an active inquiry before connecting, because
                // discovery slows down new connections.
                if (mAdapter.isDiscovering()) {
                    mAdapter.cancelDiscovery();
                }
                if (listener != null) {
                    listener.onConnectStart(di);
                    ConnectTask task = new ConnectTask(di);
                    executor.execute(task);
                }
            }
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanBondedDevices();
                }
            }, 6000);
        }
    }

    // 服务器端的UUID固定
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Connects one queued device and then stays in readFromSocket for that connection; the socket
     * and streams are fields so the catch block can close whatever was opened.
     */
    public class ConnectTask implements Runnable {
        public BluetoothDeviceInfo device;
        public BluetoothSocket socket = null;
        public InputStream inputStream = null;
        public OutputStream outputStream = null;

        public ConnectTask(BluetoothDeviceInfo device) {
            this.device = device;
        }

        @SuppressLint("MissingPermission")
        @Override
        public void run() {
            try {
                BluetoothDevice target = device.getDevice();
                BleLog.logError(getTag(), "prepare to connect: " + target.getAddress() + " " + target.getName());
                if (running) {
                    // Holding the class lock means only one socket.connect runs at a time, and the
                    // slot check and map updates below cannot interleave with another task's.
                    synchronized (ClassicManager.class) {
                        // 服务器端的UUID固定
                        socket = target.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                        if (socket == null) {
                            finishConnect(ClassicManager.this, device);
                            return;
                        }
                        if (listener != null) {
                            listener.onConnecting(device);
                        }
                        // Blocks until connected or throws IOException; a throw reaches the catch
                        // block, which closes the socket and calls finishConnect.
                        socket.connect();
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();
                        // Rechecked after the blocking connect, because release may have cleared
                        // running, or the slots may have filled, while this thread waited.
                        if (!running || connectedDevices.size() >= maxConnections) {
                            socket.close();
                            inputStream.close();
                            outputStream.close();
                            finishConnect(ClassicManager.this, device);
                            return;
                        } else {
                            connectedDevices.put(target.getAddress(), target);
                            sockets.put(target.getAddress(), socket);
                            pendingDevices.remove(device);
                            if (listener != null) {
                                listener.onConnected(device);
                            }
                            // Runs while the lock is still held, so the next task it submits waits
                            // on the lock until this block exits.
                            connectNext();
                        }
                    }
                    // Runs outside the lock and keeps this pool thread busy until the connection
                    // ends.
                    readFromSocket(device, inputStream, socket);
                } else {
                    finishConnect(ClassicManager.this, device);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    if (inputStream != null) inputStream.close();
                    if (outputStream != null) outputStream.close();
                    if (socket != null) socket.close();
                } catch (Exception exx) {
                    exx.printStackTrace();
                }
                finishConnect(ClassicManager.this, device);
            }
        }
    }

    /**
     * The failed device is removed from the queue so connectNext moves on. For example, with two
     * queued devices A and B that both fail, A is dropped and B is tried; once B is dropped the
     * queue is empty and a rescan six seconds later queues both again.
     */
    public static void finishConnect(ClassicManager manager, BluetoothDeviceInfo device) {
        if (device != null) {
            manager.pendingDevices.remove(device);
        }
        if (manager.listener != null) {
            manager.listener.onConnectFailed(device);
        }
        manager.connectNext();
    }

    /**
     * Only clears searching so a later start call scans again; tasks and connections keep running.
     */
    public void stopSearch() {
        searching = false;
    }

    public void scanBondedDevices() {
        if (!running)
            return;
        // Replaces the pool that closeConnections shut down, so the manager can connect again
        // after closing.
        if (executor.isShutdown()) {
            executor = Executors.newCachedThreadPool();
        }
        try {
            if (running) {
                // enable also returns true when the adapter is already on; a false return skips
                // both the scan and connectNext.
                boolean open = mAdapter.enable();
                if (open && maxConnections > connectedDevices.size()) {
                    // The queue is refilled only when empty, so queued devices are never added
                    // twice; connectNext is still called either way.
                    if (pendingDevices.size() == 0) {
                        Set<BluetoothDevice> devices = mAdapter.getBondedDevices();
                        for (BluetoothDevice device : devices) {
                            if (connectedDevices.containsKey(device.getAddress()))
                                continue;
                            boolean include = false;
                            for (String deviceName : deviceNamePatterns) {
                                // 以***结尾的名称按包含匹配，否则按全名匹配
                                if (deviceName.endsWith("***")) {
                                    String namePart = deviceName.replace("***", "");
                                    if (device.getName().contains(namePart)) {
                                        include = true;
                                    }
                                } else if (deviceName.equals(device.getName())) {
                                    include = true;
                                }
                                if (include) {
                                    break;
                                }
                            }
                            if (include) {
                                pendingDevices.add(new BluetoothDeviceInfo(device));
                                BleLog.logError("O8\u3007oO8\u300788", "发现已绑定设备" + device.getName());
                            }
                        }
                    }
                    // running may have been cleared by release while the bonded set was being
                    // read.
                    if (!running) return;
                    connectNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 关闭连接
     */
    public void closeConnections() {
        BleLog.logError(getTag(), "closeConnect");
        pendingDevices.clear();
        decoders.clear();
        if (executor != null) {
            try {
                executor.shutdown();
                // A zero timeout returns at once, so any task still running leads straight to
                // shutdownNow.
                if (!executor.awaitTermination(0, TimeUnit.MILLISECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException ie) {
                System.out.println("awaitTermination interrupted: " + ie);
                executor.shutdownNow();
            }
        }
        try {
            // A copy is iterated because closing a socket lets its reading thread remove entries
            // from sockets at the same time.
            for (BluetoothSocket socket : new ArrayList<>(sockets.values())) {
                socket.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        sockets.clear();
        connectedDevices.clear();
    }

    /**
     * 获取连接到的设备个数
     */

    public int getConnectedCount() {
        return connectedDevices.size();
    }

    /**
     * 开始扫描目标蓝牙设备
     */
    public void start() {
        // running is set even when a scan is already in progress, in which case the call returns
        // without scanning again.
        running = true;
        if (searching)
            return;
        // Throws NullPointerException with this message on hardware without a Bluetooth adapter.
        Objects.requireNonNull(mAdapter, "device has not bluetooth module!");
        if (!mAdapter.isEnabled()) {
            // Turning the adapter on is asynchronous; the STATE_ON broadcast later starts another
            // scan once it is up.
            mAdapter.enable();
        }
        searching = true;
        scanBondedDevices();
    }
}
