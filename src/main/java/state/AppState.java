package state;

/** Set when the app stops; TaskExecutor then drops new tasks. */
public class AppState {
    public static volatile boolean stopped;
}
