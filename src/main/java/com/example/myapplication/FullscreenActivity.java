/*
 * Runs a full-screen NFC kiosk screen for clocking in and out. A scanned tag's UID enables the
 * entry and exit buttons, and pressing one sends the encrypted UID and timestamp to a server page
 * built from the prefConfig preferences. onNewIntent reads the UID through LeggiUID into the
 * shared field nfcTagSerialNum; the click listeners encrypt it, then compare it with the decrypted
 * server reply and clear it. AbilitaTasti switches between the tag-prompt panel and the button
 * panel, and is called with false before each send. A timer started in onResume periodically
 * resends the lines stored in BufferInvio.txt through UtWeb.
 */
package com.example.myapplication;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class FullscreenActivity extends AppCompatActivity {

    NfcAdapter mAdapter;
    PendingIntent mPendingIntent;
    TextView textLoad;
    TextView textMessage;
    /**
     * Default attendance page; onCreate and each click handler rebuild it from the Server and
     * UrlPres preferences.
     */
    String ServWebPresenza = "https://www.attendance.example/tm100_timbratura.aspx";
    String ServWebLog = "https://www.attendance.example/tm100_log.aspx";
    /**
     * Key given to RijndaelCrypt both for encrypting requests and for decrypting replies; onCreate
     * replaces it with the RPass preference, and the click handlers do not re-read it.
     */
    String RijndaelPassword = "ThisIsUrPassword";
    /**
     * Company, branch and version values sent as the ia, if and v query parameters; each is "0"
     * when its preference is missing.
     */
    String idAzienda = "0";
    String idFiliale = "0";
    String Versione = "0";
    /**
     * Kept so myTaskTimer can cancel the previous schedule before starting a new one on each
     * resume.
     */
    Timer timer;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);

        //Riempio le variabili globali del server
        SharedPreferences settings = getSharedPreferences("prefConfig", Context.MODE_PRIVATE);
        // Each endpoint is the Server preference, a slash and a page name, so a Server value of
        // host with the default UrlPres gives host/tm100_timbratura.aspx.
        String Server = settings.getString("Server", "https://www.attendance.example");
        ServWebPresenza =  Server + "/" + settings.getString("UrlPres", "tm100_timbratura.aspx");
        ServWebLog =  Server + "/" + settings.getString("UrlLog", "tm100_log.aspx");
        RijndaelPassword = settings.getString("RPass", "ThisIsUrPassword");
        idAzienda = settings.getString("idAzienda", "0");
        idFiliale = settings.getString("idFiliale", "0");
        Versione = settings.getString("ver", "0");

        // The startup log (REF004) is sent before the exit-flag check, so it is also sent on a
        // launch that only terminates.
        new UtLog().Invia(getApplicationContext(), "Avviato applicativo", "REF004");

//Chiudi forzatamente l'app
        if(this.getIntent().getBooleanExtra("EXIT_FLAG", false)) {
            int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
            System.exit(0);
        }



        mAdapter = NfcAdapter.getDefaultAdapter(this);
        // Without an NFC adapter the method returns before the pending intent and button listeners
        // are set; mAdapter stays null, which onResume and onPause check.
        if(mAdapter == null) {
            Toast.makeText(getApplicationContext(), "Tecnologia NFC non supportata", Toast.LENGTH_LONG).show();
            return;
        }

        // Relaunches this same activity with SINGLE_TOP, so a discovered tag is delivered to
        // onNewIntent of the running instance instead of creating a new one.
        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        findViewById(R.id.Ingresso).setOnClickListener(ClickIngresso);
        findViewById(R.id.Uscita).setOnClickListener(ClickUscita);

        // Starts on the tag prompt with both buttons disabled until a tag is read.
        AbilitaTasti(false);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null filters and tech lists make foreground dispatch route every discovered tag to this
        // activity while it is in front; onPause turns it off again.
        if(mAdapter != null)
            mAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        // Restarts the resend timer on every resume.
        myTaskTimer();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onTopResumedActivityChanged(boolean isTopResumedActivity) { }

    /**
     * Empty override, so the back key does not leave this screen.
     */
    public void onBackPressed() {
        //DISABILITATO PASSAGGIO TASTO BACK
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mAdapter != null)
            mAdapter.disableForegroundDispatch(this);
    }

    /**
     * Killing the process here also ends the resend timer and any request still running.
     */
    public void onDestroy(){
        super.onDestroy();
        //CHIUSURA APPLICATIVO
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

    /**
     * Metodo per gestire l'abilitazione dei tasti a seconda della lettura del tag
     */
    protected void AbilitaTasti(boolean Abilitare){
        // Enables or disables both buttons together; they stay disabled until a non-master tag is
        // read.
        Button Ingresso = findViewById(R.id.Ingresso);
        Ingresso.setEnabled(Abilitare);
        Button Uscita = findViewById(R.id.Uscita);
        Uscita.setEnabled(Abilitare);

        // true shows the Bottoni panel and hides Posizione, false does the reverse, so after each
        // call exactly one of the two panels is visible.
        FrameLayout Bottoni = findViewById(R.id.Bottoni);
        if(Abilitare) Bottoni.setVisibility(View.VISIBLE);
        if(Abilitare) Bottoni.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if(!Abilitare) Bottoni.setVisibility(View.INVISIBLE);

        FrameLayout Posizione = findViewById(R.id.Posizione);
        if(!Abilitare) Posizione.setVisibility(View.VISIBLE);
        if(!Abilitare) Posizione.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if(Abilitare) Posizione.setVisibility(View.INVISIBLE);

        ImageView imgTag = findViewById(R.id.imgTag);
        // Sizes the tag image in physical millimetres, 34 mm wide and 42 mm tall, converted to
        // pixels for the display density, and raises it by 25 mm.
        int AltImg = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 42, getResources().getDisplayMetrics());
        int LargImg = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 34, getResources().getDisplayMetrics());
        imgTag.getLayoutParams().width = LargImg;
        imgTag.getLayoutParams().height = AltImg;
        imgTag.setY( (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, -25, getResources().getDisplayMetrics()) );
        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        // Centres the image horizontally: on a 1080 px wide screen with a 320 px image, CentroSin
        // is 760 and X becomes 380.
        int CentroSin = displayMetrics.widthPixels - LargImg;
        imgTag.setX( CentroSin / 2 );
        imgTag.requestLayout();

        // Reapplies immersive sticky flags on every call, so the status and navigation bars stay
        // hidden whichever panel is shown.
        int flags  = View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView() .setSystemUiVisibility(flags);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Any UID other than the fixed master value enables the buttons. The master tag instead
        // logs REF002, resets the panels and opens ConfUti.
        if(!LeggiUID(intent).equals("25838FC9")) {
            AbilitaTasti(true);
            TextView Testo = findViewById(R.id.tIngresso);
            Testo.setText("Selezionare ingresso o uscita");
        } else {
            Toast.makeText(getApplicationContext(), "Rilevato CHIP master", Toast.LENGTH_LONG).show();
            new UtLog().Invia(getApplicationContext(), "Rilevato CHIP master", "REF002");
            AbilitaTasti(false);
            Intent myIntent = new Intent(this, ConfUti.class);
            myIntent.putExtra("key", "xxx"); //Optional parameters
            startActivity(myIntent);
        }

    }

    /**
     * Membro globale per memorizzare il valore
     */
    String nfcTagSerialNum = "";
    /**
     * Leggi UID della scheda nfc
     */
    private String LeggiUID(Intent intent){
        // Only tag, tech and NDEF discovery actions update the field; any other action returns the
        // UID kept from the previous read, or "" if none.
        String action = intent.getAction();

        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            // With NDEF messages the UID comes from the Tag's getId, otherwise from EXTRA_ID. Both
            // are hex-encoded as two upper-case digits per byte, so bytes 0x04 and 0xA1 become
            // "04A1".
            Parcelable[] nfcMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

            if (nfcMessages != null) {
                Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                byte[] tagId = tagFromIntent.getId();
                StringBuilder sb = new StringBuilder();
                for (byte b : tagId) {
                    sb.append(String.format("%02X", b));
                }
                nfcTagSerialNum = sb.toString();
            } else {
                byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
                StringBuilder sb = new StringBuilder();
                for (byte b : tagId) {
                    sb.append(String.format("%02X", b));
                }
                nfcTagSerialNum = sb.toString();
            }
        }
        return nfcTagSerialNum;
    }


    /**
     * Evento click su Ingresso.
     */
    private final View.OnClickListener ClickIngresso = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            // Both values start empty, so if encryption fails the request is still sent, with
            // empty q and d, after the error is logged as REF006.
            String CryptStringEnc = "", Data = "";
            try{
                // The UID and a yyyyMMddHHmmss timestamp of the press are each encrypted with the
                // same key and then URL-encoded so they can be sent as query parameters.
                RijndaelCrypt RCG = new RijndaelCrypt(RijndaelPassword);
                String CryptString = RCG.encrypt(nfcTagSerialNum.getBytes(), getApplicationContext());
                CryptStringEnc = URLEncoder.encode(CryptString, "UTF-8");

                Data = DateFormat.format("yyyyMMddHHmmss", new Date()).toString();
                Data = URLEncoder.encode( RCG.encrypt(Data.getBytes(), getApplicationContext()) , "UTF-8");

            }catch(Exception ex){
                new UtLog().Invia(getApplicationContext(), "Errore in ricezione dati 1: " + ex.getMessage(), "REF006");
            }
            // Re-reads the server and identifiers on every press, so preference changes made after
            // onCreate are used without restarting.
            SharedPreferences settings = getApplicationContext().getSharedPreferences("prefConfig", Context.MODE_PRIVATE);
            ServWebPresenza = settings.getString("Server", "https://www.attendance.example") + "/" + settings.getString("UrlPres", "tm100_timbratura.aspx");
            idAzienda = settings.getString("idAzienda", "0");
            idFiliale = settings.getString("idFiliale", "0");
            Versione = settings.getString("ver", "0");

            String UrlPath = ServWebPresenza +"?q=" + CryptStringEnc + "&o=I&d=" + Data + "&v=" + Versione + "&ia=" + idAzienda + "&if=" + idFiliale;
            // Disables the buttons before the asynchronous request, so a second press needs a new
            // tag read.
            AbilitaTasti(false);
            UtWeb.MetodoGenerico met = new UtWeb.MetodoGenerico() {
                // Callback run by UtWeb.MyTaskGet. A non-empty reply is URL-decoded and decrypted,
                // and the success toast appears only if the result equals the UID that was sent;
                // an empty reply logs errore as REF001.
                public int execute (String rest, String errore) {  //Esegui codice dopo chiamata rest
                    if(!rest.equals("")) {
                        String CryptString = "";
                        try {
                            CryptString = URLDecoder.decode(rest, "UTF-8");
                        } catch(UnsupportedEncodingException ex) {}
                        RijndaelCrypt RCG = new RijndaelCrypt(RijndaelPassword);
                        String Inchiaro = RCG.decrypt(CryptString, getApplicationContext());

                        if(Inchiaro != null) {
                            if(Inchiaro.equals(nfcTagSerialNum)) {
                                Toast.makeText(getApplicationContext(), "Dati inviati con successo", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Cleared after any non-empty reply, whether it matched or not.
                        nfcTagSerialNum = "";
                    } else {
                        new UtLog().Invia(getApplicationContext(), "Errore: " + errore, "REF001");
                    }
                    return 1;
                }
            };
            // UtWeb.MyTaskGet receives the URL, the context, a flag and the callback in this
            // order; the resend in eseguiOperazioni passes false as the flag.
            Object[] parametri = {UrlPath, getApplicationContext(), true, met};
            new UtWeb.MyTaskGet().execute(parametri);

        }
    };

    /**
     * Evento click su Uscita.
     */
    private final View.OnClickListener ClickUscita = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            // Same flow as ClickIngresso, except that o is U and the error codes are REF007 and
            // REF005.
            String CryptStringEnc = "", Data = "";
            try{
                RijndaelCrypt RCG = new RijndaelCrypt(RijndaelPassword);
                String CryptString = RCG.encrypt(nfcTagSerialNum.getBytes(), getApplicationContext());
                CryptStringEnc = URLEncoder.encode(CryptString, "UTF-8");

                Data = DateFormat.format("yyyyMMddHHmmss", new Date()).toString();
                Data = URLEncoder.encode( RCG.encrypt(Data.getBytes(), getApplicationContext()) , "UTF-8");

            }catch(Exception ex){
                new UtLog().Invia(getApplicationContext(), "Errore: " + ex.getMessage(), "REF007");
            }

            SharedPreferences settings = getApplicationContext().getSharedPreferences("prefConfig", Context.MODE_PRIVATE);
            ServWebPresenza = settings.getString("Server", "https://www.attendance.example") + "/" + settings.getString("UrlPres", "tm100_timbratura.aspx");
            idAzienda = settings.getString("idAzienda", "0");
            idFiliale = settings.getString("idFiliale", "0");
            Versione = settings.getString("ver", "0");

            String UrlPath = ServWebPresenza +"?q=" + CryptStringEnc + "&o=U&d=" + Data + "&v=" + Versione + "&ia=" + idAzienda + "&if=" + idFiliale;
            AbilitaTasti(false);
            UtWeb.MetodoGenerico met = new UtWeb.MetodoGenerico() {
                public int execute (String rest, String errore) {  //Esegui codice dopo chiamata rest
                    if(!rest.equals("")) {
                        String CryptString = "";
                        try {
                            CryptString = URLDecoder.decode(rest, "UTF-8");
                        } catch(UnsupportedEncodingException ex) {}
                        RijndaelCrypt RCG = new RijndaelCrypt(RijndaelPassword);
                        String Inchiaro = RCG.decrypt(CryptString, getApplicationContext());
                        if(Inchiaro != null) {
                            if(Inchiaro.equals(nfcTagSerialNum)) {Toast.makeText(getApplicationContext(), "Dati inviati con successo", Toast.LENGTH_SHORT).show();}
                        }
                        nfcTagSerialNum = "";
                    } else {new UtLog().Invia(getApplicationContext(), "Errore in ricezione dati: " + errore, "REF005");
                    }
                    return 1;
                }
            };
            Object[] parametri = {UrlPath, getApplicationContext(), true, met};
            new UtWeb.MyTaskGet().execute(parametri);

        }
    };
    /**
     * AsynkTask per comunicare con il server
     */
    private class MyTask extends AsyncTask<String, Void, Void> {
        /**
         * Results of doInBackground read by onPostExecute: rest is the whole reply, errore the
         * exception text, and PathInvio the requested URL kept for caching.
         */
        String rest = "";
        String errore = "";
        String PathInvio = "";
        @Override
        protected Void doInBackground(String... urls) {
            try {
                PathInvio = urls[0];
                URL url = new URL(urls[0]);
                // Reads the reply as UTF-8 and joins the lines with no separator, so a multi-line
                // reply becomes a single string.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8), 8192);
                String line;
                String string = "";
                while ((line = bufferedReader.readLine()) != null)
                    string += line;
                bufferedReader.close();
                rest = string;
                errore = "";
            } catch (IOException ex) {
                rest = "";
                errore = ex.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // A reply is decrypted and checked against nfcTagSerialNum as in the click
                // callbacks. An empty reply, or an exception while decoding, appends the request
                // to the buffer file through Cache.
                if( rest != "" ) {
                    String CryptString = URLDecoder.decode(rest, "UTF-8");
                    RijndaelCrypt RCG = new RijndaelCrypt(RijndaelPassword);
                    String Inchiaro = RCG.decrypt(CryptString, getApplicationContext());
                    AbilitaTasti(false);
                    if(Inchiaro != null) {
                        if(Inchiaro.equals(nfcTagSerialNum)) {
                            Toast.makeText(getApplicationContext(), "Dati inviati con successo", Toast.LENGTH_SHORT).show();
                        }
                    }
                    nfcTagSerialNum = "";
                } else {
                    Cache();
                    Toast.makeText(getApplicationContext(), "Errore in ricezione dati 1: " + errore, Toast.LENGTH_LONG).show();
                }
            } catch(Exception ex) {
                Cache();
                Toast.makeText(getApplicationContext(), "Errore in ricezione dati 2: " + ex.toString(), Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }

        private void Cache(){
            SharedPreferences settings = getSharedPreferences("prefConfig", Context.MODE_PRIVATE);
            String Server = settings.getString("Server", "https://www.attendance.example");
            // Strips the configured server prefix, so host/page?q=… is stored as /page?q=…;
            // eseguiOperazioni puts the Server value back in front when resending.
            if(PathInvio!="") UtIOFileTxt.AppendFile("BufferInvio.txt", PathInvio.replace(Server, ""), getApplicationContext());
            // Emptied so a second Cache call does not append the same request again.
            PathInvio = "";
        }

    }

    private void eseguiOperazioni()
    {
        // Number of newlines in the buffer file, which equals the number of stored lines because
        // LeggiFile puts a newline before each line.
        int count = UtIOFileTxt.ControlloBuffer(getApplicationContext());
        UtWeb utweb = new UtWeb();

        // Resends only when lines are buffered and UtWeb reports a connection.
        if(count > 0 && utweb.isConnected(getApplicationContext())) { //Carico buffer
            SharedPreferences settings = getSharedPreferences("prefConfig", Context.MODE_PRIVATE);
            String Server = settings.getString("Server", "https://www.attendance.example");
            // The leading newline makes the first element of the split empty; the length check
            // skips it along with blank or very short lines.
            String cache[] = UtIOFileTxt.LeggiFile("BufferInvio.txt", getApplicationContext()).split("\n");
            for (String item : cache)
            {
                if( item.length() > 3 ) {
                    try {
                        // The resend callback ignores the reply and the error.
                        UtWeb.MetodoGenerico met = new UtWeb.MetodoGenerico() {
                            public int execute (String rest, String errore) {  //Esegui codice dopo chiamata rest
                                return 1;
                            }
                        };
                        // Rebuilds the full URL with the Server preference current at resend time,
                        // not the one used when the line was stored.
                        Object[] parametri = {Server + item, getApplicationContext(), false, met};
                        new UtWeb.MyTaskGet().execute(parametri);
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void myTaskTimer() {
        // Created on the thread that calls onResume, so the timer thread posts to it and
        // eseguiOperazioni, its toasts and its AsyncTask launches run on the UI thread.
        final Handler handler = new Handler();
        if(timer != null) timer.cancel();
        timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new UtLog().Invia(getApplicationContext(), "Avviato invio cache", "REF003");
                        eseguiOperazioni();
                    }
                });
            }
        };
        // First run two minutes after the resume, then every four minutes (120000 and 240000 ms).
        timer.schedule(doAsynchronousTask, 120000, 240000);
    }

}
