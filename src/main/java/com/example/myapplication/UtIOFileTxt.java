/*
 * Stores text files in the app's private internal directory, here used as the BufferInvio.txt
 * queue of unsent requests. AppendFile adds one newline-terminated line, LeggiFile returns the
 * contents with a newline before each line, and ControlloBuffer counts those newlines to get the
 * number of stored lines. ScriviFile replaces a file's content and CancellaFile deletes the file.
 * Errors are logged instead of thrown, and append and delete errors are also shown as a toast.
 */
package com.example.myapplication;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class UtIOFileTxt {

    /**
     * Scrive un file txt nella cartella interna
     * @param NomeFile
     * @param data
     */
    public static void ScriviFile(String NomeFile, String data, Context conte){
            // Declared outside the try so the finally block can close the stream even when
            // creating the writer or writing throws.
            FileOutputStream fileOutput = null;
            try {
            // MODE_PRIVATE truncates any existing content, so data replaces the file.
            fileOutput = conte.openFileOutput(NomeFile, Context.MODE_PRIVATE);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutput);
            outputStreamWriter.write(data);
            outputStreamWriter.close();
            }
            catch (IOException ex) {
                Log.e("Exception", "File write failed: " + ex.toString());
            }
            finally {
                if (fileOutput != null) try { fileOutput.close(); } catch (IOException ignored) {}
            }
    }
    /**
     * Aggiunge testo ad un file txt nella cartella interna
     * @param NomeFile
     * @param data
     */
    public static void AppendFile(String NomeFile, String data, Context conte){
        try {
            // MODE_APPEND creates the file if it is missing and writes at the end; each call adds
            // data plus one newline, one entry per line.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(conte.openFileOutput(NomeFile, Context.MODE_APPEND));

            outputStreamWriter.append(data + "\n");
            outputStreamWriter.flush();
            outputStreamWriter.close();
        }
        catch (IOException ex) {
            // The toast requires a thread with a Looper, such as the UI thread from which
            // MyTask.Cache calls this method.
            Toast.makeText(conte, "File append failed: " + ex.toString(), Toast.LENGTH_LONG).show();
            Log.e("Exception", "File append failed: " + ex.toString());
        }
    }

    /**
     * Leggi file txt
     * @param NomeFile
     */
    public static String LeggiFile(String NomeFile, Context conte) {
        // A missing file or a read error returns the empty string, so callers see no lines instead
        // of an exception.
        String ret = "";
        InputStream inputStream = null;

        try {
            inputStream = conte.openFileInput(NomeFile);
            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    // Each line is prefixed with a newline: lines a and b give "\na\nb", which
                    // split("\n") turns into "", "a" and "b".
                    stringBuilder.append("\n").append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException ex) {
            Log.e("login activity", "File not found: " + ex.toString());
        } catch (IOException ex) {
            Log.e("login activity", "Can not read file: " + ex.toString());
        } finally {
            if (inputStream != null) try { inputStream.close(); } catch (IOException ignored) {}
        }

        return ret;
    }

    /**
     * Cancella file txt
     */
    public static String CancellaFile(String NomeFile, Context conte) {
        // Always returns the empty string; the outcome is shown only as a toast.
        String ret = "";
        try {
            if(conte.deleteFile(NomeFile)) {
                Toast.makeText(conte, "cancellato", Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception ex) {
            Toast.makeText(conte, ex.toString(), Toast.LENGTH_LONG).show();
            Log.e("login activity", "Can not read file: " + ex.toString());
        }

        return ret;
    }
    /**
     * Controllo cache
     */
    public static int ControlloBuffer(Context conte) {
        // -1 remains only if reading or counting throws; a missing or empty file gives 0.
        int count = -1;
        try {
                String cache = UtIOFileTxt.LeggiFile("BufferInvio.txt", conte);
                // Counts newlines as the length lost when they are removed: "\na\nb" is 4
                // characters and "ab" is 2, giving 2 lines.
                count = cache.length() - cache.replace("\n", "").length();
        }catch(Exception e){
        }
        return count;
    }
}
