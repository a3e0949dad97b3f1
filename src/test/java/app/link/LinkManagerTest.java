/*
 * Drives the link manager end to end under Robolectric. Bonded classic headsets are simulated by
 * Headset objects. BLE headsets are offered to the shadow adapter's LE scan callbacks, and their
 * GATT side is played by calling the manager's gattCallback directly. Each test starts from a
 * fresh manager built in createManager, whose listeners record connect events into heard and
 * decoded values into data. Tests assert on those lists, on the registered scan callbacks and on
 * shadow GATT state. Background work is awaited with waitFor, and after each test every created
 * headset and then the manager are stopped.
 */
package app.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.ble.core.link.util.GattUuids;
import app.ble.gatt.GattManager;
import app.bluetooth.ClassicManager;
import app.link.bluetooth.BluetoothDeviceInfo;
import app.link.callback.ConnectListener;
import app.link.callback.DataListener;
import app.link.model.ConnectParams;
import app.link.model.Telemetry;
import dk.calmevel.curve.Headset;

@RunWith(RobolectricTestRunner.class)
public class LinkManagerTest {
    static final String CLASSIC = "00:11:22:33:44:01";
    static final String BLE = "00:11:22:33:44:02";

    /**
     * Listener callbacks write these lists while waitFor conditions read them between sleeps, so
     * copy-on-write lists let reads and appends overlap without a ConcurrentModificationException.
     */
    final List<String> heard = new CopyOnWriteArrayList<>();
    final List<String> data = new CopyOnWriteArrayList<>();
    /**
     * Every Headset made through headset() is kept here so switchOff can stop it even when a test
     * fails early.
     */
    final List<Headset> headsets = new ArrayList<>();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    LinkManager manager;

    @Before
    public void createManager() {
        // Clearing the singleton makes getInstance build a new manager, so no listener, cap or
        // link from the previous test carries over.
        LinkManager.instance = null;
        // A release that throws in a teardown race leaves the last test's classic manager shared.
        ClassicManager.instance = null;
        manager = LinkManager.getInstance(RuntimeEnvironment.getApplication());
        // Entries are matched as the name-filter test shows: "CURVEx_Pro" takes only that exact
        // name, so "CURVEx_Pro2" is refused, while the starred entry takes any name containing
        // "CURVEx_NEO", such as "MyCURVEx_NEO_7" or "CURVEx_NEO_PRO".
        manager.setDeviceNames("CURVEx_Pro,CURVEx_NEO***");
        // Each callback appends "verb address", so tests can compare the full sequence, for
        // example start, connecting, connected, lost for one headset.
        manager.setConnectListener(new ConnectListener() {
            @Override
            public void onConnectStart(BluetoothDeviceInfo device) {
                heard.add("start " + device.getAddress());
            }

            @Override
            public void onConnecting(BluetoothDeviceInfo device) {
                heard.add("connecting " + device.getAddress());
            }

            @Override
            public void onConnected(BluetoothDeviceInfo device) {
                heard.add("connected " + device.getAddress());
            }

            @Override
            public void onConnectFailed(BluetoothDeviceInfo device) {
                heard.add("failed " + device.getAddress());
            }

            @Override
            public void onDisconnected(BluetoothDeviceInfo device) {
                heard.add("lost " + device.getAddress());
            }
        });
        // Short values are recorded as "address value" and telemetry only by its reading1. Connect
        // params are dropped, so they never count toward data.size().
        manager.setDataListener(new DataListener() {
            @Override
            public void onShortValue(String address, int value) {
                data.add(address + " " + value);
            }

            @Override
            public void onConnectParams(String address, ConnectParams params) {
            }

            @Override
            public void onTelemetry(String address, Telemetry telemetry) {
                data.add(address + " reading1=" + telemetry.reading1);
            }
        });
    }

    @After
    public void switchOff() {
        // Headsets are stopped before the manager, so no simulated link is left open into the next
        // test.
        headsets.forEach(Headset::stop);
        manager.stop();
    }

    Headset headset(String name, String address, byte[]... frames) {
        Headset headset = new Headset(name, address, frames);
        headsets.add(headset);
        return headset;
    }

    /**
     * Polls up to 100 times. Each round sleeps 50 ms so background threads can run, then drains
     * the main looper so posted callbacks run, giving about 5 s in all. The final assert fails the
     * test if the condition never became true.
     */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    boolean scanning() {
        // True while any LE scan callback is registered with the shadow adapter, which is how the
        // tests see whether the manager is scanning.
        return !shadowOf(adapter).getLeScanCallbacks().isEmpty();
    }

    /** Offers a BLE headset to the running LE scans; returns the app's GATT to it, if it connects. */
    BluetoothGatt offer(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // Iterating over a copy matters because a callback that connects may stop the scan, which
        // would otherwise change the list during the loop.
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            // The scan record is empty and the RSSI fixed, so only the device name can decide
            // whether the manager connects.
            scan.onLeScan(device, -50, new byte[0]);
        }
        // The first GATT the app opened to this device, or null when the name filter or the cap
        // turned it away.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(0);
    }

    /** Plays the BLE headset's side of the link until its notifications are on. */
    BluetoothGattCharacteristic link(BluetoothGatt gatt) {
        // The service, characteristic and descriptor use the UUIDs from GattUuids, so service
        // discovery finds exactly what the manager looks for.
        BluetoothGattService service = new BluetoothGattService(GattUuids.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(GattUuids.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(GattUuids.DESCRIPTOR_UUID, 0));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        // STATE_CONNECTING is delivered by hand first, then the shadow reports the connection.
        // Idling 500 ms runs the posted follow-up work, which the later check of the written
        // descriptor bytes relies on.
        manager.bleManager.gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTING);
        shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // ShadowBluetoothGatt calls back from disconnect() at once and while still connected, so
        // the app's own disconnect in its callback would call back again without end. A real stack
        // calls back later, and not after close(): from here the test delivers the callbacks.
        shadowOf(gatt).setGattCallback(null);
        return characteristic;
    }

    void notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] frame) {
        // The value has to be set before the callback, because the manager reads the frame from
        // the characteristic it is handed.
        characteristic.setValue(frame);
        manager.bleManager.gattCallback.onCharacteristicChanged(gatt, characteristic);
    }

    void drop(BluetoothGatt gatt) {
        // A successful status with STATE_DISCONNECTED stands for the headset going out of range,
        // not a failed connect.
        manager.bleManager.gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Connects a classic headset, then a BLE one, under a shared cap of 2. */
    BluetoothGatt connectBoth(Headset headset) throws InterruptedException {
        Headset.bond(headset);
        manager.setMaxConnectCount(2);
        manager.start();
        // Both conditions are needed: the listener hears of the classic link before the simulated
        // headset records its socket, and later tests use that socket.
        waitFor(() -> heard.contains("connected " + CLASSIC) && headset.socket != null);
        // "CURVEx_NEO_PRO" passes through the starred name entry. link() has already run the
        // looper, so the BLE connection can be asserted without waiting.
        BluetoothGatt gatt = offer("CURVEx_NEO_PRO", BLE);
        link(gatt);
        assertTrue(heard.contains("connected " + BLE));
        return gatt;
    }

    void state(int state) {
        // The broadcast only reaches the manager's receiver once the main looper is drained, so
        // each call fully delivers its state before returning.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void classicHeadsetConnectsAndItsFramesReachTheListener() throws Exception {
        Headset headset = headset("CURVEx_Pro", CLASSIC, Headset.raw(-60),
                Headset.telemetry(0, 40, 55), Headset.extension(1, 2, 3, 4));
        // The bonded "Other" headset fails the name filter and must produce no event, which the
        // exact heard list below confirms.
        Headset.bond(headset, headset("Other", "00:11:22:33:44:09"));
        manager.setConnectMode(LinkManager.ConnectMode.ONLYCLASSBLUE);
        manager.setMaxConnectCount(2);
        manager.start();
        // Three frames are sent, but the extension frame adds nothing to data, so the raw value
        // and the telemetry are the two expected entries.
        waitFor(() -> data.size() == 2);
        assertEquals(List.of(CLASSIC + " -60", CLASSIC + " reading1=40"), data);
        headset.stop();
        waitFor(() -> heard.contains("lost " + CLASSIC));
        assertEquals(List.of("start " + CLASSIC, "connecting " + CLASSIC, "connected " + CLASSIC, "lost " + CLASSIC), heard);
    }

    @Test
    public void bleHeadsetConnectsItsNotificationsReachTheListenerAndALostLinkScansAgain() {
        manager.setConnectMode(LinkManager.ConnectMode.ONLYBLEBLUE);
        // The exclusion wins over the starred entry: "CURVEx_NEO_OLD" contains "CURVEx_NEO" yet
        // gets no GATT.
        manager.bleManager.excludeNames = "CURVEx_NEO_OLD,";
        manager.start();
        assertNull(offer("Other", "00:11:22:33:44:08"));
        assertNull(offer("CURVEx_NEO_OLD", "00:11:22:33:44:09"));
        BluetoothGatt gatt = offer("CURVEx_NEO_PRO", BLE);
        BluetoothGattCharacteristic characteristic = link(gatt);
        // Linking must end with the notification-enable value written to the descriptor, or no
        // notification would reach the app.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        // Once linked, the scan is off. After the drop it has to come back so the next headset can
        // be found.
        assertFalse(scanning());

        notify(gatt, characteristic, Headset.raw(-60));
        assertEquals(List.of(BLE + " -60"), data);
        drop(gatt);
        assertEquals(List.of("start " + BLE, "connecting " + BLE, "connected " + BLE, "lost " + BLE), heard);
        assertTrue(scanning());
    }

    @Test
    public void aHeadsetThatEndsItsStreamIsLost() throws Exception {
        Headset headset = headset("CURVEx_Pro", CLASSIC);
        Headset.bond(headset);
        manager.setConnectMode(LinkManager.ConnectMode.ONLYCLASSBLUE);
        manager.start();
        waitFor(() -> headset.socket != null);
        // Closing the feeder ends the headset's input stream, which the manager must treat as a
        // lost link and count down to zero.
        shadowOf(headset.socket).getInputStreamFeeder().close();
        waitFor(() -> heard.contains("lost " + CLASSIC));
        assertEquals(0, manager.classicManager.getConnectedCount());
    }

    @Test
    public void aFailedServiceDiscoveryTriesTheNextHeadset() {
        manager.setConnectMode(LinkManager.ConnectMode.ONLYBLEBLUE);
        manager.start();
        BluetoothGatt gatt = offer("CURVEx_NEO_PRO", BLE);
        // While the first GATT is still pending, a second matching headset is refused and gets no
        // GATT.
        assertNull(offer("CURVEx_NEO_PRO", "00:11:22:33:44:03"));
        shadowOf(gatt).notifyConnection(BLE);
        // Cleared for the same reason as in link(): from here the test delivers callbacks itself.
        shadowOf(gatt).setGattCallback(null);
        // A failed discovery must report failure, forget the GATT and move on to the headset that
        // was turned away before.
        manager.bleManager.gattCallback.onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        assertTrue(heard.contains("failed " + BLE));
        assertFalse(manager.bleManager.gatts.containsKey(BLE));
        assertTrue(heard.contains("start 00:11:22:33:44:03"));
    }

    @Test
    public void nameFilterTakesExactNamesAndNamesContainingAStarredOne() throws Exception {
        // A cap of 4 leaves room for every bonded headset, so only the name filter decides which
        // ones start.
        manager.setMaxConnectCount(4);
        Headset.bond(headset("CURVEx_Pro", CLASSIC), headset("CURVEx_Pro2", "00:11:22:33:44:03"),
                headset("MyCURVEx_NEO_7", "00:11:22:33:44:04"), headset("Other", "00:11:22:33:44:05"));
        manager.start();
        waitFor(() -> heard.contains("connected 00:11:22:33:44:04"));
        // Only the exact name and the name containing the starred entry start. "CURVEx_Pro2" and
        // "Other" never do.
        assertEquals(List.of("start " + CLASSIC, "start 00:11:22:33:44:04"),
                heard.stream().filter(event -> event.startsWith("start")).toList());
        // The BLE side uses the same filter: "CURVEx_Pro2" gets no GATT, while "MyCURVEx_NEO_8"
        // gets one.
        assertNull(offer("CURVEx_Pro2", "00:11:22:33:44:06"));
        assertNotNull(offer("MyCURVEx_NEO_8", "00:11:22:33:44:07"));
    }

    @Test
    public void classicAndBleLinksShareTheCap() throws Exception {
        Headset headset = headset("CURVEx_Pro", CLASSIC, Headset.raw(-60));
        BluetoothGatt gatt = connectBoth(headset);
        assertFalse(scanning());
        // With a shared cap of 2 and one BLE link, the classic side may hold only 2 − 1 = 1 link,
        // and the scan stops because the cap is full.
        assertEquals(1, manager.classicManager.maxConnections);

        drop(gatt);
        assertTrue(scanning());
        // Dropping the BLE link frees its slot, so scanning resumes and the classic limit returns
        // to 2. Losing the classic link likewise returns the BLE limit to 2.
        assertEquals(2, manager.classicManager.maxConnections);
        headset.stop();
        waitFor(() -> heard.contains("lost " + CLASSIC) && manager.bleManager.maxConnections == 2);
    }

    @Test
    public void aLostClassicLinkScansForBleWhileAnotherClassicLinkStays() throws Exception {
        Headset lost = headset("CURVEx_Pro", CLASSIC, Headset.raw(-60));
        manager.setMaxConnectCount(2);
        manager.start();
        // Bonded once the BLE scan runs, so both links come with the classic rescan 6 s later.
        Headset.bond(lost, headset("CURVEx_Pro", "00:11:22:33:44:03"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The scan stops and starts just after the listener hears of the link, so wait for it.
        waitFor(() -> manager.classicManager.getConnectedCount() == 2 && lost.socket != null && !scanning());
        // One of two links goes while the other stays, leaving 1 below the cap of 2, so the BLE
        // scan must restart.
        lost.stop();
        waitFor(() -> heard.contains("lost " + CLASSIC) && scanning());
    }

    @Test
    public void sendDataClosesTheLinkOnTheSideThatHoldsIt() throws Exception {
        Headset headset = headset("CURVEx_Pro", CLASSIC);
        BluetoothGatt gatt = connectBoth(headset);
        // A classic address closes only the classic socket, and the GATT stays open until its own
        // address is given.
        manager.sendData(CLASSIC);
        assertFalse(headset.socket.isConnected());
        assertFalse(shadowOf(gatt).isClosed());
        manager.sendData(BLE);
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(heard.contains("lost " + BLE));
    }

    @Test
    public void stopReleasesBothSidesWithoutReconnectAndALaterStartConnectsAgain() throws Exception {
        Headset headset = headset("CURVEx_Pro", CLASSIC);
        BluetoothGatt gatt = connectBoth(headset);
        manager.stop();
        assertFalse(headset.socket.isConnected());
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(scanning());
        waitFor(() -> heard.contains("lost " + CLASSIC));
        // Seven seconds of looper time pass the 6 s classic rescan, and the sleep lets background
        // threads act. A single start event for the classic headset shows stop allowed no
        // reconnect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        Thread.sleep(200);
        assertEquals(1, heard.stream().filter(event -> event.startsWith("start " + CLASSIC)).count());

        manager.start();
        // A second "connected" proves the restart reconnects the classic headset, and the scan
        // resumes for the free BLE slot.
        waitFor(() -> heard.stream().filter(event -> event.equals("connected " + CLASSIC)).count() == 2);
        assertTrue(scanning());
    }

    @Test
    public void bluetoothOnRescansBondedHeadsetsAndRestartsAWantedScan() throws Exception {
        // With the adapter off and scanning not always available, start cannot begin a scan until
        // the STATE_ON broadcast arrives.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        manager.setConnectMode(LinkManager.ConnectMode.ONLYBLEBLUE);
        manager.start();
        assertFalse(scanning());
        shadowOf(adapter).setEnabled(true);
        state(BluetoothAdapter.STATE_ON);
        assertTrue(scanning());
        // Switched off while scanning: the stack drops the scan, and STATE_ON starts it again.
        adapter.stopLeScan(manager.bleManager.leScanCallback);
        state(BluetoothAdapter.STATE_OFF);
        state(BluetoothAdapter.STATE_ON);
        assertTrue(scanning());

        manager.setConnectMode(LinkManager.ConnectMode.ONLYCLASSBLUE);
        manager.start();
        // The headset is bonded after start, so only the rescan on STATE_ON can find and connect
        // it.
        Headset.bond(headset("CURVEx_Pro", CLASSIC));
        state(BluetoothAdapter.STATE_ON);
        waitFor(() -> heard.contains("connected " + CLASSIC));
    }

    @Test
    public void setDebugTurnsTheLogOnAndOff() {
        manager.setDebug(true);
        manager.start();
        // The same start-and-stop sequence logs under GattManager's tag with debug on and nothing
        // with it off. The log is cleared between the two runs.
        assertFalse(ShadowLog.getLogsForTag(GattManager.getTag()).isEmpty());
        manager.stop();
        ShadowLog.clear();
        manager.setDebug(false);
        manager.start();
        assertTrue(ShadowLog.getLogsForTag(GattManager.getTag()).isEmpty());
    }
}
