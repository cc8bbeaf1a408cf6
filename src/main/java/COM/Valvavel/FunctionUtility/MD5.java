/*
 * Returns the MD5 of str's UTF-8 bytes as 32 lowercase hex characters, or an empty string if
 * hashing fails.
 */
package COM.Valvavel.FunctionUtility;

import java.security.MessageDigest;

/**
 * MD5 加密，小写十六进制
 */
public class MD5 {
	public static String md5(String str, int len) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			// & 0xff turns negative bytes into 0..255, so each byte prints as exactly two digits.
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
