package androidx.work.impl.utils.o;

public final class c_2<V> extends a<V> {
  private c_2() {
  }

  /**
   * Instances come only from this factory, because the constructor is private.
   */
  public static <V> c_2<V> t() {
    return new c_2<V>();
  }

  @Override
  public boolean p(V value) {
    return super.p(value);
  }

  @Override
  public boolean q(Throwable throwable) {
    return super.q(throwable);
  }

  @Override
  public boolean r(e.f.c.f.a.f_2<? extends V> future) {
    return super.r(future);
  }
}
