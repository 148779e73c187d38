/*
 * Holds a V2 gateway command: the app id, the gateway and a list of JsonsBean entries, each one
 * command with its p value, request id and target. The fields have setters and no getters.
 */
package com.renrilia.sdk.data;

import java.util.List;

/**
 * A V2 gateway command: the app, the gateway and the messages for its devices.
 */
public class NewGwCmdBean {
	private String appID;
	private String gateway;
	private List<JsonsBean> jsons;

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public void setJsons(List<JsonsBean> jsons) {
		this.jsons = jsons;
	}

	public static class JsonsBean {
		private String cmd;
		private String p;
		private String requestID;
		private String target;

		public void setCmd(String cmd) {
			this.cmd = cmd;
		}

		public void setP(String p) {
			this.p = p;
		}

		public void setRequestID(String requestID) {
			this.requestID = requestID;
		}

		public void setTarget(String target) {
			this.target = target;
		}
	}
}
