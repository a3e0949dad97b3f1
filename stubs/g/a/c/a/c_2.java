// Stand-in for Flutter's event channel: d(handler) registers the stream handler under the
// channel's name. The listener calls its b(arguments, sink) on listen and c(arguments) on cancel.
package g.a.c.a;

public class c_2 {
    private final BinaryMessenger messenger;
    private final String name;

    public c_2(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void d(d_2 handler) {
        messenger.handlers.put(name, handler);
    }

    /** The stream handler: b runs when the Dart side listens, c when it cancels. */
    public interface d_2 {
        void b(Object arguments, b_2 events);

        void c(Object arguments);
    }

    /** The event sink: b(event) sends an event, c() ends the stream. */
    public interface b_2 {
        /**
         * Flutter's EventSink also has error(...); this stub's sink has no error callback.
         */
        void b(Object event);

        void c();
    }
}
