package bootstrap;

/**
 * Stand-in for the start step of the embedded vendor SDK. Only a registered SDK starts, and
 * SdkRegistry registers none, so this stand-in refuses every start.
 */
public final class SdkStarter {

    public static void start(String licenseKey) {
        throw new IllegalStateException("vendor SDK not registered");
    }
}
