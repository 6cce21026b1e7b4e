/*
 * Stand-in for the Flutter engine's FlutterPlugin (io.flutter.embedding.engine.plugins.FlutterPlugin)
 * with its FlutterPluginBinding (b_2): d is called when the engine attaches the plug-in, z when it
 * detaches it. The binding gives the application context (a) and the messenger (b).
 */
package f7;

import android.content.Context;

public interface a_2 {
    void d(b_2 binding);

    void z(b_2 binding);

    class b_2 {
        private final Context context;
        private final o7.b_2 messenger;

        public b_2(Context context, o7.b_2 messenger) {
            this.context = context;
            this.messenger = messenger;
        }

        public Context a() {
            return context;
        }

        public o7.b_2 b() {
            return messenger;
        }
    }
}
