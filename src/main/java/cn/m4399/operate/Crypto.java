/*
 * Computes MD5 digests of text or of a file's bytes and writes them as lower-case hex. Each call
 * takes a fresh MessageDigest, so calls on different threads share no digest state. A file that
 * cannot be read gives null. checkMd5 treats that null as a mismatch.
 */
package cn.m4399.operate;

import cn.m4399.operate.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex (32 characters), for request signs and file checks.
 */
public class Crypto {

    /**
     * A new instance per call, because a MessageDigest keeps state between update and digest.
     */
    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this checked exception is not expected; it
            // is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xf drops the sign extension of negative bytes. For example, byte 0xAB
            // (-85) gives high 0xA and low 0xB, so it is written as "ab".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * @return the MD5 of the text's UTF-8 bytes
     */
    public static String hash(String text) {
        // A fixed UTF-8 encoding makes the hash the same on every device, whatever its default
        // charset.
        return toHex(md5().digest(text.getBytes(Charset.forName("UTF-8"))));
    }

    public static String digest(String text) {
        return hash(text);
    }

    /**
     * @return the MD5 of the file's content, or null when it can't be read
     */
    public static String digest(File file) {
        MessageDigest md = md5();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Reads 16 KiB at a time, so a large file is never held in memory whole.
            byte[] buffer = new byte[16 * 1024];
            // read returns -1 only at end of file. A short read of n bytes updates just those n.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                md.update(buffer, 0, n);
            }
            return toHex(md.digest());
        } catch (IOException e) {
            Logger.warn("digest of %s failed: %s", file, e.getMessage());
            // A missing or unreadable file gives null rather than an exception.
            return null;
        } finally {
            if (in != null) {
                try {
                    // Closed in finally, so the stream is released on success and on failure
                    // alike.
                    in.close();
                } catch (IOException e) {
                    Logger.warn("close of %s failed: %s", file, e.getMessage());
                }
            }
        }
    }

    /**
     * @return true when the file's MD5 is the given one, in either case
     */
    public static boolean checkMd5(String path, String md5) {
        String actual = digest(new File(path));
        // A null digest never matches, so an unreadable file is always false.
        return actual != null && actual.equalsIgnoreCase(md5);
    }
}
