/*
 * Answers HTTP requests on the loopback address from a table of registered paths, and logs each
 * request's method and URI to log. A registered body starting with "redirect:" is answered with a
 * 302 to the rest of the body. An unregistered path gets a 404 with "not here", and any other page
 * is sent with its registered type.
 */
package cn.uc.engine.render;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A test's own web server on 127.0.0.1: path -> {content type, body}; a body starting with
 * "redirect:" answers 302 to the rest; anything else is 404.
 */
public final class PageServer implements HttpHandler {
    final Hashtable pages = new Hashtable();
    final StringBuffer log = new StringBuffer();
    HttpServer server;
    int port;

    public PageServer start() throws IOException {
        // port is 0 on a new server, so the system picks a free port; the line after this stores
        // the port that was actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        port = server.getAddress().getPort();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    public PageServer page(String path, String type, String body) {
        pages.put(path, new String[] { type, body });
        return this;
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        synchronized (log) {
            // Appends one line per request under the buffer's lock, for example "GET
            // /long.html\n". Tests search this text or compare it whole.
            log.append(ex.getRequestMethod()).append(' ').append(ex.getRequestURI()).append('\n');
        }
        String[] page = (String[]) pages.get(path);
        // ISO-8859-1 sends each char below 256 as one byte, so a GIF written as chars arrives as
        // the same bytes.
        byte[] body = (page == null ? "not here" : page[1]).getBytes("ISO-8859-1");
        if (page != null && page[1].startsWith("redirect:")) {
            // substring(9) drops the nine chars of "redirect:" and leaves the target address.
            ex.getResponseHeaders().set("Location", page[1].substring(9));
            // A length of -1 tells the server that the response has no body.
            ex.sendResponseHeaders(302, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", page == null ? "text/plain" : page[0]);
            // The declared length matches exactly the bytes written next.
            ex.sendResponseHeaders(page == null ? 404 : 200, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
        ex.close();
    }
}
