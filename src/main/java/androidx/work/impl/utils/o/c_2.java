/*
 * Exposes a Guava AbstractFuture that callers complete from outside: t() creates an empty one, and
 * p gives it a value, q an exception, and r the outcome of another future.
 */
package androidx.work.impl.utils.o;

import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.ListenableFuture;

public final class c_2<V> extends AbstractFuture<V> {
  private c_2() {
  }

  public static <V> c_2<V> t() {
    return new c_2<V>();
  }

  public boolean p(V value) {
    return set(value);
  }

  public boolean q(Throwable throwable) {
    return setException(throwable);
  }

  public boolean r(ListenableFuture<? extends V> future) {
    return setFuture(future);
  }
}
