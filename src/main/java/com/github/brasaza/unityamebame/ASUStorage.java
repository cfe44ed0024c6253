/*
 * Reads a whole file from the app's private files folder into one string, copying it in 1 KB
 * chunks and decoding the collected bytes as UTF-8.
 */
package com.github.brasaza.unityamebame;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * アプリのプライベート領域のファイルを読む
 */
public class ASUStorage {

    // ファイルのテキスト、無ければnull
    public static String readText(Context context, String fileName) {
        try {
            InputStream is = context.openFileInput(fileName);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = is.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
            is.close();
            return os.toString("UTF-8");
        } catch (IOException e) {
            // Any read failure gives null, not only a missing file, since FileNotFoundException is
            // itself an IOException.
            return null;
        }
    }
}
