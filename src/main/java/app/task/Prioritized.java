package app.task;

/**
 * A task that can be run and ordered by priority.
 */
public interface Prioritized<T> extends Runnable, Comparable<T> {
    
}
