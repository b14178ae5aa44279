/*
 * Network helpers: connectivity checks through ConnectivityManager, an APK download queued with
 * DownloadManager, and MyTaskGet, an AsyncTask that performs an HTTP GET and hands the body or
 * error text to a MetodoGenerico callback on the main thread. MyTaskGet also maintains
 * "BufferInvio.txt", a list of request paths with the "Server" preference prefix removed. When a
 * request fails and buffering is on, it appends the path; when a request succeeds, it deletes
 * matching lines, then calls the callback.
 */
package com.example.myapplication;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class UtWeb {


    /**
     * Returns true only when an active network reports being both available and connected; any
     * exception is logged and yields false.
     */
    public boolean isConnected(Context contextx) {

        boolean Connected=false;
        try {
            ConnectivityManager connManager = (ConnectivityManager)contextx.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            Connected = networkInfo != null && networkInfo.isAvailable() &&
                    networkInfo.isConnected();
        }catch(Exception e){
            Log.e("Connectivity Exception", e.getMessage());
        }
        return Connected;

    }

    /**
     * With no active network, getActiveNetworkInfo returns null, getType throws, and the catch
     * leaves the result false.
     */
    public boolean isWiFi(Context contextx) {
        boolean isWiFi=false;

        try {
            ConnectivityManager connManager = (ConnectivityManager)contextx.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            isWiFi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }catch(Exception e){
            Log.e("WiFi Connectivity Exception", e.getMessage());
        }
        return isWiFi;

    }


    public void AggiornaDaApk(Context contextx){
        String destination="";
        String fileName ="";
        try {
            // If getExternalFilesDir returns null, this throws and the catch shows the exception
            // in a toast.
            destination = contextx.getExternalFilesDir(null).getAbsolutePath()+"/";
            Toast.makeText(contextx.getApplicationContext(), destination, Toast.LENGTH_LONG).show();

            fileName = "App.apk";
            destination += fileName;
            final Uri uri = Uri.parse("file://" + destination);

            File file = new File(destination);
            // An earlier App.apk is deleted so the new download can be written to the same path.
            if(file.exists()) {
                Toast.makeText(contextx.getApplicationContext(), "file esiste", Toast.LENGTH_LONG).show();
                file.delete();
            }

            String url = "https://www.timeclock.example/public/upd/default/app.apk";
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            request.setDescription("setDescription");
            request.setTitle("Timbratore 2.0");
            request.setDestinationUri(uri);

            DownloadManager manager = (DownloadManager) contextx.getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue returns immediately; the system service performs the download and nothing
            // here waits for it.
            manager.enqueue(request);


        }catch(Exception ex){
            Toast.makeText(contextx.getApplicationContext(), ""+ex.toString(), Toast.LENGTH_LONG).show();

        }

    }


    public static class MyTaskGet extends AsyncTask<Object, Void, String> {

        /**
         * After doInBackground succeeds, errore is empty and rest holds the body; after an
         * IOException, rest is empty and errore holds the exception text.
         */
        String rest = "";
        String errore = "";
        String PathInvio = "";
        Boolean OnErrInBuffer = false;
        Context context;
        MetodoGenerico MetodoGen;


        // params: url, context, buffer on error, callback
        @Override
        protected String doInBackground(Object... params) {
            StringBuilder stringBuilder;
            BufferedReader bufferedReader = null;
            try {
                this.context=(Context)params[1];
                this.PathInvio=(String)params[0];
                this.OnErrInBuffer=(Boolean)params[2];
                this.MetodoGen=(MetodoGenerico)params[3];

                URL url = new URL(this.PathInvio);
                // readLine strips line breaks, so a body of "a\nb" is stored as "ab".
                bufferedReader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8), 8192);
                String line;
                stringBuilder = new StringBuilder();
                while ((line = bufferedReader.readLine()) != null)
                    stringBuilder.append(line);
                bufferedReader.close();
                this.rest=stringBuilder.toString();
                this.errore = "";
            } catch (IOException ex) {
                this.rest= "";
                this.errore= ex.toString();
            } finally {
                if (bufferedReader != null) {
                    try { bufferedReader.close(); } catch (IOException ignored) {}
                }
            }
            // The result travels through the fields, not through this return value.
            return null;
        }

        @Override
        protected void onPostExecute(String Res) {
            SharedPreferences preferences = this.context.getSharedPreferences("prefConfig", Context.MODE_PRIVATE);
            String Server = preferences.getString("Server", "https://www.timeclock.example");
            // The server prefix is stripped so the path matches the rows written by Cache.
            String PathInvioParz = this.PathInvio.replace(Server,"");

            try {
                    if (!this.errore.equals("") && this.OnErrInBuffer == true && !this.PathInvio.equals("")) {
                        // Cache empties PathInvio, so the later error check finds it empty and
                        // appends nothing a second time.
                        this.Cache(this.context);

                    }

                    // on success, drop the sent path from the send buffer
                    if (!this.rest.equals("") && this.errore == ""){
                        // The buffer is rewritten, keeping only rows longer than three characters
                        // that differ from the sent path, so rows "/p?x=1" and "/q?y=2" after
                        // sending "/p?x=1" leave "/q?y=2\n".
                        String buffer=UtIOFileTxt.LeggiFile("BufferInvio.txt",context.getApplicationContext());
                        String[] buffers=buffer.split("\n");
                        String NuovoFile="";
                        for (String row : buffers) {
                           if(!row.equals(PathInvioParz) && row.length()>3) {
                               NuovoFile=NuovoFile+row+"\n";
                           }
                        }
                        UtIOFileTxt.ScriviFile("BufferInvio.txt",NuovoFile,context.getApplicationContext());
                    }

                    if (this.rest == "" && !this.errore.equals("") && this.OnErrInBuffer==true) {
                        this.Cache(this.context);
                    }


            }catch(Exception ignored){
                // If any buffer update throws, the path is still buffered when buffering is
                // enabled.
                if (this.OnErrInBuffer==true) {
                    this.Cache(this.context);
                }
            }
            // The callback runs after the buffer update and receives both result fields.
            this.MetodoGen.execute(this.rest,this.errore);
            super.onPostExecute(Res);
        }

        // appends the request path (without server) to the send buffer, once
        private void Cache(Context context){
            SharedPreferences preferences = context.getSharedPreferences("prefConfig", Context.MODE_PRIVATE);
            String Server = preferences.getString("Server", "https://www.timeclock.example");


            if(!this.PathInvio.equals("")) {
                // replace removes every occurrence of Server, not only a leading one, and leaves
                // the URL unchanged when Server does not appear.
                String PathInvioParz = this.PathInvio.replace(Server, "");
                UtIOFileTxt.AppendFile("BufferInvio.txt", PathInvioParz, context.getApplicationContext());
            }

            // Emptying PathInvio makes any further Cache call on this task a no-op.
            this.PathInvio="";
        }
    }


    /**
     * MyTaskGet ignores the int this callback returns.
     */
    interface MetodoGenerico {
         int execute(String rest,String errore);
    }

}
