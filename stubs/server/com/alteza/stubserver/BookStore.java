// Stand-in for the store's book download server (which can't be had here), registered on a
// StubServer. It serves the books it finds in a folder: each book is a sub-folder named by its
// product id ("9-100-1") holding its page images (*.jpg, in name order), title.txt and
// description.txt, and may hold openlr.txt (its page order, as the bibliographic line's openlr; -1
// when absent) and limit_dt.txt (its rental end, yyyyMMddHHmmss JST; two days from the request when
// absent). For a book it answers:
//   GET  /sc/dc/csrv.cgi?pid=<x>-<b>-<c>[&u=<user_id>]  a redirect to book 9-<b>-<c>'s view_pack page
//   GET  /sc/view_pack/<a>/<prd_id>/<b>/<user_id>/<c>/index.cgi   a plain HTML page (for the web view)
//   POST the same path with appact=dl                             the bibliographic line
//   POST /sc/dl/<prd_id>/index.txt      one "name,start,size" line per page, from the files
//   GET  /sc/dl/<prd_id>/cover.jpg      the cover (the first page)
//   POST /sc/dl/<prd_id>/contents.dat   the pages' bytes one after another
// An unknown book gets a 404 page, or the short "code/message" error form when posted to. A test
// may make the contents answers break off (a dropped connection), every one or only the next, or
// make the next one wait partway while it acts.
package com.alteza.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class BookStore {
    private final File books;
    private volatile long drop_after = -1;
    private volatile long drop_once_after = -1;
    private volatile Runnable pause;

    /** Serves the books in the folder books on server. */
    public BookStore(StubServer server, File books) {
        this.books = books;
        server.handle("/sc/dc/csrv.cgi", this::csrv);
        server.handle("/sc/view_pack/", this::viewPack);
        server.handle("/sc/dl/", this::files);
    }

    /** From now on every contents answer breaks off after that many bytes (-1: never). */
    public void dropContentsAfter(long bytes) {
        drop_after = bytes;
    }

    /** The next contents answer alone breaks off after that many bytes. */
    public void dropNextContentsAfter(long bytes) {
        drop_once_after = bytes;
    }

    /** The next contents answer sends that many bytes, runs then, and sends the rest. */
    public void pauseNextContentsAfter(long bytes, Runnable then) {
        pause = then;
        drop_once_after = bytes;
    }

    private void csrv(HttpExchange ex) throws IOException {
        Map<String, String> query = StubServer.parseForm(ex.getRequestURI().getRawQuery());
        String[] pid = query.getOrDefault("pid", "").split("-");
        String prd = "9-" + (pid.length == 3 ? pid[1] + "-" + pid[2] : "");
        if (pages(new File(books, prd)) == null) {
            StubServer.send(ex, 404, "text/html; charset=UTF-8", "<html><body>no such book</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Location", "https://en-dre-viewer.alteza.com/sc/view_pack/a/" + prd + "/b/"
                + query.getOrDefault("u", "0") + "/c/index.cgi?pid=" + query.get("pid"));
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private void viewPack(HttpExchange ex) throws IOException {
        String[] seg = ex.getRequestURI().getPath().split("/");
        if (seg.length != 9 || !seg[8].equals("index.cgi")) {
            StubServer.sendText(ex, 404, "not found");
            return;
        }
        File book = new File(books, seg[4]);
        File[] pages = pages(book);
        if (ex.getRequestMethod().equals("GET")) {
            String html = "<html><body>" + (pages == null ? "no such book" : read(book, "title.txt")) + "</body></html>";
            StubServer.send(ex, pages == null ? 404 : 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String appact = StubServer.parseForm(new String(StubServer.readBody(ex), StandardCharsets.UTF_8)).get("appact");
        Map<String, String> line = new LinkedHashMap<>();
        if (!"dl".equals(appact)) {
            line.put("code", "400");
            line.put("message", "unknown request");
        } else if (pages == null) {
            line.put("code", "404");
            line.put("message", "no such book");
        } else {
            String base = "https://" + ex.getRequestHeaders().getFirst("Host") + "/sc/dl/" + seg[4] + "/";
            line.put("prd_id", seg[4]);
            line.put("user_id", seg[6]);
            line.put("title", read(book, "title.txt"));
            line.put("description", read(book, "description.txt"));
            line.put("ext", "jpg");
            line.put("openlr", readOr(book, "openlr.txt", "-1"));
            line.put("page_max", String.valueOf(pages.length));
            line.put("limit_dt", readOr(book, "limit_dt.txt", ZonedDateTime.now(ZoneId.of("Asia/Tokyo")).plusDays(2)
                    .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))));
            line.put("url_idx", base + "index.txt");
            line.put("image", base + "cover.jpg");
            line.put("url_dat", base + "contents.dat");
        }
        // key<TAB>value pairs, each followed by ","; values HTML-escaped, then URL-encoded.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : line.entrySet()) {
            String v = e.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;").replace("'", "&#039;");
            sb.append(e.getKey()).append('\t').append(URLEncoder.encode(v, StandardCharsets.UTF_8)).append(',');
        }
        StubServer.sendText(ex, 200, sb.append('\n').toString());
    }

    private void files(HttpExchange ex) throws IOException {
        String[] seg = ex.getRequestURI().getPath().split("/");
        File[] pages = seg.length == 5 ? pages(new File(books, seg[3])) : null;
        if (pages == null) {
            StubServer.sendText(ex, 404, "not found");
        } else if (seg[4].equals("index.txt")) {
            StringBuilder sb = new StringBuilder();
            long start = 0;
            for (File page : pages) {
                sb.append(page.getName()).append(',').append(start).append(',').append(page.length()).append('\n');
                start += page.length();
            }
            StubServer.sendText(ex, 200, sb.toString());
        } else if (seg[4].equals("cover.jpg")) {
            StubServer.send(ex, 200, "image/jpeg", Files.readAllBytes(pages[0].toPath()));
        } else if (seg[4].equals("contents.dat")) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (File page : pages) {
                all.write(Files.readAllBytes(page.toPath()));
            }
            long drop = drop_once_after >= 0 ? drop_once_after : drop_after;
            drop_once_after = -1;
            if (drop < 0) {
                StubServer.send(ex, 200, "application/octet-stream", all.toByteArray());
                return;
            }
            // Sent in chunks, so the client sees the connection end before the last chunk.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(all.toByteArray(), 0, (int) Math.min(drop, all.size()));
            out.flush();
            Runnable then = pause;
            pause = null;
            if (then == null) {
                throw new IOException("connection dropped after " + drop + " bytes");
            }
            then.run();
            out.write(all.toByteArray(), (int) drop, all.size() - (int) drop);
            out.close();
        } else {
            StubServer.sendText(ex, 404, "not found");
        }
    }

    /** The book's page images in name order, or null for an unknown book. */
    private static File[] pages(File book) {
        File[] pages = book.listFiles((dir, name) -> name.endsWith(".jpg"));
        if (pages == null || pages.length == 0) {
            return null;
        }
        Arrays.sort(pages);
        return pages;
    }

    private static String read(File book, String name) throws IOException {
        return new String(Files.readAllBytes(new File(book, name).toPath()), StandardCharsets.UTF_8).trim();
    }

    /** The file's text, or otherwise when the book has no such file. */
    private static String readOr(File book, String name, String otherwise) throws IOException {
        return new File(book, name).exists() ? read(book, name) : otherwise;
    }
}
