package com.alteza.en_app.notify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the images of a push notification.
 */
public class PapyGetPushImage {

    /**
     * GETs the image and decodes it. Null for an empty URL or on any failure. Blocks, so it must
     * not run on the main thread.
     */
    public static Bitmap getBitmapFromURL(String src) {
        if (src == null || src.length() < 1) {
            return null;
        }
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(src).openConnection();
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.connect();
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = con.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
