package com.alteza.en_app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alteza.en_app.data.PapyDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PapyContentsResManagerTest {
    @Test
    public void downloadEndsExactlyWhenTheLastPageIsInTheResFile() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        FileOutputStream idx = ctx.openFileOutput("9-3-3.idx", 0);
        idx.write("p1.jpg,0,100\np2.jpg,100,50\np3.jpg,150,70\n".getBytes("UTF-8"));
        idx.close();
        PapyDataManager data = new PapyDataManager();
        data.saveNowDLBookData(ctx, "9-3-3");
        PapyContentsResManager res = new PapyContentsResManager();
        assertEquals(3, res.getResFileSizeFromIdxdata(ctx, "9-3-3"));
        assertEquals(0, res.getResFileSize(ctx, "9-3-3"));

        // .res length -> pages wholly written
        int[][] halfWritten = {{99, 0}, {100, 1}, {149, 1}, {150, 2}, {219, 2}};
        for (int[] step : halfWritten) {
            FileOutputStream out = ctx.openFileOutput("9-3-3.res", 0);
            out.write(new byte[step[0]]);
            out.close();
            assertEquals("length " + step[0], step[1], res.getResFileSize(ctx, "9-3-3"));
            assertFalse(data.checkDLEnd(ctx, "9-3-3"));
            assertTrue(data.checkDLContinue(ctx, "9-3-3"));
        }
        FileOutputStream out = ctx.openFileOutput("9-3-3.res", Context.MODE_APPEND);
        out.write(0);
        out.close();
        assertEquals(3, res.getResFileSize(ctx, "9-3-3"));
        assertTrue(data.checkDLEnd(ctx, "9-3-3"));
        assertFalse(data.checkDLContinue(ctx, "9-3-3"));
    }
}
