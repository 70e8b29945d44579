package app.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.velvilix.bussewaoperator.services.FCMListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import app.util.ApiUrls;
import backend.Backend;

/**
 * Not a unit test (its name does not match Surefire's patterns): the app as a person uses it. Starts the backend
 * stand-in, launches the manifest's launcher activity with real pixels and follows the app from screen to screen
 * (started activities open on top, back and finish return with their result, permission requests are allowed).
 * External storage is mounted, and Firebase's part is done here: the app gets an FCM token at the start, as on a
 * fresh install, and each push the backend stand-in sends to that token is handed to FCMListenerService.
 * A link the app opens that is not a file is printed. The dialog is the topmost one still showing.
 * Commands, one per line, from the file named by -Dlauncher.commands or stdin:
 *   shot FILE.png       render the current screen (and a dialog over it)
 *   click ID [N]        click the Nth view (from 0) with that R.id name (in the dialog first, then the screen),
 *                       or the drawer's menu item with that id
 *   type ID TEXT        set the text of a TextView/EditText
 *   row ID N            click row N (from 0) of the list (ListView, Spinner or RecyclerView) with that id
 *   button ok|cancel|neutral   press a button of the dialog on top
 *   dialogrow N         click row N of the list in the dialog on top
 *   pick FILE           answer the system picker the app opened (a file chooser) with that file
 *   wait MS             let the app run (server answers arrive) for MS milliseconds
 *   tap N               tap notification N (from 0, in the order posted): its content intent is sent
 *   tree                print the screen's views (and the dialog's) and the posted notifications
 *   back                press back
 *   quit
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherSession {

    private final Deque<Screen> screens = new ArrayDeque<>();
    private Intent pendingPick;
    private int pendingPickCode;
    private Object answeredPermission;
    private Backend backend;
    /** The token FCM gives this install; pushes to it are delivered. */
    private final String fcmToken = "fcm-launcher-" + UUID.randomUUID();
    private FCMListenerService messaging;
    private int pushesSeen;
    /** When undelivered pushes were first seen: FCM hands them over a moment after the backend sends them. */
    private long pushesWaitingSince;
    private final List<Notification> notifications = new ArrayList<>();

    private static class Screen {
        ActivityController<? extends Activity> controller;
        int requestCode;
        Intent intent;
    }

    @Test
    public void run() throws Exception {
        backend = Backend.start(Integer.getInteger("backend.port", 0));
        ApiUrls.baseUrl = backend.url();
        ApiUrls.trackerUrl = backend.url();
        ApiUrls.trackerSocketUrl = backend.wsUrl();
        System.out.println("backend stand-in at " + backend.url());
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        messaging = Robolectric.buildService(FCMListenerService.class).create().get();
        messaging.onNewToken(fcmToken);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch, -1);
        settle(500);
        System.out.println("commands: shot FILE | click ID [N] | type ID TEXT | row ID N | button ok|cancel|neutral"
                + " | dialogrow N | pick FILE | tap N | wait MS | tree | back | quit");

        String commandFile = System.getProperty("launcher.commands", "");
        BufferedReader in = commandFile.isEmpty()
                ? new BufferedReader(new InputStreamReader(System.in))
                : java.nio.file.Files.newBufferedReader(java.nio.file.Paths.get(commandFile));
        String line;
        while ((line = in.readLine()) != null) {
            String[] p = line.trim().split(" ", 3);
            try {
                switch (p[0]) {
                    case "shot": shot(p[1]); break;
                    case "click": click(p[1], p.length > 2 ? Integer.parseInt(p[2]) : 0); break;
                    case "type": ((TextView) find(p[1])).setText(p.length > 2 ? p[2] : ""); break;
                    case "row": clickRow(find(p[1]), Integer.parseInt(p[2])); break;
                    case "button": dialogButton(p[1]); break;
                    case "dialogrow": clickRow(findList(dialogView()), Integer.parseInt(p[1])); break;
                    case "pick": pick(new File(p[1])); break;
                    case "tap": notifications.get(Integer.parseInt(p[1])).contentIntent.send(); break;
                    case "wait": settle(Integer.parseInt(p[1])); break;
                    case "tree":
                        tree(current().getWindow().getDecorView(), "");
                        if (dialogView() != null) { System.out.println("dialog:"); tree(dialogView(), "  "); }
                        for (int i = 0; i < notifications.size(); i++) System.out.println("notification " + i + ": " + title(notifications.get(i)));
                        break;
                    case "back": current().onBackPressed(); break;
                    case "quit": backend.stop(); return;
                    case "": continue;
                    default: System.out.println("unknown command: " + p[0]); continue;
                }
                settle(300);
                System.out.println("ok (" + current().getClass().getSimpleName() + ")");
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        backend.stop();
    }

    private Activity current() {
        return screens.peek().controller.get();
    }

    private void open(Intent intent, int requestCode) throws ClassNotFoundException {
        Screen s = new Screen();
        s.requestCode = requestCode;
        s.intent = intent;
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screens.push(s);
        s.controller = Robolectric.buildActivity(cls, intent);
        s.controller.setup();
        System.out.println("screen: " + cls.getSimpleName());
    }

    /** Runs the main looper for a while, then follows what the app did: new screens, finished ones, permission asks. */
    private void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
            deliverPushes();
            follow();
        } while (System.currentTimeMillis() < end);
    }

    private void follow() throws Exception {
        Activity a = current();
        ShadowActivity sa = shadowOf(a);
        ShadowActivity.PermissionsRequest ask = sa.getLastRequestedPermission();
        if (ask != null && ask != answeredPermission) {
            answeredPermission = ask;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ask.requestedPermissions);
            int[] granted = new int[ask.requestedPermissions.length];
            a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, granted);
        }
        ShadowActivity.IntentForResult forResult = sa.getNextStartedActivityForResult();
        Intent appLevel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent next = forResult != null ? forResult.intent : appLevel;
        int code = forResult != null ? forResult.requestCode : -1;
        if (next != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            if (Intent.ACTION_VIEW.equals(next.getAction()) && next.getData() != null) {
                if (!Arrays.asList("file", "content").contains(next.getData().getScheme())) {
                    System.out.println("the app opened " + next.getAction() + ": " + next.getData());
                    return;
                }
                // The host's storage goes with the session, so the file is copied where it stays.
                File shown = localFile(next.getData()), copy = new File("target/launcher", shown.getName());
                copy.getParentFile().mkdirs();
                java.nio.file.Files.copy(shown.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                System.out.println("the app shows " + next.getType() + ": " + copy.getAbsolutePath());
            } else if (next.getComponent() == null) {
                pendingPick = next;
                pendingPickCode = code;
                System.out.println("the app opened a system picker (" + next.getAction() + "): answer with 'pick FILE'");
            } else {
                open(next, code);
            }
            return;
        }
        for (Screen below : screens.toArray(new Screen[0])) {
            if (below != screens.peek() && below.controller.get().isFinishing()) {
                screens.remove(below);
                below.controller.pause().stop().destroy();
            }
        }
        if (a.isFinishing() && screens.size() > 1) {
            Screen done = screens.pop();
            done.controller.pause().stop().destroy();
            Activity back = current();
            if (done.requestCode >= 0) {
                shadowOf(back).receiveResult(done.intent, sa.getResultCode(), sa.getResultIntent());
            }
            System.out.println("back to: " + back.getClass().getSimpleName());
        }
    }

    /** Hands FCMListenerService each new push the backend sent to this install's token, and notes what it posts. */
    private void deliverPushes() {
        List<JsonObject> pushes = backend.pushes();
        if (pushes.size() > pushesSeen && pushesWaitingSince == 0) pushesWaitingSince = System.currentTimeMillis();
        if (System.currentTimeMillis() - pushesWaitingSince < 1000) return;
        pushesWaitingSince = 0;
        for (; pushesSeen < pushes.size(); pushesSeen++) {
            JsonObject push = pushes.get(pushesSeen);
            if (!Arrays.asList(push.get("fcmToken").getAsString().split(",")).contains(fcmToken)) continue;
            System.out.println("push: " + push.get("title").getAsString());
            messaging.onMessageReceived(new RemoteMessage.Builder(fcmToken).addData("message", push.get("data").getAsString()).build());
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (!notifications.contains(n)) {
                notifications.add(n);
                System.out.println("notification " + (notifications.size() - 1) + ": " + title(n) + " ('tap " + (notifications.size() - 1) + "' opens it)");
            }
        }
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE, "") + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT, "");
    }

    /** The file behind a uri the app asks to view: a file uri, or the FileProvider's (its one root is external storage). */
    private static File localFile(Uri uri) {
        if ("file".equals(uri.getScheme())) return new File(uri.getPath());
        List<String> segments = uri.getPathSegments();
        return new File(Environment.getExternalStorageDirectory(), String.join("/", segments.subList(1, segments.size())));
    }

    private void pick(File file) {
        if (pendingPick == null) throw new IllegalStateException("no picker is open");
        Intent data = new Intent().setData(Uri.fromFile(file));
        if (android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(pendingPick.getAction())) {
            data.putExtra("data", android.graphics.BitmapFactory.decodeFile(file.getPath()));
        }
        shadowOf(current()).receiveResult(pendingPick, Activity.RESULT_OK, data);
        pendingPick = null;
    }

    /** The topmost dialog still showing, or null. */
    private static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    private static View dialogView() {
        Dialog d = dialog();
        return d == null ? null : d.getWindow().getDecorView();
    }

    private void dialogButton(String which) {
        Dialog d = dialog();
        if (d == null) throw new IllegalStateException("no dialog");
        int button = which.equals("ok") ? DialogInterface.BUTTON_POSITIVE : which.equals("cancel") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
        Button b = d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getButton(button)
                : ((android.app.AlertDialog) d).getButton(button);
        b.performClick();
    }

    private int id(String idName) {
        Activity a = current();
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        return id != 0 ? id : a.getResources().getIdentifier(idName, "id", "android");
    }

    /** The views with that id: the dialog's first, then the screen's, each in layout order. */
    private List<View> withId(String idName) {
        int id = id(idName);
        List<View> found = new ArrayList<>();
        if (dialogView() != null) all(dialogView(), v -> id != 0 && v.getId() == id, found);
        return all(current().getWindow().getDecorView(), v -> id != 0 && v.getId() == id, found);
    }

    private View find(String idName) {
        List<View> found = withId(idName);
        if (found.isEmpty()) throw new IllegalArgumentException("no view with id " + idName);
        return found.get(0);
    }

    /** Clicks the Nth view with the id, the dialog's first; else a drawer menu item with it, drawn or not. */
    private void click(String idName, int n) {
        List<View> found = withId(idName);
        if (n < found.size()) {
            found.get(n).performClick();
            return;
        }
        int id = id(idName);
        for (View drawer : all(current().getWindow().getDecorView(), v -> v instanceof NavigationView, new ArrayList<>())) {
            if (n == 0 && ((NavigationView) drawer).getMenu().findItem(id) != null) {
                ((NavigationView) drawer).getMenu().performIdentifierAction(id, 0);
                return;
            }
        }
        throw new IllegalArgumentException("no view with id " + idName + (n > 0 ? " (" + found.size() + " found)" : ""));
    }

    /** Adds the views under v (v too) that match, in layout order, to out. */
    private static List<View> all(View v, Predicate<View> match, List<View> out) {
        if (match.test(v)) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), match, out);
        return out;
    }

    private static View findList(View root) {
        List<View> lists = all(root, v -> v instanceof AdapterView || v instanceof RecyclerView, new ArrayList<>());
        return lists.isEmpty() ? null : lists.get(0);
    }

    private static void clickRow(View list, int row) {
        if (list instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) list;
            rv.scrollToPosition(row);
            int w = View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY);
            int h = View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST);
            rv.measure(w, h);
            rv.layout(0, 0, rv.getMeasuredWidth(), rv.getMeasuredHeight());
            rv.findViewHolderForAdapterPosition(row).itemView.performClick();
        } else if (list instanceof android.widget.Spinner) {
            ((android.widget.Spinner) list).setSelection(row);
        } else {
            AdapterView<?> av = (AdapterView<?>) list;
            av.performItemClick(av.getAdapter().getView(row, null, av), row, av.getAdapter().getItemId(row));
        }
    }

    private void shot(String file) throws Exception {
        View root = current().getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        root.draw(canvas);
        View d = dialogView();
        if (d != null) {
            canvas.drawARGB(96, 0, 0, 0);
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        try (OutputStream os = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("wrote " + file + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
    }

    private static void tree(View v, String indent) {
        String id = "";
        if (v.getId() != View.NO_ID) {
            try { id = " #" + v.getResources().getResourceEntryName(v.getId()); } catch (RuntimeException ignored) { }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text
                + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) tree(g.getChildAt(i), indent + "  ");
        }
    }
}
