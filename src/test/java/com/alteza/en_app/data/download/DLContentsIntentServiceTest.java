/*
 * Feeds download intents straight to DLContentsIntentService.onHandleIntent through
 * DownloadTestBase, for books a test puts in the store. It then checks the broadcasts sent and
 * what was left behind: the book's database row, its place on shelf 1, its private .idx, .jpg and
 * .res files, and the list of books being downloaded. A refused or failed download must leave none
 * of these, which assertGone checks.
 */
package com.alteza.en_app.data.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.alteza.en_app.R;
import com.alteza.en_app.bookshelf.BookshelfActivity;
import com.alteza.en_app.common.PapyViewerManager;
import com.alteza.en_app.data.PapyDataManager;
import com.alteza.en_app.data.bookdata.BookData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DLContentsIntentServiceTest extends DownloadTestBase {
    @Test
    public void bibliographicLineIsDecodedIntoTheBookRow() throws Exception {
        // The title mixes an ampersand, an apostrophe, angle brackets, a comma, double quotes, a
        // dash and accented letters, so any escaping in the bibliographic line must be undone
        // exactly.
        String title = "Tom & Jerry's <Big>, \"Day\" – été";
        makeBook("9-100-2", title, "Two lines,\tone tab & more", 2);
        download(null, viewPack("9-100-2") + "?from=shelf", 0);

        // broadcasts() keeps a single "contents" entry, however many progress broadcasts came.
        assertEquals(Arrays.asList("biblio", "page_index", "cover", "contents"), broadcasts());
        BookData book = bookRow("9-100-2");
        assertEquals(title, book.getTitle());
        assertEquals("Two lines,\tone tab & more", book.getdescription());
        assertEquals("jpg", book.getExt());
        // makeBook writes no openlr.txt and the row then holds -1; a folder whose openlr.txt holds
        // 1 gives 1 in the rental test below.
        assertEquals(-1, book.getOpenlr());
        assertEquals(2, book.getPageMax());
        // 77 is the segment after /b/ in every viewPack link.
        assertEquals("77", book.getUserID());
        // limit_dt (yyyyMMddHHmmss, JST): the store rents for two days from now.
        assertTrue(book.getRentalEndJST().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The difference is in seconds, so dividing by 3600 gives hours: 47 or 48 for a two-day
        // rental, because the division truncates and time passes while the test runs.
        long days = (book.getRentalEndTime2() - System.currentTimeMillis() / 1000) / 3600;
        assertTrue(String.valueOf(days), days >= 47 && days <= 48);

        // An unknown book gets the short code/message form: refused, nothing stored.
        download(null, viewPack("9-999-9") + "?from=shelf", 0);
        // The first download sent four broadcasts, so index 4 is the first one from this download.
        assertEquals("error2", broadcasts().get(4));
        assertGone("9-999-9");
    }

    @Test
    public void onlyStoreHostsAndViewPackIndexPagesAreDownloaded() throws Exception {
        makeBook("9-100-3", "Kept", "d", 1);
        // A service host with a port is accepted.
        DLContentsIntentService service = download(null,
                "https://en-dre-viewer.alteza.com:443/sc/view_pack/a/9-100-3/b/77/c/index.cgi?x=1", 0);
        assertTrue(shelf1().contains("9-100-3"));

        // In turn: the store's host inside another domain, the store's host with a letter before
        // it, list.cgi in place of index.cgi, a path missing its /c/ part, and a path without
        // view_pack.
        String[] refused = {
                "https://alteza.com.example.net/sc/view_pack/a/9-100-3/b/77/c/index.cgi?x=1",
                "https://xalteza.com/sc/view_pack/a/9-100-3/b/77/c/index.cgi?x=1",
                HOST + "/sc/view_pack/a/9-100-3/b/77/c/list.cgi?x=1",
                HOST + "/sc/view_pack/a/9-100-3/b/index.cgi?x=1",
                HOST + "/sc/index.cgi?x=1",
        };
        for (String url : refused) {
            download(service, url, 0);
        }
        List<String> sent = broadcasts();
        // Only the last five broadcasts are checked, one for each refused link; the earlier ones
        // came from the accepted download.
        assertEquals(sent.toString(), Arrays.asList("error2", "error2", "error2", "error2", "error2"),
                sent.subList(sent.size() - 5, sent.size()));
        // A refused link on the same service leaves the book downloaded before it alone.
        assertTrue(shelf1().contains("9-100-3"));
        assertTrue(ctx.getFileStreamPath("9-100-3.res").exists());
    }

    @Test
    public void tooLittleFreeSpaceIsRefusedBeforeTheBookIsStored() throws Exception {
        makeBook("9-100-4", "Small", "d", 2);
        // The contents are well under 1 MB: 5 MB must stay free after them.
        download(null, viewPack("9-100-4") + "?x=1", 5L * 1024 * 1024 - 1);
        // The free-space refusal follows the biblio broadcast and comes before anything is kept.
        assertEquals(Arrays.asList("biblio", "error1"), broadcasts());
        assertGone("9-100-4");

        // Exactly 5 MB free is enough, so the limit holds at equality.
        download(null, viewPack("9-100-4") + "?x=1", 5L * 1024 * 1024);
        assertTrue(shelf1().contains("9-100-4"));
    }

    @Test
    public void contentsCutOnceAreFetchedAgainAndEndAtTheWholeSize() throws Exception {
        makeBook("9-100-6", "Retried", "d", 3);
        // Only the next contents response is cut, so the service's second fetch can complete.
        store.dropNextContentsAfter(700);
        download(null, viewPack("9-100-6") + "?x=1", 0);

        long size = 0, saved = 0;
        // Each contents broadcast carries saved_size and contents_size; saved may never pass the
        // total, and the last broadcast's values remain in size and saved after the loop.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("contents".equals(i.getStringExtra("res_type"))) {
                size = i.getLongExtra("contents_size", 0);
                saved = i.getLongExtra("saved_size", 0);
                assertTrue(saved + " of " + size, saved <= size);
            }
        }
        assertEquals(size, saved);
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        // The .res file must be pages 1, 2 and 3 joined in order, with nothing from the cut first
        // attempt left over.
        for (int p = 1; p <= 3; p++) {
            whole.write(page("9-100-6", p));
        }
        assertEquals(size, whole.size());
        assertArrayEquals(whole.toByteArray(), Files.readAllBytes(ctx.getFileStreamPath("9-100-6.res").toPath()));
    }

    @Test
    public void downloadStoppedWhileTheContentsComeIsNotStored() throws Exception {
        makeBook("9-100-8", "Stopped", "d", 3);
        // Half the contents in (the service has opened its file), the book leaves the download list.
        store.pauseNextContentsAfter(700, () -> {
            // Polls at most 200 times, 50 ms apart (about ten seconds), for the service to create
            // the .res file, then takes the book off the download list while the contents are
            // still arriving.
            for (int i = 0; i < 200 && !ctx.getFileStreamPath("9-100-8.res").exists(); i++) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
            }
            new PapyDataManager().removeNowDLBookData(ctx, "9-100-8");
        });
        download(null, viewPack("9-100-8") + "?x=1", 0);

        assertEquals("error2", broadcasts().get(broadcasts().size() - 1));
        assertGone("9-100-8");
    }

    @Test
    public void folderGivesPageOrderAndRentalEndAndARenewedRentalOpens() throws Exception {
        Activity shelf = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
        BookData book = downloaded("9-100-7", "Renewed", 1, 1, "20000615120000");
        assertEquals(1, book.getOpenlr());
        // limit_dt's yyyyMMddHHmmss is stored as yyyy-MM-dd HH:mm:ss; with an end already past,
        // startViewer returns false.
        assertEquals("2000-06-15 12:00:00", book.getRentalEndJST());
        assertFalse(new PapyViewerManager().startViewer(shelf, book));

        // Rented again: the new end replaces the ended one, and the book opens.
        bookFile("9-100-7", "limit_dt.txt", "20991231235959");
        download(null, viewPack("9-100-7") + "?x=1", 0);
        // A second download of a book already on the shelf updates its row instead of being
        // refused.
        assertEquals("2099-12-31 23:59:59", bookRow("9-100-7").getRentalEndJST());
        assertTrue(new PapyViewerManager().startViewer(shelf, bookRow("9-100-7")));
    }

    @Test
    public void droppedConnectionEndsInTheShelfErrorDialogWithNothingLeft() throws Exception {
        makeBook("9-100-5", "Dropped", "d", 3);
        // This cut is not limited to the next response, so no retry can complete the book.
        store.dropContentsAfter(700);
        // DLStartActivity has handed over to the bookshelf by the time the contents come.
        BookshelfActivity shelf = Robolectric.buildActivity(BookshelfActivity.class,
                new Intent(ctx, BookshelfActivity.class).putExtra("sort_no", 0)).setup().get();
        download(null, viewPack("9-100-5") + "?x=1", 0);
        // Draining the main looper delivers the error broadcast to the open bookshelf, which shows
        // its dialog there.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("error2", broadcasts().get(broadcasts().size() - 1));
        assertGone("9-100-5");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(shelf.getString(R.string.pg_bookshelf_download_err_msg2), shadowOf(dialog).getMessage());
    }
}
