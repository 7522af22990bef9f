package com.alteza.en_app.common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Checks a book's downloaded files in private storage: the index "<prd_id>.idx", whose lines are
 * "name,start,size", and the contents "<prd_id>.res", in which each entry lies at start for size
 * bytes.
 */
public class PapyContentsResManager {

    public PapyContentsResManager() {

    }

    /**
     * True when the private file "<prdId>.<type>" exists, for example type "idx".
     */
    public boolean papyResIsExists(Context ctx, String type, String prdId) {
        return ctx.getFileStreamPath(prdId + "." + type).exists();
    }

    /**
     * Number of entries listed in "<prdId>.idx", or 0 when it is missing or unreadable.
     */
    public int getResFileSizeFromIdxdata(Context ctx, String prdId) {
        return readIdxLines(ctx, prdId).size();
    }

    /**
     * Number of index entries that already lie wholly inside "<prdId>.res". It equals the index
     * count once the contents are complete; 0 when the file is missing.
     */
    public int getResFileSize(Context ctx, String prdId) {
        long res_length = ctx.getFileStreamPath(prdId + ".res").length();
        int count = 0;
        for (String[] line_data : readIdxLines(ctx, prdId)) {
            try {
                long start = Long.parseLong(line_data[1].trim());
                long size = Long.parseLong(line_data[2].trim());
                if (start + size <= res_length) {
                    count++;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * The bytes of page "page" (line page of "<prdId>.idx", from 0) read out of "<prdId>.res", or
     * null when the index has no such line or its bytes are not written yet.
     */
    public byte[] getPageData(Context ctx, String prdId, int page) {
        ArrayList<String[]> lines = readIdxLines(ctx, prdId);
        if (page < 0 || page >= lines.size()) {
            return null;
        }
        File res = ctx.getFileStreamPath(prdId + ".res");
        try {
            long start = Long.parseLong(lines.get(page)[1].trim());
            int size = Integer.parseInt(lines.get(page)[2].trim());
            if (start < 0 || size < 0 || start + size > res.length()) {
                return null;
            }
            byte[] data = new byte[size];
            RandomAccessFile raf = new RandomAccessFile(res, "r");
            try {
                raf.seek(start);
                raf.readFully(data);
            } finally {
                raf.close();
            }
            return data;
        } catch (NumberFormatException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The index lines with at least three fields, split at ",".
     */
    private ArrayList<String[]> readIdxLines(Context ctx, String prdId) {
        ArrayList<String[]> list = new ArrayList<String[]>();
        String file_name = prdId + ".idx";
        if (!ctx.getFileStreamPath(file_name).exists()) {
            return list;
        }
        try {
            InputStream is = ctx.openFileInput(file_name);
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String s;
            while ((s = br.readLine()) != null) {
                String[] line_data = s.split(",");
                if (line_data.length >= 3) {
                    list.add(line_data);
                }
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            list.clear();
        }
        return list;
    }
}
