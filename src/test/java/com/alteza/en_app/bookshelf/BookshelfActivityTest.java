/*
 * Tests the bookshelf screen under Robolectric: a ViewPager with one GridView of covers per shelf,
 * plus its edit grid, side menu, tab buttons and download progress bar. Each test seeds books with
 * the Shelves helpers and calls open(), which keeps the ActivityController in ctl so tests can
 * pause, resume or destroy the screen. Tests then tap grid items, send raw MotionEvents to drag
 * covers, or click buttons, and idle the main looper after each step so posted work runs. Results
 * are checked in the views, in started intents and in the shelf relations the screen stores.
 */
package com.alteza.en_app.bookshelf;

import static com.alteza.en_app.bookshelf.Shelves.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alteza.en_app.MainSplashActivity;
import com.alteza.en_app.R;
import com.alteza.en_app.common.PapylessCommClass;
import com.alteza.en_app.data.PapyDataManager;
import com.alteza.en_app.data.download.DownloadTestBase;
import com.alteza.en_app.setting.SettingLoginActivity;
import com.alteza.en_app.viewer.image.ImageViewerActivity;
import com.alteza.en_app.webviewer.WebViewerPapyless;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BookshelfActivityTest extends DownloadTestBase {
    /**
     * Kept so tests can run lifecycle steps: pause to save the tab or let a picker come forward,
     * resume after a result, destroy before reopening.
     */
    private ActivityController<BookshelfActivity> ctl;
    private BookshelfActivity shelf;

    /** As the splash screen opens it for the download tab. */
    private BookshelfActivity open() {
        ctl = Robolectric.buildActivity(BookshelfActivity.class, new Intent(ctx(), BookshelfActivity.class)).setup();
        shelf = ctl.get();
        ShadowLooper.idleMainLooper();
        return shelf;
    }

    /**
     * ViewPager child order is not page order, so the page is found by its left edge: page i sits
     * at i times the pager width (page 1 at x = width). Throws when no child sits at that offset.
     */
    private GridView page(int i) {
        ViewPager pager = shelf.findViewById(R.id.BookShelf_ViewPager_main);
        for (int c = 0; c < pager.getChildCount(); c++) {
            View v = pager.getChildAt(c);
            if (v.getLeft() == i * pager.getWidth()) return v.findViewById(R.id.gridview);
        }
        throw new AssertionError("no page " + i);
    }

    /**
     * The grid shown in edit mode, separate from the pager's pages.
     */
    private GridView editGrid() {
        return shelf.findViewById(R.id.BookShelf_SortableListView_edit).findViewById(R.id.gridview);
    }

    /**
     * Passes the child view and its position as both position and id; the looper is idled so a
     * dialog or started activity from the click can be asserted at once.
     */
    private static void tap(GridView g, int pos) {
        g.performItemClick(g.getChildAt(pos), pos, pos);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Adapter items are maps whose "book_data" entry holds the ShelfBookData, so this reads the
     * adapter's order rather than the drawn views.
     */
    private static String title(GridView g, int pos) {
        return ((ShelfBookData) ((java.util.Map<?, ?>) g.getAdapter().getItem(pos)).get("book_data")).getBookData().getTitle();
    }

    private void click(int id) {
        shelf.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void shelvesShowAsPagesOfCoversAndATapOpensTheViewer() throws Exception {
        book("9-1-1", "Old", 1, NO_END);
        downloaded("9-1-2", "Fresh", 1, -1, "20000101000000");
        book("9-2-1", "Other", 2, NO_END);
        // Clears the NEW mark of "Old" so that only "Fresh" shows the mark below.
        new PapyDataManager().removeNewBookData(ctx(), "9-1-1");
        open();

        assertEquals(2, ((ViewPager) shelf.findViewById(R.id.BookShelf_ViewPager_main)).getAdapter().getCount());
        GridView main = page(0);
        assertEquals(2, main.getAdapter().getCount());
        // "Fresh" is expected at position 0 even though it was seeded after "Old".
        assertEquals("Fresh", title(main, 0));
        View fresh = main.getChildAt(0), old = main.getChildAt(1);
        ImageView cover = fresh.findViewById(R.id.GridViewItem_ImageView_book);
        assertEquals(40, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.GridViewItem_ImageView_new_mark).getVisibility());
        assertEquals(View.GONE, old.findViewById(R.id.GridViewItem_ImageView_new_mark).getVisibility());
        // The end is stored in Japan time and shown in the device's (UTC, surefire's argLine).
        assertEquals(ctx().getString(R.string.pg_dialog_limit_over2, "12/31 15:00"),
                ((TextView) fresh.findViewById(R.id.GridViewItem_TextView_book_limit)).getText().toString());
        // A book seeded with NO_END shows the unlimited text instead of an end time.
        assertEquals(ctx().getString(R.string.com_unlimited),
                ((TextView) old.findViewById(R.id.GridViewItem_TextView_book_limit)).getText().toString());
        // The title button names the shelf of the page in front, here the main shelf.
        assertEquals(ctx().getString(R.string.com_main_shelfname), ((Button) shelf.findViewById(R.id.ShelfButton_title)).getText());

        ((ViewPager) shelf.findViewById(R.id.BookShelf_ViewPager_main)).setCurrentItem(1);
        // Switching pages must update the title button to the second shelf's name.
        ShadowLooper.idleMainLooper();
        assertEquals(ctx().getString(R.string.com_new_shelf), ((Button) shelf.findViewById(R.id.ShelfButton_title)).getText());
        assertEquals("Other", title(page(1), 0));

        // Position 1 is "Old", whose rental has no end, so the viewer opens with its id.
        tap(page(0), 1);
        Intent viewer = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("9-1-1", viewer.getStringExtra("prd_id"));

        tap(page(0), 0);                                   // the rental has ended
        assertNull(shadowOf(shelf).getNextStartedActivity());
        assertTrue(dialog().isShowing());
        // This dialog formats the end with slashes and no seconds, unlike the book list's dialog.
        assertEquals(ctx().getString(R.string.pg_dialog_limit_over, "Fresh", "1999/12/31 15:00"), shadowOf(dialog()).getMessage());
        // A failed open keeps the NEW mark on the ended book.
        assertTrue(new PapyDataManager().getNewBookArray(ctx()).contains("9-1-2"));

        ctl.pause();
        // Pausing saves the download tab as the last tab shown.
        assertEquals(PapylessCommClass.TAB_ID_DOWNLOAD, PapyDataManager.getLastTabID(ctx()));
    }

    @Test
    public void tickedBooksMoveToTheShelfPickedInTheList() throws Exception {
        // Seeded so that shelf 2 already holds one book; the moved books must land ahead of it, as
        // the relation below shows.
        book("9-1-10", "Ten", 2, NO_END);
        book("9-1-2", "Two", 1, NO_END);
        book("9-1-1", "One", 1, NO_END);
        book("9-1-3", "Three", 1, NO_END);
        open();
        click(R.id.ShelfButton_edit);
        // Ticks grid positions 1 and 2 in edit mode; the move button then opens the shelf picker.
        tap(editGrid(), 1);
        tap(editGrid(), 2);
        click(R.id.BookShelf_Button_edit_move);
        ctl.pause();                                       // the shelf list comes to the front

        Intent pick = shadowOf(shelf).getNextStartedActivity();
        assertEquals(BookshelfListActivity.class.getName(), pick.getComponent().getClassName());
        // The picker is built from the exact intent the shelf sent, so it receives the same
        // extras.
        BookshelfListActivity list = Robolectric.buildActivity(BookshelfListActivity.class, pick).setup().get();
        // Row 1 is the second shelf.
        shadowOf((ListView) list.findViewById(R.id.EditShelf_ListView_main)).performItemClick(1);
        ShadowLooper.idleMainLooper();
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The move is stored by the picker itself, before its result reaches the shelf screen.
        assertEquals("9-1-3,", relation(1));
        assertEquals("9-1-1,9-1-2,9-1-10,", relation(2));

        // Handing the result back and resuming must leave the screen in edit mode, showing only
        // the one book still on shelf 1.
        shadowOf(shelf).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        ctl.resume();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.BookShelf_SortableListView_edit).getVisibility());
        assertEquals(1, editGrid().getAdapter().getCount());
        assertEquals("9-1-3,", relation(1));
    }

    @Test
    public void deletingATickedBookRemovesItsRowFilesAndNewMark() throws Exception {
        book("9-1-1", "Keep", 1, NO_END);
        book("9-1-2", "Gone", 1, NO_END);
        open();
        click(R.id.ShelfButton_edit);
        tap(editGrid(), 0);
        click(R.id.BookShelf_Button_edit_delete);
        ok();

        assertFalse(inDb("9-1-2"));
        // Cover, index and contents files must all be gone.
        for (String ext : new String[]{".jpg", ".idx", ".res"}) assertFalse(ctx().getFileStreamPath("9-1-2" + ext).exists());
        assertFalse(new PapyDataManager().getNewBookArray(ctx()).contains("9-1-2"));
        assertEquals("9-1-1,", relation(1));
        assertEquals(1, editGrid().getAdapter().getCount());
        // The book that was not ticked keeps both its row and its files.
        assertTrue(inDb("9-1-1") && ctx().getFileStreamPath("9-1-1.res").exists());
    }

    @Test
    public void aDraggedBookKeepsItsPlaceWhenTheShelfIsReopened() throws Exception {
        book("9-1-3", "C", 1, NO_END);
        book("9-1-2", "B", 1, NO_END);
        book("9-1-1", "A", 1, NO_END);
        open();
        GridView g = page(0);
        // Drags the first cell onto the third.
        View from = g.getChildAt(0), to = g.getChildAt(2);
        View layout = (View) g.getParent();
        // Touch points are the centres of the two cells, in the grid's parent coordinates.
        float x0 = from.getLeft() + from.getWidth() / 2f, y0 = from.getTop() + from.getHeight() / 2f;
        float x1 = to.getLeft() + to.getWidth() / 2f, y1 = to.getTop() + to.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Events go to the grid's parent layout, which handles the drag rather than the grid.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);            // held: the drag starts
        // Timestamps fall after the one-second hold so the move and release belong to the started
        // drag.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, x1, y1, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, x1, y1, 0));
        ShadowLooper.idleMainLooper();
        // Full teardown, so the reopened screen can only read the order from storage.
        ctl.pause().stop().destroy();

        // "A" (9-1-1) is now stored last, matching the drop at position 2.
        assertEquals("9-1-2,9-1-3,9-1-1,", relation(1));
        open();
        assertEquals("A", title(page(0), 2));
    }

    /** Tasks waiting in the main looper. */
    private static int queued() {
        ShadowLooper.idleMainLooper();
        return ((ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue())).internalGetSize();
    }

    /**
     * Presses 5 pixels inside the cell's top-left corner, holds one second of fake time so the
     * drag starts, and returns that moment for later events to follow.
     */
    private long drag(View layout, View book) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, book.getLeft() + 5, book.getTop() + 5, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);            // held: the drag starts
        return t + 1000;
    }

    @Test
    public void aDragHeldAtTheBottomEdgeScrollsStepByStepAndDropsPastTheFirstScreen() throws Exception {
        // Twenty books, more than one screen of the grid shows.
        for (int i = 20; i >= 1; i--) book("9-1-" + i, "B" + i, 1, NO_END);
        open();
        GridView g = page(0);
        View layout = (View) g.getParent();
        // Drags the last cell currently on screen.
        long t = drag(layout, g.getChildAt(g.getChildCount() - 1));
        // Baseline count, so only tasks added by the drag are measured.
        int idle = queued();
        for (int i = 1; i <= 3; i++) {                                // the finger moves on at the bottom edge
            // y = height + 1 lies just below the layout, the edge that starts scrolling down.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 20, layout.getHeight() + 1, 0));
        }
        // Three moves still leave a single step queued, so repeated moves must not stack steps.
        assertEquals(idle + 1, queued());                             // one scroll step waits
        // Five seconds of fake time let the steps run until the grid reaches its end; 19 is the
        // last of 20 positions.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(19, g.getLastVisiblePosition());
        // The release is in the middle of the layout, on a cell that was off screen when the drag
        // began.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 5100, MotionEvent.ACTION_UP, 20, layout.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper();
        // After the scroll the cell at mid-height is position 15, where the dragged book "B9"
        // lands, and "B10" is found at 8.
        assertEquals(15, g.pointToPosition(20, layout.getHeight() / 2));
        assertEquals("B9", title(g, 15));
        assertEquals("B10", title(g, 8));
    }

    @Test
    public void aCancelledDragPutsTheBookBack() throws Exception {
        book("9-1-2", "B", 1, NO_END);
        book("9-1-1", "A", 1, NO_END);
        open();
        GridView g = page(0);
        View layout = (View) g.getParent();
        // The window manager shadow counts windows; the drag must add two views and the cancel
        // must remove them.
        ShadowWindowManagerImpl wm = Shadow.extract(shelf.getWindowManager());
        int windows = wm.getViews().size(), idle = queued();
        long t = drag(layout, g.getChildAt(0));
        assertEquals(windows + 2, wm.getViews().size());
        // y = -1 lies above the top edge, which would queue an upward scroll step that the cancel
        // must drop.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 20, -1, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_CANCEL, 20, -1, 0));
        assertEquals(idle, queued());                                 // no scroll step left
        assertEquals(windows, wm.getViews().size());
        // Paging must be enabled again once the drag ends.
        assertTrue(BookshelfActivity.getPagingFlag());
        // The source cell, hidden during the drag, is shown again.
        assertEquals(View.VISIBLE, g.getChildAt(0).getVisibility());
        // The stored order is unchanged.
        assertEquals("9-1-1,9-1-2,", relation(1));
    }

    @Test
    public void aGridMadeInCodeDrawsItsShelfLines() {
        // Built with only a context and no XML attributes; the test passes if layout and drawing
        // do not throw.
        MyGridView grid = new MyGridView(ctx());
        grid.layout(0, 0, 50, 50);
        grid.draw(new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void reopensOnTheShelfLastShownWithItsOwnGuide() throws Exception {
        book("9-1-1", "A", 1, NO_END);
        // Saved shelf id 2 must reopen on page index 1.
        PapyDataManager.saveLastShelfID(ctx(), 2);
        open();
        assertEquals(1, ((ViewPager) shelf.findViewById(R.id.BookShelf_ViewPager_main)).getCurrentItem());
        assertEquals(ctx().getString(R.string.com_new_shelf), ((Button) shelf.findViewById(R.id.ShelfButton_title)).getText());
        // The guide message for that shelf is shown.
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.init_msg).getVisibility());
    }

    /**
     * Opens the side menu, finds the row by its label text, clicks it with a view the adapter
     * builds for that index, and returns the next started intent, or null when the item shows a
     * dialog first.
     */
    private Intent menu(int label) {
        click(R.id.ShelfButton_lmenue);
        ListView list = shelf.findViewById(R.id.left_menu_list);
        int i = shadowOf(list).findIndexOfItemContainingText(ctx().getString(label));
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        ShadowLooper.idleMainLooper();
        return shadowOf(shelf).getNextStartedActivity();
    }

    /**
     * Items that lead to the web viewer show a dialog first: no intent exists until ok() accepts
     * it.
     */
    private Intent web(int label) {
        assertNull(menu(label));
        ok();
        Intent next = shadowOf(shelf).getNextStartedActivity();
        assertEquals(WebViewerPapyless.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void sideMenuAndTabsOpenTheirScreens() throws Exception {
        open();
        assertEquals(BookListActivity.class.getName(), menu(R.string.sidem_bshelf_booklist).getComponent().getClassName());
        assertEquals(1, menu(R.string.sidem_bshelf_edit_bookshelf).getIntExtra("shelf_id", 0));
        assertEquals(SettingLoginActivity.class.getName(), menu(R.string.sidem_sign_in).getComponent().getClassName());
        // Each web item sends its own URL_CODE to the viewer.
        assertEquals(3, web(R.string.sidem_help).getIntExtra("URL_CODE", 0));
        Intent join = web(R.string.sidem_join);
        assertEquals(5, join.getIntExtra("URL_CODE", 0));
        assertEquals(ctx().getString(R.string.url_join_ent), join.getStringExtra("SET_URL"));
        // Finishing asks first, then restarts the splash screen with flg_end set to 1.
        assertNull(menu(R.string.sidem_finish));
        ok();
        Intent end = shadowOf(shelf).getNextStartedActivity();
        assertEquals(MainSplashActivity.class.getName(), end.getComponent().getClassName());
        assertEquals(1, end.getIntExtra("flg_end", 0));

        // Each pair is a button id and the URL_CODE its intent must carry.
        int[][] tabs = {{R.id.menue_shop_button, 1}, {R.id.menue_cloud_button, 2}, {R.id.menue_setting_button, 8}, {R.id.ShelfButton_help, 3}};
        for (int[] tab : tabs) {
            click(tab[0]);
            assertEquals(tab[1], shadowOf(shelf).getNextStartedActivity().getIntExtra("URL_CODE", 0));
        }
        // The library tab is expected to be disabled on this screen.
        assertFalse(shelf.findViewById(R.id.menue_library_button).isEnabled());
    }

    @Test
    public void aDownloadShowsItsProgressAndCanBeCancelled() throws Exception {
        book("9-1-5", "Coming", 1, NO_END);
        // Writes a two-entry index file for the book being downloaded.
        try (java.io.OutputStream out = ctx().openFileOutput("9-1-5.idx", 0)) {
            out.write("p1,0,4\np2,4,4\n".getBytes());
        }
        // Marks the download as in progress, so the progress bar shows when the screen opens.
        new PapyDataManager().saveNowDLBookData(ctx(), "9-1-5");
        open();
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.BookShelf_LinearLayout_progress_bar).getVisibility());

        // A progress broadcast with 400 of 800 bytes saved, giving 400 * 100 / 800 = 50 percent.
        ctx().sendBroadcast(new Intent("co.papy.papylessapps.GET").putExtra("result", "OK").putExtra("res_type", "contents")
                .putExtra("prd_id", "9-1-5").putExtra("contents_size", 800L).putExtra("saved_size", 400L));
        ShadowLooper.idleMainLooper();
        assertEquals(50, ((android.widget.ProgressBar) shelf.findViewById(R.id.BookShelf_ProgressBar_download)).getProgress());
        assertEquals(ctx().getString(R.string.pg_bookshelf_now_download) + "50%",
                ((TextView) shelf.findViewById(R.id.BookShelf_TextView_download)).getText().toString());

        // Cancelling after the dialog removes the book's row and its continuation state, hides the
        // bar and leaves no book on page 0.
        click(R.id.ShelfButton_dlcancel);
        ok();
        assertFalse(inDb("9-1-5"));
        assertFalse(new PapyDataManager().checkDLContinue(ctx(), "9-1-5"));
        assertEquals(View.GONE, shelf.findViewById(R.id.BookShelf_LinearLayout_progress_bar).getVisibility());
        assertEquals(0, page(0).getAdapter().getCount());
    }

    @Test
    public void theProgressReceiverTakesOnlyTheAppsOwnBroadcastsAndOnesWithAType() throws Exception {
        open();
        int found = 0;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction("co.papy.papylessapps.GET")) {
                // Masking both export flags must leave exactly RECEIVER_NOT_EXPORTED.
                assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags & (Context.RECEIVER_NOT_EXPORTED | Context.RECEIVER_EXPORTED));
                found++;
            }
        }
        assertEquals(1, found);
        // A broadcast without res_type must be ignored: the screen keeps running and the bar stays
        // hidden.
        ctx().sendBroadcast(new Intent("co.papy.papylessapps.GET").putExtra("result", "OK"));
        ShadowLooper.idleMainLooper();
        assertFalse(shelf.isFinishing());
        assertEquals(View.GONE, shelf.findViewById(R.id.BookShelf_LinearLayout_progress_bar).getVisibility());
    }
}
