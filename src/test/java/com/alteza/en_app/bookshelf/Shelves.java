/*
 * Static helpers shared by the bookshelf tests: they seed books and shelves through PapyDBAdapter
 * and app-private files, read back shelf relations and book rows, and reach the latest
 * AlertDialog. Each helper opens its own adapter and closes it before returning, so calls never
 * share a connection.
 */
package com.alteza.en_app.bookshelf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.alteza.en_app.data.PapyDataManager;
import com.alteza.en_app.data.sqlite.PapyDBAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.util.HashMap;

/** Books put into the database and files as a download leaves them, and the screens' dialogs. */
final class Shelves {
    /**
     * An end far in the future, so the rental never counts as ended.
     */
    static final String NO_END = "9999-12-31 23:00:00";

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** A downloaded image book on a shelf, with its cover, index and contents files and the NEW mark. */
    static void book(String id, String title, int shelf, String rentalEnd) throws Exception {
        // Seeds the row, then a cover, index and contents file, then the NEW mark.
        PapyDBAdapter db = new PapyDBAdapter(ctx()).open();
        db.setNewBookData(id, title, "jpg", 0, 3, "", "u", shelf, rentalEnd);
        db.close();
        try (OutputStream out = ctx().openFileOutput(id + ".jpg", Context.MODE_PRIVATE)) {
            // A small valid JPEG, 7 by 11 pixels, used as the cover.
            Bitmap.createBitmap(7, 11, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        for (String ext : new String[]{".idx", ".res"}) {
            try (OutputStream out = ctx().openFileOutput(id + ext, Context.MODE_PRIVATE)) {
                // One byte, so the file exists for later delete checks.
                out.write(1);
            }
        }
        new PapyDataManager().saveNewBookData(ctx(), id);
    }

    static int addShelf(String name) {
        PapyDBAdapter db = new PapyDBAdapter(ctx()).open();
        db.setNewShelfData(name);
        // Takes column 0 of the first row of this sorted cursor as the new shelf's id.
        Cursor c = db.getAllShelfsSortOrder(false);
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        db.close();
        return id;
    }

    /** The shelf's book list as stored ("a,b,"), "" when it has none. */
    static String relation(int shelf) {
        PapyDBAdapter db = new PapyDBAdapter(ctx()).open();
        HashMap<Integer, String[]> all = db.getAllRelationData();
        db.close();
        // Joins the ids and appends a trailing comma, so {"a", "b"} gives "a,b,".
        return all.containsKey(shelf) ? String.join(",", all.get(shelf)) + "," : "";
    }

    static boolean inDb(String id) {
        PapyDBAdapter db = new PapyDBAdapter(ctx()).open();
        Cursor c = db.getBookData(id);
        // Any row means the book is still stored.
        boolean found = c.getCount() > 0;
        c.close();
        db.close();
        return found;
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void ok() {
        // Presses the positive button and idles so the work it starts has run before the caller
        // checks.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
