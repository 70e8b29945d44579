package reactive.maybe;

public abstract class AbstractMaybe<T> implements e.a.i_2<T> {

    @Override
    public final void b(ValueObserver<? super T> observer) {
        e.a.r.b.b_2.d(observer, "observer is null");

        observer = e.a.t.a_2.s(this, observer);

        e.a.r.b.b_2.d(observer, "The RxJavaPlugins.onSubscribe hook returned a null MaybeObserver. Please check the handler provided to RxJavaPlugins.setOnMaybeSubscribe for invalid null returns. Further reading: https://github.com/ReactiveX/RxJava/wiki/Plugins");

        try {
            subscribeActual(observer);
        } catch (NullPointerException ex) {
            throw ex;
        } catch (Throwable ex) {
            e.a.o.b_2.a(ex);
            NullPointerException npe = new NullPointerException("subscribeActual failed");
            npe.initCause(ex);
            throw npe;
        }
    }

    protected abstract void subscribeActual(ValueObserver<? super T> observer);

    public final e.a.b_2 toObservable() {
        return e.a.t.a_2.j(new e.a.r.e.c.a_2<T>(this));
    }

}
