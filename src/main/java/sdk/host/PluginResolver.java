/*
 * Contract for a plugin loader that reports activity, loads classes and resolves files by name.
 */
package sdk.host;

import java.io.File;

public interface PluginResolver {
    boolean isActive();
    Class loadClass(ClassLoader classLoader, String className) throws ClassNotFoundException;
    File resolveFile(String name);
}
