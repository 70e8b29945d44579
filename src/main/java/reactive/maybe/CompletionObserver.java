package reactive.maybe;

public interface CompletionObserver {
    void onSubscribe(e.a.n.b_2 disposable);
    void onComplete();
    void onError(Throwable throwable);
}
