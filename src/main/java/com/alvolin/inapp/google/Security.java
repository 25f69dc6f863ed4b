/*
 * Verifies a SHA1withRSA signature over the UTF-8 bytes of the signed data, decoding the public
 * key afresh on each call.
 */
package com.alvolin.inapp.google;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** Checks the Market's signed purchase data against the application's public key. */
public class Security
{
	/** Base64 X.509 RSA key, from Plugin.SetPublicKey. While it is null nothing verifies. */
	public static String publicKey;

	public static boolean verify(String signedData, String signature)
	{
		try
		{
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			// Any failure counts as unverified, including a missing key, a null argument or bad
			// Base64.
			return false;
		}
	}
}
