package app.data.store;

/**
 * Where crash reports go: add buffers one, flush writes out what was added.
 */
public interface ReportSink<T> {
    void add(T item);

    void flush();
}
