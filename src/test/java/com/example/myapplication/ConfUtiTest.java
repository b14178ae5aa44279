/*
 * Robolectric tests of the ConfUti configuration screen. Each test builds the screen with or
 * without the NFC feature, fills its fields or presses its buttons, then checks its diagnostic and
 * buffer text, the saved "prefConfig" preferences, toasts, downloads and started activities. The
 * Device helpers set the Server preference, launch the attendance server process and, through
 * settle, wait until the app's background requests and main-thread work are done. Assertions on
 * toasts or recorded server lines therefore come after a settle, or use recorded, which polls for
 * up to five seconds.
 */
package com.example.myapplication;

import static com.example.myapplication.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.design.widget.CollapsingToolbarLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfUtiTest {

    /**
     * The NFC feature is set on the shadow package manager before the screen is built, because its
     * text depends on it. setup() drives the activity through create, start and resume, so the
     * fields and info text are already filled when it is returned.
     */
    private static ConfUti open(boolean nfc) throws Exception {
        shadowOf(app().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, nfc);
        return Robolectric.buildActivity(ConfUti.class).setup().get();
    }

    /**
     * Also reads EditText fields, since EditText extends TextView.
     */
    private static String text(ConfUti conf, int id) {
        return ((TextView) conf.findViewById(id)).getText().toString();
    }

    /** Whether the buffer button shows, once its show or hide animation has run. */
    private static boolean bufferButtonShown(ConfUti conf) {
        // Advances the paused main looper by one second and runs every task posted within that
        // time, which has to cover the button's animation.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return conf.findViewById(R.id.fBtBuffer).getVisibility() == View.VISIBLE;
    }

    /**
     * settle waits for any requests the click started, and for their results to reach the views,
     * before the caller asserts.
     */
    private static void click(ConfUti conf, int id) throws Exception {
        conf.findViewById(id).performClick();
        settle();
    }

    @Test
    public void diagnosticsShowDeviceAndBuffer() throws Exception {
        // The buffer lines and the storage state are prepared before the screen opens, because it
        // reads both while it is being built.
        UtIOFileTxt.AppendFile("BufferInvio.txt", "/tm100_log.aspx?ref=REF009&mex=uno", app());
        UtIOFileTxt.AppendFile("BufferInvio.txt", "/tm100_log.aspx?ref=REF009&mex=due", app());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConfUti conf = open(true);
        String info = text(conf, R.id.txTestoInfo);

        // Only the fixed leading lines are matched exactly. The free-space figure ending in "Mb"
        // varies, so the external files path after it is checked with contains.
        assertTrue(info, info.startsWith("Tecnologia NFC supportata\nConn. internet: OK\nConn. WiFi: KO\nVersione App: 1\nStorage esterno: Accessibile\n- Path: "));
        assertTrue(info, info.contains("Mb\n- Path File Ext Storage: " + conf.getExternalFilesDir(null).getAbsolutePath()));
        // Two appended lines give the count "2 invii", then a blank line, then each buffered path
        // in order.
        assertEquals("File di buffer: 2 invii da effettuare\n\n/tm100_log.aspx?ref=REF009&mex=uno\n/tm100_log.aspx?ref=REF009&mex=due",
                text(conf, R.id.txBuffer));
        assertTrue(bufferButtonShown(conf));

        // Emptying the file and removing storage before pressing btTest shows that the button
        // recomputes both texts rather than keeping the ones from creation.
        UtIOFileTxt.ScriviFile("BufferInvio.txt", "", app());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(conf, R.id.btTest);
        assertTrue(text(conf, R.id.txTestoInfo).endsWith("\nStorage esterno: Non accessibile"));
        assertEquals("File di buffer: Vuoto", text(conf, R.id.txBuffer));
        assertFalse(bufferButtonShown(conf));
    }

    @Test
    public void settingsAreShownAndSaveNeedsAConnection() throws Exception {
        app().getSharedPreferences("prefConfig", Context.MODE_PRIVATE).edit().putString("Server", "http://127.0.0.1:9")
                .putString("idAzienda", "5").putString("idFiliale", "6").putString("ver", "7").commit();
        ConfUti conf = open(true);

        assertEquals("http://127.0.0.1:9", text(conf, R.id.eTxtSrvWeb));
        assertEquals("5", text(conf, R.id.eTxtAzienda));
        assertEquals("6", text(conf, R.id.eTxtFiliale));
        assertEquals("7", text(conf, R.id.eTxtProtocollo));
        assertTrue(conf.findViewById(R.id.btSalvaRec).isEnabled());
        assertEquals("Configurazione", ((CollapsingToolbarLayout) conf.findViewById(R.id.toolbar_layout)).getTitle().toString());

        // With no active network, a newly built screen disables the save button. A new screen is
        // needed because the first one was built while the network was present.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(open(true).findViewById(R.id.btSalvaRec).isEnabled());
    }

    @Test
    public void savedSettingsReachTheTerminalsNextRequests() throws Exception {
        // The terminal is launched while Server points at a dead address. The Ingresso record at
        // the end shows that it picks up the settings saved later through this screen.
        setServer(deadServer());
        ActivityController<FullscreenActivity> terminal = terminal(true);
        ConfUti conf = open(true);
        ((EditText) conf.findViewById(R.id.eTxtSrvWeb)).setText(server());
        ((EditText) conf.findViewById(R.id.eTxtAzienda)).setText("12");
        ((EditText) conf.findViewById(R.id.eTxtFiliale)).setText("3");
        ((EditText) conf.findViewById(R.id.eTxtProtocollo)).setText("2");
        click(conf, R.id.btSalvaRec);
        SharedPreferences settings = app().getSharedPreferences("prefConfig", Context.MODE_PRIVATE);
        assertEquals(server(), settings.getString("Server", ""));
        assertEquals("12", settings.getString("idAzienda", ""));
        click(conf, R.id.btTestSerInvio);
        // The reply is cut to 20 characters: "Test ricevuto dal server: ..." becomes "Test
        // ricevuto dal se".
        assertTrue(ShadowToast.showedToast("Risp.Rest.: Test ricevuto dal se"));

        click(conf, R.id.btChiudiApp);
        badge(terminal, "0A0B0C07");
        terminal.get().findViewById(R.id.Ingresso).performClick();
        settle();
        assertEquals(1, recorded("uid=0A0B0C07 o=I").size());
        // The record ends with ia=12 if=3 v=2, the company, branch and protocol values typed
        // above.
        assertTrue(recorded("uid=0A0B0C07 o=I").get(0).endsWith(" ia=12 if=3 v=2"));
    }

    @Test
    public void bufferButtonResendsEachLine() throws Exception {
        // Against a dead server, each Invia ends up in BufferInvio.txt once settle has let it
        // fail. The Server is switched to the live one before the screen is opened.
        setServer(deadServer());
        new UtLog().Invia(app(), "da reinviare uno", "REF011");
        new UtLog().Invia(app(), "da reinviare due", "REF011");
        settle();
        setServer(server());
        ConfUti conf = open(true);
        assertTrue(text(conf, R.id.txBuffer).startsWith("File di buffer: 2 invii"));
        click(conf, R.id.fBtBuffer);

        // Each count of 1 shows that the button sent each buffered line exactly once.
        assertEquals(1, recorded("ref=REF011 mex=da reinviare uno").size());
        assertEquals(1, recorded("ref=REF011 mex=da reinviare due").size());
        assertEquals("", buffer());
        assertEquals("File di buffer: Vuoto", text(conf, R.id.txBuffer));
        assertFalse(bufferButtonShown(conf));
    }

    @Test
    public void testSendShowsTheReplyOrTheErrorCut() throws Exception {
        setServer(server());
        ConfUti conf = open(true);
        // There is no settle here, so the two "Dati inviati" toasts must appear during the click
        // itself, before any reply has come back.
        conf.findViewById(R.id.btTestSerInvio).performClick();
        assertTrue(ShadowToast.showedToast("Test invio: Dati inviati"));
        assertTrue(ShadowToast.showedToast("Test Log: Dati inviati"));
        settle();
        assertTrue(ShadowToast.showedToast("Risp.Rest.: Test ricevuto dal se"));
        assertTrue(ShadowToast.showedToast("Risp.Err.: "));
        assertFalse(recorded("TEST q=test").isEmpty());
        assertFalse(recorded("ref=REF000 mex=Log di test").isEmpty());

        setServer(deadServer());
        // With nothing listening, the reply toast is empty and the error is cut to 20 characters:
        // "java.net.ConnectExce".
        click(open(true), R.id.btTestSerInvio);
        assertTrue(ShadowToast.showedToast("Risp.Rest.: "));
        assertTrue(ShadowToast.showedToast("Risp.Err.: java.net.ConnectExce"));
    }

    @Test
    public void updateQueuesTheApkDownload() throws Exception {
        ConfUti conf = open(true);
        // A stale App.apk is created first, so the test can check that the update button deletes
        // it before queueing the new download.
        File old = new File(conf.getExternalFilesDir(null), "App.apk");
        assertTrue(old.createNewFile());
        click(conf, R.id.btTestX);

        assertFalse(old.exists());
        assertTrue(ShadowToast.showedToast(conf.getExternalFilesDir(null).getAbsolutePath() + "/"));
        ShadowDownloadManager downloads = shadowOf((DownloadManager) conf.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        // The single queued request must save to the same path, given as a file URI.
        assertEquals("file://" + old.getAbsolutePath(), shadowOf(downloads.getRequest(0)).getDestination().toString());
    }

    @Test
    public void closeButtonsFinishTheScreenOrRestartTheTerminalToExit() throws Exception {
        ConfUti conf = open(true);
        click(conf, R.id.btChiudiApp);
        assertTrue(conf.isFinishing());

        // assertEquals on the flags requires exactly NEW_TASK and CLEAR_TASK and no others.
        // FullscreenActivityTest shows that EXIT_FLAG makes the terminal exit the process.
        click(conf, R.id.btChiudiProcesso);
        Intent exit = shadowOf(conf).getNextStartedActivity();
        assertEquals(FullscreenActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("EXIT_FLAG", false));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, exit.getFlags());
    }
}
