/*
 * Stand-in of the sales portal (https://connect.salesportal.example), which can't be had here:
 * a small HTTP server on this machine's loopback address, started by the tests.
 * POST / signs in with the form Username, Password, IsMobileDevice against the account it was
 * started with; a POST to any other path sends that file from the folder it was started with.
 */
package portal;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PortalStub {

    private final ServerSocket server;
    private final String username, password;
    private final File folder;

    public PortalStub(String username, String password, File folder) throws IOException {
        this.username = username;
        this.password = password;
        this.folder = folder;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "portal-stub");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                answer(socket);
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    private void answer(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
        String path = URLDecoder.decode(in.readLine().split(" ")[1], UTF_8);
        int length = 0;
        for (String header; !(header = in.readLine()).isEmpty(); ) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        char[] body = new char[length];
        for (int read = 0; read < length; ) {
            read += in.read(body, read, length - read);
        }
        OutputStream out = socket.getOutputStream();
        File file = new File(folder, path);
        if (path.equals("/")) {
            signIn(form(new String(body)), out);
        } else if (file.isFile()) {
            send(out, "200 OK", "", Files.readAllBytes(file.toPath()));
        } else {
            send(out, "404 Not Found", "", "Not found".getBytes(UTF_8));
        }
    }

    private void signIn(Map<String, String> form, OutputStream out) throws IOException {
        if (!username.equals(form.get("Username")) || !password.equals(form.get("Password"))) {
            send(out, "200 OK", "", "Invalid username or password".getBytes(UTF_8));
            return;
        }
        String expires = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusDays(1));
        StringBuilder cookies = new StringBuilder();
        for (int i = 1; i <= 5; i++) {
            cookies.append("Set-Cookie: Session").append(i).append('=').append(UUID.randomUUID())
                    .append("; expires=").append(expires).append("; path=/\r\n");
        }
        send(out, "200 OK", cookies.toString(), ("Welcome " + username).getBytes(UTF_8));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return form;
    }

    private static void send(OutputStream out, String status, String headers, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
        out.write(body);
        out.flush();
    }
}
