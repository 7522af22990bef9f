// Stand-in for the store's point-purchase endpoints, which can't be had here:
// /175/sc/175_chk_session.cgi (is this payment session known?) and /175/sc/175_receive_receipt.cgi
// (credit the points of a Play purchase receipt). The sessions are the ones a test gives it; a
// receipt for a known session is recorded (credited) once, a second post of the same order answers
// ALREADYEXISTS, anything else NG with a code. Answers are JSON objects with string values.
package com.alteza.stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PointStore {
    /** ss_id -> {t, pid} */
    private final Map<String, String[]> sessions = new LinkedHashMap<>();
    /** orderId -> ss_id, in the order they were credited */
    private final Map<String, String> credited = new LinkedHashMap<>();

    /** Serves the endpoints on server (again after a restart: the store keeps what it recorded). */
    public PointStore serveOn(StubServer server) {
        server.handle("/175/sc/175_chk_session.cgi", ex -> answer(ex, checkSession(body(ex))));
        server.handle("/175/sc/175_receive_receipt.cgi", ex -> answer(ex, receiveReceipt(body(ex))));
        return this;
    }

    public synchronized void addSession(String ssId, String t, String pid) {
        sessions.put(ssId, new String[] {t, pid});
    }

    /** The order ids credited so far, each once. */
    public synchronized List<String> credited() {
        return new ArrayList<>(credited.keySet());
    }

    private synchronized JSONObject checkSession(String body) {
        Map<String, String> f = StubServer.parseForm(body);
        String[] s = sessions.get(f.get("ss_id"));
        if (s == null) {
            return ng("SESSION_UNKNOWN");
        }
        if (!s[0].equals(f.get("t")) || !s[1].equals(f.get("pid"))) {
            return ng("SESSION_MISMATCH");
        }
        return ok();
    }

    /** The app posts the body raw: sign=..&ss_id=..&purchaseState=..&data=<JSON>[&flg_repost=1]. */
    private synchronized JSONObject receiveReceipt(String body) {
        int at = body.indexOf("&data=");
        if (at < 0) {
            return ng("PARAM_DATA");
        }
        String data = body.substring(at + "&data=".length());
        if (data.endsWith("&flg_repost=1")) {
            data = data.substring(0, data.length() - "&flg_repost=1".length());
        }
        Map<String, String> f = StubServer.parseForm(body.substring(0, at));
        String ssId = f.get("ss_id");
        String[] s = sessions.get(ssId);
        if (s == null) {
            return ng("SESSION_UNKNOWN");
        }
        if (!"1".equals(f.get("purchaseState"))) {
            return ng("NOT_PURCHASED");
        }
        String orderId;
        try {
            JSONObject receipt = new JSONObject(data);
            orderId = receipt.getString("orderId");
            if (!s[1].equals(receipt.optString("productId"))) {
                return ng("RECEIPT_MISMATCH");
            }
        } catch (JSONException e) {
            return ng("RECEIPT_BROKEN");
        }
        if (credited.containsKey(orderId)) {
            return ng("ALREADYEXISTS");
        }
        credited.put(orderId, ssId);
        return ok();
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(StubServer.readBody(ex), StandardCharsets.UTF_8);
    }

    private static JSONObject ok() {
        return answer("OK", "OK", "");
    }

    private static JSONObject ng(String code) {
        return answer("NG", code, code);
    }

    private static JSONObject answer(String result, String status, String code) {
        try {
            return new JSONObject().put("result", result).put("status", status).put("code", code).put("msg", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange ex, JSONObject json) throws IOException {
        StubServer.send(ex, 200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
