/*
 * loadPublicKey turns a base64 X.509 public key into a PublicKey, and encryptData encrypts bytes
 * with it. With PKCS#1 v1.5 padding, one call holds at most the key size in bytes minus 11 (245
 * bytes for a 2048-bit key); doFinal throws on longer data.
 */
package com.renrilia.sdk.http;

import com.renrilia.sdk.aes.Base64Util;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA for the cloud envelope: the server's public key, and encryption with PKCS#1 padding.
 */
public class RSAUtil {

	public static PublicKey loadPublicKey(String base64) throws Exception {
		X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64Util.decode(base64));
		return KeyFactory.getInstance("RSA").generatePublic(spec);
	}

	public static byte[] encryptData(byte[] data, PublicKey publicKey) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		return cipher.doFinal(data);
	}
}
