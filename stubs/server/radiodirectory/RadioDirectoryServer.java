// Stand-in for the app's radio directory server: serves the radio feed (radios.json), the radio
// logos and an endless audio stream per radio, all from the data files in stubs/data.
package radiodirectory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class RadioDirectoryServer {

    private final ServerSocket serverSocket;
    private final File dataDir;
    private final String baseUrl;
    private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());

    private RadioDirectoryServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
        dataDir = new File(System.getProperty("radiodirectory.data", "stubs/data"));
        baseUrl = "http://localhost:" + serverSocket.getLocalPort();
    }

    /** Binds localhost on the given port and serves on background daemon threads. */
    public static RadioDirectoryServer start(int port) throws IOException {
        final RadioDirectoryServer server = new RadioDirectoryServer(port);
        startDaemon(new Runnable() {
            public void run() {
                server.acceptLoop();
            }
        });
        return server;
    }

    /** Closes the listening socket and every open connection (which ends running streams). */
    public void stop() {
        closeQuietly(serverSocket);
        synchronized (clients) {
            for (Socket client : clients) {
                closeQuietly(client);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        RadioDirectoryServer server = start(port);
        System.out.println("Radio directory on " + server.baseUrl + "/radios.json");
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket client = serverSocket.accept();
                clients.add(client);
                startDaemon(new Runnable() {
                    public void run() {
                        handle(client);
                    }
                });
            } catch (IOException e) {
                return; // socket closed by stop()
            }
        }
    }

    private void handle(Socket client) {
        try {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            String line = requestLine;
            while (line != null && !line.isEmpty()) {
                line = in.readLine(); // skip the headers
            }
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            String path = parts.length > 1 ? parts[1].replaceFirst("\\?.*", "") : "";
            OutputStream out = client.getOutputStream();
            try {
                route(path, out);
            } catch (NoSuchFileException e) {
                respond(out, "404 Not Found", "text/plain",
                        ("Missing data file " + e.getFile() + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // client went away: end quietly
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            clients.remove(client);
            closeQuietly(client);
        }
    }

    private void route(String path, OutputStream out) throws IOException, InterruptedException {
        if (path.equals("/radios.json")) {
            String json = new String(read("radios.json"), StandardCharsets.UTF_8);
            byte[] body = json.replace("${base}", baseUrl).getBytes(StandardCharsets.UTF_8);
            respond(out, "200 OK", "application/json; charset=utf-8", body);
        } else if (path.matches("/logos/[A-Za-z0-9_-]+\\.png")) {
            respond(out, "200 OK", "image/png", read(path.substring(1)));
        } else if (path.startsWith("/stream/")) {
            stream(out, read("stream.mp3"));
        } else {
            respond(out, "404 Not Found", "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** Sends the audio file again and again (a copy every 100 ms) until the client closes. */
    private void stream(OutputStream out, byte[] audio) throws IOException, InterruptedException {
        String head = "HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        while (true) {
            out.write(audio);
            out.flush();
            Thread.sleep(100);
        }
    }

    private byte[] read(String name) throws IOException {
        return Files.readAllBytes(new File(dataDir, name).toPath());
    }

    private static void startDaemon(Runnable task) {
        Thread thread = new Thread(task, "radio-directory");
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
