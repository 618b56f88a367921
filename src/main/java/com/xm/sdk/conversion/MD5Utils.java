/*
 * Hashes a string with MD5 and returns the 16-byte digest as 32 lowercase hex characters, or null
 * if the MD5 algorithm is unavailable.
 */
package com.xm.sdk.conversion;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {
	
	public static String getMD5Value(String str){
		try {  
            //生成一个MD5加密计算摘要  
            MessageDigest md = MessageDigest.getInstance("MD5");  
            //计算md5函数  
            md.update(str.getBytes());  
            //一个byte是八位二进制，也就是2位十六进制字符（2的8次方等于16的2次方）      
            StringBuffer md5string = new StringBuffer();  
            byte[] digest = md.digest();
            for (int i = 0; i < digest.length; i++) {  
                int v = digest[i];  
                // Java bytes are signed, so adding 256 maps -128..-1 to 128..255; for example byte
                // 0xAB arrives as -85 and becomes 171, printed as "ab".
                if (v < 0) {  
                	v += 256;
                }  
                // Values below 16 give only one hex digit, so a leading zero keeps every byte at
                // two characters: 10 becomes "0a".
                if (v < 16) {  
                    md5string.append("0");  
                }  
                md5string.append(Integer.toHexString(v));  
            }  
            return md5string.toString();  
        } catch (NoSuchAlgorithmException e) {  
            e.printStackTrace();
            return null;
        }  
	}
}
