package com.alteza.en_app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PapyContentsResManagerTest {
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
        write(ctx, "9-1-1.res", "--SECONDFIRST");
        PapyContentsResManager manager = new PapyContentsResManager();
        assertEquals("FIRST", new String(manager.getPageData(ctx, "9-1-1", 0), "UTF-8"));
        assertEquals("SECOND", new String(manager.getPageData(ctx, "9-1-1", 1), "UTF-8"));
        assertNull(manager.getPageData(ctx, "9-1-1", 2));
        assertNull(manager.getPageData(ctx, "9-1-1", 3));
    }
}
