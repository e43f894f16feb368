/*
 * Serves registered pages from an HTTP server on the loopback address, and answers every other
 * path with a small "Answer" page. For such a request it records the method, raw path and query,
 * content type and body. start must run first, since port is known only after binding. The
 * recorded fields are volatile because handle runs on the server's thread while tests read them
 * from their own.
 */
package cn.uc.application.input;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The form tests' own web server on 127.0.0.1: path -> {content type, body}; any other path is
 * an answer page built from the request (its query or body), and the last request is kept.
 */
final class FormServer implements HttpHandler {
    final Hashtable pages = new Hashtable();
    HttpServer server;
    int port;
    volatile String method;
    volatile String uri;
    volatile String contentType;
    volatile byte[] body;
    volatile int requests;

    FormServer start() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 leaves the queue length to
        // the system.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        port = server.getAddress().getPort();
        return this;
    }

    void stop() {
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    FormServer page(String path, String type, String text) {
        pages.put(path, new String[] { type, text });
        return this;
    }

    String body() throws IOException {
        // ISO-8859-1 maps each byte to one char, so the body can be compared byte for byte with
        // expected text.
        return body == null ? null : new String(body, "ISO-8859-1");
    }

    public void handle(HttpExchange ex) throws IOException {
        String[] page = (String[]) pages.get(ex.getRequestURI().getPath());
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // The request body is read to its end for every request before the response is sent.
        for (int n; (n = in.read(b)) > 0;) {
            got.write(b, 0, n);
        }
        if (page == null) {
            method = ex.getRequestMethod();
            // The raw forms keep percent-encoding as sent; for example, "/send?pw=s3cret%26" is
            // not decoded.
            uri = ex.getRequestURI().getRawPath()
                    + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
            contentType = ex.getRequestHeaders().getFirst("Content-Type");
            body = got.toByteArray();
            requests++;
            page = new String[] { "text/html", "<html><head><title>Answer</title></head><body>got "
                    + method + "</body></html>" };
        }
        // The declared length is the count of UTF-8 bytes, which are what is written, not the
        // count of chars.
        byte[] out = page[1].getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", page[0]);
        ex.sendResponseHeaders(200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
        ex.close();
    }
}
