/*
 * Stand-in for the Flutter engine's MethodCall (io.flutter.plugin.common.MethodCall): the method
 * name (a), its arguments (b) and a(key), the value of one argument of a map.
 */
package o7;

import java.util.Map;

public class i_2 {
    public final String a;
    public final Object b;

    public i_2(String method, Object arguments) {
        this.a = method;
        this.b = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T a(String key) {
        return b == null ? null : (T) ((Map<?, ?>) b).get(key);
    }
}
