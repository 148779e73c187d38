/*
 * Mutable bean for one control request: a request id, target, QR code string, channel and value,
 * each with a getter and setter and no validation. The no-argument constructor leaves the strings
 * null and both ints 0.
 */
package com.renrilia.sdk.data;

public class Ea2pControlEntity {
    private String requestID;
    private String target;
    private String qrcode;
    private int channel;
    private int value;

    public Ea2pControlEntity() {
    }

    public String getRequestID() {
        return requestID;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
