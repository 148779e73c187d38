/*
 * Sends JSON requests to a gateway over TCP, one short-lived socket per request on its own thread,
 * and reports the one-line reply to a caller's Handler. The constructor stores the address and
 * gateway object and at once starts the init request, which reConnect repeats. pushCmd and
 * checkGwStatus send a command for a given mac. Each request queues the caller's timeout code 2 s
 * after writing, sends the caller's success code with the reply, or sends NETWORK_CTL_UNKNOW_ERROR
 * on any exception.
 */
package com.renrilia.sdk.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.renrilia.sdk.data.Ea2pObject;
import com.renrilia.sdk.data.NetworkCtlObject;
import com.google.gson.Gson;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class NetworkCtlUtil {

    /**
     * Codes for callers' Handlers. Each request takes its success and timeout codes as arguments,
     * and only the unknown-error code is posted directly.
     */
    public final static int NETWORK_CTL_SUCCESS = 10;
    public final static int NETWORK_CTL_TIMEOUT = 14;

   public final static int NETWORK_CTL_UNKNOW_ERROR = 113;

    /***network control***/
    public final static int NETWORK_CTL_GET_SSI_SUCCESS = 501;
    public final static int NETWORK_CTL_GET_SSI_TIMEOUT = 502;

    public final static int NETWORK_CONN_SUCCESS = 9;
    public final static int NETWORK_CONN_TIMEOUT = 10;
    public final static int NETWORK_REG_SUCCESS = 601;
    public final static int NETWORK_REG_TIMEOUT = 602;

    public static final int NETWORK_DISCONNECT_SERVER = 404;
    /***network control***/

    private String ip_addr = "0.0.0.0";
    private int ip_port = 0;
    /**
     * Sent as msg.obj with every reply; its mac addresses the init request.
     */
    public Ea2pObject gatewayObject;

    public NetworkCtlUtil(String ip_address, int ip_port , Ea2pObject obj, Handler handlermsg,int success,int timeout)
    {
        this.ip_addr = ip_address;
        this.ip_port = ip_port;
        this.gatewayObject = obj;
        Thread th = new Thread(new CtlInitThread(handlermsg,success,timeout));
        th.start();
    }
    /**
     * Repeats the init request over a new socket on a new thread.
     */
    public void reConnect(Handler handlermsg,int success,int timeout)
    {
        Thread th = new Thread(new CtlInitThread(handlermsg,success,timeout));
        th.start();
    }
    /**
     * Differs from checkGwStatus only in the request type, 8 here and 7 there.
     */
    public void pushCmd(String cmd,String mac,Handler handlermsg,int success, int timeout)
    {
        NetworkCtlObject obj = new NetworkCtlObject(8,mac,cmd);
        Thread th = new Thread(new CMDSendThreed(obj,handlermsg,success,timeout));
        th.start();
    }


    public void checkGwStatus(String cmd,String mac,Handler handlermsg,int success,int timeout)
    {
        NetworkCtlObject obj = new NetworkCtlObject(7,mac,cmd);
        Thread th = new Thread(new CMDSendThreed(obj,handlermsg,success,timeout));
        th.start();
    }
    /**
     * One request per run: connect, write one JSON line, read one reply line, report, close.
     */
    class CMDSendThreed implements Runnable
    {
        Handler handler = null;
        NetworkCtlObject obj;
        int success ,fail;
        public CMDSendThreed(NetworkCtlObject in_obj,Handler handler,int success,int timeout)
        {
            this.obj = in_obj;
            this.handler = handler;
            this.success=success;
            this.fail = timeout;
        }

        @Override
        public void run() {
            DataInputStream inputStream=null;
            OutputStream outputStream = null;
            String cMDStr = new Gson().toJson(obj);
            String r= "";
            try {
                long starttime = System.currentTimeMillis();
                Log.e("Socket","start time=" + System.currentTimeMillis());
                Socket socket = new Socket();
                // Waits at most 5000 ms to connect; a slower or refused connection throws to the
                // catch.
                socket.connect(new InetSocketAddress(InetAddress.getByName(ip_addr),ip_port),5000);

                Log.e("Socket","isClose:" + socket.isClosed() + ",write to :" + cMDStr);
                // Sends one byte of TCP urgent data ahead of the command.
                socket.sendUrgentData(0xFF);
                outputStream = socket.getOutputStream();
                // The newline ends the command, matching the line-based reply read below.
                String str = cMDStr + "\n";
                byte[] bufferCMD = str.getBytes();
                outputStream.write(bufferCMD);   //   发送到服务端的消息
                outputStream.flush();
                // Queued before the blocking readLine, so a server that never answers still yields
                // the timeout code 2000 ms after the write.
                handler.sendEmptyMessageDelayed(fail,2000);
                inputStream = new DataInputStream(socket.getInputStream());
                // readLine turns each byte into one char, so re-encoding as ISO-8859-1 restores
                // the raw bytes and decoding them as UTF-8 rejoins multibyte characters. A stream
                // that closes before any byte gives null, and getBytes then throws to the catch.
                r = inputStream.readLine();
                System.out.println("back=" + r);
                Log.e("CMDReaderThread","back:" + new String(r.getBytes("iso8859-1"),"utf-8") );
                Message msg = new Message();
                msg.what = success;
                Bundle bd = new Bundle();
                bd.putString("back",new String(r.getBytes("iso8859-1"),"utf-8")); //用于网络控制时的返回值
                msg.setData(bd);
                msg.obj = gatewayObject;
                handler.sendMessage(msg);
                socket.close();
                Log.e("Socket","end time=" + (System.currentTimeMillis() - starttime));
            } catch (Exception e) {
                // Failures report only the fixed unknown-error code, with no data or object,
                // whatever codes the caller passed.
                Message msg = new Message();
                msg.what = NETWORK_CTL_UNKNOW_ERROR;
                if (handler!= null)
                {
                    handler.sendMessage(msg);
                }
                Log.e("NetworkCtlUtil",ip_addr + ":" + ip_port + " conn fail");
                e.printStackTrace();
            }
        }
    }

    /**
     * Same exchange as CMDSendThreed, but the request is type 9 with gatewayObject's mac and no
     * command, so a null gatewayObject throws inside run and ends as the unknown error.
     */
    class CtlInitThread implements Runnable
    {
        Handler handler = null;
        int success,fail;
        public CtlInitThread(Handler handler,int success,int timeout)
        {
            this.handler = handler;
            this.success = success;
            this.fail = timeout;
        }

        @Override
        public void run() {
            try
            {
                NetworkCtlObject obj = new NetworkCtlObject(9,gatewayObject.mac);
                long st =System.currentTimeMillis();
                Log.e("Socket","start time=" + System.currentTimeMillis());
                Socket socket = new Socket();
                SocketAddress remoteAddr = new InetSocketAddress(InetAddress.getByName(ip_addr),ip_port);
                socket.connect(remoteAddr,5000);
                String mMessage = new Gson().toJson(obj);
                Log.e("Socket","isClose:" + socket.isClosed() + ",write to :" + mMessage);
                socket.sendUrgentData(0xff);
                OutputStream outputStream = socket.getOutputStream();
                String str = mMessage + "\n";
                byte[] bufferCMD = str.getBytes();
                outputStream.write(bufferCMD);   //   发送到服务端的消息
                outputStream.flush();
                handler.sendEmptyMessageDelayed(fail,2000);
                DataInputStream inputStream = new DataInputStream(socket.getInputStream());
                String r = inputStream.readLine();
                System.out.println("back="+r);
                Log.e("CMDReaderThread","back:" + new String(r.getBytes("iso8859-1"),"utf-8"));
                Message msg = new Message();
                msg.what = success;
                Bundle bd = new Bundle();
                bd.putString("back",new String(r.getBytes("iso8859-1"),"utf-8")); //用于网络控制时的返回值
                msg.setData(bd);
                msg.obj = gatewayObject;
                handler.sendMessage(msg);
                socket.close();
                Log.e("Socket","end time=" + (System.currentTimeMillis() - st));
            } catch (Exception e) {
                Message msg = new Message();
                msg.what = NETWORK_CTL_UNKNOW_ERROR;
                handler.sendMessage(msg);
                Log.e("NetworkCtlUtil",ip_addr + ":" + ip_port + " conn fail");
            }
        }
    }
}
