/*
 * Keeps an on/off state for a status loop: switching on sets the static running flag and calls
 * startLoopStatus once, and switching off clears the flag.
 */
package com.renrilia.sdk.util;

import android.os.Handler;
import android.os.Message;

import com.renrilia.sdk.data.Ea2pControlData;
import com.renrilia.sdk.data.Ea2pObject;

import java.util.ArrayList;
import java.util.List;

public class EaapStatusLoop {
    private  boolean start = false;
    List<Ea2pObject> eaaps = new ArrayList<>();
    private static boolean running = false;
    public static boolean init = false;

    /**
     * running is static, so while any instance has the loop on, a further start returns early;
     * init becomes true on every call.
     */
    public synchronized void setLoopStatus(boolean start)
    {
        init = true;
        this.start = start;
        if (this.start)
        {
            if (running == true)
               return;
            running = true;
            startLoopStatus(0);
        }else
        {
            running = false;
        }

    }

    private void startLoopStatus(int dealy)
    {

    }

    private Handler loopHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Ea2pControlData v_back = (Ea2pControlData) msg.obj;
            int what = msg.what;
            return false;
        }
    });
}
