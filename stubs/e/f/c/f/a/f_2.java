// Stand-in for the listenable future interface the settable future takes: Guava's
// ListenableFuture does the work.
package e.f.c.f.a;

import com.google.common.util.concurrent.ListenableFuture;

public interface f_2<V> extends ListenableFuture<V> {
}
