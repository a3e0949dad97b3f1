// The app's start, run by the README's start command. Robolectric plays the host and creates
// MainActivity; a Headset stand-in plays a bonded CURVEx_Pro headset; this class plays the Dart
// side: it calls start_connection with the headset's address, listens on the "start_connection"
// event channel, advances the main looper in one-second steps printing each event the app sends,
// then calls stop_connection and prints the cache's rawData.txt.
package dk.calmevel.curve;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import g.a.c.a.BinaryMessenger;
import g.a.c.a.c_2;
import g.a.c.a.i_2;
import g.a.c.a.j_2;

/**
 * Robolectric supplies the Android framework inside the JVM, so MainActivity, the Bluetooth
 * adapter and the main looper used here are its simulated ones.
 */
@RunWith(RobolectricTestRunner.class)
public class CurveExample {
    @Test
    public void run() throws Exception {
        String address = "00:11:22:33:44:55";
        // Once the app's socket opens, the headset sends these in order: three raw values, a
        // telemetry frame followed by its extension bytes, and one more raw value.
        Headset headset = new Headset("CURVEx_Pro", address,
                Headset.raw(-60), Headset.raw(-58), Headset.raw(12),
                Headset.telemetry(0, 40, 55, 1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000),
                Headset.extension(60, 70, 1, 2), Headset.raw(-3));
        // Bonding happens before the activity is built, so the headset is already bonded when the
        // activity's setup runs.
        Headset.bond(headset);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = activity.engine.h().j();
        // The activity's setup must have registered a handler under this channel name. Otherwise
        // this is null and the call below throws.
        j_2.c_2 methods = (j_2.c_2) messenger.handlers.get("curve.dev/brainscanner");
        j_2.d_2 result = new j_2.d_2() {
            @Override
            public void b(Object answer) {
                System.out.println("Dart: done");
            }

            @Override
            public void c() {
                System.out.println("Dart: not implemented");
            }
        };

        System.out.println("Dart: start_connection " + address);
        methods.a(new i_2("start_connection", Map.of("address", address)), result);
        ((c_2.d_2) messenger.handlers.get("start_connection")).b(null, new c_2.b_2() {
            @Override
            public void b(Object event) {
                System.out.println("Dart: event " + event);
            }

            @Override
            public void c() {
                System.out.println("Dart: end of stream");
            }
        });
        // The loop runs four rounds. In each, a real half-second lets the headset and app threads
        // run, then the main looper's clock moves one second and runs whatever fell due, so about
        // four simulated seconds of events get printed.
        for (int second = 0; second < 4; second++) {
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        System.out.println("Dart: stop_connection");
        methods.a(new i_2("stop_connection", null), result);
        // The headset thread leaves its send loop the next time it checks its flag.
        headset.stop();
        File rawData = new File(activity.getCacheDir(), "rawData.txt");
        // readAllBytes throws if the app never wrote rawData.txt into its cache directory.
        System.out.println("rawData.txt: " + new String(Files.readAllBytes(rawData.toPath())));
    }
}
