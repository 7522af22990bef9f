/*
 * Robolectric tests that open downloaded books in the image viewer the same way the bookshelf
 * does, then drive it through its buttons, seek bar, settings screen and help screen. makeBook
 * writes a book through the base class and trims its content file so that only some pages' bytes
 * are present. open sends the book through PapyViewerManager.startViewer from a real shelf
 * activity and builds the viewer from the intent that was captured. shown reads the bitmap widths
 * of the left and right images, and pageWidth maps each width back to a page index. Within one
 * test, the app's preferences, read history and last-read page carry over from one open to the
 * next.
 */
package com.alteza.en_app.viewer.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alteza.en_app.R;
import com.alteza.en_app.bookshelf.BookshelfActivity;
import com.alteza.en_app.common.PapyViewerManager;
import com.alteza.en_app.common.PapylessCommClass;
import com.alteza.en_app.data.PapyDataManager;
import com.alteza.en_app.data.bookdata.BookData;
import com.alteza.en_app.data.download.DownloadTestBase;
import com.alteza.en_app.help.HelpImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.RandomAccessFile;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest extends DownloadTestBase {
    /**
     * A limit_dt value in the yyyyMMddHHmmss form, used for every book whose rental must still be
     * open.
     */
    private static final String RENTAL_OPEN = "20991231235959";
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * A set-up shelf activity that each test can launch the viewer from; startViewer needs an
     * Activity to start it.
     */
    private final Activity shelf = Robolectric.buildActivity(BookshelfActivity.class).setup().get();

    /** Page i (from 0) of a book in the store is 40 + 10 * i pixels wide, so the width tells the pages apart. */
    private static int pageWidth(int page) {
        // For example, page index 2 is 60 px wide. A spread at normal quality halves this to 30,
        // which is why the spread assertions divide by 2.
        return 40 + 10 * page;
    }

    /**
     * A book downloaded from the stand-in store, whose folder gives its page order (openlr.txt)
     * and rental end (limit_dt.txt, yyyyMMddHHmmss JST). Only the first `written` pages' bytes
     * are left in "<prd_id>.res", as while the rest are still coming.
     */
    private BookData makeBook(String prd_id, int openlr, String limit_dt, int pages, int written) throws Exception {
        // Pages are numbered from 1 here, while pageWidth counts from 0, so page(prd_id, 1) is the
        // page that is 40 px wide.
        BookData book = downloaded(prd_id, "Book " + prd_id, pages, openlr, limit_dt);
        long size = 0;
        // size is the sum of the byte lengths of pages 1..written. With written 0 it stays 0; with
        // written == pages it covers the whole book.
        for (int i = 1; i <= written; i++) {
            size += page(prd_id, i).length;
        }
        try (RandomAccessFile res = new RandomAccessFile(ctx.getFileStreamPath(prd_id + ".res"), "rw")) {
            // setLength cuts the file to exactly size bytes, so the viewer finds every page after
            // `written` missing.
            res.setLength(size);
        }
        return book;
    }

    /** Opens the book the way the bookshelf does and builds the viewer it starts. */
    private ImageViewerActivity open(BookData book) {
        // The assertion stops the test here if startViewer refuses, for example for an ended
        // rental.
        assertTrue(new PapyViewerManager().startViewer(shelf, book));
        // getNextStartedActivity removes the intent from the shelf's queue, so each call to open
        // sees only its own launch.
        Intent intent = shadowOf(shelf).getNextStartedActivity();
        assertEquals(book.getPrdID(), intent.getStringExtra("prd_id"));
        return Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
    }

    private static void setSpreadOn() {
        // commit writes synchronously, so the value is stored before a viewer built afterwards
        // reads it. 1 is also what the settings screen stores for spread on.
        RuntimeEnvironment.getApplication().getSharedPreferences(PapylessCommClass.papy_app_prefer_name, Context.MODE_PRIVATE)
                .edit().putInt(PapylessCommClass.ImageViewPreferKeySpread, 1).commit();
    }

    private static ImageView image(Activity viewer, int index) {
        // Child 0 of MainLayout is the left page image and child 1 is the right one.
        return (ImageView) ((LinearLayout) viewer.findViewById(R.id.MainLayout)).getChildAt(index);
    }

    /** The widths of the left and right page images; 0 for an empty or hidden one. */
    private static int[] shown(Activity viewer) {
        int[] widths = new int[2];
        for (int i = 0; i < 2; i++) {
            ImageView view = image(viewer, i);
            // The cast assumes the viewer sets a BitmapDrawable; any other drawable would fail the
            // test with a ClassCastException.
            if (view.getVisibility() == View.VISIBLE && view.getDrawable() != null) {
                widths[i] = ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
            }
        }
        return widths;
    }

    private static String pageNo(Activity viewer) {
        // The text has the form current/total and counts pages from 1.
        return ((TextView) viewer.findViewById(R.id.seek_no_text)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void readsADownloadedBookFromTheShelf() throws Exception {
        BookData book = makeBook("9-100-1", PapylessCommClass.OPEN_STYLE_LEFT, RENTAL_OPEN, 4, 4);
        ImageViewerActivity viewer = open(book);
        assertEquals("1/4", pageNo(viewer));
        // With spread off, one page fills the left image and the right image stays empty.
        assertArrayEquals(new int[]{pageWidth(0), 0}, shown(viewer));
        // Opening a single page shows the high-quality toast.
        assertEquals(ctx.getString(R.string.pg_img_viewer_quo_high), ShadowToast.getTextOfLatestToast());
        // Opening adds the book to the "read" history.
        assertTrue(Arrays.asList(PapyDataManager.getBookHistory(ctx, "read")).contains("9-100-1"));

        // In a book that opens from the left, the right button turns forward: index 0 to index 1,
        // shown as 2/4.
        click(viewer, R.id.ViewerImage_Button_right);
        assertEquals("2/4", pageNo(viewer));
        assertArrayEquals(new int[]{pageWidth(1), 0}, shown(viewer));
        click(viewer, R.id.ViewerImage_Button_left);
        assertEquals("1/4", pageNo(viewer));
        assertArrayEquals(new int[]{pageWidth(0), 0}, shown(viewer));
        SeekBar seek = viewer.findViewById(R.id.SeekBarRight);
        // setProgress by itself does not turn the page. The listener's onStopTrackingTouch is
        // called by hand, as when a finger lifts, so the viewer jumps to index 2 (60 px).
        seek.setProgress(2);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertArrayEquals(new int[]{pageWidth(2), 0}, shown(viewer));

        // Opened again, the book starts on the page last read.
        viewer = open(book);
        // The new viewer reads the saved position, so it starts at index 2 and shows 3/4.
        assertEquals("3/4", pageNo(viewer));
        assertArrayEquals(new int[]{pageWidth(2), 0}, shown(viewer));

        // A tap shows the top menu; its setting button opens the settings for a result.
        View top = viewer.findViewById(R.id.linearLayoutTop);
        assertEquals(View.GONE, top.getVisibility());
        click(viewer, R.id.MainLayout);
        assertEquals(View.VISIBLE, top.getVisibility());
        click(viewer, R.id.ViewerImage_Button_setting);
        ShadowActivity.IntentForResult request = shadowOf(viewer).getNextStartedActivityForResult();
        Activity settings = Robolectric.buildActivity(ViewerImageSettingsActivity.class, request.intent).setup().get();
        // Turning spread on asks for confirmation first; only the positive button keeps the
        // choice.
        click(settings, R.id.ViewerImageSettings_RadioButton_spread_on);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog click posted before the next control is used.
        ShadowLooper.idleMainLooper();
        click(settings, R.id.ViewerImageSettings_RadioButton_fit_off);
        click(settings, R.id.ViewerImageSettings_Button_back);
        // Hands the settings result to the viewer as onActivityResult would. The viewer then
        // rebuilds with spread on and fit off.
        shadowOf(viewer).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

        // Pages 3 and 4 side by side, at actual size, at the spread's normal quality (half size).
        assertEquals("3/4", pageNo(viewer));
        // The spread starts at the current page: 60/2 = 30 on the left and 70/2 = 35 on the right.
        assertArrayEquals(new int[]{pageWidth(2) / 2, pageWidth(3) / 2}, shown(viewer));
        // Fit off shows each image at its own size, without scaling.
        assertEquals(ImageView.ScaleType.CENTER, image(viewer, 0).getScaleType());
        assertEquals(ctx.getString(R.string.pg_img_viewer_quo_mid), ShadowToast.getTextOfLatestToast());

        click(viewer, R.id.ViewerImage_Button_home);
        // Home starts the bookshelf and finishes the viewer.
        assertEquals(BookshelfActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void endedRentalShowsTheLimitAndOpensNothing() throws Exception {
        BookData book = makeBook("9-100-2", PapylessCommClass.OPEN_STYLE_LEFT, "20000615120000", 2, 2);
        // For an ended rental, startViewer returns false and starts no activity; only a toast is
        // shown.
        assertFalse(new PapyViewerManager().startViewer(shelf, book));
        assertNull(shadowOf(shelf).getNextStartedActivity());
        String toast = ShadowToast.getTextOfLatestToast();
        // Only the start of the toast is compared, against the limit message filled with the
        // leading part of the date.
        assertTrue(toast, toast.startsWith(ctx.getString(R.string.pg_dialog_limit_over3, "2000/06/1")));
    }

    @Test
    public void pageOrderFollowsOpenlr() throws Exception {
        // Spread must be stored before open, because the viewer reads it when it starts.
        setSpreadOn();
        // A book that opens from the left: page 1 on the left, the right button turns forward.
        ImageViewerActivity viewer = open(makeBook("9-100-3", PapylessCommClass.OPEN_STYLE_LEFT, RENTAL_OPEN, 3, 3));
        // Opening from the left puts page 1 (20 px) on the left and page 2 (25 px) on the right.
        assertArrayEquals(new int[]{pageWidth(0) / 2, pageWidth(1) / 2}, shown(viewer));
        click(viewer, R.id.ViewerImage_Button_left);
        // Going back from the first spread leaves the page unchanged.
        assertEquals("1/3", pageNo(viewer));
        click(viewer, R.id.ViewerImage_Button_right);
        assertEquals("3/3", pageNo(viewer));
        // With 3 pages, the last spread holds only page 3 (30 px), alone on the left.
        assertArrayEquals(new int[]{pageWidth(2) / 2, 0}, shown(viewer));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.SeekBarRight).getVisibility());

        // A book that opens from the right: page 1 on the right, the left button turns forward.
        viewer = open(makeBook("9-100-4", PapylessCommClass.OPEN_STYLE_RIGHT, RENTAL_OPEN, 3, 3));
        // Opening from the right mirrors the layout: page 2 (25 px) on the left and page 1 (20 px)
        // on the right.
        assertArrayEquals(new int[]{pageWidth(1) / 2, pageWidth(0) / 2}, shown(viewer));
        click(viewer, R.id.ViewerImage_Button_right);
        assertEquals("1/3", pageNo(viewer));
        click(viewer, R.id.ViewerImage_Button_left);
        assertEquals("3/3", pageNo(viewer));
        // The lone last page sits on the right for this book.
        assertArrayEquals(new int[]{0, pageWidth(2) / 2}, shown(viewer));
        // The seek bar also switches sides: the left one shows and the right one is hidden.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.SeekBarLeft).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.SeekBarRight).getVisibility());
    }

    @Test
    public void pageNotYetDownloadedSaysSo() throws Exception {
        // Three pages, with only page 1's bytes in the content file.
        ImageViewerActivity viewer = open(makeBook("9-100-5", PapylessCommClass.OPEN_STYLE_LEFT, RENTAL_OPEN, 3, 1));
        assertArrayEquals(new int[]{pageWidth(0), 0}, shown(viewer));
        click(viewer, R.id.ViewerImage_Button_right);
        assertEquals("2/3", pageNo(viewer));
        // Page 2 has no bytes yet, so both images stay empty and the toast says it is still
        // downloading.
        assertArrayEquals(new int[]{0, 0}, shown(viewer));
        assertEquals(ctx.getString(R.string.pg_viewer_manager_now_dl), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bookWithoutContentsShowsErrorAndCloses() throws Exception {
        BookData book = makeBook("9-100-6", PapylessCommClass.OPEN_STYLE_LEFT, RENTAL_OPEN, 2, 2);
        // Deleting the index file after the book is made leaves the content file without an index.
        // The viewer then reports that there is no content.
        ctx.deleteFile("9-100-6.idx");
        ImageViewerActivity viewer = open(book);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.pg_img_viewer_err_no_contents), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's OK work runs on the main looper; only after that does the viewer finish.
        ShadowLooper.idleMainLooper();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void helpButtonShowsTheHelpImage() throws Exception {
        // A one-page book is enough, since only the help button is exercised.
        ImageViewerActivity viewer = open(makeBook("9-100-7", PapylessCommClass.OPEN_STYLE_LEFT, RENTAL_OPEN, 1, 1));
        click(viewer, R.id.ViewerImage_Button_help);
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        // The help screen is built from the intent the viewer started, as the system would build
        // it.
        Activity help = Robolectric.buildActivity(HelpImageActivity.class, intent).setup().get();
        ImageView image = help.findViewById(R.id.HelpImageVew);
        // assets/view_help.png is 320 x 480.
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(480, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
        click(help, R.id.help_back_button);
        // The help screen's back button closes it.
        assertTrue(help.isFinishing());
    }
}
