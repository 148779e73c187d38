/*
 * JSON-mapped control message; the mac constructor forms gwid as "0" plus the lowercased mac.
 * appid copies Ea2pSdk.ea2pSdkRandomId at the moment each instance is created.
 */
package com.renrilia.sdk.data;

import com.renrilia.sdk.Ea2pSdk;

public class NetworkCtlObject {
	public String gwid;
	public int p,errcode;
	public String advcmd,ssid;
	public String ctlback;
	public String appid = Ea2pSdk.ea2pSdkRandomId;
	
	public String errmsg = "errmsg";
	public int b_version = 1;
	public int m_version = 0;
	
	public NetworkCtlObject(int p, String mac) {
		this.p = p;
		this.gwid = "0"+mac.toLowerCase();
	}
	
	public NetworkCtlObject(int p, String gwid, String advcmd){
		this.p = p;
		this.gwid = gwid;
		this.advcmd = advcmd;
	}
}
