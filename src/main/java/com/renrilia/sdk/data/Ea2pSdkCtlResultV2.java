package com.renrilia.sdk.data;

/**
 * A V2 gateway's answer to a command: result 0 on success, the device's reply as hex.
 */
public class Ea2pSdkCtlResultV2 {
	private int result;
	private String data;

	public int getResult() {
		return result;
	}

	public String getData() {
		return data;
	}
}
