package com.velvilix.bussewaoperator;

import android.app.Application;

import java.io.File;

import app.crashreport.CrashReporter;
import app.data.store.FileReportSink;

/**
 * The app's start: joins the crash reporter, which keeps each uncaught exception in crash-reports.txt in the app's
 * files directory before handing it on to the previous handler.
 */
public class BusOperatorApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CrashReporter.create(new FileReportSink(new File(getFilesDir(), "crash-reports.txt")));
    }
}
