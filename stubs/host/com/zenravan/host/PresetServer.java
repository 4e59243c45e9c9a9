// Stand-in for Heat's online preset server (the PHP scripts behind com.zenravan.webapi.WebInterface),
// which can't be had: a small in-memory server on 127.0.0.1 with the scripts and replies the app's client uses.
// Users come from the command line (name:password); presets, votes, favourites and purchase notices live in memory.
// Start: java com.zenravan.host.PresetServer PORT name:password ...  then run the app with -Dheat.webapi=http://127.0.0.1:PORT/
package com.zenravan.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresetServer {
    static class Preset {
        int id, parent, paramsVersion;
        String name, desc, user;
        JSONObject params;
        final Map<String, Integer> votes = new HashMap<>();
        final Set<String> favs = new HashSet<>();

        double rating() {
            return votes.values().stream().mapToInt(Integer::intValue).average().orElse(0);
        }
    }

    private final HttpServer http;
    private final Map<String, String> users = new HashMap<>();
    private final Map<Integer, Preset> presets = new LinkedHashMap<>();
    private int nextId = 1;

    private PresetServer(int port, String... users) throws IOException {
        for (String u : users) {
            int i = u.indexOf(':');
            this.users.put(u.substring(0, i), u.substring(i + 1));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.start();
    }

    public static PresetServer start(int port, String... users) throws IOException {
        return new PresetServer(port, users);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        String[] users = java.util.Arrays.copyOfRange(args, Math.min(1, args.length), args.length);
        PresetServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, users);
        System.out.println("Preset server on http://127.0.0.1:" + s.getPort() + "/ (run the app with -Dheat.webapi=http://127.0.0.1:" + s.getPort() + "/)");
        Thread.currentThread().join();
    }

    /** Adds a preset owned by user, as preset_add.php does; returns its id. */
    public synchronized int add(String user, JSONObject o) throws JSONException {
        Preset p = new Preset();
        p.name = o.getString("name");
        p.desc = o.optString("desc", "");
        p.paramsVersion = o.getInt("paramsVersion");
        p.params = o.getJSONObject("params");
        p.parent = o.optInt("parent", 0);
        p.user = user;
        p.id = nextId++;
        presets.put(p.id, p);
        return p.id;
    }

    private void exchange(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), f);
        parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), f);
        String path = ex.getRequestURI().getPath();
        String reply;
        try {
            reply = handle(path.substring(path.lastIndexOf('/') + 1), f);
        } catch (JSONException | RuntimeException e) {
            reply = "ERROR: invalid request data";
        }
        byte[] b = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(reply.equals("ERROR: unknown script") ? 404 : 200, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static void parse(String s, Map<String, String> f) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                f.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private synchronized String handle(String script, Map<String, String> f) throws JSONException {
        String user = f.get("username");
        if (user != null && !String.valueOf(f.get("password")).equals(users.get(user))) user = null;
        if (script.equals("login.php")) return user != null ? "" : "ERROR: wrong user name or password";
        if (script.equals("presets_get.php")) return list(f, user);
        if (script.equals("purchase_samsung.php") || script.equals("purchase_amazon.php")) return "";
        JSONObject json = f.containsKey("json") ? new JSONObject(f.get("json")) : null;
        String id = json != null ? json.optString("id", null) : f.get("id");
        Preset p = id == null ? null : presets.get(Integer.parseInt(id));
        if (script.equals("preset_get.php")) return p == null ? "ERROR: preset not found" : info(p, user, true).toString();
        if (!script.matches("preset_(add|modify|rename|delete|vote|addtofavs|removefromfavs)\\.php")) return "ERROR: unknown script";
        if (user == null) return "ERROR: not logged in";
        if (script.equals("preset_add.php")) {
            if (json == null || json.optString("name").trim().isEmpty()) return "ERROR: the preset needs a name";
            add(user, json);
            return "";
        }
        if (p == null) return "ERROR: preset not found";
        switch (script) {
            case "preset_vote.php":
                int rating = Integer.parseInt(f.get("rating"));
                if (p.votes.containsKey(user)) return "ERROR: you have already voted for this preset";
                if (rating < 1 || rating > 5) return "ERROR: the rating must be 1 to 5";
                p.votes.put(user, rating);
                return "";
            case "preset_addtofavs.php":
                return p.favs.add(user) ? "" : "ERROR: already in your favourites";
            case "preset_removefromfavs.php":
                return p.favs.remove(user) ? "" : "ERROR: not in your favourites";
        }
        if (!p.user.equals(user)) return "ERROR: only the owner may change this preset";
        switch (script) {
            case "preset_modify.php":
                p.paramsVersion = json.getInt("paramsVersion");
                p.params = json.getJSONObject("params");
                return "";
            case "preset_rename.php":
                if (json.optString("name").trim().isEmpty()) return "ERROR: the preset needs a name";
                p.name = json.getString("name");
                p.desc = json.optString("desc", "");
                return "";
            default:
                presets.remove(p.id);
                return "";
        }
    }

    private String list(Map<String, String> f, String user) throws JSONException {
        String type = String.valueOf(f.get("type"));
        List<Preset> l = new ArrayList<>(presets.values());
        String q = f.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
        String name = f.get("name");
        switch (type) {
            case "own":
            case "favs":
                if (user == null) return "ERROR: not logged in";
                final String u = user;
                l.removeIf(p -> type.equals("own") ? !p.user.equals(u) : !p.favs.contains(u));
                break;
            case "best":
                l.sort(Comparator.comparingDouble(Preset::rating).reversed());
                break;
            case "latest":
                l.sort(Comparator.comparingInt((Preset p) -> p.id).reversed());
                break;
            case "all":
                l.sort(Comparator.comparing((Preset p) -> p.name.toLowerCase(Locale.ROOT)));
                break;
            case "user":
                if (name == null || name.isEmpty()) return "ERROR: no user name given";
                l.removeIf(p -> !p.user.equals(name));
                break;
            case "search":
                if (q.isEmpty()) return "ERROR: empty search query";
                l.removeIf(p -> !p.name.toLowerCase(Locale.ROOT).contains(q) && !p.desc.toLowerCase(Locale.ROOT).contains(q));
                break;
            default:
                return "ERROR: unknown type";
        }
        JSONArray a = new JSONArray();
        for (Preset p : l) a.put(info(p, user, false));
        return a.toString();
    }

    private static JSONObject info(Preset p, String user, boolean full) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("name", p.name).put("desc", p.desc).put("presetID", p.id + "").put("user", p.user)
                .put("rating", String.format(Locale.ROOT, "%.4f", p.rating()))
                .put("ownVote", (user == null ? 0 : p.votes.getOrDefault(user, 0)) + "")
                .put("favpreset", user != null && p.favs.contains(user) ? "1" : "0");
        if (full) {
            o.put("paramsVersion", p.paramsVersion + "").put("params", p.params);
            if (p.parent != 0) o.put("parent", p.parent);
        }
        return o;
    }
}
