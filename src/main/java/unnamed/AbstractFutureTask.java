/*
 * Abstract base for a task that runs on an executor to fill a future; subclasses supply the
 * computation, the handling of its result and the pending description.
 */
package unnamed;

import java.util.concurrent.Executor;

/**
 * A task that computes a value for a future on an executor: call() computes it, done() hands it on, and
 * pendingToString() describes the task while it is pending.
 */
public abstract class AbstractFutureTask {
    public AbstractFutureTask(Object future, Executor executor) {
    }

    public abstract Object call() throws Exception;

    public abstract String pendingToString();

    public abstract void done(Object result);
}
