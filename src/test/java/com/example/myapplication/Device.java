package com.example.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The device's part in the tests, as the start does it, and the attendance server stand-in. */
final class Device {

    private static String serverUrl;
    private static final List<String> recorded = new ArrayList<>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts stubs/AttendanceServer.java once, as the README does, on a free port. */
    static synchronized String server() throws Exception {
        if (serverUrl == null) {
            int port = freePort();
            Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/AttendanceServer.java", String.valueOf(port)).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String first = out.readLine();
            if (first == null || !first.startsWith("LISTENING")) throw new IllegalStateException("stub: " + first);
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = out.readLine()) != null; ) synchronized (recorded) { recorded.add(line); }
                } catch (Exception ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            serverUrl = "http://127.0.0.1:" + port;
        }
        return serverUrl;
    }

    /** The lines the stand-in recorded that contain the given text, once one has come (up to 5 s). */
    static List<String> recorded(String text) throws InterruptedException {
        for (int wait = 0; ; wait += 10, Thread.sleep(10)) {
            synchronized (recorded) {
                List<String> lines = recorded.stream().filter(line -> line.contains(text)).collect(Collectors.toList());
                if (!lines.isEmpty() || wait >= 5000) return lines;
            }
        }
    }

    /** An address where nothing answers. */
    static String deadServer() throws Exception {
        return "http://127.0.0.1:" + freePort();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void setServer(String url) {
        app().getSharedPreferences("prefConfig", Context.MODE_PRIVATE).edit().putString("Server", url).commit();
    }

    /** Lets the app's requests finish and their results reach the main thread. */
    static void settle() throws Exception {
        while (!Start.idle()) Thread.sleep(10);
    }

    /** Launches the manifest's launcher activity on a device with or without NFC. */
    static ActivityController<FullscreenActivity> terminal(boolean nfc) throws Exception {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, nfc);
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<FullscreenActivity> terminal = Robolectric.buildActivity(FullscreenActivity.class, launch).setup();
        settle();
        return terminal;
    }

    /** Holds a badge with the given hex UID to the reader. */
    static void badge(ActivityController<FullscreenActivity> terminal, String uid) {
        terminal.newIntent(Start.badge(uid));
    }

    static String buffer() {
        return UtIOFileTxt.LeggiFile("BufferInvio.txt", app());
    }
}
