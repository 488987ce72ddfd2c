/*
 * Stand-in for the app's update server (its address is not in the code): serves, on 127.0.0.1,
 * a manifest computed from the APK file it holds and the APK itself.
 *
 *   java stubs/UpdateServer.java [apk] [port]      (defaults: stubs/update.apk, 8080)
 *   GET /manifest.json  {versionCode, versionName, minSupportedVersionCode, apkUrl, size, sha256, notes}
 *   GET /app.apk        the APK
 *
 * versionCode and versionName come from `aapt dump badging` (Debian's aapt, which the build uses);
 * size and sha256 are computed when the server starts. stubs/update.apk was made from
 * stubs/apk/AndroidManifest.xml with `aapt package -M ... -I framework-res.apk -F` and signed with
 * jarsigner (a throw-away key).
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateServer {
    private final File apk;
    private final HttpServer server;
    public final String manifest;

    public UpdateServer(File apk, int port) throws Exception {
        this.apk = apk;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String badging = badging(apk);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        manifest = "{\"versionCode\":" + field(badging, "versionCode") +
                ",\"versionName\":\"" + field(badging, "versionName") + "\"" +
                ",\"minSupportedVersionCode\":0" +
                ",\"apkUrl\":\"" + base + "/app.apk\"" +
                ",\"size\":" + apk.length() +
                ",\"sha256\":\"" + sha256(apk) + "\"" +
                ",\"notes\":\"Version " + field(badging, "versionName") + "\"}";
        server.createContext("/manifest.json", ex -> send(ex, "application/json", manifest.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/app.apk", ex -> send(ex, "application/vnd.android.package-archive", Files.readAllBytes(this.apk.toPath())));
        server.start();
    }

    public String manifestUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/manifest.json";
    }

    public void stop() {
        server.stop(0);
    }

    private static void send(com.sun.net.httpserver.HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String badging(File apk) throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String first = r.readLine();
            p.waitFor();
            if (first == null || !first.startsWith("package:")) throw new IOException("aapt cannot read " + apk + ": " + first);
            return first;
        }
    }

    private static String field(String badging, String name) {
        Matcher m = Pattern.compile(name + "='([^']*)'").matcher(badging);
        if (!m.find()) throw new IllegalArgumentException("no " + name + " in " + badging);
        return m.group(1);
    }

    private static String sha256(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static void main(String[] args) throws Exception {
        File apk = new File(args.length > 0 ? args[0] : "stubs/update.apk");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        UpdateServer s = new UpdateServer(apk, port);
        System.out.println("UpdateServer: " + s.manifestUrl());
        System.out.println(s.manifest);
    }
}
