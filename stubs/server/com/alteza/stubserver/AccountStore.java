// Stand-in for the store's account page that receives the push token (the store's servers can't
// be had here), and for the server of the push notifications' images. The app sends the token
// (PapySendPushDataIntentService, and the web viewer's account-page loads) with the signed-in
// user's USC1 cookie and the headers X_HD_DEV_TKN, X_HD_TKN_HASH (md5 of token + "-" + salt) and
// X_HD_DEV_NOTIFICATION_ENABLED. The user is the USC1 value from its 25th character on, as the
// web viewer reads it. Images are the files a test puts here, served as they are.
package com.alteza.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AccountStore {
    public static final String ACCOUNT_PATH = "/renta/sc/ssl/account.cgi";
    public static final String IMAGE_PATH = "/push/img/";
    /** The salt the app's build carries (its placeholder value). */
    private static final String TOKEN_HASH_SALT = "YOUR_TOKEN_HASH_SALT";

    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> notificationsEnabled = new ConcurrentHashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    public AccountStore(StubServer server) {
        server.handle(ACCOUNT_PATH, this::account);
        server.handle(IMAGE_PATH, this::image);
    }

    /** The token registered for a user, or null. */
    public String tokenOf(String userId) {
        return tokens.get(userId);
    }

    public Boolean notificationsEnabledOf(String userId) {
        return notificationsEnabled.get(userId);
    }

    /** Serves the file's bytes under IMAGE_PATH + name; returns its https URL. */
    public String putImage(String name, byte[] data) {
        images.put(name, data);
        return "https://www.alteza.com" + IMAGE_PATH + name;
    }

    private void account(HttpExchange ex) throws IOException {
        String usc = cookie(ex.getRequestHeaders().getFirst("Cookie"), "USC1");
        if (usc == null || usc.isEmpty() || usc.equals("off")) {
            StubServer.sendText(ex, 403, "not signed in");
            return;
        }
        String user = usc.length() > 24 ? usc.substring(24) : usc;
        String token = ex.getRequestHeaders().getFirst("X_HD_DEV_TKN");
        String hash = ex.getRequestHeaders().getFirst("X_HD_TKN_HASH");
        if (token != null && !token.isEmpty()) {
            if (!md5(token + "-" + TOKEN_HASH_SALT).equals(hash)) {
                StubServer.sendText(ex, 403, "bad token hash");
                return;
            }
            tokens.put(user, token);
            notificationsEnabled.put(user,
                    "TRUE".equals(ex.getRequestHeaders().getFirst("X_HD_DEV_NOTIFICATION_ENABLED")));
        }
        String page = "<html><body>Account " + user + ": push "
                + (tokens.containsKey(user) ? "registered" : "not registered") + "</body></html>";
        StubServer.send(ex, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(IMAGE_PATH.length());
        byte[] data = images.get(name);
        if (data == null) {
            StubServer.sendText(ex, 404, "no such image");
            return;
        }
        StubServer.send(ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", data);
    }

    private static String cookie(String header, String name) {
        if (header == null) {
            return null;
        }
        for (String item : header.split(";")) {
            String[] kv = item.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) {
                return kv[1];
            }
        }
        return null;
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
