/*
 * Records uncaught exceptions: a ReportingExceptionHandler becomes the process-wide default
 * handler, turns each crash into a CrashReport and hands its string form to the ReportSink before
 * the earlier handler runs.
 */
package app.crashreport;

import app.data.store.ReportSink;

public class CrashReporter {
    private final ReportSink<String> sink;

    // Installs itself as the default handler, passing crashes on to the previous one.
    public CrashReporter(final ReportSink<String> reportSink) {
        // Reads the current default before installing, so the new handler wraps the earlier one.
        final ReportingExceptionHandler handler = createHandler(this, Thread.getDefaultUncaughtExceptionHandler());
        sink = reportSink;
        installAsDefault(handler);
    }

    private static ReportingExceptionHandler createHandler(CrashReporter reporter, Thread.UncaughtExceptionHandler delegate) {
        return new ReportingExceptionHandler(reporter, delegate);
    }

    public static CrashReporter create(final ReportSink<String> reportSink) {
        return new CrashReporter(reportSink);
    }

    private static void installAsDefault(ReportingExceptionHandler handler) {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    public void report(final CrashReport report) {
        sink.add(report.toReportString());
        sink.flush();
    }

}
