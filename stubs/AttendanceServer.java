/*
 * Stand-in for the attendance server, which can't be had here: a small working HTTP server on
 * 127.0.0.1 with the three pages the app calls. It records each request as one line on standard
 * output. Run: java stubs/AttendanceServer.java PORT [PASSWORD]
 * PASSWORD is the shared Rijndael password (the app's RPass), by default ThisIsUrPassword.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves HTTP on the loopback address with one thread per accepted connection: it reads the
 * request line, headers and a Content-Length body, merges query and form parameters (body values
 * win on a repeated key), picks a handler from the last path segment, writes a line through the
 * synchronized record, and replies in plain text before closing. Encrypted fields use AES-CBC with
 * a key taken from the SHA-256 of the password, a 16-byte IV ahead of the ciphertext, and Base64.
 * A stamp whose q or d fails to decrypt is refused; otherwise the uid comes back freshly encrypted
 * and URL-encoded.
 */
public class AttendanceServer {

    static SecretKeySpec key;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String password = args.length > 1 ? args[1] : "ThisIsUrPassword";
        key = new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                .digest(password.getBytes(StandardCharsets.UTF_8)), "AES");
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        record("LISTENING " + port);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> handle(socket)).start();
        }
    }

    static synchronized void record(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static void handle(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String requestLine = in.readLine();
            if (requestLine == null) return;
            // A target may hold raw spaces: it is all between the method and the last " HTTP/".
            int start = requestLine.indexOf(' ') + 1;
            int end = requestLine.lastIndexOf(" HTTP/");
            String target = requestLine.substring(start, end > start ? end : requestLine.length());
            int length = 0;
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
            }
            char[] body = new char[length];
            for (int read = 0; read < length; ) {
                int n = in.read(body, read, length - read);
                if (n < 0) break;
                read += n;
            }
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> params = parse(q < 0 ? "" : target.substring(q + 1));
            params.putAll(parse(new String(body)));
            String page = path.substring(path.lastIndexOf('/') + 1);
            String answer;
            int status = 200;
            switch (page) {
                case "tm100_timbratura.aspx": answer = timbratura(params); break;
                case "tm100_log.aspx":
                    record("LOG v=" + params.get("v") + " ia=" + params.get("ia") + " if=" + params.get("if")
                            + " ref=" + params.get("ref") + " mex=" + params.get("mex"));
                    answer = "OK";
                    break;
                case "tm100_test.aspx":
                    record("TEST q=" + params.get("q"));
                    answer = "Test ricevuto dal server: " + params.get("q");
                    break;
                default:
                    record("NOT FOUND " + target);
                    status = 404;
                    answer = "Not found";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found")
                    + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
        } catch (Exception ex) {
            record("ERROR " + ex);
        }
    }

    static String timbratura(Map<String, String> p) throws Exception {
        String uid = decrypt(p.get("q"));
        String time = decrypt(p.get("d"));
        if (uid == null || time == null) {
            record("REFUSED q=" + p.get("q") + " d=" + p.get("d"));
            return "Dati non validi";
        }
        record("TIMBRATURA uid=" + uid + " o=" + p.get("o") + " time=" + time + " ia=" + p.get("ia")
                + " if=" + p.get("if") + " v=" + p.get("v"));
        return URLEncoder.encode(encrypt(uid), "UTF-8");
    }

    static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
        }
        return params;
    }

    static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception ex) {
            return value;
        }
    }

    static String encrypt(String text) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[16 + data.length];
        System.arraycopy(iv, 0, all, 0, 16);
        System.arraycopy(data, 0, all, 16, data.length);
        return Base64.getEncoder().encodeToString(all);
    }

    static String decrypt(String text) {
        try {
            byte[] all = Base64.getDecoder().decode(text);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(all, 0, 16));
            return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return null;
        }
    }
}
