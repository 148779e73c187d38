/*
 * Plain holder pairing two integer flash values with a URL string, filled by the constructor.
 */
package com.renrilia.sdk.data;

public class DfuVersionConfig {
    public int flash_bv;
    public int flash_mv;
    public String dfurl;

    public DfuVersionConfig(int bv,int mv,String dfurl){
        this.flash_bv =  bv;
        this.flash_mv = mv;
        this.dfurl =dfurl;
    }
}
