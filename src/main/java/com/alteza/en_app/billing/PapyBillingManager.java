/*
 * Keeps one pending-purchase record in an app-private file named papy_purchase_flg, and the file's
 * existence itself acts as the flag. write_billing_flag overwrites the file with a single
 * productId,purchaseToken line, read_billing_flag returns that line, delete_billing_flag removes
 * the file and is_exists_billing_flag tests for it. I/O errors are printed to the stack trace and
 * are not passed back to the caller.
 */
package com.alteza.en_app.billing;

import android.content.Context;

import com.alteza.en_app.common.PapyLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class PapyBillingManager {
    private static final String TAG = "PapyBillingManager";

    public static void write_billing_flag(Context context, String prod_id, String purchase_token) {
        PapyLog.elog_debug(TAG, "write_billing_flag");
        //-- ex) productID,purchaseToken
        String write_data = prod_id + "," + purchase_token + "\n";
        FileOutputStream oStream = null;

        try {
            // MODE_PRIVATE replaces any earlier contents, so only the latest record is kept.
            oStream = context.openFileOutput("papy_purchase_flg", Context.MODE_PRIVATE);

            // UTF-8, matching the reader in read_billing_flag.
            PrintWriter w = new PrintWriter(new OutputStreamWriter(oStream, "UTF-8"));

            w.print(write_data);
            w.close();
            oStream.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String read_billing_flag(Context context) {
        PapyLog.elog_debug(TAG, "read_billing_flag");

        String ret_data = "";
        File fp = context.getFileStreamPath("papy_purchase_flg");
        if (!fp.exists()) {
            // A missing file yields an empty string, which is distinct from the null returned by
            // the read loop below.
            return "";
        }

        try {
            InputStream input_stream;
            input_stream = context.openFileInput("papy_purchase_flg");
            BufferedReader fileIn;
            fileIn = new BufferedReader(new InputStreamReader(input_stream, "UTF-8"));
            // Skips blank lines and returns the first non-empty one. If the file holds only blank
            // lines, readLine reaches the end and the result is null rather than an empty string.
            do {
                ret_data = fileIn.readLine();
            } while (ret_data != null && ret_data.length() < 1);
            input_stream.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret_data;
    }

    public static void delete_billing_flag(Context context) {
        PapyLog.elog_debug(TAG, "delete_billing_flag");
        File f = context.getFileStreamPath("papy_purchase_flg");
        // A missing file is not an error; the call just returns.
        if (f.exists() == false) {
            PapyLog.elog_debug(TAG, "file is not exists");
            return;
        } else {
            PapyLog.elog_debug(TAG, "file delete");
            f.delete();
        }
    }

    public static boolean is_exists_billing_flag(Context context) {
        PapyLog.elog_debug(TAG, "is_exists_billing_flag");
        File fp = context.getFileStreamPath("papy_purchase_flg");
        if (fp.exists()) {
            return true;
        } else {
            return false;
        }
    }
}
