/*
 * Stores string values under keys in the private app-log file, one key=value line each.
 * setStringPapyLog reads the whole file into an ordered map, sets one key and rewrites the file.
 * The class lock stops two of its calls from interleaving their read and write.
 */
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
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key/value store of app log values, kept as key=value lines in the private file papy_app_log.
 */
public class PapyAppLogManager {
    private static final String TAG = PapyAppLogManager.class.getSimpleName();

    /**
     * Sets key to value, keeping the other keys. Returns false when the file cannot be written.
     */
    public static synchronized boolean setStringPapyLog(Context c, String key, String value) {
        // LinkedHashMap keeps file order, so an existing key keeps its place and a new key goes at
        // the end.
        Map<String, String> map = new LinkedHashMap<String, String>();
        try {
            if (c.getFileStreamPath(PapylessCommClass.FILE_NAME_APPLOG).exists()) {
                InputStream is = c.openFileInput(PapylessCommClass.FILE_NAME_APPLOG);
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String s;
                while ((s = br.readLine()) != null) {
                    int pos = s.indexOf("=");
                    // pos > 0 drops lines without "=" and lines with an empty key. Only the first
                    // "=" splits, so "a=b=c" gives key a and value "b=c". A key repeated in the
                    // file keeps its last value.
                    if (pos > 0) {
                        map.put(s.substring(0, pos), s.substring(pos + 1));
                    }
                }
                is.close();
            }
            map.put(key, value);

            // MODE_PRIVATE truncates the file, so every kept entry is written back.
            FileOutputStream fos = c.openFileOutput(PapylessCommClass.FILE_NAME_APPLOG, Context.MODE_PRIVATE);
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
            for (Map.Entry<String, String> e : map.entrySet()) {
                pw.print(e.getKey() + "=" + e.getValue() + "\n");
            }
            pw.close();
            fos.close();
        } catch (IOException e) {
            Log.e(TAG, "setStringPapyLog:file error");
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
