/*
 * Robolectric tests of shared helpers: UtLog sending a log line, UtIOFileTxt's operations on the
 * buffer file, ConfUti's getHtml and postCall HTTP calls, and RijndaelCrypt.decrypt on input it
 * cannot decrypt.
 */
package com.example.myapplication;

import static com.example.myapplication.Device.*;
import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void logLineArrivesWholeWithTheSettings() throws Exception {
        setServer(server());
        app().getSharedPreferences("prefConfig", Context.MODE_PRIVATE).edit()
                .putString("ver", "4").putString("idAzienda", "8").putString("idFiliale", "9").commit();
        new UtLog().Invia(app(), "Errore: messaggio con spazi, a=1&b=2", "REF012");
        settle();

        // Spaces, a comma, & and = arrive unchanged, so the message must be encoded in the query
        // string. The empty buffer shows that the send succeeded.
        assertEquals(1, recorded("LOG v=4 ia=8 if=9 ref=REF012 mex=Errore: messaggio con spazi, a=1&b=2").size());
        assertEquals("", buffer());
    }

    @Test
    public void textFilesAreWrittenAppendedReadCountedAndDeleted() {
        assertEquals("", UtIOFileTxt.LeggiFile("BufferInvio.txt", app()));
        assertEquals(0, UtIOFileTxt.ControlloBuffer(app()));

        UtIOFileTxt.ScriviFile("BufferInvio.txt", "/uno\n", app());
        UtIOFileTxt.AppendFile("BufferInvio.txt", "/due", app());
        // Reading puts a newline before each line, so "/uno" and "/due" come back as
        // "\n/uno\n/due", counted as 2.
        assertEquals("\n/uno\n/due", UtIOFileTxt.LeggiFile("BufferInvio.txt", app()));
        assertEquals(2, UtIOFileTxt.ControlloBuffer(app()));

        UtIOFileTxt.CancellaFile("BufferInvio.txt", app());
        assertTrue(ShadowToast.showedToast("cancellato"));
        assertEquals("", UtIOFileTxt.LeggiFile("BufferInvio.txt", app()));
    }

    @Test
    public void getHtmlAndPostCallReturnTheAnswerOrTheFailure() throws Exception {
        String test = server() + "/tm100_test.aspx";
        assertEquals("Test ricevuto dal server: abc", ConfUti.getHtml(test + "?q=abc"));
        // postCall appends "S" to the server's answer, and the answer echoes "xyz".
        assertEquals("Test ricevuto dal server: xyzS", new ConfUti().postCall(test, "xyz"));

        // On failure, getHtml returns the exception text, while postCall returns "erroreS".
        assertTrue(ConfUti.getHtml(deadServer() + "/tm100_test.aspx").startsWith("java.net.ConnectException"));
        assertEquals("erroreS", new ConfUti().postCall(server() + "/nessuna.aspx", "xyz"));
    }

    @Test
    public void decryptGivesNullForWhatItCannotDecrypt() {
        RijndaelCrypt crypt = new RijndaelCrypt("ThisIsUrPassword");
        assertNull(crypt.decrypt("non è base64!", app()));
        // Four Base64 characters give 3 bytes, fewer than the 16 the IV needs, so decrypt fails.
        assertNull(crypt.decrypt("QUJD", app()));
        // This gives 26 bytes: after the 16-byte IV, the 10 remaining bytes are not a whole AES
        // block, so doFinal fails.
        assertNull(crypt.decrypt("QUJDREVGR0hJSktMTU5PUFFSU1RVVldYWVo=", app()));
    }
}
