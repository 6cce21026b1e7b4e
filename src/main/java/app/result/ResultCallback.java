package app.result;

/**
 * The callback that SdkHost.initWithCallback keeps for the caller. Nothing in the program calls
 * a member of it.
 */
public interface ResultCallback {
}
