/*
 * Holds two mutable static names for the AES key and IV.
 */
package cn.m4399.operate;

public final class AesConstants {
    public static String aesKeyName = "aes_key";
    public static String aesIvName = "aes_iv";
}
