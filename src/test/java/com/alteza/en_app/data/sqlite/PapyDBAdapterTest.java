/*
 * Opens the database of a fresh app and checks that it starts with two shelves in sort order, the
 * main shelf and then the new shelf, named by their string resources.
 */
package com.alteza.en_app.data.sqlite;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.alteza.en_app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PapyDBAdapterTest {
    @Test
    public void freshDatabaseHoldsTheTwoSeedShelves() {
        Context ctx = RuntimeEnvironment.getApplication();
        PapyDBAdapter db = new PapyDBAdapter(ctx).open();
        try {
            assertEquals(2, db.getShelfNum());
            // Column 1 is the shelf name; moveToFirst is needed because a new cursor sits before
            // its first row.
            Cursor cr = db.getAllShelfsSortOrder(true);
            cr.moveToFirst();
            assertEquals(ctx.getString(R.string.com_main_shelfname), cr.getString(1));
            cr.moveToNext();
            assertEquals(ctx.getString(R.string.com_new_shelf), cr.getString(1));
            cr.close();
        } finally {
            db.close();
        }
    }
}
