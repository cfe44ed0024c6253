/*
 * Reads up to 12 bytes from the stream and compares them, as ISO-8859-1 text so each byte maps to
 * exactly one char, with the leading signatures of PNG, JPEG, GIF, BMP and WEBP; anything else
 * gives UNKNOWN.
 */
package net.daldanor.sdk.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image format from a file's first bytes.
 */
public class ImageType {

    public static class Format {
        public final String name;

        Format(String name) {
            this.name = name;
        }
    }

    public static Format getFormat(InputStream in) throws IOException {
        byte[] b = new byte[12];
        // read returns -1 at end of stream; max turns that into an empty head, which matches no
        // signature. The bytes read are consumed, so the caller must reopen the stream to read the
        // image.
        int n = Math.max(in.read(b), 0);
        String head = new String(b, 0, n, "ISO-8859-1");
        if (head.startsWith("\u0089PNG\r\n\u001a\n")) {
            return new Format("PNG");
        } else if (head.startsWith("\u00ff\u00d8\u00ff")) {
            return new Format("JPEG");
        } else if (head.startsWith("GIF87a") || head.startsWith("GIF89a")) {
            return new Format("GIF");
        } else if (head.startsWith("BM")) {
            return new Format("BMP");
        } else if (head.startsWith("RIFF") && head.startsWith("WEBP", 8)) {
            return new Format("WEBP");
        }
        return new Format("UNKNOWN");
    }
}
