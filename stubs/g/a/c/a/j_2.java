// Stand-in for Flutter's method channel: e(handler) registers the handler under the channel's
// name; the caller hands each call (i_2) with its result (d_2) to the handler.
package g.a.c.a;

public class j_2 {
    private final BinaryMessenger messenger;
    private final String name;

    public j_2(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void e(c_2 handler) {
        messenger.handlers.put(name, handler);
    }

    /** Handles the method calls of a channel. */
    public interface c_2 {
        void a(i_2 call, d_2 result);
    }

    /** The answer to a method call: b(result) is success, c() says the method is not implemented. */
    public interface d_2 {
        /**
         * Flutter's Result also has error(...); this stub's answer lacks it.
         */
        void b(Object result);

        void c();
    }
}
