package com.renrilia.sdk.data;

public class ChanelConfig {
    // region chanel info
    /**
     * communication chanel
     */
    public static final int EA2P_COMM_CHANEL = 0xff;
    /**
     * communication chanel-get ssi
     */
    public static final int EA2P_COMM_CHANEL_VALUE_GET_SSI = 0x01;
    /**
     * communication chanel-reset to dfu for update chanel
     */
    public static final int EA2P_COMM_CHANEL_VALUE_GO_DFU = 0x00;
    /**
     * communication chanel-get utc time value
     */
    public static final int EA2P_COMM_CHANEL_VALUE_GET_UTC = 0x02;
    /**
     * communication chanel-get timing interval
     */
    public static final int EA2P_COMM_CHANEL_VALUE_GET_TIMING = 0x03;
    /**
     * communication chanel-remove timing interval
     */
    public static final int EA2P_COMM_CHANEL_VALUE_REMOVE_TIMING = 0x04;
    /**
     * communication default chanel value
     */
    public static final int EA2P_CHANEL_VALUE_DEFAULT = 0x00;

    /**
     * data chanel for sync data
     */
    public static final int EA2P_SYNC_DATA_CHANEL = 0xfe;

    /**
     * data type for utc time
     */
    public static final int UTC_DATA_TAG = 0x01;
    /**
     * data type for timing interval
     */
    public static final int TIMING_DATA_TAG = 0x02;

    /**
     * open/close device chanel
     */
    public static final int EA2P_OPEN_CHANEL = 0x00;
    /**
     * chanel value for open device
     */
    public static final int EA2P_OPEN_CHANEL_VALUE_OPEN = 0x01;
    /**
     * chanel value for close device
     */
    public static final int EA2P_OPEN_CHANEL_VALUE_CLOSE = 0x00;


    /**
     * chanel for timing
     */
    public static final int EA2P_TIMING_CHANEL = 0xfd;


}
