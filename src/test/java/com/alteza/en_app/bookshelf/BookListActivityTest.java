/*
 * Tests the book list screen under Robolectric: each test seeds books through the Shelves helpers,
 * starts the activity with open(), then reads and clicks list rows through rows(), text() and
 * row(). row() finds a child by its shown title, so the assertions hold whatever order the rows
 * come in. Clicks that raise a dialog are confirmed with ok() before the test checks the started
 * intent, the database rows or the files.
 */
package com.alteza.en_app.bookshelf;

import static com.alteza.en_app.bookshelf.Shelves.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alteza.en_app.R;
import com.alteza.en_app.data.download.DownloadTestBase;
import com.alteza.en_app.viewer.image.ImageViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BookListActivityTest extends DownloadTestBase {
    /**
     * Set by open(); every helper below reads views from it, so open() must run before them.
     */
    private BookListActivity books;

    private ListView rows() {
        return books.findViewById(R.id.BookList_ListView_main);
    }

    /**
     * Reads a TextView inside a child that is already laid out; getChildAt covers only rows on
     * screen, which is enough for the three books seeded here.
     */
    private String text(int row, int id) {
        return ((TextView) rows().getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Linear scan by title that throws an AssertionError carrying the missing title instead of
     * returning -1, so a missing row fails with a readable message.
     */
    private int row(String title) {
        for (int i = 0; i < rows().getChildCount(); i++) {
            if (text(i, R.id.ListViewColBook_TextView_book_name).equals(title)) return i;
        }
        throw new AssertionError(title);
    }

    private void open() {
        books = Robolectric.buildActivity(BookListActivity.class, new Intent(ctx(), BookListActivity.class)).setup().get();
        // Runs the work the activity posted during setup so the list is filled before any
        // assertion.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void everyBookIsListedWithItsShelfOpensAndIsDeleted() throws Exception {
        book("9-1-1", "On main", 1, NO_END);
        book("9-2-1", "On second", 2, NO_END);
        // No shelf row is seeded for id 99, so this book's shelf column is expected to show the
        // unknown-name text.
        book("9-3-1", "Nowhere", 99, NO_END);
        open();

        assertEquals(3, rows().getChildCount());
        assertEquals(ctx().getString(R.string.com_main_shelfname), text(row("On main"), R.id.ListViewColBook_TextView_shelf_name));
        assertEquals(ctx().getString(R.string.com_new_shelf), text(row("On second"), R.id.ListViewColBook_TextView_shelf_name));
        assertEquals(ctx().getString(R.string.pg_booklist_unknown_book_name), text(row("Nowhere"), R.id.ListViewColBook_TextView_shelf_name));

        // The tap raises a dialog first; the viewer intent is recorded only after ok() accepts it.
        shadowOf(rows()).performItemClick(row("On second"));
        ok();
        Intent viewer = shadowOf(books).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("9-2-1", viewer.getStringExtra("prd_id"));

        // Edit mode makes each row's delete button visible; the looper is idled so the rows are
        // redrawn before the button is read.
        books.findViewById(R.id.BookList_Button_edit).performClick();
        ShadowLooper.idleMainLooper();
        View del = rows().getChildAt(row("On main")).findViewById(R.id.ListViewColBook_Button_del);
        assertEquals(View.VISIBLE, del.getVisibility());
        del.performClick();
        ok();
        assertFalse(inDb("9-1-1"));
        // The delete removes the contents file as well as the database row.
        assertFalse(ctx().getFileStreamPath("9-1-1.res").exists());
        assertEquals(2, rows().getChildCount());
        // Shelf 1 held only the deleted book, so its stored relation is now empty.
        assertEquals("", relation(1));
    }

    @Test
    public void anEndedRentalOpensNothing() throws Exception {
        downloaded("9-1-1", "Ended", 1, -1, "20000101000000");
        open();
        shadowOf(rows()).performItemClick(0);
        ShadowLooper.idleMainLooper();
        // The end is stored in Japan time and shown in the device's (UTC, surefire's argLine).
        assertEquals(ctx().getString(R.string.pg_dialog_limit_over, "Ended", "1999-12-31 15:00:00"), shadowOf(dialog()).getMessage());
        // An ended rental only shows the limit dialog, and no activity is started.
        assertNull(shadowOf(books).getNextStartedActivity());
    }
}
