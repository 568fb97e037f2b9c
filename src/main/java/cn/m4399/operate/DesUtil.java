/*
 * Encrypts strings with DES in CBC mode with PKCS5 padding into upper-case hex, and decrypts such
 * hex back to text. Both directions go through desCipher with the same key and IV. Converting
 * between text and bytes uses the platform default charset.
 */
package cn.m4399.operate;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Des加密的工具类,提供加密,解密,转16进制功能。
 */
public class DesUtil {

    /**
     * 解密
     *
     * @param values 待解密密文
     * @return 明文
     */
    public static String decryptHex(String values) {
        byte[] d = hexToBytes(values.getBytes());
        byte[] plaintext = desCipher(Cipher.DECRYPT_MODE, d);
        return new String(plaintext);
    }

    /**
     * 字节数组转换为16进制字符串,字母部分使用大写
     *
     * @param byteArray 需要转换的字节数组
     * @return s 转换后的16进制字符串
     */
    public static String toHex(byte[] byteArray) {
        StringBuilder sb = new StringBuilder();
        // The mask turns a negative byte into the range 0 to 255, so -1 gives ff, and 10 gives a,
        // which is padded to 0a. A null array gives an empty string.
        for (int i = 0; byteArray != null && i < byteArray.length; i++) {
            String s = Integer.toHexString(0xff & byteArray[i]);
            if (s.length() == 1) {
                sb.append('0');
            }
            sb.append(s);
        }
        return sb.toString().toUpperCase(Locale.US);
    }

    /**
     * 生成Key
     */
    private static byte[] desCipher(int opMode, byte[] input) {
        String keyStr = "DES_KEY_PLACEHOLDER";
        String ivStr = "12345678";
        try {
            // DESKeySpec uses the first eight bytes of the key string. The IV string is eight
            // bytes long, as CBC requires.
            DESKeySpec dks = new DESKeySpec(keyStr.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(ivStr.getBytes());
            cipher.init(opMode, key, iv);
            return cipher.doFinal(input);
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the input is returned unchanged, so callers get bytes back rather
            // than an error.
            return input;
        }
    }

    /**
     * 加密
     *
     * @param srcStr 待加密字符串
     * @return 加密后密文
     */
    public static String encryptToHex(String srcStr) {
        return toHex(desCipher(Cipher.ENCRYPT_MODE, srcStr.getBytes()));
    }

    private static byte[] hexToBytes(byte[] b) {
        // Reads two hex characters per byte, so 0AFF becomes 0x0A and 0xFF. An odd length throws
        // IllegalArgumentException, and a pair that is not hex leaves a zero byte.
        if ((b.length % 2) != 0) {
            throw new IllegalArgumentException();
        }
        int b2[] = new int[b.length / 2];
        byte b3[] = new byte[b.length / 2];
        for (int n = 0; n < b.length; n += 2) {
            String item = new String(b, n, 2);
            try {
                b2[n / 2] = Integer.parseInt(item, 16);
                b3[n / 2] = (byte) b2[n / 2];
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return b3;
    }
}
