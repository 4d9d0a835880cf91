// Stand-in for the news server that the app syncs with, which can't be had here: a small working
// one on this machine only. It reads news.json in its data folder on every request (so a run can
// add, change or delete articles between two syncs), computes each reply from the request, and
// serves the files in uploads/. Start: mvn test-compile exec:java (port and folder as arguments).
package news_server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class News_server {
    static final String UP_TO_DATE = "База актуальна";
    static final int PAGE = 10;

    final File dir;
    final HttpServer http;

    public News_server(int port, File dir) throws IOException {
        this.dir = dir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        News_server server = new News_server(Integer.parseInt(args[0]), new File(args[1]));
        server.http.start();
        System.out.println("News server on " + server.url() + ", data in " + server.dir);
    }

    public News_server start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The app's SERVER_URL for this server. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public File data_file() {
        return new File(dir, "news.json");
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] reply;
        try {
            if (path.startsWith("/uploads/")) {
                String[] parts = path.split("/");
                File file = new File(dir, "uploads/" + parts[2] + "/" + parts[parts.length - 1]);
                if (parts.length != 4 || !file.isFile()) {
                    throw new IOException("no file " + path);
                }
                reply = Files.readAllBytes(file.toPath());
            } else {
                Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply = answer(path, form).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 404;
            reply = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    // The app writes its bodies as "a=1&&b=2&c=3": empty pairs are skipped, values are taken as they are
    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return form;
    }

    String answer(String path, Map<String, String> form) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(data_file().toPath()), StandardCharsets.UTF_8));
        JSONArray articles = data.getJSONArray("articles");
        long db_ver = number(form, "db_ver", 0);
        long db_cat = number(form, "db_cat", 0);
        long max_id = number(form, "max_id", Long.MAX_VALUE);
        switch (path) {
            case "/mobile/first_start":
            case "/mobile/get_more": {
                long min_id = number(form, "min_id", Long.MAX_VALUE);
                List<JSONObject> older = newest(articles, a -> a.getLong("id") < min_id);
                JSONArray categories = newer(data.getJSONArray("categories"), "db_ver", path.endsWith("first_start") ? 0 : db_cat);
                if (older.isEmpty() && categories.length() == 0) {
                    return UP_TO_DATE;
                }
                return new JSONArray().put(new JSONArray(older)).put(materials(data, older)).put(categories).toString();
            }
            case "/mobile": {
                List<JSONObject> changed = newest(articles, a -> a.getLong("db_ver") > db_ver || a.getLong("id") > max_id);
                JSONArray deleted = newer(data.getJSONArray("deleted"), "db_ver", db_ver);
                JSONArray categories = newer(data.getJSONArray("categories"), "db_ver", db_cat);
                if (changed.isEmpty() && deleted.length() == 0 && categories.length() == 0) {
                    return UP_TO_DATE;
                }
                return new JSONArray().put(new JSONArray(changed)).put(materials(data, changed)).put(deleted).put(categories).toString();
            }
            case "/mobile/check": {
                int count = 0;
                for (int i = 0; i < articles.length(); i++) {
                    JSONObject article = articles.getJSONObject(i);
                    if (article.getLong("db_ver") > db_ver || article.getLong("id") > max_id) {
                        count++;
                    }
                }
                return count == 0 ? UP_TO_DATE : String.valueOf(count);
            }
            case "/mobile/materials": {
                if (form.containsKey("ids")) {
                    List<JSONObject> wanted = new ArrayList<JSONObject>();
                    JSONArray ids = new JSONArray(form.get("ids"));
                    for (int i = 0; i < ids.length(); i++) {
                        wanted.add(new JSONObject().put("id", ids.getLong(i)));
                    }
                    return new JSONArray().put(new JSONArray()).put(materials(data, wanted)).put(new JSONArray()).toString();
                }
                List<JSONObject> one = new ArrayList<JSONObject>();
                one.add(new JSONObject().put("id", number(form, "id_art", -1)));
                JSONArray found = materials(data, one);
                if (found.length() <= number(form, "count", 0)) {
                    return "all_data";
                }
                return new JSONArray().put(found).toString();
            }
            case "/mobile/like": {
                long id = number(form, "id", -1);
                int step = "plus".equals(form.get("action")) ? 1 : "minus".equals(form.get("action")) ? -1 : 0;
                for (int i = 0; i < articles.length(); i++) {
                    JSONObject article = articles.getJSONObject(i);
                    if (article.getLong("id") == id && step != 0) {
                        article.put("like", article.getLong("like") + step);
                        Files.write(data_file().toPath(), data.toString(2).getBytes(StandardCharsets.UTF_8));
                        return String.valueOf(article.getLong("like"));
                    }
                }
                throw new IOException("no article " + id);
            }
            default:
                throw new IOException("no page " + path);
        }
    }

    static long number(Map<String, String> form, String key, long absent) {
        String value = form.get(key);
        return value == null || value.isEmpty() || value.equals("null") ? absent : Long.parseLong(value);
    }

    interface Filter {
        boolean of(JSONObject article) throws JSONException;
    }

    // Up to PAGE articles that pass, newest (highest id) first
    static List<JSONObject> newest(JSONArray articles, Filter test) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < articles.length(); i++) {
            if (test.of(articles.getJSONObject(i))) {
                found.add(articles.getJSONObject(i));
            }
        }
        found.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
        return found.subList(0, Math.min(PAGE, found.size()));
    }

    static JSONArray newer(JSONArray rows, String key, long than) throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getLong(key) > than) {
                found.put(rows.getJSONObject(i));
            }
        }
        return found;
    }

    // The materials of these articles, grouped by article as the app expects
    static JSONArray materials(JSONObject data, List<JSONObject> articles) throws JSONException {
        JSONArray all = data.getJSONArray("materials");
        JSONArray found = new JSONArray();
        for (JSONObject article : articles) {
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getLong("id_art") == article.getLong("id")) {
                    found.put(all.getJSONObject(i));
                }
            }
        }
        return found;
    }
}
