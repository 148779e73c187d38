/*
 * Plain bean for a registration entry: address, port, status, filter, protocol, creation and auth
 * times, and a description. Each value is private and has a getter and a setter, and none of them
 * validates or converts its value.
 */
package com.renrilia.sdk.data;

public class Ea2pRegisterV1Entity {
	private int id;
	private String ip_addr;
	private String status;
	private String v_filter;
	private String protocol;
	/**
	 * Times are kept as strings exactly as given; nothing here parses them.
	 */
	private String cre_time;
	/**
	 * The port is an int while the address is a string; they are set independently.
	 */
	private int ip_port;
	private String auth_time;
	private String gws_desc;
	public String getV_filter() {
		return v_filter;
	}
	public void setV_filter(String v_filter) {
		this.v_filter = v_filter;
	}
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public String getCre_time() {
		return cre_time;
	}
	public void setCre_time(String cre_time) {
		this.cre_time = cre_time;
	}
	public int getIp_port() {
		return ip_port;
	}
	public void setIp_port(int ip_port) {
		this.ip_port = ip_port;
	}
	public String getAuth_time() {
		return auth_time;
	}
	public void setAuth_time(String auth_time) {
		this.auth_time = auth_time;
	}
	public String getGws_desc() {
		return gws_desc;
	}
	public void setGws_desc(String gws_desc) {
		this.gws_desc = gws_desc;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getIp_addr() {
		return ip_addr;
	}
	public void setIp_addr(String ip_addr) {
		this.ip_addr = ip_addr;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	
	
}
