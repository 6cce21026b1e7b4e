/*
 * Base class for tasks held in a priority queue: tasks are ordered by the priority field, and run
 * hands off to the subclass's execute.
 */
package app.task;

import app.device.ErrorLogger;

/**
 * Runnable task ordered by an integer priority.
 */
public abstract class PrioritizedTask implements Prioritized<PrioritizedTask> {
    public int priority;

    public PrioritizedTask() {
        this(5);
    }

    public PrioritizedTask(final int priority) {
        this.priority = priority;
    }

    // Higher priority values sort first.
    @Override
    public int compareTo(final PrioritizedTask task) {
        try {
            // With priorities 8 and 5, the task with 8 returns 5 - 8 = -3 and so comes first; any
            // error is logged and the tasks are reported as equal.
            return task.priority - this.priority;
        } catch (Throwable e) {
            ErrorLogger.logError(e, "", "PrioritizedTask");
        }
        return 0;
    }

    @Override
    public void run() {
        execute();
    }

    abstract public void execute();
}
