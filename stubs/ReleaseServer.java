/*
 * Заглушка сервера релізів Блік: справжнього сервера тут немає. Роздає каталог /release.json,
 * обчислений з даного APK на час запиту (розмір, SHA-256, ім'я файлу), і сам файл; поки файлу
 * немає, /release.json відповідає 404. Слухає localhost:8765, куди вказує налаштування release_url.
 *
 * Запуск: java stubs/ReleaseServer.java FILE NAME CODE
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class ReleaseServer {
    public static final int PORT = 8765;

    private final HttpServer server;

    public ReleaseServer(File apk, String name, long code) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            if (apk.isFile() && path.equals("/release.json")) body = catalogue(apk, name, code);
            else if (apk.isFile() && path.equals("/" + apk.getName())) body = Files.readAllBytes(apk.toPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            }
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    static byte[] catalogue(File apk, String name, long code) throws IOException {
        byte[] bytes = Files.readAllBytes(apk.toPath());
        String sha256;
        try {
            sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        String json = "{\"name\": " + quote(name) + ", \"code\": " + code + ", \"size\": " + bytes.length
            + ", \"fileName\": " + quote(apk.getName()) + ", \"downloadUrl\": " + quote(apk.getName())
            + ", \"sha256\": \"" + sha256 + "\"}";
        return json.getBytes(StandardCharsets.UTF_8);
    }

    static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/ReleaseServer.java FILE NAME CODE");
            System.exit(2);
        }
        new ReleaseServer(new File(args[0]), args[1], Long.parseLong(args[2]));
        System.out.println("http://localhost:" + PORT + "/release.json");
    }
}
