/*
 * Exposes AES-CCM encryption and decryption done in the native library AesCCM, which is loaded
 * when the class is first initialized. The two-argument overloads supply a fixed nonce, and test
 * runs a round trip through both native calls, printing the results as hex.
 */
package com.renrilia.sdk.aes;

public class AesCCMUtil {

	public static native byte[] encrypt(byte[] key,byte[] nonce, byte[] msg);

	public static native byte[] decrypt(byte[] key,byte[] nonce, byte[] msg);

	static {
		// If the library is not present, class initialization fails with UnsatisfiedLinkError, and
		// no method here can be used.
		System.loadLibrary("AesCCM");
	}

	public static byte[] encrypt(byte[] key, byte[] msg){
		// Both overloads build the same 13-byte nonce on every call, so data encrypted by one
		// overload can be decrypted by the other.
		byte[] iv= new byte[]{ 0x01, 0x01, 0x01, 0x01,0x01,0x01, 0x01,0x01,0x01, 0x01,0x01,0x01, 0x01};
		return encrypt(key, iv, msg);
	}
	public static byte[] decrypt(byte[] key, byte[] msg){
		byte[] iv= new byte[]{ 0x01, 0x01, 0x01, 0x01,0x01,0x01, 0x01,0x01,0x01, 0x01,0x01,0x01, 0x01};
		return decrypt(key, iv, msg);
	}
	public static void main(String[] args) {
	}

	public static void test() {
		// AESUtil.hexToByte converts each string to ceil(length/2) bytes.
		byte[] key = AESUtil.hexToByte("02c4c00e0ac42402c00ac4240ac0020e");
		byte[] nonce =
		AESUtil.hexToByte("0ac00e02c42424020ac40a0ec0");
		byte[] inputData = AESUtil.hexToByte("687474703A2F2F69642E656132702E6F72672F30");

		System.out.println("inputData len:"+inputData.length);
		
		
		byte[] encrypted= encrypt(key, nonce, inputData);
		
		System.out.println("encrypted:"+AESUtil.byteToHex(encrypted));
		byte[] decrypted= decrypt(key, nonce, encrypted);
		

		System.out.println("decrypted:"+AESUtil.byteToHex(decrypted));
	}
}
