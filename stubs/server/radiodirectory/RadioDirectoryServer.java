// Stand-in for the app's radio directory server: serves the radio feed (radios.json), the radio
// logos and an endless audio stream per radio, all from the data files in stubs/data.
package radiodirectory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class RadioDirectoryServer {

    /** stream.mp3 is 32 kbit/s: this many bytes play in 100 ms. */
    private static final int BYTES_PER_100_MS = 32000 / 8 / 10;

    private final HttpServer httpServer;
    private final File dataDir;
    private final String baseUrl;

    private RadioDirectoryServer(int port) throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        dataDir = new File(System.getProperty("radiodirectory.data", "stubs/data"));
        baseUrl = "http://localhost:" + httpServer.getAddress().getPort();
    }

    /** Binds localhost on the given port and serves on background daemon threads. */
    public static RadioDirectoryServer start(int port) throws IOException {
        RadioDirectoryServer server = new RadioDirectoryServer(port);
        server.httpServer.createContext("/radios.json", server::feed);
        server.httpServer.createContext("/logos/", server::logo);
        server.httpServer.createContext("/stream/", server::stream);
        server.httpServer.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "radio-directory");
            thread.setDaemon(true);
            return thread;
        }));
        server.httpServer.start();
        return server;
    }

    /** Stops serving and closes every open connection, which ends running streams. */
    public void stop() {
        httpServer.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        RadioDirectoryServer server = start(port);
        System.out.println("Radio directory on " + server.baseUrl + "/radios.json");
        Thread.currentThread().join();
    }

    private void feed(HttpExchange exchange) throws IOException {
        String json = new String(read("radios.json"), StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        respond(exchange, json.replace("${base}", baseUrl).getBytes(StandardCharsets.UTF_8));
    }

    private void logo(HttpExchange exchange) throws IOException {
        File file = new File(dataDir, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        respond(exchange, Files.readAllBytes(file.toPath()));
    }

    /** Sends stream.mp3 over and over at its play rate until the client or stop() closes. */
    private void stream(HttpExchange exchange) throws IOException {
        byte[] audio = read("stream.mp3");
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            int offset = 0;
            while (true) {
                int length = Math.min(BYTES_PER_100_MS, audio.length - offset);
                out.write(audio, offset, length);
                out.flush();
                offset = (offset + length) % audio.length;
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void respond(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] read(String name) throws IOException {
        return Files.readAllBytes(new File(dataDir, name).toPath());
    }
}
