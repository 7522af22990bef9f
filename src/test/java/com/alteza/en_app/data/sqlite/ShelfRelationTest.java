/*
 * Checks PapyDBAdapter's shelf rules on a new database that holds the two seed shelves, so the
 * first shelf a test adds gets id 3 and the next gets 4. list() shows a shelf's book codes joined
 * by commas, or an empty string when it has none. order() shows each shelf as id:sort order.
 */
package com.alteza.en_app.data.sqlite;

import static org.junit.Assert.*;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ShelfRelationTest {
    private PapyDBAdapter db;

    @Before
    public void open() {
        db = new PapyDBAdapter(RuntimeEnvironment.getApplication()).open();
    }

    @After
    public void close() {
        db.close();
    }

    private String list(int shelf) {
        HashMap<Integer, String[]> all = db.getAllRelationData();
        return all.containsKey(shelf) ? String.join(",", all.get(shelf)) : "";
    }

    private String order() {
        StringBuilder s = new StringBuilder();
        Cursor c = db.getAllShelfsSortOrder(true);
        while (c.moveToNext()) s.append(c.getInt(0)).append(':').append(c.getInt(3)).append(' ');
        c.close();
        return s.toString().trim();
    }

    @Test
    public void deletingAShelfPutsBooksHeldOnlyThereBackOnTheMainShelf() {
        db.setNewShelfData("Third");
        db.setBookRelation("9-1-10", 1);
        db.setBookRelation("9-1-2", 3);
        db.setBookRelation("9-1-2", 2);
        db.setBookRelation("9-1-1", 2);
        assertEquals("9-1-1,9-1-2", list(2));

        // Shelf 1, the main shelf, cannot be deleted.
        assertFalse(db.deleteShelfData(1));
        assertTrue(db.deleteShelfData(2));
        assertEquals("9-1-1,9-1-10", list(1));             // not taken for 9-1-10
        assertEquals("9-1-2", list(3));                     // still held by shelf 3, not copied back
        // Sort orders close up after a deletion: shelf 3 moves from 2 to 1.
        assertEquals("1:0 3:1", order());
    }

    @Test
    public void shelvesSwapWithTheirNeighbourButTheMainShelfStaysFirst() {
        db.setNewShelfData("Third");
        db.setNewShelfData("Fourth");
        // Moving shelf 2 down swaps it with shelf 3 below; moving shelf 4 up then swaps it with
        // shelf 2.
        assertTrue(db.downShelfOrder(2));
        assertEquals("1:0 3:1 2:2 4:3", order());
        assertTrue(db.upShelfOrder(4));
        assertEquals("1:0 3:1 4:2 2:3", order());
        assertFalse(db.downShelfOrder(1));
        assertFalse(db.upShelfOrder(1));
        assertEquals("1:0 3:1 4:2 2:3", order());
        // An empty name is refused and adds no shelf.
        assertFalse(db.setNewShelfData(""));
        assertEquals(4, db.getShelfNum());
    }
}
