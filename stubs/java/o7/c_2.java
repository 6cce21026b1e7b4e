/*
 * Stand-in for the Flutter engine's EventChannel (io.flutter.plugin.common.EventChannel) with its
 * EventSink (b_2) and StreamHandler (d_2). The stream handler set by d goes to the messenger; the
 * host calls its b (onListen) with a sink that takes the events for the Dart side.
 */
package o7;

public class c_2 {
    private final o7.b_2 messenger;
    private final String name;

    public c_2(o7.b_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void d(d_2 handler) {
        messenger.setMessageHandler(name, handler);
    }

    public interface b_2 {
        /** success: one event */
        void a(Object event);
    }

    public interface d_2 {
        /** onListen */
        void b(Object arguments, b_2 events);

        /** onCancel */
        void a(Object arguments);
    }
}
