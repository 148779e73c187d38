/*
 * Sends HTTP requests to paths under Ea2pConfig.HTTP_ROOT. post sends plain JSON. submitPostData
 * encrypts the JSON with a fresh AES key, sends that key encrypted with the configured RSA public
 * key, and decrypts the reply with the same AES key. It also holds helpers for form encoding,
 * reading a stream as UTF-8 and lowercase hex MD5.
 */
package com.renrilia.sdk.http;

import android.text.TextUtils;
import android.util.Log;

import com.renrilia.sdk.aes.AESUtil;
import com.renrilia.sdk.aes.Base64Util;
import com.renrilia.sdk.data.Ea2pConfig;
import com.renrilia.sdk.util.Ea2pLogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

public class HttpUtils {
	/**
	 * Writes the JSON body and returns the reply lines joined without line breaks. On any
	 * exception, including an error status that makes getInputStream throw, it returns an empty
	 * string.
	 */
	public static String post(String u, JSONObject json) {
		try {
			BufferedReader in = null;
			URL url = new URL(Ea2pConfig.HTTP_ROOT + u);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(8000);
			conn.setRequestProperty("Content-Type", "application/json");
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
			writer.write(json.toString());
			writer.flush();
			writer.close();
			InputStream readIn = conn.getInputStream();
			StringBuffer buffer = new StringBuffer();
			in = new BufferedReader(new InputStreamReader(readIn));
			String line = "";
			while ((line = in.readLine()) != null) {
				buffer.append(line);
			}
			Log.e("new Post back line ", buffer.toString());
			return buffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	

	/**
	 * Each call makes a new AES key, so only this call can decrypt its reply. The URL ends with
	 * the JSON's own "action" field, so json must contain it or getString throws: action "app"
	 * with {"action":"login"} posts to HTTP_ROOT + "app/login".
	 */
	public static String submitPostData(String action, JSONObject json) throws Exception {
		// 生成AES秘钥
		String aesKey = AESUtil.generateKey();
		// 公钥加密AES秘钥
		String publicKey = Ea2pConfig.RSA_PUB_KEY;
		PublicKey pk = RSAUtil.loadPublicKey(publicKey);
		byte[] encryptAesKey = RSAUtil.encryptData(aesKey.getBytes(), pk);
		// base64转码
		String base64AesKey = Base64Util.encode(encryptAesKey);
		// aes加密业务数据
		String base64Text = AESUtil.encrypt(aesKey, json.toString());
		URL url = new URL(Ea2pConfig.HTTP_ROOT + action + "/" + json.getString("action"));
		Ea2pLogUtils.e("post url -->" + Ea2pConfig.HTTP_ROOT + action + "/" + json.getString("action"));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(3000);
		conn.setReadTimeout(8000);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setUseCaches(false);

		// 设置请求属性
		conn.setRequestProperty("Accept-Charset", "utf-8");
		conn.setRequestProperty("contentType", "utf-8");
		conn.setRequestProperty("Content-Type", "application/json");
		OutputStream os = conn.getOutputStream();

		// 拼接请求参数
		StringBuffer requestData = new StringBuffer();
		requestData.append("{");
		requestData.append("\"rkey\":\"" + base64AesKey + "\"");
		requestData.append(",\"json\":\"" + base64Text + "\"");
		requestData.append(",\"abc\":\"中文\"");
		requestData.append("}");
		// getBytes() uses the platform default charset, which is UTF-8 on Android.
		os.write(requestData.toString().getBytes());
		
		Ea2pLogUtils.e("param" + Arrays.toString(requestData.toString().getBytes()));

		os.flush();
		os.close();

		int responseCode = conn.getResponseCode();
		Log.e("response--->", responseCode + "");
		// Only 200 is accepted; any other status, including other 2xx codes, throws without
		// reading the body.
		if (responseCode == HttpURLConnection.HTTP_OK) {
			InputStream is = conn.getInputStream();
			String result = dealResponseResult(is);
			// The body is expected to be ciphertext under this call's AES key.
			result = AESUtil.decrypt(aesKey, result);
			return result;
		} else {
			throw new Exception("responseCode!=200");
		}
	}

	/**
	 * Joins entries as key=value&, URL-encoding values in the given charset, then drops the
	 * trailing '&'; {a:"1 2"} with utf-8 gives a=1+2. For an empty map, deleteCharAt(-1) throws,
	 * the catch absorbs it, and an empty buffer is returned.
	 */
	public static StringBuffer getRequestData(Map<String, String> params, String encode) {
		StringBuffer stringBuffer = new StringBuffer(); // 存储封装好的请求体信息
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				stringBuffer.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), encode)).append("&");
			}
			stringBuffer.deleteCharAt(stringBuffer.length() - 1); // 删除最后的一个"&"
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stringBuffer;
	}

	/**
	 * Function : 处理服务器的响应结果（将输入流转化成字符串）
	 * 
	 * @param inputStream
	 *            服务器的响应输入流
	 */
	public static String dealResponseResult(InputStream inputStream) {
		String resultData = null; // 存储处理结果
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int len = 0;
		// Reads in 1 KB chunks until end of stream; if a read fails, the bytes already read are
		// still decoded and returned.
		try {
			while ((len = inputStream.read(data)) != -1) {
				byteArrayOutputStream.write(data, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			resultData = new String(byteArrayOutputStream.toByteArray(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("back:", resultData);
		return resultData;
	}

	
	/**
	 * Returns 32 lowercase hex characters, e.g. "abc" gives 900150983cd24fb0d6963f7d28e17f72; null
	 * or empty input gives "".
	 */
	public static String md5(String string) {
		if (TextUtils.isEmpty(string)) {
			return "";
		}
		
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			byte[] bytes = md5.digest(string.getBytes());
			String result = "";
			for (byte b : bytes) {
				// Masking with 0xff maps negative bytes to 0–255; a single digit such as "a" is
				// padded to "0a", keeping two characters per byte.
				String temp = Integer.toHexString(b & 0xff);
				if (temp.length() == 1) {
					temp = "0" + temp;
				}
				result += temp;
			}
			return result;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
}
