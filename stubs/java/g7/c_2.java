/*
 * Stand-in for the Flutter engine's ActivityPluginBinding (io.flutter.embedding.engine.plugins.activity):
 * d gives the activity the plug-in is attached to.
 */
package g7;

import android.app.Activity;

public interface c_2 {
    Activity d();
}
