// Stand-in for the settable future base that c_2 extends: p sets a value, q an exception, r makes
// it follow another future. Guava's AbstractFuture does the work.
package androidx.work.impl.utils.o;

import com.google.common.util.concurrent.AbstractFuture;

import e.f.c.f.a.f_2;

public abstract class a<V> extends AbstractFuture<V> implements f_2<V> {
    public boolean p(V value) {
        return set(value);
    }

    public boolean q(Throwable throwable) {
        return setException(throwable);
    }

    public boolean r(f_2<? extends V> future) {
        return setFuture(future);
    }
}
