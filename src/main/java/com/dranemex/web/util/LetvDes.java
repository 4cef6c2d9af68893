/*
 * Decrypts the fields of a Letv play link: Base64 text, DES (ECB, PKCS5 padding) with the first
 * 8 bytes of the key, UTF-8 result.
 */
package com.dranemex.web.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class LetvDes {

	public static String decryptDES(String decryptString, String decryptKey) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(decryptKey.getBytes("UTF-8"))));
		return new String(cipher.doFinal(Base64.decode(decryptString, Base64.DEFAULT)), "UTF-8");
	}
}
