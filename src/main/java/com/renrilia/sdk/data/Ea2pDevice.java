/*
 * Parses a QR code into device fields using the same slicing and AES key recipe as
 * Ea2pConfig.parserQrcode, but without a try, so bad input throws from the constructor; it also
 * formats preset strings as hex text.
 */
package com.renrilia.sdk.data;

import android.util.Log;

import com.renrilia.sdk.util.MacUtil;

public class Ea2pDevice {
    private static String userPassword = "000000";
    public String P;
    public int cahnel;
    public int value;
    public String VDUPCNS;
    public String qrcode;
    public String aeskey;
    public String mac;
    public String V;
    public String D;
    public String U;
    public String S;
    public String C;
    public String N;
    public String preset1;
    public String preset0;

    public Ea2pDevice(){}

    public Ea2pDevice(String qcode) {
        this.qrcode=qcode;
        String vdup = qcode.substring(19, qcode.length() - 3);
        String cns = qcode.substring(qcode.length() - 3);
        Log.e("vdup", vdup);
        Log.e("cns", cns);
        mac = MacUtil.unCompressQrcode(vdup);
        V = vdup.substring(0, 3);
        D = vdup.substring(3, 6);
        U = vdup.substring(6, 10);
        P = vdup.substring(10, 14);
        C = cns.substring(0, 1);
        N = cns.substring(1, 2);
        S = cns.substring(2, 3);
        VDUPCNS = vdup + cns;
        aeskey = "000" + mac + userPassword + "55";
    }

    public String formatPreset(String preset){
        // Input is "channel:value" pairs separated by ';'. The first pair adds both parts and
        // later pairs add only their value, each padded to two characters, then 'f' fills up to
        // 10: "1:2;3:4" gives "010204ffff". A pair without ':' throws, and so does a result over
        // 10 characters.
        String[] ps=preset.split(";");
        String res="";
        for (int i = 0; i < ps.length; i++) {
            String[] $=ps[i].split(":");
            String dc=$[0];
            String dv=$[1];
            if(i==0){
                res+=format(dc)+format(dv);
            }else{
                res+=format(dv);
            }
        }
        System.out.println("format preset--->"+res);
       return res+"ffffffffff".substring(res.length(),10);
    }

    private String format(String src) {
        if(src.length()==1){
            return "0"+src;
        }
        return src;
    }

}
