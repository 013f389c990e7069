package zenvizo.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** symmetric cipher of stored values (mail passwords): AES/CBC/PKCS5Padding, the AES key is the
 * SHA-256 of the given key, the text is Base64 of the 16 byte IV followed by the cipher text.
 */
@ClassVersion(date="17/12/2026", reason="First version")
public class Cipher
{
	/** @return the clear value
	 * @throws UnsupportedOperationException when value is not a cipher text of that key
	 */
	public static String decrypt(String key, String value)
	{
		try
		{
			byte[] data=Base64.getDecoder().decode(value);
			if(data.length<32) // an IV and at least one block
				throw new IllegalArgumentException("too short");
			byte[] aes=MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			javax.crypto.Cipher c=javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(javax.crypto.Cipher.DECRYPT_MODE,new SecretKeySpec(aes,"AES"),new IvParameterSpec(data,0,16));
			return new String(c.doFinal(data,16,data.length-16),StandardCharsets.UTF_8);
		}
		catch(IllegalArgumentException|GeneralSecurityException e)
		{
			throw new UnsupportedOperationException("not a cipher text",e);
		}
	}
}
