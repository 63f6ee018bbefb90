/*
 * Adapts a Callable to the AbstractFutureTask hooks: call() runs the callable, pendingToString()
 * shows its text, and done() passes the result to the stored input object's m method.
 */
package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class CallableFuture extends AbstractFutureTask {
  public final com.google.android.gms.internal.ads.c2 inputFuture;
  public final Callable task;

  public CallableFuture(com.google.android.gms.internal.ads.c2 inputFuture, Callable task, Executor executor) {
    super(inputFuture, executor);
    this.inputFuture = inputFuture;
    // Dereferences task so that a null callable throws NullPointerException before it is stored.
    task.getClass();
    this.task = task;
  }

  @Override
  public final Object call() throws Exception {
    return this.task.call();
  }

  @Override
  public final String pendingToString() {
    return this.task.toString();
  }

  @Override
  public final void done(Object object) {
    this.inputFuture.m(object);
  }
}
