/*
 * Holds the single process-wide list of DataEventListener instances, created lazily with
 * double-checked locking on the class.
 */
package app.datatable;

import java.util.ArrayList;
import java.util.List;

public class ListenerRegistry {

    public static volatile ListenerRegistry instance;

    public List<DataEventListener> listeners = new ArrayList<>();

    public static ListenerRegistry getInstance() {
        if (instance == null) {
            synchronized (ListenerRegistry.class) {
                if (instance == null) {
                    instance = new ListenerRegistry();
                }
            }
        }
        return instance;
    }

}
