/*
 * Stand-in for the Flutter engine's MethodChannel (io.flutter.plugin.common.MethodChannel) with its
 * MethodCallHandler (c_2) and Result (d_2). The handler set by e goes to the messenger, which calls it
 * for the calls that arrive; c sends a method call to the Dart side through the messenger.
 */
package o7;

public class j_2 {
    private final b_2 messenger;
    private final String name;

    public j_2(b_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void e(c_2 handler) {
        messenger.setMessageHandler(name, handler);
    }

    public void c(String method, Object arguments) {
        messenger.send(name, method, arguments);
    }

    public interface c_2 {
        void l(i_2 call, d_2 result);
    }

    public interface d_2 {
        /** success */
        void a(Object result);

        /** error */
        void b(String errorCode, String errorMessage, Object errorDetails);

        /** notImplemented */
        void c();
    }
}
