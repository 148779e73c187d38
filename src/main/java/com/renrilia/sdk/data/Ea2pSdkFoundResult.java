/*
 * Carries one discovered device reading (qrcode, result code, channel, value) in public fields set
 * by the constructor.
 */
package com.renrilia.sdk.data;

public class Ea2pSdkFoundResult {
	public int rcode;
	public String qrcode;
	public int chanel;
	public int value;
	public Ea2pSdkFoundResult(String qrcode,int rcode, int chanel, int value) {
		this.qrcode = qrcode;
		this.rcode = rcode;
		this.chanel = chanel;
		this.value = value;
	}
	
	
}
