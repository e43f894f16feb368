/*
 * Stand-in for the browser's own servers, which cannot be had: the navi/config server
 * (usquery.php: navi update and statistics report), the URL safety servers (check, report page,
 * report resource) and what the navi data names as targets (share posts, ad links). It listens on
 * the loopback interface only and does the work of each from a plain data file (navi.txt beside
 * this file): it reads every request with the client's own StreamSource codec, answers the navi
 * keys a request asks for, judges a host by the file's host/level list, stores what is posted and
 * logs each statistics report it decodes.
 * Start: java -cp <classes> navi.NaviServer <port> <data file>  -- prints the address to give the
 * browser as its setting "Navi-URL" (JAD property or system property), then each request it keeps,
 * one line each.
 *
 * Data file: "#" comments; "host <name> <level>" (1 safe, 2 unknown, 3 dangerous); "ad <name>
 * <markup>" the ad answered for the ad comments of pages (GET /csi?ad=<name>); "entry <name> <key>
 * <label> <seconds> [<state>]" starts a navi entry (seconds: the time after which the client asks again;
 * state 1: the client keeps no value of it; the label
 * is its version, sent as "<name> <label>": a client that names the key with that label holds it and
 * gets no copy, so an added entry takes any label and a changed one a label it has not had before) whose
 * value is the root made of the field lines after it: "<row> <type> <value>", one space of indent per level; types int, str, struct (fields on the
 * lines below), tree (bytes holding a root of the lines below), hex (bytes). "${base}" stands for
 * this server's address. An entry with key "null" is a default entry, sent for the key "null".
 */
package navi;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cn.uc.application.app.TreeNode;
import cn.uc.html.StreamSource;

public final class NaviServer {

    private final HttpServer server;
    private final String dataFile;
    /** Every request: "POST /path" plus, for posts, the body as text. */
    public final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
    /** The decoded statistics reports, one line each: "name=value" pairs. */
    public final List<String> stats = Collections.synchronizedList(new ArrayList<String>());
    /** Whether each request kept in posts is printed too, one line each (main sets it). */
    private boolean print;

    public NaviServer(int port, String dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/", this::handle);
    }

    /** The address the browser's "Navi-URL" setting takes. */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        NaviServer s = new NaviServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1] : "stubs/navi/navi.txt");
        s.print = true;
        s.start();
        System.out.println(s.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            String contentType;
            byte[] reply;
            String kept = ex.getRequestMethod() + " " + ex.getRequestURI() + (body.length > 0 ? " " + new String(body, "UTF-8") : "");
            posts.add(kept);
            if (print) {
                System.out.println(kept.replaceAll("[\\x00-\\x1f]", "."));
            }
            if (path.endsWith("/usquery.php") && body.length > 0 && body[0] == 91) {
                reply = naviAnswer(body);
                contentType = "application/octet-stream";
            } else if (path.endsWith("/usquery.php") && body.length > 0 && body[0] == 93) {
                logStats(body);
                reply = new byte[0];
                contentType = "application/octet-stream";
            } else if (path.equals("/csi")) {
                reply = adAnswer(ex.getRequestURI().getQuery());
                contentType = "text/html; charset=UTF-8";
            } else if (path.endsWith("/urlsafe/process")) {
                reply = safetyAnswer(body);
                contentType = "application/octet-stream";
            } else {
                // A page: what was posted is stored (above) and acknowledged; a GET gets a page
                // with a link back to this server.
                reply = ("<html><head><title>" + path + "</title></head><body><p>" + path + "</p>"
                        + "<a href=\"" + url() + "/next?uc_param_str=zz\">next</a></body></html>").getBytes("UTF-8");
                contentType = "text/html; charset=UTF-8";
            }
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            OutputStream out = ex.getResponseBody();
            out.write(reply);
            out.close();
        } catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        }
    }

    /**
     * The navi report: 16-byte header, then {4* {1 key, 2 label}} (other fields skipped). The
     * answer holds the entries of each key asked for, but not those whose key and label the
     * client named (it holds them already: a broadcast message or dialog is not shown again); the
     * label sent is the entry's name and label, so one entry's label is never another's. The body is read as it comes (the
     * client's encodeBytes passes the bytes through).
     */
    private byte[] naviAnswer(byte[] body) throws IOException {
        TreeNode report = struct(-1, 14, new Object[] { field(4, 3, 14, new Object[] { field(1, 2, 12, null),
                field(2, 2, 12, null) }) });
        StreamSource.read(new DataInputStream(new ByteArrayInputStream(body, 16, body.length - 16)), report);
        List<String> keys = new ArrayList<String>();
        List<String> held = new ArrayList<String>();
        for (TreeNode p = StreamSource.child(report, 0); p != null; p = p.lastChild) {
            keys.add((String) StreamSource.child(p, 0).value);
            TreeNode label = StreamSource.child(p, 1);
            held.add(StreamSource.child(p, 0).value + " " + (label == null ? null : label.value));
        }
        List<Object> items = new ArrayList<Object>();
        List<String> lines = lines();
        for (int i = 0; i < lines.size(); i++) {
            String[] words = lines.get(i).trim().split(" ");
            if (!lines.get(i).startsWith("entry ") || !keys.contains(words[2])) {
                continue;
            }
            String label = words[1] + " " + words[3];
            if (held.contains(words[2] + " " + label)) {
                continue;
            }
            int[] at = { i + 1 };
            TreeNode value = struct(-1, 14, fields(lines, at, 0));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            StreamSource.write(new DataOutputStream(bos), value);
            items.add(field(1, 3, 14, new Object[] { field(1, 2, 12, words[1]), field(2, 2, 12, words[2]),
                    field(3, 2, 12, label), field(5, 2, 1, Integer.valueOf(words[4])),
                    words.length > 5 ? field(6, 1, 1, Integer.valueOf(words[5])) : null, field(7, 1, 13, bos.toByteArray()) }));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        dos.write(new byte[] { 92, 0, 0, 0 });
        dos.write(new byte[12]);
        StreamSource.write(dos, struct(-1, 14, items.toArray()));
        return out.toByteArray();
    }

    /** The markup of the ad named by the query "ad=<name>"; nothing for an ad the file lacks. */
    private byte[] adAnswer(String query) throws IOException {
        String name = query == null ? "" : query.substring(query.indexOf('=') + 1);
        for (String line : lines()) {
            String[] words = line.trim().split(" ", 3);
            if (line.startsWith("ad ") && words.length > 2 && words[1].equals(name)) {
                return words[2].replace("${base}", url()).getBytes("UTF-8");
            }
        }
        return new byte[0];
    }

    /** The statistics envelope {1 session, 2 time, 5 bytes}; the report in it, logged as name=value pairs. */
    private void logStats(byte[] body) throws IOException {
        TreeNode envelope = struct(-1, 14, new Object[] { field(1, 2, 12, null), field(2, 2, 12, null),
                field(5, 2, 13, null) });
        StreamSource.read(new DataInputStream(new ByteArrayInputStream(body, 16, body.length - 16)), envelope);
        byte[] inner = (byte[]) StreamSource.child(envelope, 2).value;
        TreeNode report = struct(-1, 14, new Object[] {
                field(5, 3, 14, new Object[] { field(1, 2, 12, null), field(2, 2, 1, null), field(3, 2, 12, null),
                        field(4, 2, 12, null) }),
                field(8, 3, 14, new Object[] { field(1, 2, 12, null), field(2, 2, 12, null) }) });
        StreamSource.read(new DataInputStream(new ByteArrayInputStream(inner)), report);
        StringBuilder line = new StringBuilder("session=" + StreamSource.child(envelope, 0).value);
        for (TreeNode c = StreamSource.child(report, 0); c != null; c = c.lastChild) {
            line.append(' ').append(StreamSource.child(c, 2).value).append(':').append(StreamSource.child(c, 0).value)
                    .append('=').append(StreamSource.child(c, 1).value);
        }
        for (TreeNode kv = StreamSource.child(report, 1); kv != null; kv = kv.lastChild) {
            line.append(' ').append(StreamSource.child(kv, 0).value).append('=').append(StreamSource.child(kv, 1).value);
        }
        stats.add(line.toString());
        System.out.println("stats " + line);
    }

    /** The safety query {6 host}; the answer [0x8D, 0, 0 (plain), 0, 12 x 0] {1 level, 2 text, 3 host} and 2 end bytes. */
    private byte[] safetyAnswer(byte[] body) throws IOException {
        TreeNode query = struct(-1, 14, new Object[] { field(6, 2, 12, null) });
        StreamSource.read(new DataInputStream(new ByteArrayInputStream(body)), query);
        String host = (String) StreamSource.child(query, 0).value;
        int level = 2;
        for (String line : lines()) {
            String[] words = line.trim().split(" ");
            if (line.startsWith("host ") && (words[1].equals(host) || words[1].endsWith("." + host))) {
                level = Integer.parseInt(words[2]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        dos.write(new byte[] { (byte) 0x8D, 0, 0, 0 });
        dos.write(new byte[12]);
        StreamSource.write(dos, struct(-1, 14, new Object[] { field(1, 2, 1, Integer.valueOf(level)),
                field(2, 2, 12, host), field(3, 2, 12, host) }));
        dos.write(new byte[2]);
        return out.toByteArray();
    }

    /** The field lines at indent from at[0] on, as nodes; at[0] ends on the first line of a lower indent. */
    private Object[] fields(List<String> lines, int[] at, int indent) throws IOException {
        Vector<Object> out = new Vector<Object>();
        while (at[0] < lines.size()) {
            String line = lines.get(at[0]);
            int n = 0;
            while (n < line.length() && line.charAt(n) == ' ') {
                n++;
            }
            if (n < indent || line.startsWith("entry ") || line.startsWith("host ") || line.startsWith("ad ")) {
                break;
            }
            at[0]++;
            String[] words = line.trim().split(" ", 3);
            int row = Integer.parseInt(words[0]);
            String text = words.length > 2 ? words[2].replace("${base}", url()) : "";
            if (words[1].equals("int")) {
                out.add(field(row, 1, 1, Integer.valueOf(text)));
            } else if (words[1].equals("str")) {
                out.add(field(row, 1, 12, text));
            } else if (words[1].equals("hex")) {
                byte[] b = new byte[text.length() / 2];
                for (int i = 0; i < b.length; i++) {
                    b[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
                }
                out.add(field(row, 1, 13, b));
            } else if (words[1].equals("struct")) {
                out.add(field(row, 1, 14, fields(lines, at, n + 1)));
            } else {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                StreamSource.write(new DataOutputStream(bos), struct(-1, 14, fields(lines, at, n + 1)));
                out.add(field(row, 1, 13, bos.toByteArray()));
            }
        }
        return out.toArray();
    }

    private List<String> lines() throws IOException {
        List<String> out = new ArrayList<String>();
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), "UTF-8"));
        try {
            for (String line; (line = r.readLine()) != null;) {
                if (line.trim().length() > 0 && !line.trim().startsWith("#")) {
                    out.add(line);
                }
            }
        } finally {
            r.close();
        }
        return out;
    }

    private static TreeNode field(int row, int depth, int state, Object value) {
        TreeNode t = new TreeNode();
        t.row = (short) row;
        t.depth = (byte) depth;
        t.state = (byte) state;
        t.value = value;
        return t;
    }

    private static TreeNode struct(int row, int state, Object[] fields) {
        return field(row, -1, state, fields);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
