/*
 * Two independent static helpers: sha256 hashes a string's UTF-8 bytes with SHA-256 into
 * lower-case hex, and getApkChecksum streams the installed package file through CRC32.
 */
package com.zenravan.base;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

public class AppHashes {
    // SHA-256 of the UTF-8 text as lower-case hex
    public static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            // %02x keeps leading zeros, so byte 0x0a becomes "0a" and a 32-byte digest always
            // yields 64 characters.
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    // CRC32 of the installed package file (0 when it can't be read)
    public static Long getApkChecksum(Context context) {
        CRC32 crc = new CRC32();
        try {
            InputStream in = new FileInputStream(context.getApplicationInfo().sourceDir);
            try {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) > 0)
                    crc.update(buffer, 0, n);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Any failure to open or read gives 0 instead of an exception, and a partly computed
            // CRC is discarded.
            return 0L;
        }
        return crc.getValue();
    }
}
