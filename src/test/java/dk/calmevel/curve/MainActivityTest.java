/*
 * Drives MainActivity through its method channel under Robolectric. Tests call methods on the
 * handler registered in the engine's messenger under "curve.dev/brainscanner" and record which
 * calls were answered and which were reported not implemented. After start_connection, a listener
 * subscribes to the handler registered as "start_connection", storing each event as a string and
 * counting ends. Simulated Headset objects supply frames, and the raw values saved to rawData.txt
 * in the cache directory are read back after a stop or a drop. Time moves in one-second
 * main-looper steps, each after a short real sleep.
 */
package dk.calmevel.curve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.bluetooth.ClassicManager;
import app.link.LinkManager;
import g.a.c.a.BinaryMessenger;
import g.a.c.a.c_2;
import g.a.c.a.i_2;
import g.a.c.a.j_2;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    static final String OTHER = "00:11:22:33:44:66";
    /**
     * Tests know this frame has arrived when an event containing "reading1=40" appears.
     */
    static final byte[] TELEMETRY = Headset.telemetry(0, 40, 55, 1, 2, 3, 4, 5, 6, 7, 8);
    static final byte[] EXTENSION = Headset.extension(60, 70, 1, 2);

    final List<String> events = new CopyOnWriteArrayList<>();
    final List<String> answered = new ArrayList<>();
    final List<Headset> headsets = new ArrayList<>();
    /**
     * Counts calls to the result's c method, which this test class treats as "not implemented".
     */
    int notImplemented;
    /**
     * Volatile so that waitFor, running on the test thread, sees increments made from the listener
     * callback.
     */
    volatile int ends;
    MainActivity activity;
    BinaryMessenger messenger;
    c_2.d_2 stream;

    @Before
    public void createActivity() {
        // A fresh manager is needed for each activity, so no link or listener survives from the
        // previous test.
        LinkManager.instance = null;
        // A release that throws in a teardown race leaves the last test's classic manager shared.
        ClassicManager.instance = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.engine.h().j();
    }

    @After
    public void switchOff() {
        headsets.forEach(Headset::stop);
        // Guarded because the manager singleton may not exist in this test.
        if (LinkManager.instance != null) LinkManager.instance.stop();
    }

    Headset headset(String address, byte[]... frames) {
        Headset headset = new Headset("CURVEx_Pro", address, frames);
        headsets.add(headset);
        return headset;
    }

    void call(String method, Object arguments) {
        ((j_2.c_2) messenger.handlers.get("curve.dev/brainscanner")).a(new i_2(method, arguments), new j_2.d_2() {
            @Override
            public void b(Object result) {
                answered.add(method);
            }

            @Override
            public void c() {
                notImplemented++;
            }
        });
    }

    /** Calls start_connection and listens on its event channel, as the Dart side does. */
    void listen(Map<String, String> arguments) {
        call("start_connection", arguments);
        // The event handler is looked up only after start_connection has been called, so this
        // order must be kept.
        stream = (c_2.d_2) messenger.handlers.get("start_connection");
        stream.b(null, new c_2.b_2() {
            @Override
            public void b(Object event) {
                events.add(String.valueOf(event));
            }

            @Override
            public void c() {
                ends++;
            }
        });
    }

    /** Lets the headsets send for a while, then advances the main looper by one second. */
    void second() throws InterruptedException {
        // The real sleep lets headset threads deliver frames. The looper step then runs one second
        // of the app's periodic work.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 40 steps, so a condition gets about 40 s of looper time and 8 s of real time.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) second();
        assertTrue(condition.getAsBoolean());
    }

    String rawData() throws Exception {
        return new String(Files.readAllBytes(new File(activity.getCacheDir(), "rawData.txt").toPath()));
    }

    @Test
    public void registersTheChannelAndAnswersUnknownMethodsNotImplemented() {
        assertNotNull(messenger.handlers.get("curve.dev/brainscanner"));
        call("battery", null);
        assertEquals(1, notImplemented);
    }

    @Test
    public void streamsTheLatestTelemetryEverySecondAndSavesTheRawValuesOnStop() throws Exception {
        Headset.bond(headset(ADDRESS, Headset.raw(-60), Headset.raw(-58), TELEMETRY, EXTENSION));
        listen(Map.of("address", ADDRESS));
        // Subscribing at once yields one "null" event, before any headset has sent anything.
        assertEquals(Collections.singletonList("null"), events);
        waitFor(() -> events.get(events.size() - 1).contains("reading1=40"));
        int sent = events.size();
        second();
        assertEquals(sent + 1, events.size());
        // With no new telemetry, the next second repeats the last event unchanged, which shows the
        // latest value is re-sent every second.
        assertEquals(events.get(sent - 1), events.get(sent));

        call("stop_connection", null);
        assertEquals(List.of("start_connection", "stop_connection"), answered);
        // Only the two raw frames are saved, not telemetry or extension values. Two later seconds
        // add no event, so polling has stopped.
        assertEquals("[-60, -58]", rawData());
        second();
        second();
        assertEquals(sent + 1, events.size());
    }

    @Test
    public void disconnectsAHeadsetWithAnotherAddressAndIgnoresItsData() throws Exception {
        Headset other = headset(OTHER, Headset.raw(-60), TELEMETRY, EXTENSION);
        Headset.bond(other);
        listen(Map.of("address", ADDRESS));
        waitFor(() -> other.socket != null && !other.socket.isConnected());
        // The app ends its session when the disconnected headset's link goes.
        waitFor(() -> ends == 1);
        assertFalse(events.stream().anyMatch(event -> event.contains("Telemetry")));
        // Nothing from the other headset may reach the stream or the saved file, which holds an
        // empty list.
        assertEquals("[]", rawData());
    }

    @Test
    public void takesAnyMatchingHeadsetWithoutAnAddress() throws Exception {
        Headset.bond(headset(OTHER, Headset.raw(-60), TELEMETRY, EXTENSION));
        listen(Map.of());
        waitFor(() -> events.get(events.size() - 1).contains("reading1=40"));
        call("stop_connection", null);
        // Without an address, any headset whose name matches is taken, and its raw value is saved
        // on stop.
        assertEquals("[-60]", rawData());
    }

    @Test
    public void headsetDropSavesOnceAndEndsTheStream() throws Exception {
        Headset headset = headset(ADDRESS, Headset.raw(-60));
        Headset.bond(headset);
        listen(Map.of("address", ADDRESS));
        waitFor(() -> headset.socket != null);
        headset.stop();
        waitFor(() -> ends == 1);
        assertEquals("[-60]", rawData());
        // The file is deleted so that a second save would recreate it. Eight quiet seconds without
        // the file, new events or another end show the drop was handled once.
        new File(activity.getCacheDir(), "rawData.txt").delete();
        int sent = events.size();
        for (int i = 0; i < 8; i++) second();
        assertFalse(new File(activity.getCacheDir(), "rawData.txt").exists());
        assertEquals(sent, events.size());
        assertEquals(1, ends);
    }

    @Test
    public void cancellingTheSubscriptionStopsThePolling() throws Exception {
        listen(Map.of("address", ADDRESS));
        stream.c(null);
        second();
        second();
        // Only the initial event remains, so after cancelling the two following seconds send
        // nothing.
        assertEquals(1, events.size());
    }
}
