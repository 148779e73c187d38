/*
 * Provides AES encryption helpers and hex and byte conversions for the SDK. String-keyed methods
 * use the seed's bytes as the key, run AES/CBC/PKCS5Padding with the shared ivbytes, and carry the
 * ciphertext as Base64 text. Byte-keyed methods run AES/ECB with no padding, so their input must
 * be whole 16-byte blocks. The CCM methods use Bouncy Castle's AESEngine in CCM mode, either
 * appending an authentication tag or checking it. Hex helpers parse through BigInteger and then
 * trim or pad the result to a fixed width, and byteToHex writes uppercase hex.
 */
package com.renrilia.sdk.aes;

import android.text.TextUtils;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.params.CCMParameters;
import org.bouncycastle.crypto.params.KeyParameter;

public class AESUtil {
	private static final String AES = "AES";
	private static final String CBC_PKCS5_PADDING = "AES/CBC/PKCS5Padding";//AES是加密方式 CBC是工作模式 PKCS5Padding是填充模式
	private static final String SHA1PRNG = "SHA1PRNG";// SHA1PRNG 强随机种子算法
	/**
	 * Digit table indexed by a nibble value from 0 to 15 in appendHex.
	 */
	private static final String HEX = "0123456789ABCDEF";
	// CBC模式需要添加一个参数iv
	public static byte[] ivbytes = new byte[] { 0x01, 0x01, 0x01, 0x01,0x01, 0x01,0x01, 0x01,0x01, 0x01,0x01, 0x01,0x01, 0x01,0x01, 0x01 };

	/**
	 * Draws 8 random bytes and returns them as 16 hex characters; passed as a seed, those
	 * characters give a 16-byte AES key. Returns null if the SHA1PRNG provider is missing.
	 */
	public static String generateKey() {
		try {
			SecureRandom random = SecureRandom.getInstance(SHA1PRNG);
			byte[] bytes_key = new byte[8];
			random.nextBytes(bytes_key);
			return byteToHex(bytes_key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A null or empty cleartext is returned unchanged. Otherwise the UTF-8 bytes are CBC-encrypted
	 * and Base64-encoded. Any failure, such as a bad key length, is printed and yields null.
	 */
	public static String encrypt(String seed, String cleartext) {
		if (TextUtils.isEmpty(cleartext)) {
			return cleartext;
		}
		try {
			byte[] result = encrypt(seed, cleartext.getBytes("utf-8"));
			return Base64Util.encode(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static byte[] encrypt(String seed, byte[] clear) throws Exception {
		// The raw key is the seed's bytes in the platform charset, so Cipher.init accepts the seed
		// only when that comes to 16, 24 or 32 bytes; any other length throws InvalidKeyException.
		byte[] raw = seed.getBytes();
		SecretKeySpec skeySpec = new SecretKeySpec(raw, AES);
		
		//补码AES/CBC/PKCS5Padding
		Cipher cipher = Cipher.getInstance(CBC_PKCS5_PADDING);
		// The decrypt path builds the same IV from ivbytes, so ciphertext made here can be read
		// back there.
		IvParameterSpec iv = new IvParameterSpec(ivbytes);
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec,iv);
		return cipher.doFinal(clear);
	}
	
	/**
	 * 加密
	 * 
	 * @param key
	 *            加密密钥
	 * @param content
	 *            需要加密的内容
	 */
	public static byte[] encrypt(byte[] key, byte[] content) {
		// With NoPadding, content must be a multiple of 16 bytes, or doFinal throws. Like any
		// other failure, that is caught and returns null, and the output is the same length as the
		// input.
		try {
			SecretKeySpec keySpec = new SecretKeySpec(key, AES);
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");// 创建密码器
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);// 初始化
			return cipher.doFinal(content); // 加密
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 解密
	 * 
	 * @param key
	 *            解密密钥
	 * @param content
	 *            待解密内容
	 * @return 解密后的数据
	 */
	public static byte[] decrypt(byte[] key, byte[] content) throws Exception {
		// Same ECB/NoPadding rules as the byte encrypt, but failures are thrown to the caller
		// instead of turned into null.
		SecretKeySpec keySpec = new SecretKeySpec(key, AES);
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");// 创建密码器
		cipher.init(Cipher.DECRYPT_MODE, keySpec);// 初始化
		return cipher.doFinal(content); // 解密
	}
	
	/**
	 * aes解密
	 * @param key   密钥
	 * @param nonce  随机数
	 * @param msg    数据
	 * @param mlen   MAC长度（位）
	 * @return 解密后的数据
	 * @throws Exception
	 */
	public static byte[] decryptCcm(byte[] key, byte[] nonce, byte[] msg,
			int mlen) throws Exception {
		AESEngine aes = new AESEngine();

		/*
		 * 填入参数 key 密钥, mlen MAC长度, nonce, 无附加数据
		 */
		CCMParameters ccm = new CCMParameters(new KeyParameter(key), mlen,
				nonce, null);

		CCMBlockCipher cipher = new CCMBlockCipher(aes);

		cipher.init(false, ccm);
		// When decrypting, the output size is the input length minus the tag bytes. For example,
		// 28 input bytes with mlen 64 give 20 bytes of plaintext.
		int outputSize = cipher.getOutputSize(msg.length);
		byte[] result = new byte[outputSize];
		// CCM buffers all input, so the real work and the tag check happen in doFinal. A tag
		// mismatch throws InvalidCipherTextException.
		int offset = cipher.processBytes(msg, 0, msg.length, result, 0);
		offset += cipher.doFinal(result, offset);
		System.out.println(byteToHex(result));
		for (int i = 0; i < outputSize; i++) {
		}
		System.out.println("mac = " + byteToHex(cipher.getMac()));
		return result;
	}
	
	/**
	 * aes加密
	 * @param key  密钥
	 * @param nonce 随机数
	 * @param msg   数据
	 * @param mlen   MAC长度（位）
	 * @return 加密后的数据
	 * @throws Exception
	 */
	public static byte[] encryptCcm(byte[] key, byte[] nonce, byte[] msg,
			int mlen) throws Exception {
		AESEngine aes = new AESEngine();

		/*
		 * 填入参数 key 密钥, mlen MAC长度, nonce, 无附加数据
		 */
		CCMParameters ccm = new CCMParameters(new KeyParameter(key), mlen,
				nonce, null);

		CCMBlockCipher cipher = new CCMBlockCipher(aes);

		cipher.init(true, ccm);
		// When encrypting, the output is the input plus the tag. For example, 20 bytes with mlen
		// 64 become 28 bytes, with the tag at the end.
		int outputSize = cipher.getOutputSize(msg.length);
		byte[] result = new byte[outputSize];
		int offset = cipher.processBytes(msg, 0, msg.length, result, 0);
		offset += cipher.doFinal(result, offset);
		System.out.println(byteToHex(result));
		for (int i = 0; i < outputSize; i++) {
		}
		System.out.println("mac = " + byteToHex(cipher.getMac()));
		return result;
	}

	/**
	 * This reverses the String encrypt: it Base64-decodes, CBC-decrypts with the same seed and IV,
	 * and builds the String in the platform default charset. A null or empty input is returned as
	 * is, and a failure returns null.
	 */
	public static String decrypt(String seed, String encrypted) {
		if (TextUtils.isEmpty(encrypted)) {
			return encrypted;
		}
		try {
			byte[] enc = Base64Util.decode(encrypted);
			byte[] result = decrypt(seed, enc);
			return new String(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static byte[] decrypt(String seed, byte[] encrypted)
			throws Exception {
		byte[] rawKey = seed.getBytes();
		SecretKeySpec skeySpec = new SecretKeySpec(rawKey, AES);
		Cipher cipher = Cipher.getInstance(CBC_PKCS5_PADDING);
		IvParameterSpec iv = new IvParameterSpec(ivbytes);
		cipher.init(Cipher.DECRYPT_MODE, skeySpec,iv);

		return cipher.doFinal(encrypted);
	}

	public static byte[] hexToByte(String str) {
		// Sizes the output as ceil(length/2) bytes, so "abc" becomes 2 bytes.
		return hexToByteFixed(str, (str.length() + 1) / 2);
	}

	public static void test() {
	}

	public static void main(String[] args) {
		System.out.println(String.valueOf(hex2bytes("ffffd2393643ffff")));
	}
	public static byte[] hex2bytes(String hex) {
		// Each pair of hex digits is parsed on its own, and the last byte of toByteArray drops the
		// sign byte: "ff" gives [0x00,0xff], so 0xff is stored. An odd-length string throws when
		// it reaches the final single character.
		byte[] b = new byte[hex.length() / 2];
		int j = 0;

		for (int i = 0; i < hex.length(); i += 2) {
			byte[] bytes = new BigInteger(hex.substring(i, i + 2), 16).toByteArray();
			b[j++] = bytes[bytes.length-1];
		}

		return b;
	}
	public static byte[] hexToByteFixed(String str, int len) {
		byte[] bb = new byte[len];
		// toByteArray is minimal big-endian two's complement. It can be one byte longer than len
		// because of a leading 0x00 sign byte, which the first branch drops by keeping the last
		// len bytes. It can also be shorter, and then it is right-aligned behind zeros: "0001"
		// with len 2 becomes [0x00,0x01].
		byte[] ret = new BigInteger(str, 16).toByteArray();
		
		if (ret.length > len) {
			for (int i = 0; i < len; i++) {
				bb[i] = ret[ret.length - len + i];
			}
			return bb;
		}else {
			int offset = len - ret.length;
			for (int i = 0; i < ret.length; i++) {
				bb[i + offset] = ret[i];
			}
			return bb;
		}
	}

	public static byte[] hexToByte(int value, int len) {
		byte[] bb = new byte[len];
		// Integer.toHexString treats negative values as unsigned. For example, -1 gives
		// "ffffffff", then [00,ff,ff,ff,ff], and with len 4 the result is [ff,ff,ff,ff]. The value
		// 258 with len 4 becomes [00,00,01,02].
		byte[] ret = new BigInteger(Integer.toHexString(value), 16).toByteArray();
		
		if (ret.length > len) {
			for (int i = 0; i < len; i++) {
				bb[i] = ret[ret.length - len + i];
			}
			return bb;
		}else {
			int offset = len - ret.length;
			for (int i = 0; i < ret.length; i++) {
				bb[i + offset] = ret[i];
			}
			return bb;
		}
	}
	
	/**
	 * Works the same way as hexToByteFixed: it keeps the low-order len bytes or left-pads with
	 * zeros.
	 */
	public static byte[] hexToByte(String str, int len) {
		byte[] bb = new byte[len];
		byte[] ret = new BigInteger(str, 16).toByteArray();
		
		if (ret.length > len) {
			for (int i = 0; i < len; i++) {
				bb[i] = ret[ret.length - len + i];
			}
			return bb;
		}else {
			int offset = len - ret.length;
			for (int i = 0; i < ret.length; i++) {
				bb[i + offset] = ret[i];
			}
			return bb;
		}
	}
	
	/**
	 * Copies the groups in order into an array of arrayByteTotal bytes. If the total is smaller
	 * than the combined length, it throws ArrayIndexOutOfBoundsException; if larger, the tail is
	 * left as zeros.
	 */
	public static byte[] concatByteArray(int arrayByteTotal,byte[]... groups) {
		byte[] bb = new byte[arrayByteTotal];
		int k=0;
		for(byte[] group:groups){
			for (int i = 0; i < group.length; i++) {
			    bb[k] = group[i];
			    k ++;
			}
		}
		return bb;
	}
	
	public static String byteToHex(byte[] raw) {
		if (raw == null) {
			return "";
		}
		// Writes two uppercase digits per byte, so {0x0a, (byte)0xA5} becomes "0AA5". A null array
		// gives "".
		final StringBuffer hex = new StringBuffer(2 * raw.length);
		for (int i = 0; i < raw.length; i++) {
			appendHex(hex, raw[i]);
		}

		return hex.toString();
	}
	
	private static void appendHex(StringBuffer sb, byte b) {
		// The shift sign-extends negative bytes, but the 0x0f mask keeps only the high nibble:
		// (byte)0xA5 gives indexes 10 and 5.
		sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt((b) & 0x0f));
	}

	/**
	 * Same ECB/NoPadding encryption as encrypt(byte[], byte[]), but with data first and key
	 * second; any failure returns null.
	 */
	public static byte[] encryptC(byte[] data, byte[] key) 
	{ 
		try { 
	Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding"); 
	SecretKeySpec secretKeySpec = new SecretKeySpec(key, AES); 
	cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec); 
	return cipher.doFinal(data); 
	} catch (Exception e) 
	{ 
	e.printStackTrace(); 
	return null; 
	} 
	} 

	/**
	 * The ECB/NoPadding inverse of encryptC; input must be whole 16-byte blocks, and any failure
	 * returns null.
	 */
	public static byte[] decryptC(byte[] data, byte[] key) 
	{ 
		try { 
	Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding"); 
	SecretKeySpec secretKeySpec = new SecretKeySpec(key, AES); 
	cipher.init(Cipher.DECRYPT_MODE, secretKeySpec); 
	return cipher.doFinal(data); 
	} catch (Exception e) 
	{ 
	e.printStackTrace(); 
	return null; 
	} 
	} 
	

}
