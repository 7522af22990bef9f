/*
 * Tests the shelf list screen, both as the picker the bookshelf opens and as the editor that adds,
 * renames, reorders and deletes shelves. Helpers join the rows' titles into one "|"-separated
 * string, click buttons inside a row or on the screen, and type into the latest dialog's EditText
 * before confirming it. Each click idles the main looper so dialogs and list refreshes are in
 * place before the next step.
 */
package com.alteza.en_app.bookshelf;

import static com.alteza.en_app.bookshelf.Shelves.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alteza.en_app.R;
import com.alteza.en_app.data.sqlite.PapyDBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BookshelfListActivityTest {
    private BookshelfListActivity list;

    private ListView rows() {
        return list.findViewById(R.id.EditShelf_ListView_main);
    }

    /**
     * Each title is followed by "|", so two shelves read as "A|B|".
     */
    private String names() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rows().getChildCount(); i++) {
            s.append(((TextView) rows().getChildAt(i).findViewById(R.id.ListViewColShelf_Text_title)).getText()).append('|');
        }
        return s.toString();
    }

    private void rowButton(int row, int id) {
        rows().getChildAt(row).findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void click(int id) {
        list.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Takes the latest dialog's view as an EditText, sets the text and confirms with ok().
     */
    private static void type(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        ok();
    }

    @Test
    public void theShelfPickedInTheListIsShownOnTheBookshelf() throws Exception {
        ActivityController<BookshelfActivity> ctl =
                Robolectric.buildActivity(BookshelfActivity.class, new Intent(ctx(), BookshelfActivity.class)).setup();
        BookshelfActivity shelf = ctl.get();
        shelf.findViewById(R.id.ShelfButton_title).performClick();
        // Pausing lets the picker the title button started come to the front.
        ctl.pause();
        Intent pick = shadowOf(shelf).getNextStartedActivity();
        // The picker receives the shelf currently shown, here the main shelf.
        assertEquals(1, pick.getIntExtra(BookshelfListActivity.INTENT_KEY_SHELF_ID, 0));

        list = Robolectric.buildActivity(BookshelfListActivity.class, pick).setup().get();
        ShadowLooper.idleMainLooper();
        // The check mark marks the shelf passed in.
        assertEquals(View.VISIBLE, rows().getChildAt(0).findViewById(R.id.ListViewColShelf_Image_check).getVisibility());
        shadowOf(rows()).performItemClick(1);
        // Picking a row sets RESULT_OK at once.
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

        shadowOf(shelf).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        ctl.resume();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ViewPager) shelf.findViewById(R.id.BookShelf_ViewPager_main)).getCurrentItem());
        assertEquals(ctx().getString(R.string.com_new_shelf), ((Button) shelf.findViewById(R.id.ShelfButton_title)).getText());
    }

    @Test
    public void shelvesAreAddedRenamedMovedUpAndDeleted() throws Exception {
        book("9-2-1", "Only here", 2, NO_END);
        book("9-1-1", "Also on main", 1, NO_END);
        // Gives 9-1-1 a second shelf, so deleting shelf 2 covers both a book held only there and
        // one also on shelf 1.
        new PapyDBAdapter(ctx()).open().setBookRelation("9-1-1", 2);
        list = Robolectric.buildActivity(BookshelfListActivity.class,
                new Intent(ctx(), BookshelfListActivity.class).putExtra("shelf_id", 1)).setup().get();
        String main = ctx().getString(R.string.com_main_shelfname), fresh = ctx().getString(R.string.com_new_shelf);

        click(R.id.EditShelf_Button_add_shelf);
        type("");                                          // an empty name takes the default
        click(R.id.EditShelf_Button_add_shelf);
        type("Comics");
        // A second default name gets "(1)" appended.
        assertEquals(main + "|" + fresh + "|" + fresh + "(1)|Comics|", names());

        click(R.id.EditShelf_Button_edit);
        // The main shelf's row hides its delete button and its second line, so it cannot be
        // removed or edited.
        assertEquals(View.INVISIBLE, rows().getChildAt(0).findViewById(R.id.ListViewColShelf_Button_del).getVisibility());
        assertEquals(View.GONE, rows().getChildAt(0).findViewById(R.id.ListViewColShelf_linearLayout_second).getVisibility());
        // Row 2 is the "(1)" shelf, renamed below to "Manga".
        rowButton(2, R.id.ListViewColShelf_Button_change_name);
        type("");                                          // an empty name keeps the old one
        rowButton(2, R.id.ListViewColShelf_Button_change_name);
        type("Manga");
        // Moving row 3 ("Comics") up swaps it with "Manga".
        rowButton(3, R.id.ListViewColShelf_Button_order_up);
        assertEquals(main + "|" + fresh + "|Comics|Manga|", names());

        // Deletes row 1, the second shelf, once the dialog is confirmed.
        rowButton(1, R.id.ListViewColShelf_Button_del);
        ok();
        assertEquals(main + "|Comics|Manga|", names());
        assertEquals("9-2-1,9-1-1,", relation(1));        // the book only that shelf held came back

        // Row 1 is now directly below the main shelf, so it has no up button.
        assertEquals(View.GONE, rows().getChildAt(1).findViewById(R.id.ListViewColShelf_Button_order_up).getVisibility());
    }

    @Test
    public void noShelfIsAddedBeyondFifty() {
        // Shelves 3 to 50 join the two existing ones, making fifty.
        for (int i = 3; i <= 50; i++) addShelf("S" + i);
        list = Robolectric.buildActivity(BookshelfListActivity.class, new Intent(ctx(), BookshelfListActivity.class)).setup().get();
        click(R.id.EditShelf_Button_add_shelf);
        // The limit dialog shows "50", and no fifty-first shelf is stored.
        assertEquals(ctx().getString(R.string.pg_dialog_shelf_limit_over, "50"), shadowOf(dialog()).getMessage());
        PapyDBAdapter db = new PapyDBAdapter(ctx()).open();
        assertEquals(50, db.getShelfNum());
        db.close();
    }
}
