/*
 * Result of Ea2pConfig.loadEaapInfo: V, D and N plus the stored names and nvtype.
 */
package com.renrilia.sdk.data;

public class Ea2pDeviceInfo {
    public String v;
    public String d;
    public String n;

    public String vname;
    public String dname;
    public String dimg;
    public String nname;
    public String nvtype;
}
