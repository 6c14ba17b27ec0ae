/*
 * Stand-in for the weibo API server: a small HTTP server on the JDK's com.sun.net.httpserver over a
 * JSON data file of weibo users (see stubs/weibo-users.json). It answers the two look-ups the app
 * makes, each with the access_token of the signed-in user, and refuses any other token with 401:
 *   GET /users/by_phones?phones=a,b   users with these numbers and their latest status, or the
 *                                     JSON string "" when none has a weibo; error_code 25301 when
 *                                     the signed-in user has no phone.
 *   GET /users/by_ids?uids=1,2&since=S  users with these ids whose latest status is newer than S
 *                                     (epoch seconds; all of them without since). Status times
 *                                     are written in the service's own zone, +0800.
 * By itself: WeiboApiServer <port> <data file>; in-process: new WeiboApiServer(0, file).start().
 */
package weiboapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiboApiServer {
    private final HttpServer mServer;
    private final JSONObject mData;

    public WeiboApiServer(int port, String dataFile) throws IOException, JSONException {
        mData = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)),
                StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/users/by_phones", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, true);
            }
        });
        mServer.createContext("/users/by_ids", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, false);
            }
        });
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    private void answer(HttpExchange exchange, boolean byPhones) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (!mData.getString("access_token").equals(query.get("access_token"))) {
                status = 401;
                reply = error("21332", "invalid_access_token");
            } else if (byPhones) {
                reply = usersByPhones(query.get("phones"));
            } else {
                reply = usersByIds(query.get("uids"), query.get("since"));
            }
        } catch (JSONException e) {
            status = 500;
            reply = new JSONObject();
        }
        byte[] body = (reply == null ? "\"\"" : reply.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject usersByPhones(String phones) throws JSONException {
        JSONObject me = findUser(mData.getString("signed_in_id"));
        if (me == null || me.optString("phone").isEmpty()) {
            return error("25301", "the signed-in user has no phone bound");
        }
        List<String> wanted = split(phones);
        JSONArray data = new JSONArray();
        JSONArray users = mData.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (!wanted.contains(user.optString("phone"))) {
                continue;
            }
            JSONObject status = latestStatus(user);
            JSONObject item = new JSONObject();
            item.put("phone", user.getString("phone"));
            item.put("id", user.getString("id"));
            item.put("name", user.getString("name"));
            item.put("profile_image_url", user.optString("profile_image_url"));
            item.put("description", user.optString("description"));
            item.put("status_text", status == null ? "" : status.getString("text"));
            item.put("status_created_at", status == null ? "" : status.getString("created_at"));
            data.put(item);
        }
        return data.length() == 0 ? null : new JSONObject().put("data", data);
    }

    private JSONObject usersByIds(String uids, String since) throws JSONException {
        long after = since == null ? Long.MIN_VALUE : Long.parseLong(since);
        List<String> wanted = split(uids);
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        JSONArray found = new JSONArray();
        JSONArray users = mData.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            JSONObject status = latestStatus(user);
            if (!wanted.contains(user.getString("id")) || status == null
                    || status.getLong("created_at") <= after) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("id", user.getString("id"));
            item.put("screen_name", user.getString("name"));
            item.put("status", new JSONObject()
                    .put("created_at", format.format(new Date(status.getLong("created_at") * 1000)))
                    .put("text", status.getString("text")));
            found.put(item);
        }
        return new JSONObject().put("total_number", found.length()).put("users", found);
    }

    private JSONObject findUser(String id) throws JSONException {
        JSONArray users = mData.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (id.equals(users.getJSONObject(i).optString("id"))) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject latestStatus(JSONObject user) throws JSONException {
        JSONArray statuses = user.optJSONArray("statuses");
        JSONObject latest = null;
        for (int i = 0; statuses != null && i < statuses.length(); i++) {
            JSONObject status = statuses.getJSONObject(i);
            if (latest == null || status.getLong("created_at") > latest.getLong("created_at")) {
                latest = status;
            }
        }
        return latest;
    }

    private static JSONObject error(String code, String message) throws JSONException {
        return new JSONObject().put("error_code", code).put("error", message);
    }

    private static List<String> split(String list) {
        return list == null ? Arrays.<String>asList() : Arrays.asList(list.split(","));
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    public static void main(String[] args) throws Exception {
        WeiboApiServer server = new WeiboApiServer(Integer.parseInt(args[0]), args[1]);
        server.start();
        System.out.println("Weibo API stand-in on http://localhost:" + server.getPort());
    }
}
