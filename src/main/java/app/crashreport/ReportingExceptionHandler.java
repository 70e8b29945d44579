/*
 * Wraps another uncaught-exception handler: each crash is first reported through the
 * CrashReporter, then passed on to the delegate.
 */
package app.crashreport;

public class ReportingExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final Thread.UncaughtExceptionHandler noOpHandler = (t, e) -> {
    };
    private final CrashReporter reporter;
    private final Thread.UncaughtExceptionHandler delegate;
    public ReportingExceptionHandler(final CrashReporter reporter, final Thread.UncaughtExceptionHandler delegate) {
        this.reporter = reporter;
        // A null delegate, as when no default handler was set, becomes a no-op, so
        // uncaughtException needs no null check.
        this.delegate = delegate == null ? noOpHandler : delegate;
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable e) {
        final CrashReport report = CrashReport.create(t, e);
        reporter.report(report);
        delegate.uncaughtException(t, e);
    }
}
