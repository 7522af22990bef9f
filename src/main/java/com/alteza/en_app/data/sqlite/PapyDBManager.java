package com.alteza.en_app.data.sqlite;

import android.content.Context;
import android.database.Cursor;

import com.alteza.en_app.data.bookdata.BookData;
import com.alteza.en_app.setting.LoginSetting;
import com.alteza.en_app.setting.PapyLoginSettingManager;

/**
 * Helpers over an opened PapyDBAdapter, and converters from its cursors to data objects.
 */
public class PapyDBManager {

    public PapyDBManager() {

    }

    public boolean upShelfOrder(PapyDBAdapter adapter, int shelf_id) {
        return adapter.upShelfOrder(shelf_id);
    }

    public boolean downShelfOrder(PapyDBAdapter adapter, int shelf_id) {
        return adapter.downShelfOrder(shelf_id);
    }

    public boolean updateShelfName(PapyDBAdapter adapter, int shelf_id, String shelf_name) {
        return adapter.updateShelfName(shelf_id, shelf_name);
    }

    /**
     * Moves the cursor to its next row and returns that book, or null after the last row.
     * Columns as in getAllBooks and getBookData (BOOK_NO_*).
     */
    public static BookData convertCursorToBookData(Cursor c) {
        BookData bookData = null;
        if (c.moveToNext()) {
            boolean flg_new = (c.getInt(PapyDBAdapter.BOOK_NO_NEW) == 1);
            bookData = new BookData(c.getString(PapyDBAdapter.BOOK_NO_ID), c.getString(PapyDBAdapter.BOOK_NO_TITLE),
                    c.getString(PapyDBAdapter.BOOK_NO_EXT), c.getInt(PapyDBAdapter.BOOK_NO_OPENLR),
                    c.getInt(PapyDBAdapter.BOOK_NO_MAX_PAGE), c.getString(PapyDBAdapter.BOOK_NO_DESCRIPTION),
                    c.getString(PapyDBAdapter.BOOK_NO_REGIST_DATE), c.getString(PapyDBAdapter.BOOK_NO_UPDATE_DATE),
                    flg_new, c.getString(PapyDBAdapter.BOOK_NO_UID), c.getString(PapyDBAdapter.BOOK_NO_RENTAL_END));
        }
        return bookData;
    }

    /**
     * The login setting from the t_user row of getUserData. Without a row the values are "" and
     * the flags false. The caller closes the cursor.
     */
    public static LoginSetting convertCursorToLoginSetting(Context ctx, Cursor c) {
        String mail = "";
        String pass = "";
        String key = "";
        boolean mail_save = false;
        boolean pass_save = false;
        if (c.moveToFirst()) {
            mail = nullToEmpty(c.getString(PapyDBAdapter.USER_NO_MAIL));
            pass = nullToEmpty(c.getString(PapyDBAdapter.USER_NO_PASS));
            key = nullToEmpty(c.getString(PapyDBAdapter.USER_NO_KEY));
            mail_save = (c.getInt(PapyDBAdapter.USER_NO_MAIL_SAVE) == 1);
            pass_save = (c.getInt(PapyDBAdapter.USER_NO_PASS_SAVE) == 1);
        }
        return PapyLoginSettingManager.makeLoginSetting(ctx, mail, pass, key, mail_save, pass_save);
    }

    private static String nullToEmpty(String s) {
        return (s == null) ? "" : s;
    }
}
