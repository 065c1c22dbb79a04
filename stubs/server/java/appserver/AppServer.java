// Stand-in for the app's own servers (api.app.example, files.example, files.app.example, cloud.example) and the
// shop's goods API (api.app.example/querydata.htm), which can't be had here. It listens on this machine (ports 80
// and 443; the JVM's hosts file, stubs/server/hosts, points those host names at 127.0.0.1) and answers from the data
// files in stubs/server/data: it filters, pages and looks up, the way the app's calls ask. Started by the tests and
// the start command.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServer {

    static final String DATA = "stubs/server/data/";
    static final int PAGE_SIZE = 10;
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) return;
        try (java.net.ServerSocket free = new java.net.ServerSocket()) {
            free.bind(new InetSocketAddress("127.0.0.1", Integer.getInteger("appserver.http", 80)));
        } catch (java.net.BindException e) {
            started = true; // another run's stand-in already answers on this machine, from the same data
            return;
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("appserver.http", 80)), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("appserver.https", 443)), 0);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server/stub.p12")) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", AppServer::handle);
        https.createContext("/", AppServer::handle);
        http.start();
        https.start();
        started = true;
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body;
            if (host.equals("api.app.example") && path.equals("/querydata.htm")) {
                body = Goods.answer(q);
            } else if (host.equals("api.app.example")) {
                body = Health.answer(path, q);
            } else if (host.equals("files.example")) {
                body = Stars.answer(URLDecoder.decode(path, "UTF-8"));
            } else if (host.equals("files.app.example")) {
                body = Cards.answer(path);
            } else if (host.equals("cloud.example")) {
                body = Praise.answer(path, q);
            } else {
                body = null;
            }
            reply(ex, body);
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, null);
        }
    }

    static void reply(HttpExchange ex, byte[] body) throws IOException {
        if (body == null) body = new byte[0];
        ex.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    static String read(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get(DATA + name)), StandardCharsets.UTF_8);
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** The health articles: lists by category, keyword or input word, a page at a time, and one article by id. */
    static class Health {
        static byte[] answer(String path, Map<String, String> q) throws Exception {
            JSONArray all = new JSONArray(read("health.json"));
            if (path.equals("/getHealthDetail.action")) {
                for (int i = 0; i < all.length(); i++) {
                    if (String.valueOf(all.getJSONObject(i).getInt("id")).equals(q.get("id"))) return utf8(all.getJSONObject(i).toString());
                }
                return utf8(new JSONObject().toString());
            }
            JSONArray found = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject a = all.getJSONObject(i);
                boolean match;
                if (path.equals("/getHealthListByLoreclass.action")) {
                    match = String.valueOf(a.getInt("loreclass")).equals(q.get("loreclass"));
                } else if (path.equals("/getHealthListByKeyword.action")) {
                    match = (" " + a.getString("keywords") + " ").contains(" " + q.get("keyword") + " ");
                } else if (path.equals("/getHealthListByInputword.action")) {
                    String w = q.get("inputword");
                    match = w != null && !w.isEmpty() && (a.getString("title").contains(w) || a.getString("keywords").contains(w));
                } else {
                    return null;
                }
                if (match) found.put(a);
            }
            int page = Integer.parseInt(q.getOrDefault("pageNum", "1"));
            JSONArray out = new JSONArray();
            for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(found.length(), page * PAGE_SIZE); i++) out.put(found.get(i));
            return utf8(out.toString());
        }
    }

    /** The goods list: by word (skey, in the title) or category, page p of limit items; total counts all matches. */
    static class Goods {
        static byte[] answer(Map<String, String> q) throws Exception {
            JSONArray all = new JSONArray(read("goods.json"));
            String word = q.get("skey");
            JSONArray found = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject g = all.getJSONObject(i);
                boolean match = word != null ? !word.isEmpty() && (g.getString("d_title").contains(word) || g.getString("protitle").contains(word))
                        : String.valueOf(g.getInt("cid")).equals(q.get("category"));
                if (match) found.put(g);
            }
            int page = Integer.parseInt(q.getOrDefault("p", "1"));
            int limit = Integer.parseInt(q.getOrDefault("limit", "30"));
            JSONArray out = new JSONArray();
            for (int i = (page - 1) * limit; i >= 0 && i < Math.min(found.length(), page * limit); i++) out.put(found.get(i));
            JSONObject answer = new JSONObject().put("total", found.length());
            return utf8((out.length() > 0 ? answer.put("result", out) : answer).toString());
        }
    }

    /** The horoscope files: /star/<sign>_<period>.txt, and the next week's through /star/<sign>&type=nextweek&key=... */
    static class Stars {
        static byte[] answer(String path) throws Exception {
            if (!path.startsWith("/star/")) return null;
            String name = path.substring("/star/".length());
            String sign, period;
            if (name.contains("&type=")) {
                sign = name.substring(0, name.indexOf('&'));
                period = name.replaceAll(".*&type=([a-z]+).*", "$1");
            } else if (name.endsWith(".txt") && name.contains("_")) {
                sign = name.substring(0, name.indexOf('_'));
                period = name.substring(name.indexOf('_') + 1, name.length() - 4);
            } else {
                return null;
            }
            JSONObject signs = new JSONObject(read("stars.json"));
            JSONObject periods = signs.optJSONObject(sign);
            for (java.util.Iterator<String> keys = signs.keys(); keys.hasNext(); ) {
                JSONObject one = signs.getJSONObject(keys.next());
                if (one.getString("name").equals(sign)) periods = one;
            }
            JSONObject text = periods == null ? null : periods.optJSONObject(period);
            if (text != null && period.equals("nextweek")) {
                java.util.Calendar day = java.util.Calendar.getInstance();
                day.add(java.util.Calendar.DAY_OF_MONTH, 7 - (day.get(java.util.Calendar.DAY_OF_WEEK) + 5) % 7);
                String from = new java.text.SimpleDateFormat("yyyy年MM月dd日").format(day.getTime());
                day.add(java.util.Calendar.DAY_OF_MONTH, 6);
                text = new JSONObject().put("resultcode", "200").put("name", periods.getString("name"))
                        .put("date", from + "-" + new java.text.SimpleDateFormat("yyyy年MM月dd日").format(day.getTime()))
                        .put("health", text.getString("healthSummary")).put("love", text.getString("loveSummary"))
                        .put("money", text.getString("wealthSummary")).put("work", text.getString("jobSummary"));
            }
            return text == null ? null : utf8(text.toString());
        }
    }

    /** The daily card packs: /<yyyyMMdd>.zip holds the day's quote (GBK text) and picture (named .jpg, as OneActivity looks it up), for the last keepDays days. */
    static class Cards {
        static byte[] answer(String path) throws Exception {
            if (!path.matches("/\\d{8}\\.zip")) return null;
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMdd");
            java.util.Date day = format.parse(path.substring(1, 9));
            long daysAgo = (format.parse(format.format(new java.util.Date())).getTime() - day.getTime()) / 86400000L;
            JSONObject cards = new JSONObject(read("cards.json"));
            if (daysAgo < 0 || daysAgo >= cards.getInt("keepDays")) return null;
            int n = (int) (day.getTime() / 86400000L);
            JSONArray quotes = cards.getJSONArray("quotes");
            JSONArray images = cards.getJSONArray("images");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
                zip.putNextEntry(new java.util.zip.ZipEntry(path.substring(1, 9) + ".txt"));
                zip.write(quotes.getString(Math.floorMod(n, quotes.length())).getBytes("GBK"));
                zip.putNextEntry(new java.util.zip.ZipEntry(path.substring(1, 9) + ".jpg"));
                zip.write(Files.readAllBytes(Paths.get(DATA + images.getString(Math.floorMod(n, images.length())))));
            }
            return out.toByteArray();
        }
    }

    /** The rating check: the answer set for the package ("1" rating prompt, "2" feedback prompt), "0" once it rated. */
    static class Praise {
        static final java.util.Set<String> rated = new java.util.HashSet<>();

        static byte[] answer(String path, Map<String, String> q) throws Exception {
            String app = q.get("packagename");
            if (path.equals("/AppCloud/addPraise.action")) {
                rated.add(app);
                return utf8("1");
            }
            if (!path.equals("/AppCloud/checkPraise.action")) return null;
            return utf8(rated.contains(app) ? "0" : new JSONObject(read("praise.json")).optString(app, "0"));
        }
    }
}
