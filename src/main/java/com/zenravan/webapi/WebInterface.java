/*
 * Singleton client for the preset server: each call builds form fields, send wraps them in a
 * RequestParams, and one daemon worker thread runs the blocking POST in request, one at a time in
 * order. The response fills that same RequestParams, which is then handed to the callback on the
 * main looper. login keeps the user and password only when the server answers with an empty body;
 * postRequest then appends them to every later post until logout clears them.
 */
package com.zenravan.webapi;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

/**
 * Client of the online preset server: form-encoded POSTs to its scripts on a background thread,
 * replies handed to the callback on the main thread. Failures answer "ERROR: ...".
 */
public class WebInterface {
    public interface Callback {
        void onResult(RequestParams r);
    }

    /**
     * Goes to the worker with script and fields and comes back to the callback with response
     * filled in; silent is only recorded here.
     */
    public static class RequestParams {
        public String script;
        public List<Pair<String, String>> params;
        public String response;
        public Boolean silent = false;
    }

    private static WebInterface instance = null;
    /**
     * Set by login's callback after an empty response and cleared by logout; postRequest appends
     * these whenever username is non-null.
     */
    private String username = null;
    private String password = null;
    // one request at a time, in the order made (a list reload after a delete sees the delete)
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "WebInterface");
            t.setDaemon(true);
            return t;
        }
    });

    public static synchronized WebInterface getInstance() {
        if (instance == null) {
            instance = new WebInterface();
        }
        return instance;
    }

    public String getUsername() {
        return username;
    }

    public void login(final String user, final String pass, final Callback cb) {
        List<Pair<String, String>> p = new ArrayList<>();
        p.add(new Pair<>("username", user));
        p.add(new Pair<>("password", pass));
        // Goes straight to send, not postRequest, so credentials from an earlier login are not
        // appended after the new ones.
        send(p, "login.php", false, new Callback() {
            @Override
            public void onResult(RequestParams r) {
                // Credentials are stored before the caller's callback runs, so that callback
                // already sees the user as logged in.
                if (r.response.isEmpty()) {
                    username = user;
                    password = pass;
                }
                if (cb != null) cb.onResult(r);
            }
        });
    }

    public void logout() {
        username = null;
        password = null;
    }

    public void post(List<Pair<String, String>> params, String script, Callback cb) {
        postRequest(params, script, false, cb);
    }

    public void postRequest(List<Pair<String, String>> params, String script, Boolean silent, Callback cb) {
        // Copies the list so the credential fields appended below never change the caller's list.
        List<Pair<String, String>> p = new ArrayList<>(params);
        if (username != null) {
            p.add(new Pair<>("username", username));
            p.add(new Pair<>("password", password));
        }
        send(p, script, silent, cb);
    }

    public Boolean postJson(JSONObject json, String script, Callback cb) {
        // No JSON means nothing is sent and false returned; otherwise the whole object travels as
        // one "json" field.
        if (json == null) return false;
        List<Pair<String, String>> p = new ArrayList<>();
        p.add(new Pair<>("json", json.toString()));
        post(p, script, cb);
        return true;
    }

    public void presetVote(int id, int rating, Callback cb) {
        List<Pair<String, String>> p = new ArrayList<>();
        p.add(new Pair<>("id", id + ""));
        p.add(new Pair<>("rating", rating + ""));
        post(p, "preset_vote.php", cb);
    }

    public void notifyPurchase(String purchaseId, Callback cb) {
        List<Pair<String, String>> p = new ArrayList<>();
        p.add(new Pair<>("purchaseId", purchaseId));
        post(p, "purchase_samsung.php", cb);
    }

    public void notifyAmazonPurchase(String type, String id, String sku, String user, String market, String date, Callback cb) {
        List<Pair<String, String>> p = new ArrayList<>();
        p.add(new Pair<>("type", type));
        p.add(new Pair<>("receiptId", id));
        p.add(new Pair<>("sku", sku));
        p.add(new Pair<>("amazonUser", user));
        p.add(new Pair<>("marketplace", market));
        p.add(new Pair<>("date", date));
        post(p, "purchase_amazon.php", cb);
    }

    private void send(List<Pair<String, String>> params, String script, Boolean silent, final Callback cb) {
        final RequestParams r = new RequestParams();
        r.script = script;
        r.params = params;
        r.silent = silent != null && silent;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                r.response = request(r);
                // Posted to the main looper so callbacks may touch views; a null callback still
                // sends the request.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (cb != null) cb.onResult(r);
                    }
                });
            }
        });
    }

    private static String request(RequestParams r) {
        HttpURLConnection c = null;
        try {
            StringBuilder body = new StringBuilder();
            // Form encoding: fields (id, 7) and (rating, 5) become "id=7&rating=5", spaces become
            // "+", and a null value is sent as empty.
            for (Pair<String, String> p : r.params) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(p.first, "UTF-8")).append('=')
                        .append(URLEncoder.encode(p.second == null ? "" : p.second, "UTF-8"));
            }
            // The heat.webapi system property overrides the base address; a slash is inserted only
            // when the base lacks one.
            String base = System.getProperty("heat.webapi", "https://api.presets.example/");
            c = (HttpURLConnection) new URL(base.endsWith("/") ? base + r.script : base + "/" + r.script).openConnection();
            // A connect over 10 s or a read stall over 20 s throws and becomes an ERROR response.
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = c.getOutputStream();
            try {
                os.write(body.toString().getBytes("UTF-8"));
            } finally {
                os.close();
            }
            // Any status but 200 becomes "ERROR: HTTP <code>" without reading the body.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "ERROR: HTTP " + c.getResponseCode();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream is = c.getInputStream();
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            } finally {
                is.close();
            }
            // An empty body here is what login takes as success.
            return out.toString("UTF-8");
        } catch (Exception e) {
            // Every exception becomes text starting with "ERROR: ", so the worker hands callers a
            // string, not an exception.
            return "ERROR: " + e;
        } finally {
            // Runs on every path, including the early HTTP error return.
            if (c != null) c.disconnect();
        }
    }
}
