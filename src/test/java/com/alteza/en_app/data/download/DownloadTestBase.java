package com.alteza.en_app.data.download;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.alteza.en_app.data.PapyDataManager;
import com.alteza.en_app.data.bookdata.BookData;
import com.alteza.en_app.data.sqlite.PapyDBAdapter;
import com.alteza.en_app.data.sqlite.PapyDBManager;
import com.alteza.stubserver.BookStore;
import com.alteza.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** The stand-in store with books a test makes, and what a test of the download job looks at. */
public abstract class DownloadTestBase {
    static final String HOST = "https://en-dre-viewer.alteza.com";

    @Rule
    public TemporaryFolder books = new TemporaryFolder();
    StubServer server;
    BookStore store;
    final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void openStore() throws Exception {
        server = new StubServer();
        store = new BookStore(server, books.getRoot());
    }

    @After
    public void closeStore() {
        server.close();
    }

    protected static String viewPack(String prd) {
        return HOST + "/sc/view_pack/a/" + prd + "/b/77/c/index.cgi";
    }

    /** A book of small JPEG pages of different widths (40, 50, 60, ... pixels) in the store. */
    protected void makeBook(String prd, String title, String description, int pages) throws Exception {
        File dir = books.newFolder(prd);
        Files.write(new File(dir, "title.txt").toPath(), title.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "description.txt").toPath(), description.getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < pages; i++) {
            BufferedImage img = new BufferedImage(40 + 10 * i, 60, BufferedImage.TYPE_INT_RGB);
            img.setRGB(5, 5, 0xff0000);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            Files.write(new File(dir, String.format("page%03d.jpg", i + 1)).toPath(), out.toByteArray());
        }
    }

    /** Writes one of the book's files in the store, such as its openlr.txt or limit_dt.txt. */
    protected void bookFile(String prd, String name, String text) throws Exception {
        Files.write(new File(books.getRoot(), prd + "/" + name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Makes the book in the store, its folder giving its page order and rental end (yyyyMMddHHmmss,
     * JST), and downloads it; a shelf that is open sees the download end.
     */
    protected BookData downloaded(String prd, String title, int pages, int openlr, String limitDt) throws Exception {
        makeBook(prd, title, "", pages);
        bookFile(prd, "openlr.txt", String.valueOf(openlr));
        bookFile(prd, "limit_dt.txt", limitDt);
        download(null, viewPack(prd) + "?x=1", 0);
        ShadowLooper.idleMainLooper();
        return bookRow(prd);
    }

    protected byte[] page(String prd, int page) throws Exception {
        return Files.readAllBytes(new File(books.getRoot(), prd + String.format("/page%03d.jpg", page)).toPath());
    }

    /** Runs one intent through a service as DLStartActivity.startAsyncDL sends it. */
    protected static DLContentsIntentService download(DLContentsIntentService service, String url, long free) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DLContentsIntentService.class)
                .putExtra("dl_url", url).putExtra("free_size", free).putExtra("action", "co.papy.papylessapps.GET");
        if (service == null) {
            service = Robolectric.buildService(DLContentsIntentService.class, intent).create().get();
        }
        service.onHandleIntent(intent);
        return service;
    }

    /** The res_type of every broadcast sent so far: "contents" once, "error" with its err_type. */
    List<String> broadcasts() {
        List<String> list = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            String type = i.getStringExtra("res_type");
            if (!("contents".equals(type) && list.contains(type))) {
                list.add("error".equals(type) ? type + i.getIntExtra("err_type", 0) : type);
            }
        }
        return list;
    }

    protected static BookData bookRow(String prd) {
        PapyDBAdapter db = new PapyDBAdapter(RuntimeEnvironment.getApplication()).open();
        try {
            Cursor c = db.getBookData(prd);
            BookData book = c.getCount() < 1 ? null : PapyDBManager.convertCursorToBookData(c);
            c.close();
            return book;
        } finally {
            db.close();
        }
    }

    static List<String> shelf1() {
        PapyDBAdapter db = new PapyDBAdapter(RuntimeEnvironment.getApplication()).open();
        try {
            String[] ids = db.getAllRelationData().get(1);
            return ids == null ? new ArrayList<String>() : Arrays.asList(ids);
        } finally {
            db.close();
        }
    }

    /** Nothing of the book is left: no row, no place on a shelf, no files, not listed as downloading. */
    void assertGone(String prd) {
        assertNull(bookRow(prd));
        assertFalse(shelf1().contains(prd));
        for (String ext : new String[]{".idx", ".jpg", ".res"}) {
            assertFalse(prd + ext, ctx.getFileStreamPath(prd + ext).exists());
        }
        assertFalse(new PapyDataManager().getNowDLBookArray(ctx).contains(prd));
    }
}
