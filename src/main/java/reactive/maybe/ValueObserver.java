package reactive.maybe;

public interface ValueObserver<T> {
    void onSubscribe(e.a.n.b_2 disposable);
    void onSuccess(T t);
    void onComplete();
    void onError(Throwable throwable);
}
