package plugin;

import android.content.Context;

import java.io.File;

import sdk.host.PluginResolver;

/**
 * The project's PluginResolver, made for one context: it loads classes through the class loader
 * it is handed and finds files in that context's private files folder.
 */
public class PluginFactory implements PluginResolver {

    private final Context context;

    private PluginFactory(Context context) {
        this.context = context;
    }

    public static PluginResolver create(Context context) {
        return new PluginFactory(context);
    }

    /**
     * Active once it has a context to find files in.
     */
    @Override
    public boolean isActive() {
        return context != null;
    }

    @Override
    public Class loadClass(ClassLoader classLoader, String className) throws ClassNotFoundException {
        return classLoader.loadClass(className);
    }

    @Override
    public File resolveFile(String name) {
        return new File(context.getFilesDir(), name);
    }
}
