/*
 * Sends a log message to a server log page as a GET request, rebuilding the address and the
 * identifying query values from the "prefConfig" shared preferences on each call. The request is
 * run by UtWeb.MyTaskGet with buffering on error turned on and a callback that ignores the
 * response.
 */
package com.example.myapplication;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

public class UtLog {

     /**
      * These four fields are only defaults, because Invia overwrites them from preferences before
      * each use.
      */
     String ServWebLog ="https://www.timeclock.example/tm100_log.aspx";
     String idAzienda ="0";
     String idFiliale ="0";
     String Versione ="0";

    public void Invia( Context context,String Messaggio,String Ref)
    {
        SharedPreferences preferences;
        preferences = context.getSharedPreferences("prefConfig", Context.MODE_PRIVATE);
        String Server = preferences.getString("Server", "https://www.timeclock.example");
        String UrlLog = preferences.getString("UrlLog", "tm100_log.aspx");
        this.ServWebLog=Server+"/"+UrlLog;

        this.idAzienda = preferences.getString("idAzienda","0");
        this.idFiliale = preferences.getString("idFiliale","0");
        this.Versione = preferences.getString("ver", "0");

        // Only ref and mex are URL-encoded; the version and ids are inserted as stored.
        String qs = "?v=" + this.Versione + "&ia=" + this.idAzienda + "&if=" + this.idFiliale + "&ref=" + Uri.encode(Ref) + "&mex=" + Uri.encode(Messaggio) ;

        try {
            UtWeb.MetodoGenerico met = new UtWeb.MetodoGenerico() {
                @Override
                public int execute(String Rest,String Errore) {
                     return 1;
                }
            };
            // failed log requests are kept in the send buffer
            Object[] parametri = {this.ServWebLog + qs, context.getApplicationContext(),true,met};
            // The array order must match the casts in MyTaskGet.doInBackground: URL, Context,
            // Boolean, callback.
            new UtWeb.MyTaskGet().execute(parametri);

        } catch (Exception ex) {
            // This only catches failures while setting up or starting the task; network errors
            // happen later on the background thread.
            Toast.makeText(context.getApplicationContext(), "Errore in invio log: "+ex.toString(), Toast.LENGTH_LONG).show();

        }
    }


}
