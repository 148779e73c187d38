/*
 * Wraps an EaapDfuUtil and calls its startDfuCheck as soon as the token is constructed.
 */
package com.renrilia.sdk.data;

import com.renrilia.sdk.util.EaapDfuUtil;

public class Ea2pDfuToken {
    private EaapDfuUtil util;

    public Ea2pDfuToken(EaapDfuUtil util){
        this.util=util;
        util.startDfuCheck();
    }

    public EaapDfuUtil getToken() {
        return util;
    }
}
