/*
 * Computes the CRC-32 checksum of a byte array, returned as an unsigned value in a long.
 */
package cn.m4399.operate;

import java.util.zip.CRC32;

/**
 * Short numeric hashes, for values that reports may carry only in hashed form.
 */
public class HashUtils {
    /**
     * @return the CRC-32 of the bytes, from 0 to 2^32 - 1
     */
    public static long hash(byte[] bytes) {
        CRC32 crc = new CRC32();
        // Covers the whole array; an empty array gives 0.
        crc.update(bytes, 0, bytes.length);
        return crc.getValue();
    }
}
