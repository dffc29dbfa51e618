/*
 * Stand-in for the game's server: a small HTTP server on loopback (JDK only) that answers from
 * the data folder it is given.
 *   packs/<version>.zip, or a folder packs/<version>/ served zipped: the resource packs;
 *     an empty file packs/<version>.jump lists that version with isJump.
 *   apk/<versionCode>.apk: the APK it holds.
 *   orders.properties: order_id=status (3 pending, 5 paid, any other status as given).
 * Routes: version.php, index.php/Login/judgeVersion, index.php/Login/platform_login,
 * index.php/Pay/pb_log, index.php/Pay/pay_callback, and the files under packs/ and apk/, with
 * Range for resumed downloads.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Listens on a free loopback port chosen by the system (address() gives the base url) and serves
 * each request on a cached thread pool, closing the exchange whatever the handler does. Every
 * route reads its fields from both the query string and a form body, then answers in plain UTF-8
 * text. Order statuses start from orders.properties and live only in memory: pay_callback sets a
 * known order to 5 but never writes the file, and an unknown order stays unknown. Member ids count
 * up from 1001, one per user_id for the server's lifetime, while each login gets a new
 * 16-character key. Pack and APK sizes are given in megabytes with two decimals, and a file
 * transfer honours a single bytes=start-end range and the one-off pause that tests set, which
 * sends that many bytes, sleeps stallMillis, then sends the rest.
 */
public class GameServer {
    private final File data;
    private final HttpServer http;
    private final Properties orders = new Properties();
    private final Map<String, String> members = new ConcurrentHashMap<String, String>();
    private final ExecutorService handlers = Executors.newCachedThreadPool();
    /** Set by tests only: the next file transfer stalls for stallMillis after this many bytes (-1: none). */
    public volatile int stallNextDownloadAfter = -1;
    public volatile int stallMillis = 8000;

    public GameServer(File data) throws IOException {
        this.data = data;
        File ordersFile = new File(data, "orders.properties");
        if (ordersFile.exists()) {
            try (Reader reader = new FileReader(ordersFile)) {
                orders.load(reader);
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(handlers);
        http.start();
    }

    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        handlers.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = params(exchange);
            switch (path) {
                case "/version.php":
                    reply(exchange, versions());
                    break;
                case "/index.php/Login/judgeVersion":
                    reply(exchange, judgeVersion(params.get("version")));
                    break;
                case "/index.php/Login/platform_login":
                    reply(exchange, platformLogin(params));
                    break;
                case "/index.php/Pay/pb_log":
                    reply(exchange, orderStatus(params));
                    break;
                case "/index.php/Pay/pay_callback":
                    reply(exchange, markPaid(params.get("order_id")));
                    break;
                default:
                    sendFile(exchange, path);
            }
        } finally {
            exchange.close();
        }
    }

    /** Every pack held, by ascending version. */
    private String versions() throws IOException {
        TreeMap<Integer, String> entries = new TreeMap<Integer, String>();
        String[] names = new File(data, "packs").list();
        for (String name : names == null ? new String[0] : names) {
            String version = name.replaceFirst("\\.(zip|jump)$", "");
            if (name.endsWith(".jump")) {
                entries.put(Integer.valueOf(version), "{\"isJump\":1}");
            } else {
                entries.put(Integer.valueOf(version), "{\"url\":\"" + address() + "/packs/" + version
                        + ".zip\",\"size\":\"" + megabytes(packBytes(version).length) + "\"}");
            }
        }
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<Integer, String> entry : entries.entrySet()) {
            json.append(json.length() > 1 ? "," : "").append('"').append(entry.getKey()).append("\":").append(entry.getValue());
        }
        return json.append('}').toString();
    }

    /** ret 2 with the APK's url and size when the client's versionCode is older than the APK held. */
    private String judgeVersion(String version) {
        if (version == null || !version.matches("\\d+")) {
            return "{\"ret\":0,\"msg\":\"missing version\"}";
        }
        int newest = 0;
        String[] names = new File(data, "apk").list();
        for (String name : names == null ? new String[0] : names) {
            if (name.matches("\\d+\\.apk")) {
                newest = Math.max(newest, Integer.parseInt(name.replace(".apk", "")));
            }
        }
        if (Integer.parseInt(version) >= newest) {
            return "{\"ret\":1}";
        }
        File apk = new File(data, "apk/" + newest + ".apk");
        return "{\"ret\":2,\"url\":\"" + address() + "/apk/" + newest + ".apk\",\"apk_size\":\""
                + megabytes(apk.length()) + "\"}";
    }

    /** ret 1 with a member id and key for a signed-in SDK user (user_id and access_token in query). */
    private String platformLogin(Map<String, String> params) {
        String query = params.get("query");
        String userId = query == null ? null : jsonString(query, "user_id");
        String token = query == null ? null : jsonString(query, "access_token");
        if (params.get("platform_id") == null || userId == null || userId.isEmpty() || token == null || token.isEmpty()) {
            return "{\"ret\":0,\"msg\":\"not signed in\"}";
        }
        String memberId = members.computeIfAbsent(userId, id -> String.valueOf(1001 + members.size()));
        String key = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        return "{\"ret\":1,\"member_id\":\"" + memberId + "\",\"key\":\"" + key + "\"}";
    }

    /** 1 missing parameters, 2 unknown order, else the order's status. */
    private String orderStatus(Map<String, String> params) {
        String orderId = params.get("order_id");
        if (orderId == null || orderId.isEmpty() || params.get("user_id") == null || params.get("user_id").isEmpty()) {
            return "1";
        }
        return orders.getProperty(orderId, "2");
    }

    private String markPaid(String orderId) {
        if (orderId == null || orders.getProperty(orderId) == null) {
            return "fail";
        }
        orders.setProperty(orderId, "5");
        return "success";
    }

    private void sendFile(HttpExchange exchange, String path) throws IOException {
        byte[] body = null;
        if (path.matches("/packs/\\d+\\.zip")) {
            body = packBytes(path.substring(7, path.length() - 4));
        } else if (path.matches("/apk/\\d+\\.apk") && new File(data, path).isFile()) {
            body = Files.readAllBytes(new File(data, path).toPath());
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        int start = 0;
        int end = body.length - 1;
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        if (range.matches()) {
            start = Integer.parseInt(range.group(1));
            if (!range.group(2).isEmpty()) {
                end = Math.min(end, Integer.parseInt(range.group(2)));
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        }
        exchange.sendResponseHeaders(range.matches() ? 206 : 200, end - start + 1);
        int stall = Math.min(stallNextDownloadAfter, end - start + 1);
        stallNextDownloadAfter = -1;
        OutputStream out = exchange.getResponseBody();
        if (stall >= 0) {
            out.write(body, start, stall);
            out.flush();
            try {
                Thread.sleep(stallMillis);
            } catch (InterruptedException e) {
                return;
            }
            start += stall;
        }
        out.write(body, start, end - start + 1);
        out.flush();
    }

    /** A pack file as it is held, or a pack folder zipped. */
    private byte[] packBytes(String version) throws IOException {
        File zip = new File(data, "packs/" + version + ".zip");
        if (zip.isFile()) {
            return Files.readAllBytes(zip.toPath());
        }
        File folder = new File(data, "packs/" + version);
        if (!folder.isDirectory()) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            zipFolder(folder, "", out);
        }
        return bytes.toByteArray();
    }

    public static void zipFolder(File folder, String prefix, ZipOutputStream out) throws IOException {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                out.putNextEntry(new ZipEntry(prefix + file.getName() + "/"));
                zipFolder(file, prefix + file.getName() + "/", out);
            } else {
                out.putNextEntry(new ZipEntry(prefix + file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
            }
            out.closeEntry();
        }
    }

    private static String megabytes(long bytes) {
        return String.format(Locale.ROOT, "%.2f", bytes / 1048576.0);
    }

    private static String jsonString(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The query's and the form body's fields. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : (exchange.getRequestURI().getRawQuery() + "&" + body).split("&")) {
            int equals = part.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(part.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(part.substring(equals + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }
}
