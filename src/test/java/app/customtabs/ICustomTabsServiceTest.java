/*
 * Checks the Binder proxy behind ICustomTabsService against a hand-written service. Browser reads
 * each transaction back in the order the proxy must have written it and records it as a
 * code-and-arguments string; the first test compares those strings and the returned answers. The
 * second test checks asInterface's two shortcuts: null gives null, and a binder holding a local
 * interface under the same descriptor comes back as itself rather than wrapped.
 */
package app.customtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ICustomTabsServiceTest {
    static final String DESCRIPTOR = "android.support.customtabs.ICustomTabsService";
    static final Binder CALLBACK = new Binder();

    /** Plays the browser's service: records each call with its arguments; answers false to newSession. */
    static class Browser extends Binder {
        final List<String> calls = new ArrayList<>();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // This throws unless the proxy wrote this exact descriptor first, so a wrong token
            // fails the test.
            data.enforceInterface(DESCRIPTOR);
            // Code 2 carries a long. Codes 3 and 4 start with the callback's binder, recorded as
            // whether it is the very CALLBACK object.
            String call = code + " " + (code == 2 ? data.readLong() : data.readStrongBinder() == CALLBACK);
            if (code == 4) {
                // A leading 1 marks a present Uri or Bundle. These reads must follow the proxy's
                // write order exactly.
                Uri url = data.readInt() == 1 ? Uri.CREATOR.createFromParcel(data) : null;
                Bundle options = data.readInt() == 1 ? Bundle.CREATOR.createFromParcel(data) : null;
                call += " " + url + " " + options.getString("mode") + " " + data.createTypedArrayList(Bundle.CREATOR).size();
            }
            calls.add(call);
            reply.writeNoException();
            // Only code 3 is answered 0, which is why newSession returns false while the other
            // calls return true.
            reply.writeInt(code == 3 ? 0 : 1);
            return true;
        }
    }

    @Test
    public void proxySendsEachCallWithItsArgumentsAndReturnsTheAnswer() throws Exception {
        Browser browser = new Browser();
        ICustomTabsService service = ICustomTabsService.Stub.asInterface(browser);
        // IInterface has a single abstract method, so a lambda returning CALLBACK serves as the
        // callback.
        ICustomTabsCallback callback = () -> CALLBACK;
        Bundle options = new Bundle();
        options.putString("mode", "fast");

        assertTrue(service.warmup(7));
        assertFalse(service.newSession(callback));
        assertTrue(service.mayLaunchUrl(callback, Uri.parse("https://example.org/"), options, List.of(new Bundle())));
        assertEquals(List.of("2 7", "3 true", "4 true https://example.org/ fast 1"), browser.calls);
        assertSame(browser, service.asBinder());
    }

    @Test
    public void asInterfaceGivesNullForNullAndALocalServiceAsItIs() {
        assertNull(ICustomTabsService.Stub.asInterface(null));
        ICustomTabsService.Stub local = new ICustomTabsService.Stub() {
            {
                attachInterface(this, DESCRIPTOR);
            }

            @Override
            public Binder asBinder() {
                return this;
            }

            @Override
            public boolean warmup(long flags) {
                return true;
            }

            @Override
            public boolean newSession(ICustomTabsCallback callback) {
                return true;
            }

            @Override
            public boolean mayLaunchUrl(ICustomTabsCallback callback, Uri url, Bundle options, List<Bundle> others) {
                return true;
            }
        };
        assertSame(local, ICustomTabsService.Stub.asInterface(local));
    }
}
