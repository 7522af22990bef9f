// Stand-in for the store's sign-in endpoint (R.string.url_login, POST mode=std&id=<mail>&pw=<password>),
// which can't be had here. It checks the mail and password against the accounts it was given and
// answers 200 directly with the login cookie: USC1=<24-character session><user id> on a match,
// USC1=off otherwise. An account keeps the session it was given: signing in again answers the same
// USC1. Sign-in is not rebuilt beyond that.
package com.alteza.stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoginStore implements HttpHandler {
    public static final String PATH = "/renta/sc/ssl/login.cgi";

    private static final String SESSION_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final int SESSION_LENGTH = 24;

    private final SecureRandom random = new SecureRandom();
    /** mail -> {password, user id} */
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    /** mail -> USC1 of its session */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public LoginStore(StubServer server) {
        server.handle(PATH, this);
    }

    public void addAccount(String mail, String password, String userId) {
        accounts.put(mail, new String[] {password, userId});
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = StubServer.parseForm(new String(StubServer.readBody(ex), StandardCharsets.UTF_8));
        String[] account = accounts.get(form.getOrDefault("id", ""));
        String usc = "off";
        if (account != null && account[0].equals(form.get("pw"))) {
            usc = sessions.computeIfAbsent(form.get("id"), mail -> {
                StringBuilder session = new StringBuilder();
                for (int i = 0; i < SESSION_LENGTH; i++) {
                    session.append(SESSION_CHARS.charAt(random.nextInt(SESSION_CHARS.length())));
                }
                return session + account[1];
            });
        }
        addHeader(ex.getResponseHeaders(), "Set-Cookie", "USC1=" + usc + "; path=/; domain=.alteza.com");
        StubServer.sendText(ex, 200, "off".equals(usc) ? "Sign-in failed" : "Signed in");
    }

    /**
     * Adds a header under the exact name given, as the store spells it. Headers.add would write
     * "Set-cookie", and the app looks the header up as "Set-Cookie" (Android's header map ignores
     * case, the JDK's does not). Needs --add-opens jdk.httpserver/com.sun.net.httpserver (pom.xml).
     */
    @SuppressWarnings("unchecked")
    public static void addHeader(Headers headers, String name, String value) throws IOException {
        try {
            Field map = Headers.class.getDeclaredField("map");
            map.setAccessible(true);
            ((Map<String, List<String>>) map.get(headers)).computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
