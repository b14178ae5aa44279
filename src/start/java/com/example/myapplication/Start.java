/*
 * The start: runs the app on Robolectric, which plays the Android device here, and does the
 * device's part. Not a test. Run it as the README says:
 *   mvn -q test-compile exec:exec@start -Dstart="SERVER STEP..."
 * SERVER is what the configuration screen would save as the Server setting. Each STEP is a hex UID
 * (a badge held to the reader), a view's id name (a press on it) or name=text (typed into a field).
 */
package com.example.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("start.args", String.join("\n", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private Application app;
    private int toastsSeen;
    private String lastScreen;

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("start.args").split("\n");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        app.getSharedPreferences("prefConfig", Context.MODE_PRIVATE).edit().putString("Server", args[0]).commit();
        System.out.println("> avvio");
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        show();
        for (int i = 1; i < args.length; i++) {
            System.out.println("> " + args[i]);
            step(args[i]);
            show();
        }
    }

    private void step(String step) {
        Activity top = screens.peek().get();
        int eq = step.indexOf('=');
        if (step.matches("([0-9A-Fa-f]{2})+") && top instanceof FullscreenActivity) {
            screens.peek().newIntent(badge(step));
            return;
        }
        View view = view(top, eq < 0 ? step : step.substring(0, eq));
        if (view == null) {
            System.out.println("  (nessuna vista " + step + " in " + top.getClass().getSimpleName() + ")");
        } else if (eq > 0) {
            ((EditText) view).setText(step.substring(eq + 1));
        } else if (view.isEnabled() && view.isShown()) {
            view.performClick();
        } else {
            System.out.println("  (" + step + " non si può premere ora)");
        }
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("  [apre " + type.getSimpleName() + "]");
        if (!screens.isEmpty()) screens.peek().pause();
        screens.push(Robolectric.buildActivity(type, intent).setup());
    }

    /** The intent of the NFC reader when a badge with the given hex UID is held to it. */
    static Intent badge(String uid) {
        byte[] id = new byte[uid.length() / 2];
        for (int i = 0; i < id.length; i++) id[i] = (byte) Integer.parseInt(uid.substring(2 * i, 2 * i + 2), 16);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id);
    }

    /** Runs what waits on the main thread; true once no request of the app is under way or queued. */
    static boolean idle() {
        ShadowLooper.idleMainLooper();
        // the app runs its requests on AsyncTask's serial executor, whose mActive is null when none is left
        return ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") == null
                && ShadowLooper.shadowMainLooper().isIdle();
    }

    /** Lets the app's requests finish, opens what it started, closes what finished, prints the screen. */
    private void show() throws Exception {
        for (boolean quiet = false; !quiet; Thread.sleep(10)) {
            quiet = idle();
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; quiet = false) open(started);
            for (; screens.size() > 1 && screens.peek().get().isFinishing(); quiet = false) {
                System.out.println("  [chiude " + screens.pop().pause().stop().destroy().get().getClass().getSimpleName() + "]");
                screens.peek().resume();
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
        }
        Activity top = screens.peek().get();
        String screen;
        if (top instanceof FullscreenActivity) {
            boolean buttons = view(top, "Bottoni").getVisibility() == View.VISIBLE;
            screen = "  terminale: " + (buttons ? "Ingresso/Uscita | " + text(top, "tIngresso") : "avvicinare il badge");
        } else {
            screen = "  configurazione:\n    " + text(top, "txTestoInfo").replace("\n", "\n    ")
                    + "\n    " + text(top, "txBuffer").replace("\n", "\n    ");
        }
        System.out.println(screen.equals(lastScreen) ? "  (schermata invariata)" : screen);
        lastScreen = screen;
    }

    private View view(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return id == 0 ? null : activity.findViewById(id);
    }

    private String text(Activity activity, String idName) {
        return ((TextView) view(activity, idName)).getText().toString();
    }
}
