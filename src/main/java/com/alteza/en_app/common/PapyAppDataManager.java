package com.alteza.en_app.common;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Keeps the WebView's default user agent (without the app suffix) as a key=value line in the
 * private file papy_app_data.
 */
public class PapyAppDataManager {
    private static final String TAG = PapyAppDataManager.class.getSimpleName();

    private static final String COL_NAME_UA = "ua";

    /**
     * The stored user agent, or "" when none is stored or the file cannot be read. Never null.
     */
    public static String getUA(Context c) {
        String ret = "";
        if (!c.getFileStreamPath(PapylessCommClass.FILE_NAME_APP_DATA).exists()) {
            return ret;
        }
        try {
            InputStream is = c.openFileInput(PapylessCommClass.FILE_NAME_APP_DATA);
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String s;
            while ((s = br.readLine()) != null) {
                if (s.startsWith(COL_NAME_UA + "=")) {
                    ret = s.substring((COL_NAME_UA + "=").length());
                }
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            ret = "";
        }
        return ret;
    }

    /**
     * Replaces the stored user agent. Returns false when the file cannot be written.
     */
    public static boolean setUA(Context c, String ua) {
        try {
            FileOutputStream fos = c.openFileOutput(PapylessCommClass.FILE_NAME_APP_DATA, Context.MODE_PRIVATE);
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
            pw.print(COL_NAME_UA + "=" + ua + "\n");
            pw.close();
            fos.close();
        } catch (IOException e) {
            Log.e(TAG, "setUA:file write error");
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
