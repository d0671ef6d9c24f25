/*
 * Stand-in for the scope (configuration) server, JDK only, bound to 127.0.0.1. It serves the
 * scope folder DIR, reading its files on each request:
 *   POST .../retrievescope          the scope answer for the request's PhoneNumber
 *   GET  /suid/SUID.xml.HASH        200 when SUID was issued and HASH is the current scope hash
 *   GET  /scope/structure.xml       one path element for each file under DIR
 *   GET  /scope/structure.xml.HASH  200 when HASH is the Base64 MD5 of the listing
 *   GET  /scope/PATH/config.HASH.xml 200 when HASH is the Base64 MD5 of PATH/config.xml
 *   GET  /scope/PATH                the file
 * Run alone: java stubs/ScopeServer.java PORT DIR
 */
package com.minonia.sm.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ScopeServer {
    private static final Pattern HASHED_CONFIG = Pattern.compile("^(.*?)/?config\\.(.+)\\.xml$");

    private final HttpServer server;
    private final Path dir;
    private final Set<String> issued = Collections.synchronizedSet(new HashSet<>());
    /** Each request's method and raw path, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public ScopeServer(int port, Path dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        requests.add(ex.getRequestMethod() + " " + path);
        try {
            if (ex.getRequestMethod().equals("POST") && path.endsWith("/retrievescope")) {
                reply(ex, 200, scopeAnswer(ex.getRequestBody().readAllBytes()));
            } else if (path.startsWith("/suid/")) {
                String rest = path.substring("/suid/".length());
                int at = rest.indexOf(".xml.");
                boolean ok = at > 0 && issued.contains(rest.substring(0, at))
                        && rest.substring(at + 5).equals(hash(listing()));
                reply(ex, ok ? 200 : 404, new byte[0]);
            } else if (path.startsWith("/scope/")) {
                String rest = path.substring("/scope/".length());
                Matcher hashed = HASHED_CONFIG.matcher(rest);
                if (rest.equals("structure.xml")) {
                    reply(ex, 200, listing());
                } else if (rest.startsWith("structure.xml.")) {
                    reply(ex, rest.substring(14).equals(hash(listing())) ? 200 : 404, new byte[0]);
                } else if (hashed.matches()) {
                    Path file = dir.resolve(hashed.group(1)).resolve("config.xml");
                    boolean ok = Files.isRegularFile(file) && hashed.group(2).equals(hash(Files.readAllBytes(file)));
                    reply(ex, ok ? 200 : 404, new byte[0]);
                } else {
                    Path file = dir.resolve(rest).normalize();
                    if (file.startsWith(dir) && Files.isRegularFile(file)) {
                        reply(ex, 200, Files.readAllBytes(file));
                    } else {
                        reply(ex, 404, new byte[0]);
                    }
                }
            } else {
                reply(ex, 404, new byte[0]);
            }
        } catch (Exception e) {
            reply(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private byte[] scopeAnswer(byte[] request) throws Exception {
        NodeList uis = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(request)).getElementsByTagName("ui");
        String suid = null;
        for (int i = 0; i < uis.getLength(); i++) {
            Element ui = (Element) uis.item(i);
            if ("PhoneNumber".equals(ui.getAttribute("type"))) {
                suid = "S" + ui.getTextContent().trim();
            }
        }
        if (suid == null) {
            throw new IllegalArgumentException("no PhoneNumber in the request");
        }
        issued.add(suid);
        String base = "http://127.0.0.1:" + port();
        String ttv = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() + 3600000L));
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><retrievescoperesult><responseheader scopeUri=\"" + base
                + "/scope\" suidUri=\"" + base + "/suid\" scopeHash=\"" + hash(listing()) + "\"/><suid>" + suid
                + "</suid><ttv>" + ttv + "</ttv></retrievescoperesult>").getBytes(StandardCharsets.UTF_8);
    }

    private byte[] listing() throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><structure>"
                    + files.filter(Files::isRegularFile).map(f -> dir.relativize(f).toString().replace('\\', '/')).sorted()
                            .map(p -> "<path>" + p + "</path>").collect(Collectors.joining())
                    + "</structure>").getBytes(StandardCharsets.UTF_8);
        }
    }

    static String hash(byte[] bytes) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes));
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    public static void main(String[] args) throws Exception {
        ScopeServer s = new ScopeServer(Integer.parseInt(args[0]), Paths.get(args[1]).toAbsolutePath().normalize());
        System.out.println("Scope server on http://127.0.0.1:" + s.port() + "/ serving " + args[1]);
    }
}
