// Stand-in for the licence (DRM token) server behind https://api.drmtoken.example. It always
// refuses: every request, the proxy tunnel's CONNECT included, gets 403. The JVM's https.proxyHost
// and https.proxyPort point the app's HTTPS calls at it. Run: java -cp target/classes drmtoken.LicenseServer <port>
package drmtoken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenseServer extends Thread {
    private final ServerSocket serverSocket;

    /**
     * The request lines refused so far.
     */
    public final List<String> refused = new CopyOnWriteArrayList<>();

    /**
     * Starts serving on the port of this machine's loopback address; port 0 takes a free one.
     */
    public LicenseServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        setDaemon(true);
        start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        while (true) {
            try (Socket socket = serverSocket.accept()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String requestLine = reader.readLine();
                for (String header = requestLine; header != null && !header.isEmpty(); header = reader.readLine()) {
                    // the headers are read and dropped
                }
                refused.add(requestLine);
                System.out.println("refused: " + requestLine);
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } catch (IOException e) {
                System.out.println("licence server: " + e.getMessage());
            }
        }
    }

    public static void main(String[] args) throws Exception {
        LicenseServer server = new LicenseServer(Integer.parseInt(args[0]));
        System.out.println("licence server stand-in refusing on 127.0.0.1:" + server.getPort());
        server.join();
    }
}
