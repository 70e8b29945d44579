/*
 * Captures one uncaught exception as an immutable record. create stamps the current time and the
 * thread's name, and renders the stack trace to text at once; toReportString later adds the
 * device's manufacturer, model and Android release to give one multi-line string.
 */
package app.crashreport;

import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * One uncaught exception: when, on which thread, on which device, and its stack trace.
 */
public class CrashReport {
    private final long time;
    private final String threadName;
    private final String stackTrace;

    private CrashReport(long time, String threadName, String stackTrace) {
        this.time = time;
        this.threadName = threadName;
        this.stackTrace = stackTrace;
    }

    public static CrashReport create(Thread thread, Throwable throwable) {
        StringWriter writer = new StringWriter();
        // printStackTrace also writes the cause chain and any suppressed exceptions, so the whole
        // chain ends up in the string.
        throwable.printStackTrace(new PrintWriter(writer));
        return new CrashReport(System.currentTimeMillis(), thread.getName(), writer.toString());
    }

    public String toReportString() {
        return "time: " + new Date(time) + "\n"
                + "thread: " + threadName + "\n"
                + "device: " + Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")\n"
                + stackTrace;
    }
}
