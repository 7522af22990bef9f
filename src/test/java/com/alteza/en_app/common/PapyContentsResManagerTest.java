/*
 * Checks how PapyContentsResManager finds a page's bytes in a book's .res file from the offset and
 * length on that page's line of the .idx file. It also checks how the count of pages wholly
 * present drives PapyDataManager's end-of-download checks.
 */
package com.alteza.en_app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alteza.en_app.data.PapyDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PapyContentsResManagerTest {
    /**
     * MODE_PRIVATE replaces any earlier file of that name, so each call leaves exactly the given
     * text; the loop below relies on this to change the .res length.
     */
    private static void write(Context ctx, String name, String text) throws Exception {
        try (OutputStream os = ctx.openFileOutput(name, Context.MODE_PRIVATE)) {
            os.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void pageBytesLieAtTheIdxStartForItsSize() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Line i of the index is page i wherever its bytes lie; the third page is not written yet.
        write(ctx, "9-1-1.idx", "p1.jpg,8,5\np2.jpg,2,6\np3.jpg,13,4\n");
        // Thirteen bytes: "SECOND" fills offsets 2 to 7 and "FIRST" fills offsets 8 to 12, so page
        // 3 at offset 13 runs past the end.
        write(ctx, "9-1-1.res", "--SECONDFIRST");
        PapyContentsResManager manager = new PapyContentsResManager();
        assertEquals("FIRST", new String(manager.getPageData(ctx, "9-1-1", 0), "UTF-8"));
        assertEquals("SECOND", new String(manager.getPageData(ctx, "9-1-1", 1), "UTF-8"));
        assertNull(manager.getPageData(ctx, "9-1-1", 2));
        // Index 3 has no line in the index at all, and it also gives null.
        assertNull(manager.getPageData(ctx, "9-1-1", 3));
    }

    @Test
    public void downloadEndsExactlyWhenTheLastPageIsInTheResFile() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        write(ctx, "9-3-3.idx", "p1.jpg,0,100\np2.jpg,100,50\np3.jpg,150,70\n");
        PapyDataManager data = new PapyDataManager();
        data.saveNowDLBookData(ctx, "9-3-3");
        PapyContentsResManager res = new PapyContentsResManager();
        // Here 3 is the page count from the index, while getResFileSize counts pages whose bytes
        // are all present and gives 0 before any .res exists.
        assertEquals(3, res.getResFileSizeFromIdxdata(ctx, "9-3-3"));
        assertEquals(0, res.getResFileSize(ctx, "9-3-3"));

        // .res length -> pages wholly written
        int[][] halfWritten = {{99, 0}, {100, 1}, {149, 1}, {150, 2}, {219, 2}};
        for (int[] step : halfWritten) {
            // Each char 0 is one UTF-8 byte, so the file is exactly step[0] bytes; pages end at
            // 100, 150 and 220, so 149 bytes hold only the first.
            write(ctx, "9-3-3.res", new String(new char[step[0]]));
            assertEquals("length " + step[0], step[1], res.getResFileSize(ctx, "9-3-3"));
            assertFalse(data.checkDLEnd(ctx, "9-3-3"));
            assertTrue(data.checkDLContinue(ctx, "9-3-3"));
        }
        write(ctx, "9-3-3.res", new String(new char[220]));
        assertEquals(3, res.getResFileSize(ctx, "9-3-3"));
        assertTrue(data.checkDLEnd(ctx, "9-3-3"));
        assertFalse(data.checkDLContinue(ctx, "9-3-3"));
    }
}
