/*
 * Stand-in for the Flutter engine's BinaryMessenger (io.flutter.plugin.common.BinaryMessenger, here
 * under the name the plug-ins use). The engine can't be had here; the host that loads the plug-ins
 * implements this: it keeps the handler each channel sets and receives what each channel sends.
 */
package o7;

public interface b_2 {
    /** Keeps the handler of a channel (a j_2.c_2 or a c_2.d_2); null removes it. */
    void setMessageHandler(String channel, Object handler);

    /** A method call that a plug-in sends to the Dart side of a channel. */
    void send(String channel, String method, Object arguments);
}
