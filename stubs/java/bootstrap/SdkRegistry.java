package bootstrap;

import app.result.Result;

/**
 * Stand-in for the registration step of the embedded vendor SDK, the part that checks the licence
 * key. The vendor SDK is not available here, so this stand-in refuses every key.
 */
public final class SdkRegistry {

    public static void register(String licenseKey, boolean debug, Result config) {
        throw new SecurityException("licence key refused: the vendor SDK is not present");
    }
}
