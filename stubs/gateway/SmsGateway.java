// Stands in for the SMS provider's HTTP gateway (MainActivity.apiBaseUrl, Remote Config sms_api_link): a small JSON
// server on loopback. It checks the account against its settings file, counts credits down, assigns reference
// numbers, keeps each batch's messages and reports each number's state.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SmsGateway {
    private static HttpServer server;
    private static Properties settings;
    private static final Map<Integer, JSONObject> batches = new HashMap<>();
    private static int lastRefNo;

    /**
     * Loads the settings file (host, port, account.NAME.pass, account.NAME.credits), starts the server once per process
     * and returns its base URL. A later call reloads the settings and forgets the kept batches.
     */
    public static synchronized String start(String settingsFile) throws IOException {
        settings = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(settingsFile), StandardCharsets.UTF_8)) {
            settings.load(r);
        }
        batches.clear();
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(settings.getProperty("host"), Integer.parseInt(settings.getProperty("port", "0"))), 0);
            server.createContext("/sms/send", SmsGateway::answer);
            server.createContext("/sms/report", SmsGateway::answer);
            server.start();
        }
        return "http://" + settings.getProperty("host") + ":" + server.getAddress().getPort() + "/sms/";
    }

    /** send: {user, pass, originator, messages:[{tel, msg}]} -> {refNo, credits}; report: {user, pass, refNo} -> {refNo, numbers:{tel: state}}. */
    private static synchronized void answer(HttpExchange ex) throws IOException {
        int code = 200;
        JSONObject out = new JSONObject();
        try {
            JSONObject in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String user = in.optString("user");
            String credits = "account." + user + ".credits";
            if (!in.optString("pass").equals(settings.getProperty("account." + user + ".pass"))) {
                code = 401;
                out.put("message", "Kullanıcı adı veya şifre hatalı");
            } else if (ex.getRequestURI().getPath().endsWith("/send")) {
                JSONArray messages = in.getJSONArray("messages");
                int cost = 0;
                // length / 160 + 1 credits a message, as the outbox counts parts
                for (int i = 0; i < messages.length(); i++)
                    cost += messages.getJSONObject(i).getString("msg").length() / 160 + 1;
                int left = Integer.parseInt(settings.getProperty(credits, "0"));
                if (messages.length() == 0) {
                    code = 400;
                    out.put("message", "Gönderilecek mesaj yok");
                } else if (cost > left) {
                    code = 402;
                    out.put("message", "Yetersiz kredi: " + left);
                } else {
                    settings.setProperty(credits, "" + (left - cost));
                    batches.put(++lastRefNo, in);
                    out.put("refNo", lastRefNo).put("credits", left - cost);
                }
            } else {
                JSONObject batch = batches.get(in.optInt("refNo"));
                if (batch == null || !batch.getString("user").equals(user)) {
                    code = 404;
                    out.put("message", "Rapor bulunamadı");
                } else {
                    JSONObject numbers = new JSONObject();
                    JSONArray messages = batch.getJSONArray("messages");
                    for (int i = 0; i < messages.length(); i++) {
                        String tel = messages.getJSONObject(i).getString("tel");
                        // Delivery is judged only from the number's form, not by any handset or
                        // network; "+90 532 123 45 67" becomes 5321234567 and is delivered, while
                        // "0212 123 45 67" becomes 2121234567 and fails.
                        numbers.put(tel, isMobile(tel) ? "delivered" : "failed");
                    }
                    out.put("refNo", in.optInt("refNo")).put("numbers", numbers);
                }
            }
        } catch (JSONException e) {
            code = 400;
            out = new JSONObject(Map.of("message", "" + e.getMessage()));
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Only Turkish mobile numbers (5xx xxx xx xx, with or without 0 / 90 / +90) reach a handset. */
    static boolean isMobile(String tel) {
        return tel.replaceAll("[^0-9]", "").replaceFirst("^(90|0)", "").matches("5[0-9]{9}");
    }
}
