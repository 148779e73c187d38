package com.renrilia.sdk.data;

/**
 * The V2 gateway finder's answer: protocol 2 with the gateway server's address, or an error.
 */
public class Ea2pRegisterV2Entity {
	private int protocol;
	private String error;
	private String serverIP;
	private int port;

	public int getProtocol() {
		return protocol;
	}

	public String getError() {
		return error;
	}

	public String getServerIP() {
		return serverIP;
	}

	public int getPort() {
		return port;
	}
}
