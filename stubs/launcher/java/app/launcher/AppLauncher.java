package app.launcher;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start for people: runs {@link LauncherSession} (the app in a Robolectric host, with the backend stand-in) from a
 * plain main(). Usage: mvn -q test-compile exec:exec@launch [-Dlauncher.commands=FILE] (see LauncherSession).
 */
public final class AppLauncher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(LauncherSession.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
