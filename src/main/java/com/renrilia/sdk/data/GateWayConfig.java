/*
 * Pairs a gateway address with its port in public fields.
 */
package com.renrilia.sdk.data;

public class GateWayConfig{
	public String ip_addr;
	public int ip_port;
	public GateWayConfig(String ip_addr, int ip_port) {
		this.ip_addr = ip_addr;
		this.ip_port = ip_port;
	}
	
}
