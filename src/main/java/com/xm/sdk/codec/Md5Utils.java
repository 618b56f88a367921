/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as lowercase hex, two characters
 * per byte, or null when the MD5 algorithm cannot be obtained.
 */
package com.xm.sdk.codec;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    /**
     * MD5加密
     *
     * @param str 需要加密的字符串
     * @return 加密后的字符串
     */
    public static String md5(String str) {
        try {
            // 获取MessageDigest实例保存md5加密算法的MessageDigest对象
            MessageDigest md = MessageDigest.getInstance("MD5");
            //向加密对象中添加需要加密的字符串
            md.update(str.getBytes(StandardCharsets.UTF_8));
            //StringBuffer对象保存加密后MD5字符串值
            StringBuffer stringBuffer = new StringBuffer();
            //实现对字符串的加密并返回一个16位长度字节类型数组
            byte[] digest = md.digest();
            //通过for循环实现对该16位长度字节类型数组的转换成两个字符表示
            for (int i = 0; i < digest.length; i++) {
                // Adding 256 maps negative bytes into 0..255 and values below 16 get a leading
                // zero, so each byte yields exactly two digits: -1 becomes "ff", 10 becomes "0a".
                int d = digest[i];
                if (d < 0) {
                    d += 256;
                }
                if (d < 16) {
                    stringBuffer.append("0");
                }
                stringBuffer.append(Integer.toHexString(d));
            }
            return stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only after NoSuchAlgorithmException.
        return null;
    }
}
