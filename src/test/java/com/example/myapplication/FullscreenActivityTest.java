/*
 * Robolectric tests of the badge terminal, FullscreenActivity. Each test launches it through
 * Device.terminal with or without NFC, delivers badge intents by newIntent and presses Ingresso or
 * Uscita. It then checks which panel shows, the toasts, the lines the attendance server records
 * and, when nothing answers, what is left in BufferInvio.txt. settle waits for the app's AsyncTask
 * requests to finish before the checks. The timer test finds the terminal's resend task by
 * reflection on java.util.Timer's private thread, queue and task fields.
 */
package com.example.myapplication;

import static com.example.myapplication.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {

    /**
     * Only VISIBLE counts: INVISIBLE and GONE both give false.
     */
    private static boolean shown(FullscreenActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startShowsBadgePanelAndLogsTheStart() throws Exception {
        setServer(server());
        // idAzienda is set before launch because the start log line carries it. idFiliale is left
        // unset, and the expected line shows if=0 for it.
        app().getSharedPreferences("prefConfig", Context.MODE_PRIVATE).edit().putString("idAzienda", "71").commit();
        FullscreenActivity a = terminal(true).get();

        // Before any badge, the badge panel shows, the button panel is hidden, both buttons are
        // disabled and the window is fullscreen.
        assertTrue(shown(a, R.id.Posizione));
        assertFalse(shown(a, R.id.Bottoni));
        assertFalse(a.findViewById(R.id.Ingresso).isEnabled());
        assertFalse(a.findViewById(R.id.Uscita).isEnabled());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(1, recorded("ia=71 if=0 ref=REF004 mex=Avviato applicativo").size());
    }

    @Test
    public void withoutNfcBothScreensOnlyTellSo() throws Exception {
        // A dead server keeps this test from depending on the live one.
        setServer(deadServer());
        FullscreenActivity a = terminal(false).get();

        assertEquals("Tecnologia NFC non supportata", ShadowToast.getTextOfLatestToast());
        assertFalse(a.findViewById(R.id.Ingresso).hasOnClickListeners());
        // The NFC feature is still off from terminal(false), so the configuration screen's info
        // text is only that one sentence, with no diagnostics.
        ConfUti conf = Robolectric.buildActivity(ConfUti.class).setup().get();
        assertEquals("Tecnologia NFC non supportata", ((TextView) conf.findViewById(R.id.txTestoInfo)).getText().toString());
    }

    @Test
    public void badgeShowsTheButtons() throws Exception {
        setServer(deadServer());
        ActivityController<FullscreenActivity> terminal = terminal(true);
        // A lowercase UID is accepted, since Start.badge parses each pair of hex digits in base
        // 16.
        badge(terminal, "04a1b2c3");
        FullscreenActivity a = terminal.get();

        assertTrue(shown(a, R.id.Bottoni));
        assertFalse(shown(a, R.id.Posizione));
        assertTrue(a.findViewById(R.id.Ingresso).isEnabled());
        assertTrue(a.findViewById(R.id.Uscita).isEnabled());
        assertEquals("Selezionare ingresso o uscita", ((TextView) a.findViewById(R.id.tIngresso)).getText().toString());
    }

    @Test
    public void masterChipOpensTheConfiguration() throws Exception {
        setServer(server());
        ActivityController<FullscreenActivity> terminal = terminal(true);
        // The test treats this UID as the master chip. Instead of showing the buttons, the
        // terminal toasts, logs REF002 and starts ConfUti.
        badge(terminal, "25838FC9");
        settle();

        assertTrue(ShadowToast.showedToast("Rilevato CHIP master"));
        assertFalse(shown(terminal.get(), R.id.Bottoni));
        assertEquals(ConfUti.class.getName(), shadowOf(terminal.get()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(recorded("ref=REF002 mex=Rilevato CHIP master").isEmpty());
    }

    /** Starts the terminal, reads a badge and presses a button. */
    private static ActivityController<FullscreenActivity> clock(int button, String uid) throws Exception {
        ActivityController<FullscreenActivity> terminal = terminal(true);
        badge(terminal, uid);
        terminal.get().findViewById(button).performClick();
        settle();
        // Every caller also checks that the terminal returns to the badge panel after a press.
        assertFalse(shown(terminal.get(), R.id.Bottoni));
        return terminal;
    }

    /** The stand-in recorded the badge once, with the given direction and about now as its time. */
    private static void assertRecordedNow(String uid, String o) throws Exception {
        // A size of 1 means exactly one recorded line mentions the UID, so a resend or a duplicate
        // would fail the test.
        List<String> lines = recorded("uid=" + uid);
        assertEquals(1, lines.size());
        String line = lines.get(0);
        assertTrue(line, line.startsWith("TIMBRATURA uid=") && line.contains(" o=" + o + " "));
        // Takes the 14 digits after " time=". If the pattern does not match, replaceAll returns
        // the whole line and parse throws, failing the test.
        String time = line.replaceAll(".* time=(\\d{14}) .*", "$1");
        // SimpleDateFormat parses in the default time zone, so the sent time is read as local
        // time.
        long sent = new SimpleDateFormat("yyyyMMddHHmmss").parse(time).getTime();
        // A minute's margin covers the seconds lost in the format and the request's delay.
        assertTrue(time, Math.abs(System.currentTimeMillis() - sent) < 60_000);
    }

    @Test
    public void clockInIsRecordedAndConfirmed() throws Exception {
        setServer(server());
        clock(R.id.Ingresso, "0A0B0C01");

        assertRecordedNow("0A0B0C01", "I");
        assertTrue(ShadowToast.showedToast("Dati inviati con successo"));
        // A confirmed send leaves no tm100 path in the buffer.
        assertFalse(buffer().contains("tm100"));
    }

    @Test
    public void clockOutIsRecordedAndConfirmed() throws Exception {
        setServer(server());
        clock(R.id.Uscita, "0A0B0C02");

        assertRecordedNow("0A0B0C02", "U");
        assertTrue(ShadowToast.showedToast("Dati inviati con successo"));
    }

    @Test
    public void replyThatIsNotTheBadgeShowsNoSuccess() throws Exception {
        setServer(server());
        // With a different RPass, the server records the request as REFUSED and the terminal must
        // not show the success toast.
        app().getSharedPreferences("prefConfig", Context.MODE_PRIVATE).edit().putString("RPass", "altra password").commit();
        clock(R.id.Ingresso, "0A0B0C03");

        assertFalse(recorded("REFUSED").isEmpty());
        assertFalse(ShadowToast.showedToast("Dati inviati con successo"));
    }

    @Test
    public void unreachableServerBuffersRequestsAndErrors() throws Exception {
        setServer(deadServer());
        clock(R.id.Ingresso, "0A0B0C04");
        clock(R.id.Uscita, "0A0B0C05");
        String buffer = buffer();

        // A split with limit -1 keeps trailing empty pieces, so pieces minus one counts
        // occurrences: two buffered clockings give three pieces.
        assertEquals(buffer, 2, buffer.split("\n/tm100_timbratura.aspx\\?q=", -1).length - 1);
        assertTrue(buffer, buffer.contains("&o=I&d="));
        assertTrue(buffer, buffer.contains("&o=U&d="));
        // Failures are also buffered as log paths with defaults v=0 ia=0 if=0. The message is
        // URL-encoded: %3A for a colon, %20 for a space.
        assertTrue(buffer, buffer.contains("\n/tm100_log.aspx?v=0&ia=0&if=0&ref=REF001&mex=Errore%3A%20java.net.ConnectException"));
        assertTrue(buffer, buffer.contains("\n/tm100_log.aspx?v=0&ia=0&if=0&ref=REF005&mex=Errore%20in%20ricezione%20dati%3A%20java.net.ConnectException"));
        // Buffered entries are paths without a host. The timer test shows them resent to whatever
        // Server is set at that time.
        assertFalse(buffer.contains("http"));
    }

    /**
     * Reads a private field declared on the given class by reflection, which requires reflective
     * access to the JDK's internal classes.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void timerResendsTheBufferTwoMinutesAfterResume() throws Exception {
        setServer(deadServer());
        // idAzienda 76 is stored when the failure is buffered, so the resent log line must carry
        // ia=76.
        app().getSharedPreferences("prefConfig", Context.MODE_PRIVATE).edit().putString("idAzienda", "76").commit();
        ActivityController<FullscreenActivity> terminal = clock(R.id.Ingresso, "0A0B0C06");
        assertTrue(buffer().contains("ref=REF001"));
        setServer(server());
        // Pausing and resuming the terminal schedules the resend timer that the loop below looks
        // for.
        terminal.pause().resume();

        TimerTask task = null;
        int tasks = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.getClass().getName().equals("java.util.TimerThread")) continue;
            Object queue = field(thread, thread.getClass(), "queue");
            for (TimerTask t : (TimerTask[]) field(queue, queue.getClass(), "queue")) {
                // this$0 is the inner task's reference to its enclosing activity. It picks out
                // this terminal's tasks among any other Timer threads in the JVM.
                if (t != null && field(t, t.getClass(), "this$0") == terminal.get()) { task = t; tasks++; }
            }
        }
        // A single task shows that the pause and resume left exactly one scheduled.
        assertEquals(1, tasks);
        long next = (long) field(task, TimerTask.class, "nextExecutionTime") - System.currentTimeMillis();
        // The first run falls between 100 and 120 seconds from now, about two minutes after
        // resume.
        assertTrue(next > 100_000 && next <= 120_000);
        // java.util.Timer stores a fixed-delay period as a negative number, so -240_000 is a
        // four-minute delay between runs.
        assertEquals(-240_000L, field(task, TimerTask.class, "period"));
        // The task is run directly instead of waiting two minutes. settle then lets its requests
        // finish.
        task.run();
        settle();

        assertEquals(1, recorded("uid=0A0B0C06 o=I").size());
        assertEquals(1, recorded("ia=76 if=0 ref=REF001 mex=Errore: java.net.ConnectException").size());
        assertFalse(recorded("ref=REF003 mex=Avviato invio cache").isEmpty());
        assertFalse(buffer().contains("tm100"));
    }

    @Test
    public void exitFlagEndsTheProcessAndBackDoesNothing() throws Exception {
        setServer(deadServer());
        FullscreenActivity a = terminal(true).get();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());

        SecurityManager before = System.getSecurityManager();
        // This manager allows every permission but exit, so the System.exit the terminal makes
        // when EXIT_FLAG is set turns into a SecurityException carrying its status.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        Throwable thrown = null;
        try {
            Robolectric.buildActivity(FullscreenActivity.class,
                    new Intent(app(), FullscreenActivity.class).putExtra("EXIT_FLAG", true)).create();
        } catch (Throwable t) {
            thrown = t;
        } finally {
            // The previous manager is restored even if the build does not throw.
            System.setSecurityManager(before);
        }
        while (thrown != null && !(thrown instanceof SecurityException)) thrown = thrown.getCause();
        assertEquals("exit 0", thrown.getMessage());
    }
}
