/*
 * Stand-in for the Flutter engine's ActivityAware (io.flutter.embedding.engine.plugins.activity):
 * a when the plug-in is attached to the activity, b when it is attached again after a configuration
 * change, c and e when it is detached.
 */
package g7;

public interface a_2 {
    void a(c_2 binding);

    void b(c_2 binding);

    void c();

    void e();
}
