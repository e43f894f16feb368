/*
 * Stand-in for the licence (activation) server of the `activation` app, which cannot be had.
 * It listens on the loopback interface only and ALWAYS refuses: every request gets "200 OK"
 * with the header "rc: F" (the app activates only on "rc: S"), so no licence is ever granted.
 * Start: java -cp <classes> licence.LicenceServer [port]  -- prints the URL to give the app
 * as its setting "Activation-URL" (JAD property or system property).
 */
package licence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class LicenceServer implements Runnable {

    private final ServerSocket socket;

    public LicenceServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public String url() {
        return "http://" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort() + "/activate";
    }

    /** Serves in a background (daemon) thread. */
    public void start() {
        Thread t = new Thread(this, "licence stand-in");
        t.setDaemon(true);
        t.start();
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                try {
                    InputStream in = s.getInputStream();
                    // read the request head up to the empty line
                    for (int c, n = 0; n < 4 && (c = in.read()) >= 0;) {
                        n = (c == '\r' || c == '\n') ? n + 1 : 0;
                    }
                    OutputStream out = s.getOutputStream();
                    out.write(("HTTP/1.0 200 OK\r\nrc: F\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
                    out.flush();
                } finally {
                    s.close();
                }
            } catch (IOException e) {
                // closed, or a broken request: go on with the next one
            }
        }
    }

    public void close() throws IOException {
        socket.close();
    }

    public static void main(String[] args) throws IOException {
        LicenceServer server = new LicenceServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.url());
        server.run();
    }
}
