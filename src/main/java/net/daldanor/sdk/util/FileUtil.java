/*
 * Works on plain path strings. The writers first create missing parent folders, then open, write
 * and close their stream in a finally block, so the file is closed even when writing fails.
 * Readers give "" instead of failing when a file is absent. I/O errors reach the caller as
 * IOException, except in del and deleteFile, which report no outcome.
 */
package net.daldanor.sdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers on the SDK's storage folder.
 */
public class FileUtil {

    /**
     * Deletes a file or a folder with everything in it.
     */
    public static void del(String path) {
        File file = new File(path);
        // listFiles returns null for a plain file or a missing path, so the recursion stops there
        // and only delete runs.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                del(child.getPath());
            }
        }
        // Children go first because File.delete removes a folder only when it is empty.
        file.delete();
    }

    public static void writeFileText(String path, String text, boolean append) throws IOException {
        // getParentFile is null for a bare file name with no folder, so path must contain a folder
        // part.
        new File(path).getParentFile().mkdirs();
        // append true adds to the end of the file; false replaces any earlier content.
        FileWriter writer = new FileWriter(path, append);
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
    }

    public static boolean isFileExist(String path) {
        return new File(path).exists();
    }

    /**
     * The xuniq another SDK keeps in its id file: the file's first line.
     */
    public static String getXuniqFromFOX(String path) throws IOException {
        // Surrounding whitespace is trimmed, so a first line " abc " yields "abc".
        return readLineSdFile(path).trim();
    }

    /**
     * First line of the file, "" when it is absent or empty.
     */
    public static String readLineSdFile(String path) throws IOException {
        if (!isFileExist(path)) {
            return "";
        }
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            // readLine gives null on an empty file, mapped to "" so callers need no null check.
            String line = reader.readLine();
            return line == null ? "" : line;
        } finally {
            reader.close();
        }
    }

    public static void write2SDFromBytes(String path, byte[] bytes) throws IOException {
        new File(path).getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(path);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    public static void write2SDFromInputStream(String path, InputStream in) throws IOException {
        new File(path).getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(path);
        try {
            // Copies in 8 KB chunks until read returns -1; in is left open, so the caller still
            // owns and must close it.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    public static void deleteFile(String path) throws IOException {
        new File(path).delete();
    }

    /**
     * A drawable of the image file, null when it is no image.
     */
    public static Drawable getImageDrawable(String path) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // decodeFile returns null for a missing or undecodable file rather than throwing.
        return bitmap == null ? null : new BitmapDrawable(null, bitmap);
    }
}
