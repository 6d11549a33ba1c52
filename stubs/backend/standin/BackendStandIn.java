/*
 * Stand-in for the service's servers (they can't be had here): one HTTPS server on 127.0.0.1:443
 * that answers for every host the app calls, which the hosts file of the build maps to this
 * machine. It works on the data in stubs/data and keeps its state (rentals, push ids, uploaded
 * pictures) in memory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class BackendStandIn {

    /** Uploads above this size are refused by dropping the connection. */
    static final int MAX_UPLOAD_BYTES = 1024 * 1024;

    private static HttpsServer server;

    private final File data;
    private final Properties users = new Properties();
    private final Map<String, String[]> bikes = new LinkedHashMap<>();
    private final List<Map<String, String>> rentals = new ArrayList<>();
    private final Map<String, String> pushIds = new HashMap<>();
    private final Map<String, byte[]> pictures = new HashMap<>();

    private BackendStandIn(File data) throws IOException {
        this.data = data;
        try (InputStream in = new FileInputStream(new File(data, "users.properties"))) {
            users.load(in);
        }
        reset();
    }

    /**
     * Back to the data folder's state: no rentals, push ids or pictures, every bike at its place.
     */
    public synchronized void reset() throws IOException {
        rentals.clear();
        pushIds.clear();
        pictures.clear();
        bikes.clear();
        Properties bikeLines = new Properties();
        try (InputStream in = new FileInputStream(new File(data, "bikes.properties"))) {
            bikeLines.load(in);
        }
        for (String boardComputer : bikeLines.stringPropertyNames()) {
            // bike number, lock code, place uid
            bikes.put(boardComputer, bikeLines.getProperty(boardComputer).split(";"));
        }
    }

    private static BackendStandIn instance;

    /**
     * Starts the server once per JVM, with the key store and data folder the build names.
     */
    public static synchronized BackendStandIn start() throws Exception {
        if (instance != null) {
            return instance;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        final BackendStandIn backend = new BackendStandIn(new File(System.getProperty("backend.data")));
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                backend.handle(exchange);
            }
        });
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(BackendStandIn::stop));
        instance = backend;
        return backend;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    // What the service holds, for the tests that check what the app's requests changed there.

    public synchronized String pushIdOf(String loginKey) {
        return pushIds.get(loginKey);
    }

    public synchronized byte[] pictureOf(String errorReportId) {
        return pictures.get(errorReportId);
    }

    public synchronized Map<String, String> openRentalOf(String bikeNumber) {
        for (Map<String, String> rental : rentals) {
            if (rental.get("bike").equals(bikeNumber) && "0".equals(rental.get("end_time"))) {
                return rental;
            }
        }
        return null;
    }

    /** Thrown to answer a request with an error status. */
    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        int status = 200;
        String type = "text/xml; charset=utf-8";
        byte[] body;
        try {
            if (path.equals("/maps/stations.xml")) {
                body = stations(query);
            } else if (path.equals("/maps/flexzones.json")) {
                type = "application/json";
                body = Files.readAllBytes(new File(data, "flexzones.json").toPath());
            } else if (path.equals("/deploy.xml")) {
                body = ("<deploy version=\"" + deployVersion() + "\"/>").getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/images/") && new File(data, path).isFile()) {
                type = "image/png";
                body = Files.readAllBytes(new File(data, path).toPath());
            } else if (path.equals("/api2/rent.xml")) {
                body = answer(rent(query));
            } else if (path.equals("/api/return.xml")) {
                body = answer(giveBack(query));
            } else if (path.equals("/api/list.xml")) {
                body = answer(list(query));
            } else if (path.equals("/api/addAppMessageId.xml")) {
                body = answer(addAppMessageId(query));
            } else if (path.equals("/api/uploadErrorReportImage") && "POST".equals(exchange.getRequestMethod())) {
                body = answer(upload(exchange));
            } else {
                throw new Refusal(404, "no such page");
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            body = answer("<error code=\"" + refusal.status + "\" message=\"" + refusal.getMessage() + "\"/>");
        }
        System.out.println("backend stand-in: " + exchange.getRequestMethod() + " https://"
                + exchange.getRequestHeaders().getFirst("Host") + path + " -> " + status);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static String required(Map<String, String> query, String name) throws Refusal {
        String value = query.get(name);
        if (value == null || value.isEmpty()) {
            throw new Refusal(400, "missing parameter " + name);
        }
        return value;
    }

    private String user(Map<String, String> query) throws Refusal {
        String loginKey = required(query, "loginkey");
        if (!users.containsKey(loginKey)) {
            throw new Refusal(403, "unknown login key");
        }
        return loginKey;
    }

    private static byte[] answer(String content) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><pridaria version=\"1.0\" server_time=\""
                + System.currentTimeMillis() / 1000 + "\">" + content + "</pridaria>").getBytes(StandardCharsets.UTF_8);
    }

    private static String rentalXml(Map<String, String> rental) {
        StringBuilder xml = new StringBuilder("<rental");
        for (Map.Entry<String, String> attribute : rental.entrySet()) {
            xml.append(' ').append(attribute.getKey()).append("=\"").append(attribute.getValue()).append('"');
        }
        return xml.append("/>").toString();
    }

    /**
     * A new rental of the bike behind the board computer, or the user's open rental of it.
     */
    private synchronized String rent(Map<String, String> query) throws Refusal {
        String loginKey = user(query);
        String[] bike = bikes.get(required(query, "boardcomputer"));
        if (bike == null) {
            throw new Refusal(404, "unknown board computer");
        }
        Map<String, String> open = openRentalOf(bike[0]);
        if (open != null && !open.get("user").equals(loginKey)) {
            throw new Refusal(409, "bike is rented by someone else");
        }
        if (open == null) {
            open = new LinkedHashMap<>();
            open.put("id", String.valueOf(rentals.size() + 1));
            open.put("bike", bike[0]);
            open.put("code", bike[1]);
            open.put("start_place", bike[2]);
            open.put("start_time", String.valueOf(System.currentTimeMillis() / 1000));
            open.put("end_place", "0");
            open.put("end_time", "0");
            open.put("price", "0");
            open.put("user", loginKey);
            rentals.add(open);
        }
        return rentalXml(withoutUser(open));
    }

    private synchronized String giveBack(Map<String, String> query) throws Refusal {
        String loginKey = user(query);
        String bikeNumber = required(query, "bike");
        String place = required(query, "place");
        Map<String, String> open = openRentalOf(bikeNumber);
        if (open == null || !open.get("user").equals(loginKey)) {
            throw new Refusal(409, "no open rental of this bike");
        }
        open.put("end_place", place);
        open.put("end_time", String.valueOf(System.currentTimeMillis() / 1000));
        for (String[] bike : bikes.values()) {
            if (bike[0].equals(bikeNumber)) {
                bike[2] = place;
            }
        }
        return rentalXml(withoutUser(open));
    }

    private static Map<String, String> withoutUser(Map<String, String> rental) {
        Map<String, String> copy = new LinkedHashMap<>(rental);
        copy.remove("user");
        return copy;
    }

    /**
     * The account with the user's rentals, newest last; a limit above 0 keeps that many newest.
     */
    private synchronized String list(Map<String, String> query) throws Refusal {
        String loginKey = user(query);
        List<Map<String, String>> own = new ArrayList<>();
        for (Map<String, String> rental : rentals) {
            if (rental.get("user").equals(loginKey)) {
                own.add(withoutUser(rental));
            }
        }
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 0;
        if (limit > 0 && own.size() > limit) {
            own = own.subList(own.size() - limit, own.size());
        }
        StringBuilder xml = new StringBuilder("<account><user loginkey=\"" + loginKey + "\" mobile=\""
                + users.getProperty(loginKey) + "\" active=\"1\"/>");
        for (Map<String, String> rental : own) {
            xml.append(rentalXml(rental));
        }
        return xml.append("</account>").toString();
    }

    private synchronized String addAppMessageId(Map<String, String> query) throws Refusal {
        String loginKey = user(query);
        String messageId = required(query, "message_id");
        pushIds.put(loginKey, messageId);
        return "<user loginkey=\"" + loginKey + "\" message_id=\"" + messageId + "\"/>";
    }

    /**
     * Keeps the multipart's picture under its errorReport id.
     */
    private String upload(HttpExchange exchange) throws IOException, Refusal {
        String contentLength = exchange.getRequestHeaders().getFirst("Content-Length");
        if (contentLength != null && Long.parseLong(contentLength) > MAX_UPLOAD_BYTES) {
            // Like a server with an upload limit: the connection is dropped unread.
            throw new IOException("upload too large");
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int boundaryAt = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (boundaryAt < 0) {
            throw new Refusal(400, "not a multipart upload");
        }
        Map<String, byte[]> parts = multipartParts(IOUtils.toByteArray(exchange.getRequestBody()),
                ("--" + contentType.substring(boundaryAt + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1));
        if (!parts.containsKey("errorReport") || !parts.containsKey("picture")) {
            throw new Refusal(400, "errorReport and picture are needed");
        }
        String id = new String(parts.get("errorReport"), StandardCharsets.UTF_8);
        synchronized (this) {
            pictures.put(id, parts.get("picture"));
        }
        return "<error_report id=\"" + id + "\" picture_bytes=\"" + parts.get("picture").length + "\"/>";
    }

    private static Map<String, byte[]> multipartParts(byte[] body, byte[] boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                byte[] content = new byte[next - 2 - (headersEnd + 4)];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                parts.put(name, content);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = from; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * A digest of everything the stand-in serves from its data folder.
     */
    private String deployVersion() throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            List<File> files = new ArrayList<>();
            Collections.addAll(files, new File(data, "images").listFiles());
            files.add(new File(data, "stations.xml"));
            files.add(new File(data, "flexzones.json"));
            Collections.sort(files);
            for (File file : files) {
                digest.update(Files.readAllBytes(file.toPath()));
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * The station file; with lat, lng and distance (metres) only the places within that distance,
     * nearest first, at most limit of them.
     */
    private byte[] stations(Map<String, String> query) throws IOException, Refusal {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(data, "stations.xml"));
            if (query.containsKey("lat") || query.containsKey("lng") || query.containsKey("distance")) {
                final double lat = Double.parseDouble(required(query, "lat"));
                final double lng = Double.parseDouble(required(query, "lng"));
                double distance = Double.parseDouble(required(query, "distance"));
                long limit = query.containsKey("limit") ? Long.parseLong(query.get("limit")) : Long.MAX_VALUE;

                final Map<Element, Node> cityOf = new HashMap<>();
                List<Element> near = new ArrayList<>();
                NodeList places = document.getElementsByTagName("place");
                for (int i = places.getLength() - 1; i >= 0; i--) {
                    Element place = (Element) places.item(i);
                    cityOf.put(place, place.getParentNode());
                    place.getParentNode().removeChild(place);
                    if (metres(lat, lng, place) <= distance) {
                        near.add(place);
                    }
                }
                Collections.sort(near, new Comparator<Element>() {
                    @Override
                    public int compare(Element a, Element b) {
                        return Double.compare(metres(lat, lng, a), metres(lat, lng, b));
                    }
                });
                for (Element place : near.subList(0, (int) Math.min(limit, near.size()))) {
                    cityOf.get(place).appendChild(place);
                }
                NodeList cities = document.getElementsByTagName("city");
                for (int i = cities.getLength() - 1; i >= 0; i--) {
                    if (((Element) cities.item(i)).getElementsByTagName("place").getLength() == 0) {
                        cities.item(i).getParentNode().removeChild(cities.item(i));
                    }
                }
            }
            StringWriter out = new StringWriter();
            javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            transformer.transform(new DOMSource(document), new StreamResult(out));
            return out.toString().getBytes(StandardCharsets.UTF_8);
        } catch (NumberFormatException e) {
            throw new Refusal(400, "bad number");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static double metres(double lat, double lng, Element place) {
        double lat2 = Double.parseDouble(place.getAttribute("lat"));
        double lng2 = Double.parseDouble(place.getAttribute("lng"));
        double dLat = Math.toRadians(lat2 - lat);
        double dLng = Math.toRadians(lng2 - lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
