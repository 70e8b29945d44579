/*
 * Tests of the start screen, which decides the first screen after launch. launch() grants storage
 * permission and builds StarterActivity; each test then sets up login state, backend version,
 * maintenance or server availability beforehand. They check the screen started next, the device id
 * file written to external storage, the saved server address, the retry view and the dialogs
 * shown. The last test checks that an uncaught exception on another thread is written to a crash
 * report file.
 */
package com.velvilix.bussewaoperator.activities.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;

import com.velvilix.bussewaoperator.BackendTestBase;
import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.activities.tripBasics.TripsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import app.util.ApiUrls;

public class StarterActivityTest extends BackendTestBase {

    private Activity launch() {
        // Storage is granted before the build, so the starter goes straight to its checks instead
        // of asking for permission.
        shadowOf(context.getApplicationContext() instanceof android.app.Application
                ? (android.app.Application) context : null).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(StarterActivity.class).setup().get();
    }

    @Test
    public void sameVersionNotLoggedInWritesDeviceIdAndOpensRegistration() throws Exception {
        Activity a = launch();
        Intent next = nextStarted(a);
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        File idFile = new File(Environment.getExternalStorageDirectory(), ".bsop-device-id");
        // The device id file sits in the external storage root, and its first line, once trimmed,
        // must be 64 characters long.
        assertEquals(64, Files.readAllLines(idFile.toPath()).get(0).trim().length());
        assertEquals(ApiUrls.baseUrl, prefs().getString("defaultIp", ""));
        assertTrue(a.isFinishing());
    }

    @Test
    public void loggedInOpensTrips() throws Exception {
        loginAdmin();
        Intent next = nextStarted(launch());
        assertEquals(TripsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void anotherVersionShowsTheUpdateDialog() {
        // A backend version that differs from the app's brings up the update dialog, and the retry
        // view is shown as well.
        backend.state().addProperty("version", "60");
        Activity a = launch();
        waitFor(() -> dialog() != null);
        assertTrue(dialogText(dialog()).contains(context.getString(R.string.update_msg)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tVTryAgain).getVisibility());
    }

    @Test
    public void statusNotOneShowsTheServerMessage() {
        backend.state().addProperty("maintenance", "Server under maintenance");
        launch();
        waitFor(() -> dialog() != null);
        assertTrue(dialogText(dialog()).contains("Server under maintenance"));
    }

    @Test
    public void serverDownShowsRetryAndRetryWorks() {
        // With the backend stopped, the start-up request fails and the retry view appears.
        backend.stop();
        Activity a = launch();
        View retry = a.findViewById(R.id.tVTryAgain);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        dialog().dismiss();
        // Port 0 lets the system choose a free port, so the new address can differ. Both the
        // static base URL and the stored defaultIp are pointed at it before retrying.
        backend = backend.start(0);
        ApiUrls.baseUrl = backend.url();
        a.getSharedPreferences(a.getPackageName() + "_preferences", 0).edit().putString("defaultIp", backend.url()).apply();
        retry.performClick();
        assertNotNull(nextStarted(a));
    }

    @Test
    public void storageRefusedForGoodShowsRetryInsteadOfAskingAgain() {
        // Built without granting storage, so the screen requests it. The request may come after
        // setup, hence the wait.
        Activity a = Robolectric.buildActivity(StarterActivity.class).setup().get();
        waitFor(() -> shadowOf(a).getLastRequestedPermission() != null);
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // Drops the permission screen intent so the later null check only sees what the allow
        // dialog started.
        shadowOf(a).getNextStartedActivity();
        press(dialogWith(context.getString(R.string.allow_permission)), DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tVTryAgain).getVisibility());
    }

    @Test
    public void aStorageRootThatCannotBeWrittenShowsTheErrorAndRetry() throws Exception {
        // The temporary file is a regular file, so a path beneath it can never be created as a
        // directory, and the starter cannot write its device id there.
        ShadowEnvironment.setExternalStorageDirectory(File.createTempFile("storage", null).toPath().resolve("root"));
        Activity a = launch();
        dialogWith(context.getString(R.string.no_external_storage));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tVTryAgain).getVisibility());
    }

    @Test
    public void crashReporterRecordsAnUncaughtException() throws Exception {
        // The thread's exception goes to the process's default uncaught-exception handler. After
        // the join, the report it wrote in the files directory must name the thread and the
        // message.
        Thread t = new Thread(() -> { throw new IllegalStateException("boom on purpose"); }, "worker");
        t.start();
        t.join();
        File reports = new File(context.getFilesDir(), "crash-reports.txt");
        String text = new String(Files.readAllBytes(reports.toPath()));
        assertTrue(text.contains("thread: worker"));
        assertTrue(text.contains("boom on purpose"));
    }
}
