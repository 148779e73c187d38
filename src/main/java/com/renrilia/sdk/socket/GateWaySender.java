/*
 * Sends one control command to a gateway over TCP and reports the reply through
 * Ea2pSdkGwSenderCallback. Each constructor stores either the older NetworkCtlObject or a
 * NewGwCmdBean, together with the gateway address. run serializes whichever one is set to JSON,
 * connects, writes it as one newline-terminated line and reads one line back. A reply that arrives
 * in time is reported by calling onSendCtlSuccess directly on run's thread. A timeout or exception
 * is instead posted to senderHandler, which calls onSendCtlFailure on that handler's looper.
 */
package com.renrilia.sdk.socket;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.renrilia.sdk.callback.Ea2pSdkGwSenderCallback;
import com.renrilia.sdk.data.Ea2pObject;
import com.renrilia.sdk.data.Ea2pSdkCtlResult;
import com.renrilia.sdk.data.GateWayConfig;
import com.renrilia.sdk.data.NetworkCtlObject;
import com.renrilia.sdk.data.NewGwCmdBean;
import com.renrilia.sdk.util.Ea2pLogUtils;
import com.google.gson.Gson;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/***
 *  手机控制通讯发送线程.
 *
 */
public class GateWaySender implements Runnable
{
    /**
     * Message codes for senderHandler; only TIMEOUT and EXCEPTION are ever posted or handled, and
     * SUCCESS and FAIL are not sent by this class.
     */
    private static final int GATE_WAY_SENDER_SUCCESS = 1;
    private static final int GATE_WAY_SENDER_FAIL = 2;
    private static final int GATE_WAY_SENDER_TIMEOUT = 3;
    private static final int GATE_WAY_SENDER_EXCEPTION = 4;


    Ea2pSdkGwSenderCallback callback;
    //旧的控制方式
    NetworkCtlObject obj;
    //新的控制方式
    NewGwCmdBean newGwCmdBean;
    public Ea2pObject gatewayObject;
    // 网关IP地址
    private String ip_addr = "0.0.0.0";

    public GateWaySender(NetworkCtlObject obj, GateWayConfig gatewayConfig, Ea2pSdkGwSenderCallback callback) {
        this.obj = obj;
        this.callback = callback;
        this.ip_addr = gatewayConfig.ip_addr;
        // The ip_port initializer further down runs before this constructor body, so the
        // configured port replaces the 0.
        this.ip_port = gatewayConfig.ip_port;
    }


    public GateWaySender(NewGwCmdBean newGwCmdBean, GateWayConfig gatewayConfig, Ea2pSdkGwSenderCallback callback) {
        this.newGwCmdBean = newGwCmdBean;
        this.callback = callback;
        this.ip_addr = gatewayConfig.ip_addr;
        this.ip_port = gatewayConfig.ip_port;
    }

    // 服务器端口
    private int ip_port = 0;

    // socket对象
    Socket socket = null;

    /**
     * Handler(Callback) binds to the looper of the thread that constructs the sender, so
     * construction must happen on a thread that has one, typically the main thread.
     */
    private Handler senderHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case GATE_WAY_SENDER_TIMEOUT:
                case GATE_WAY_SENDER_EXCEPTION:
                    //网络异常
                    NetworkCtlObject o = new NetworkCtlObject(-1, "");
                    o.errmsg = "网络发送数据异常，可能是网络断开了，请重试";
                    callback.onSendCtlFailure(new Ea2pSdkCtlResult(new Gson().toJson(o)));
                    break;
            }
            return false;
        }
    });

    /**
     * 连接服务器并发送数据
     */
    @Override
    public void run() {
        // json序列化对象
        Gson gson = new Gson();
        String json = gson.toJson(obj != null ? obj : newGwCmdBean);
        try {
            long start = System.currentTimeMillis();
            Log.e("Socket","start time=" + System.currentTimeMillis());
            if (socket == null) {
                socket = new Socket();
                // An unresolvable host or no connection within 5000 ms throws and goes to the
                // catch, which reports failure.
                socket.connect(new InetSocketAddress(InetAddress.getByName(ip_addr),
                        ip_port), 5000);
            }

            Ea2pLogUtils.e("isClose:" + socket.isClosed() + ",write to :" + json + " ip_addr " + ip_addr + " ip_port " + ip_port);
            // Sends a single urgent byte before the payload; on a broken connection this throws
            // into the catch path.
            socket.sendUrgentData(255);
            OutputStream pos = socket.getOutputStream();
            pos.write((json + "\n").getBytes());
            pos.flush();
            // Posted only after the write: if no line arrives within 2000 ms, a failure is
            // reported even though readLine may still be blocked, and a later line is dropped.
            senderHandler.sendEmptyMessageDelayed(GATE_WAY_SENDER_TIMEOUT, 2000);
            DataInputStream dis = new DataInputStream(socket.getInputStream());
            // Blocks until a newline or end of stream; DataInputStream.readLine maps each byte to
            // one char, so multibyte UTF-8 text arrives garbled here.
            String backinfo = dis.readLine();
            // A reply counts only while the timeout is still pending; once it has fired, the reply
            // is discarded, and a null from end of stream leaves the timeout to report failure.
            if (backinfo != null && senderHandler.hasMessages(GATE_WAY_SENDER_TIMEOUT)) {
                senderHandler.removeMessages(GATE_WAY_SENDER_TIMEOUT);
                Ea2pLogUtils.e("socket back", "socket back:" + new String(backinfo.getBytes("iso8859-1"), "utf-8"));
                // Re-encoding as ISO-8859-1 restores the original bytes one per char, e.g. chars
                // U+00E4 U+00BD U+00A0 become bytes E4 BD A0, which UTF-8 then decodes as one
                // character.
                String backjson = new String(
                        backinfo.getBytes("iso8859-1"), "utf-8");
                callback.onSendCtlSuccess(new Ea2pSdkCtlResult(backjson));
                Ea2pLogUtils.e("Socket", "end time=" + (System.currentTimeMillis() - start));
            }
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (socket != null && socket.isConnected())
                try {
                    socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            // Cancels a pending timeout before posting EXCEPTION, so a single failure is reported
            // instead of two.
            senderHandler.removeMessages(GATE_WAY_SENDER_TIMEOUT);
            senderHandler.sendEmptyMessage(GATE_WAY_SENDER_EXCEPTION);
        }
    }
}
