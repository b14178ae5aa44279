/*
 * Configuration and diagnostics screen for the app. onCreate loads the saved server address,
 * company and branch ids, protocol version and endpoint paths from the "prefConfig" preferences
 * into fields, shows them in edit boxes, and runs btTest_click to list NFC, network, app version,
 * external storage and send-buffer status. The button handlers save edited settings, resend each
 * buffered request line through UtWeb.MyTaskGet, send a test request and a test log, or close the
 * screen or the whole task. The fields are shared state: handlers read the URLs built in onCreate,
 * and btSalvaRec_click rewrites some of them. The remaining helpers perform blocking HTTP GET or
 * POST calls and return the reply text, or error text in its place.
 */
package com.example.myapplication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ConfUti extends AppCompatActivity {

    /**
     * These are defaults until onCreate runs. After that, the three endpoint fields hold full URLs
     * built as Server + "/" + stored path, not the bare paths shown here.
     */
    String Server="https://www.server.example"; /*Server risposte Web*/
    String ServWebPresenza="/tm100_timbratura.aspx";
    String ServWebLog="/tm100_log.aspx";
    String ServWebTest="/tm100_test.aspx";
    /**
     * onCreate overwrites all three from preferences ("RPass", "idAzienda", "idFiliale"). Only the
     * two ids are shown and saved by this screen.
     */
    String RijndaelPassword="ThisIsUrPassword"; String idAzienda="0";String idFiliale="0";
    String Versione="0";
    /**
     * Filled by GetDataFromTag as uppercase hex, two digits per id byte, so bytes {0x0A, 0xFF}
     * become "0AFF".
     */
    String nfcTagSerialNum="";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confuti);

        //Recupero config
        SharedPreferences settings = getSharedPreferences("prefConfig", Context.MODE_PRIVATE);
        Server =  settings.getString("Server", "https://www.server.example");
        ServWebPresenza = Server+"/"+settings.getString("UrlPres", "tm100_timbratura.aspx");
        ServWebLog = Server+"/"+ settings.getString("UrlLog", "tm100_log.aspx");
        ServWebTest = Server+"/"+ settings.getString("UrlTest", "tm100_test.aspx");
        RijndaelPassword = settings.getString("RPass", "ThisIsUrPassword");
        idAzienda = settings.getString("idAzienda", "0");
        idFiliale = settings.getString("idFiliale", "0");
        Versione = settings.getString("ver", "0");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        CollapsingToolbarLayout toolBarLayout = findViewById(R.id.toolbar_layout);
        toolBarLayout.setTitle(getTitle());

        // The diagnostics run before the edit boxes are filled. btTest_click never reads its view
        // argument, so passing null works.
        btTest_click(null);
        EditText eTxtSrvWeb = findViewById(R.id.eTxtSrvWeb);
        eTxtSrvWeb.setText(Server);
        EditText eTxtAzienda = findViewById(R.id.eTxtAzienda);
        eTxtAzienda.setText(idAzienda);
        EditText eTxtFiliale = findViewById(R.id.eTxtFiliale);
        eTxtFiliale.setText(idFiliale);
        EditText eTxtProtocollo = findViewById(R.id.eTxtProtocollo);
        eTxtProtocollo.setText(Versione);

        Button btSalvaRec = findViewById(R.id.btSalvaRec);
        UtWeb utweb = new UtWeb();
        // The save button's state is taken once, from connectivity at creation time. Nothing shown
        // here re-evaluates it later.
        btSalvaRec.setEnabled(utweb.isConnected(getApplicationContext()));
    }

    /**
     * Rebuilds the info text on every call. Without an NFC adapter, only the "not supported" line
     * is shown, and the buffer text and floating button are left as they were.
     */
    public void btTest_click(View view) {
        TextView txTestoInfo = findViewById(R.id.txTestoInfo);
        NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mAdapter == null) {
            txTestoInfo.setText("Tecnologia NFC non supportata");
        } else {
            txTestoInfo.setText("Tecnologia NFC supportata");
            UtWeb utweb = new UtWeb();
            if (utweb.isConnected(getApplicationContext())) {
                txTestoInfo.append("\nConn. internet: OK");
            }
            else txTestoInfo.append("\nConn. internet: KO");

            if (utweb.isWiFi(getApplicationContext())) txTestoInfo.append("\nConn. WiFi: OK");
            else txTestoInfo.append("\nConn. WiFi: KO");

            // Any failure reading package info is swallowed, so the version line is simply
            // omitted.
            try{PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                int curVersionCode = packageInfo.versionCode; txTestoInfo.append("\nVersione App: " + curVersionCode);
            }catch (Exception ex){}

            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                txTestoInfo.append("\nStorage esterno: Accessibile");
                File storage = Environment.getExternalStorageDirectory();
                String path = storage.getAbsolutePath(); txTestoInfo.append("\n- Path: " + path);
                // Integer division truncates to whole mebibytes. For example, 1,610,612,736 free
                // bytes shows 1536.
                Long spazio = storage.getFreeSpace() / 1024 / 1024; txTestoInfo.append("\n- Spazio libero: " + spazio.toString() + "Mb");
                txTestoInfo.append("\n- Path File Ext Storage: " + getExternalFilesDir(null).getAbsolutePath());
                txTestoInfo.append("\n- Path Cache Ext Storage: " + getExternalCacheDir().getAbsolutePath());
            }
            else txTestoInfo.append("\nStorage esterno: Non accessibile");

            // A count of -1 means the buffer could not be read: only a toast is shown, and the
            // buffer text and button keep their previous state. A count above 0 shows the file and
            // the resend button, and 0 hides it.
            int count = UtIOFileTxt.ControlloBuffer(getApplicationContext());
            TextView txBuffer = findViewById(R.id.txBuffer);
            if (count==-1) Toast.makeText(getApplicationContext(), "Errore in lettura buffer", Toast.LENGTH_LONG).show();
            if (count > 0) {
                String ContFile = UtIOFileTxt.LeggiFile("BufferInvio.txt", getApplicationContext());
                txBuffer.setText("File di buffer: " + count + " invii da effettuare\n" + ContFile);
                FloatingActionButton fBtBuffer = findViewById(R.id.fBtBuffer);
                fBtBuffer.show();
            }
            else if (count ==0){
                txBuffer.setText("File di buffer: Vuoto");
                FloatingActionButton fBtBuffer = findViewById(R.id.fBtBuffer);
                fBtBuffer.hide();
            }
        }
    }

    public void btChiudiApp_click(View view) {
        // Closes only this activity, leaving the rest of the task in place.
        ConfUti.this.finish();
    }

    public void btChiudiProcesso_click(View view) {
        exit();

    }
    public void exit() 	{
        // NEW_TASK together with CLEAR_TASK removes every activity of the task and starts
        // FullscreenActivity alone, carrying the extra "EXIT_FLAG" set to true.
        startActivity(new Intent(this,FullscreenActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).putExtra("EXIT_FLAG",	true));
    }


    /**
     * Copies the four edit boxes into the fields and preferences. The "RPass" key and the endpoint
     * path keys are not written, so they keep their stored values.
     */
    public void btSalvaRec_click(View view) {
        //Salvataggio indirizzo web.
        EditText eTxtSrvWeb = findViewById(R.id.eTxtSrvWeb);
        Server = eTxtSrvWeb.getText().toString();

        EditText eTxtAzienda = findViewById(R.id.eTxtAzienda);
        idAzienda = eTxtAzienda.getText().toString();

        EditText eTxtFiliale = findViewById(R.id.eTxtFiliale);
        idFiliale = eTxtFiliale.getText().toString();

        EditText eTxtProtocollo = findViewById(R.id.eTxtProtocollo);
        Versione = eTxtProtocollo.getText().toString();

        SharedPreferences settings = getSharedPreferences("prefConfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Server", Server); //salvo l'indirizzo del server web
        editor.putString("idAzienda", idAzienda);
        editor.putString("idFiliale", idFiliale);
        editor.putString("ver", Versione);
        // commit writes synchronously, so the stored "UrlTest" read just below comes from the
        // already updated preferences.
        editor.commit();
        // Only the test URL is rebuilt from the new server. ServWebPresenza and ServWebLog keep
        // the old server until onCreate runs again.
        ServWebTest = Server+"/"+ settings.getString("UrlTest", "tm100_test.aspx");
    }

    /**
     * Each buffer line is a path or query appended directly to Server, with no separator added.
     * Lines of three characters or fewer, such as empty lines between entries, are skipped.
     */
    public void fBtBuffer_click(View view) {
        String ContFile = UtIOFileTxt.LeggiFile("BufferInvio.txt", getApplicationContext());
        String[] buffers = ContFile.split("\n");
        for (String item : buffers) {
            if (item.length()>3) {
                try {
                    // A new callback is created per line, so with N lines the button is hidden and
                    // the diagnostics rerun once per completed callback, up to N times.
                    UtWeb.MetodoGenerico met = new UtWeb.MetodoGenerico() {
                        @Override
                        public int execute(String Ris,String Errore) {
                            FloatingActionButton fBtBuffer = findViewById(R.id.fBtBuffer);
                            fBtBuffer.hide();
                            btTest_click(null);
                            return 1;
                        }
                    };
                    // Parameter order expected by MyTaskGet: URL, context, boolean flag, callback.
                    Object[] parametri = {Server + item, getApplicationContext(), false, met};
                    new UtWeb.MyTaskGet().execute(parametri);
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Sends a GET to the test page with "q=test", then an independent test log entry. Each has its
     * own try block, so a failure in the first does not stop the second.
     */
    public void btTestSerInvio_click(View view) {
        try {
            UtWeb.MetodoGenerico met = new UtWeb.MetodoGenerico() {
                @Override
                public int execute(String Ris,String Errore) {
                    String Invio="";
                    String Ex="";
                    // Only the first 20 characters of each reply are shown. A 25-character
                    // response is cut to 20, while a shorter one appears whole.
                    if (Ris.length() > 20) {
                        Invio = Ris.substring(0, 20);
                    } else {
                        Invio = Ris;
                    }
                    Toast.makeText(getApplicationContext(), "Risp.Rest.: " + Invio, Toast.LENGTH_LONG).show();
                    if (Errore.length() > 20) {
                        Ex = Errore.substring(0, 20);
                    } else Ex = Errore;
                    Toast.makeText(getApplicationContext(), "Risp.Err.: " + Ex, Toast.LENGTH_LONG).show();
                    return 1;
                }
            };
            Object[] parametri = {ServWebTest + "?q=test", getApplicationContext(), true, met};
            new UtWeb.MyTaskGet().execute(parametri);
            // This toast is shown as soon as execute returns, whatever the server later replies.
            Toast.makeText(getApplicationContext(), "Test invio: Dati inviati", Toast.LENGTH_LONG).show();
        }catch (Exception ex){Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();}

        try {
            UtLog uLog = new UtLog();
            uLog.Invia(getApplicationContext(),"Log di test","REF000");
            Toast.makeText(getApplicationContext(), "Test Log: Dati inviati", Toast.LENGTH_LONG).show();
        }catch (Exception ex){Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();}
    }

    public void btTestX_click(View view) {
        UtWeb utweb=new UtWeb();
        utweb.AggiornaDaApk(getApplicationContext());
    }

    // READ NFC TAG****
    private void GetDataFromTag(Tag tag,Intent intent) {
        // Ndef.get returns null for tags without NDEF support, and the resulting exception lands
        // in the catch and becomes a toast.
        Ndef ndef = Ndef.get(tag);
        try {
            ndef.connect();
            // The serial is taken from the intent's EXTRA_TAG, not from the tag parameter.
            Tag MytagObject = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            byte[] id = MytagObject.getId();
            //get the hex equivalent
            StringBuilder sb = new StringBuilder();
            for (byte b : id) {
                sb.append(String.format("%02X", b));
            }
            nfcTagSerialNum = sb.toString();
            // Any tag whose serial differs from this constant enables both buttons. A matching tag
            // leaves them in whatever state they already had.
            if (!nfcTagSerialNum.equals("25838FC9")){
                Button Ingresso = findViewById(R.id.Ingresso);
                Ingresso.setEnabled(true);
                Button Uscita = findViewById(R.id.Uscita);
                Uscita.setEnabled(true);
            }
            // Not reached when an earlier step throws, so in that case the connection stays open.
            ndef.close();
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(),ex.getMessage(),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Blocking GET that joins the reply lines without separators. On an exception, its message is
     * appended after any text already read, so the caller receives that text instead of a failure
     * signal.
     */
    private String ChiamataWeb(String urlString) {
        HttpURLConnection urlConnection = null;
        InputStream inStream = null;
        URL url = null;
        StringBuilder response = new StringBuilder();
        try {
            url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.connect();
            inStream = urlConnection.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(inStream));
            String temp;
            while ((temp = bReader.readLine()) != null) {
                response.append(temp);
            }
        } catch (Exception ex) {
            response.append(ex.getMessage());
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException ignored) {
                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return response.toString();
    }


    /**
     * Blocking GET with 5-second connect and read timeouts. On failure it returns the exception's
     * toString in place of the page body.
     */
    public static String getHtml(String url) {
        String response = "";
        InputStream in = null;
        try {
            URLConnection urlc = ((new URL(url)).openConnection());
            urlc.setConnectTimeout(5000);
            urlc.setReadTimeout(5000);
            urlc.connect();
            in = urlc.getInputStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            StringBuilder buf = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                buf.append(line);
            }
            in.close();
            response = buf.toString();
        } catch (Exception e) {
            response = e.toString();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return response;
    }


    /**
     * Blocking POST with 15-second timeouts. The result is the joined body for HTTP 200, "errore"
     * for any other status, or the exception text, and "S" is always appended: a reply "OK" yields
     * "OKS", and a 500 yields "erroreS".
     */
    public String postCall(String urlString, String DatiPost){
        String response="" ;
        HttpURLConnection conn = null;
        try {
            URL url= new URL(urlString);


            conn= (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);


            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, StandardCharsets.UTF_8));
            // The body is "q=" plus the URL-encoded data.
            writer.write("q="+URLEncoder.encode(DatiPost, "UTF-8"));
            writer.flush();
            writer.close();
            os.close();
            // Reading the response code completes the request, so the body must be fully written
            // and closed before this line.
            int responseCode=conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line=br.readLine()) != null) {
                    response+=line;
                }
            }
            else {
                response="errore";
            }
        }catch (Exception ex){response=ex.toString();}
        finally {
            if (conn != null) conn.disconnect();
        }
        return response+"S";
    }



    /**
     * Joins entries as key=value pairs separated by "&", without URL-encoding. Order follows
     * HashMap iteration, so {a=1, b=2} can give "a=1&b=2" or "b=2&a=1", and a null value is
     * written as "null".
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");
            result.append(entry.getKey());
            result.append("=");
            result.append(entry.getValue());
        }
        return result.toString();
    }



    /**
     * Sends PostData unchanged as the body, in the platform default charset and with no timeouts
     * set. Results follow the same convention as postCall: body, "errore" or exception text, each
     * with "S" appended.
     */
    private String ChiamataWebPost(String urlString,String PostData) {
        String response="";
        try {
            URL urlObj = new URL(urlString);
            HttpURLConnection httpCon =(HttpURLConnection) urlObj.openConnection();
            httpCon.setDoOutput(true);
            httpCon.setRequestMethod("POST");
            OutputStreamWriter writer = new OutputStreamWriter(httpCon.getOutputStream());
            writer.write(PostData);
            writer.flush();
            writer.close();
            if (httpCon.getResponseCode()==HttpURLConnection.HTTP_OK){
                BufferedReader br = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
                String line;
                while ((line=br.readLine()) != null) {
                    response+=line;
                }
            }
            else {
                response="errore";
            }
        }catch (Exception ex){response=ex.toString();}
        return response+"S";
    }
}
