/*
 * Keeps one TCP socket per gateway host and port in a map and exchanges newline-terminated JSON
 * messages over it, answering a sender callback with the decoded reply or a failure. Clients bind
 * to the service and reach it through LocalBinder, and the socket map exists only after onCreate
 * has run. sendV2 writes on the socket already stored for the gateway and waits count seconds. If
 * the callback is still unanswered by then, it closes that socket and calls reConnectSocketV2,
 * which opens a new socket, stores it and hands the message to reSendV2 for a last try that
 * reports failure on its own timeout. Every callback call in this chain first checks and sets the
 * callback's already flag on the main thread, so whichever of reply, connect error or timeout
 * comes first answers it and the later ones are dropped.
 */
package com.renrilia.sdk;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.renrilia.sdk.aes.AESUtil;
import com.renrilia.sdk.callback.Ea2pSdkGwSenderCallback;
import com.renrilia.sdk.data.Ea2pSdkCtlResult;
import com.renrilia.sdk.data.Ea2pSdkCtlResultV2;
import com.renrilia.sdk.data.GateWayConfig;
import com.renrilia.sdk.data.NetworkCtlObject;
import com.renrilia.sdk.data.NewGwCmdBean;
import com.renrilia.sdk.util.Ea2pLogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class SocketService extends Service {


    /**
     * Returned by onBind; through its getService a bound client reaches this service instance and
     * calls its public methods directly.
     */
    private final IBinder mBinder = new LocalBinder();
    public static final String Data_intent_key = "com.renrilia.sdk.SocketService.Data_intent_data";
    public static final String Data_Action = "com.renrilia.sdk.SocketService.Data_Ation";
    /**
     * Keyed by host, a dash and port, so host gw on port 9000 is stored as "gw-9000". It is a
     * concurrent map because io-thread subscribers write it while main-thread timers read and
     * remove entries. It is null until onCreate runs.
     */
    private ConcurrentHashMap<String, Socket> socketHashMap;


    @Override
    public IBinder onBind(Intent intent) {
        // The same binder object is handed to every client that binds.
        return mBinder;
    }


    /**
     * Opens and stores a socket unless one is already stored under the key. It then sends msg, or
     * the probe from makeFirstMsg when msg is null or empty, and only logs the first reply. No
     * callback is taken: a connect timeout, an unknown host or a failed urgent byte reaches the
     * empty onError. The caller can only tell the connect failed because no socket is stored
     * afterwards.
     */
    public void connectSocketV2(final String uuid, final String host, final int port, final String msg){
        final String key=host + "-" + port;
        final Socket socket = socketHashMap.get(key);
        if (socket!=null){
            Ea2pLogUtils.e("已经存有socket");
            return;
        }
        final Socket newSocket=new Socket();
        Observable.create(new ObservableOnSubscribe<String>(){
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                Ea2pLogUtils.e("host" + host + "port" + port);
                // Name lookup and connect both run on the io thread. The connect gives up after
                // 3000 ms with an exception that ends the chain.
                newSocket.connect(new InetSocketAddress(InetAddress.getByName(host), port), 3000);
                // Sends one byte of TCP urgent data. If that throws, the chain errors before the
                // put below, so a socket that fails this step is never stored.
                newSocket.sendUrgentData(0Xff);
                //添加到map中
                String key = host + "-" + port;
                // From here on sendV2 and reSendV2 for the same host and port find this socket.
                socketHashMap.put(key, newSocket);
                // TextUtils.isEmpty is true for both null and "", and either one selects the probe
                // message.
                if (!TextUtils.isEmpty(msg)){
                    e.onNext(msg);
                    Ea2pLogUtils.e("重试 msg"+msg);
                }else{
                    String msg=makeFirstMsg(uuid);
                    e.onNext(msg);
                    Ea2pLogUtils.e("连接后发送第一条测试 msg"+msg);

                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String s) {
                        try {
                            OutputStream outputStream = newSocket.getOutputStream();
                            if (outputStream == null) {
                                Ea2pLogUtils.e("OutputStream null");
                                return;
                            }
                            // The trailing newline ends the message for the gateway. The reply is
                            // read back on this same socket straight after.
                            outputStream.write((s + "\n").getBytes());
                            outputStream.flush();
                            BufferedInputStream inputStream = new BufferedInputStream(newSocket.getInputStream());
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            // The first read blocks until bytes arrive. The loop then keeps
                            // reading only while bytes are already available and does not wait for
                            // a terminator. A peer that has closed makes the first read return -1,
                            // which leaves an empty result.
                            int count = inputStream.read(buffer, 0, 1024);
                            while (count != -1) {
                                byteArrayOutputStream.write(buffer, 0, count);
                                if (inputStream.available() <= 0) {
                                    break;
                                }
                                count = inputStream.read(buffer, 0, 1024);
                            }
                            // Decoded with the platform default charset. The text is only logged,
                            // and nothing is parsed or reported.
                            String result = new String(byteArrayOutputStream.toByteArray());
                            Ea2pLogUtils.e("result" + result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Same connect as connectSocketV2, but the message goes through reSendV2 so the callback is
     * answered. When a socket for the key is still stored the message goes through reSendV2 on it.
     */
    public void reConnectSocketV2(final String uuid, final String host, final int port, final String msg, final int count, final Ea2pSdkGwSenderCallback callback) {
        Ea2pLogUtils.e("reConnectSocket");
        String key=host + "-" + port;
        // A socket is still stored when closeSocket left it in place, for example because it was
        // already closed. The message then goes straight to reSendV2, which sends only if that
        // socket is connected and not closed; otherwise reSendV2's timer reports the failure.
        if (socketHashMap.get(key)!=null){
            Ea2pLogUtils.e("已经存有socket");
            reSendV2(uuid, host, port, msg, count, callback);
            return;
        }
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                Ea2pLogUtils.e("host" + host + "port" + port);
                Socket socket = new Socket();
                // A fresh socket each time with the same 3000 ms limit. A connect or urgent-byte
                // failure reaches onError below, which answers the callback with a failure.
                socket.connect(new InetSocketAddress(InetAddress.getByName(host), port), 3000);
                socket.sendUrgentData(0Xff);
                //添加到map中
                String key = host + "-" + port;
                // Replaces whatever was stored under this key, so later lookups get the new
                // socket.
                socketHashMap.put(key, socket);
                if (!TextUtils.isEmpty(msg)){
                    e.onNext(msg);
                    Ea2pLogUtils.e("重试 msg"+msg);
                }else{
                    String msg=makeFirstMsg(uuid);
                    e.onNext(msg);
                    Ea2pLogUtils.e("连接后发送第一条测试 msg"+msg);

                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String s) {
                        // With an empty msg, s is the probe from makeFirstMsg, so the probe is
                        // what reSendV2 sends and parses.
                        reSendV2(uuid, host, port, s, count, callback);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The gateway could not be reached again: the send fails.
                        if (!callback.isAlready()) {
                            callback.setAlready(true);
                            NetworkCtlObject networkCtlObject = new NetworkCtlObject(-1, "");
                            networkCtlObject.errmsg = "网络发送数据异常，可能是网络断开了，请重试";
                            callback.onSendCtlFailure(new Ea2pSdkCtlResult(new Gson().toJson(networkCtlObject)));
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Ea2pLogUtils.e("onCreate");
        // Created here, so any send or connect call that reaches the service before onCreate would
        // find the map null.
        socketHashMap = new ConcurrentHashMap<>();
    }


    /**
     * 发送 控制消息
     * @param gwConfig 网关IP端口
     * @param msg
     * @param count
     * @param callback
     */
    public void sendV2(final String uuid, GateWayConfig gwConfig, final String msg, final int count, final Ea2pSdkGwSenderCallback callback) {
        // A null config returns here, and the callback is never answered.
        if (gwConfig == null) return;
        final String ip_addr = gwConfig.ip_addr;
        final int ip_port = gwConfig.ip_port;
        final StringBuilder result = new StringBuilder();
        // Looked up once, on the calling thread. If no socket is stored, nothing is written and
        // the reply chain neither emits nor completes. Only the timer below then answers, and
        // since closeSocket ignores null, the next step is a fresh connect.
        final Socket finalSocket = socketHashMap.get(ip_addr + "-" + ip_port);
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                if (finalSocket != null) {
                    Ea2pLogUtils.e("socket.isConnected()" + finalSocket.isConnected()
                            + "socket.isClosed()" + finalSocket.isClosed());
                }
                // A socket that is stored but closed or never connected is skipped just like a
                // missing one and left to the timer.
                if (finalSocket != null && finalSocket.isConnected() && !finalSocket.isClosed()) {
                    Ea2pLogUtils.e("socket.isConnected()" + finalSocket.isConnected()
                            + "socket.isClosed()" + finalSocket.isClosed());
                    try {
                        OutputStream outputStream = finalSocket.getOutputStream();
                        if (outputStream == null) {
                            Ea2pLogUtils.e("OutputStream null");
                            return;
                        }
                        //发送消息
                        outputStream.write((msg + "\n").getBytes());
                        outputStream.flush();

                        Ea2pLogUtils.e("send" + msg);


                        // Each pass of the outer loop counts as one reply, made of the first
                        // blocking read plus any bytes already buffered. A new BufferedInputStream
                        // wraps the socket stream on each pass.
                        boolean stop = false;
                        int okCount = 0;
                        while (!stop) {
                            BufferedInputStream inputStream = new BufferedInputStream(finalSocket.getInputStream());
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            // Worked case with count 1 and a peer that has closed: read returns
                            // -1, the result is "", split gives one empty element, "" is emitted
                            // and okCount reaches 1. The chain completes and parseReply yields
                            // null, so the callback gets the failure.
                            int readLength = inputStream.read(buffer, 0, 1024);
                            while (readLength != -1) {
                                byteArrayOutputStream.write(buffer, 0, readLength);
                                if (inputStream.available() <= 0) {
                                    break;
                                }
                                readLength = inputStream.read(buffer, 0, 1024);
                            }
                            String result = new String(byteArrayOutputStream.toByteArray());

                            okCount += 1;
                            // String.split drops trailing empty strings, so "a\nb\n" gives
                            // ["a","b"] and "b" is emitted. Only the last line of each read
                            // reaches the subscriber.
                            String[] split = result.split("\n");
                            Ea2pLogUtils.e("split " + split.length);
                            if (split != null && split.length > 0) {
                                e.onNext(split[split.length - 1]);
                            }
                            Ea2pLogUtils.e("result:" + result);
                            // Completes after exactly count replies. Until then the loop blocks in
                            // read. An exception such as a reset connection lands in the empty
                            // catch, so the chain then neither emits nor completes and the timer
                            // decides.
                            if (okCount == count) {
                                //结束发送
                                Ea2pLogUtils.e("isStop:" + true);
                                e.onComplete();
                                stop = true;
                            }
                        }
                    } catch (Exception e1) {

                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(String value) {
                // With count 1 the single appended line is the whole text that gets parsed.
                result.append(value);
                Ea2pLogUtils.e("onNext:" + value);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
                Ea2pLogUtils.e("onComplete" + result.toString());
                if (!callback.isAlready()) {
                    callback.setAlready(true);
                    String alldata = result.toString();
                    // The reply is parsed and reported only when exactly one reply was expected.
                    // For any other count the flag is set and no callback method is called.
                    if (count == 1) {
                        // Gson returns null for an empty string, which is what is left when every
                        // reply was empty; a reply that is not JSON is taken the same way.
                        Ea2pSdkCtlResultV2 ea2pSdkCtlResult = parseReply(alldata);
                        if (ea2pSdkCtlResult == null) {
                            NetworkCtlObject networkCtlObject = new NetworkCtlObject(-1, "");
                            networkCtlObject.errmsg = "失败";
                            callback.onSendCtlFailure(new Ea2pSdkCtlResult(new Gson().toJson(networkCtlObject)));
                            return;
                        }
                        // A result of 0 counts as success. AESUtil.hex2bytes turns the data field
                        // into bytes, and when it returns null the success callback gets eight
                        // zero bytes instead.
                        if (ea2pSdkCtlResult.getResult() == 0) {
                            String data = ea2pSdkCtlResult.getData();
                            byte[] bytes = AESUtil.hex2bytes(data);
                            if (bytes != null) {
                                Ea2pLogUtils.e("Ea2pLogUtilsbytes", "onSendCtlSuccess " + Arrays.toString(bytes));
                                callback.onSendCtlSuccess(new Ea2pSdkCtlResult(bytes));
                            } else {
                                callback.onSendCtlSuccess(new Ea2pSdkCtlResult(new byte[8]));
                            }
                        } else {
                            NetworkCtlObject networkCtlObject = new NetworkCtlObject(-1, "");
                            networkCtlObject.errmsg = "失败";
                            callback.onSendCtlFailure(new Ea2pSdkCtlResult(new Gson().toJson(networkCtlObject)));
                        }
                    }

                }
            }
        });

        // Emits 1 through count + 1, the first at once and then one per second. For count 1 it
        // emits 1 at 0 s and 2 at 1 s; for count 3 the last value, 4, comes at 3 s. The deadline
        // is therefore count seconds. The timer is not stopped when a reply arrives.
        Observable.intervalRange(1, count + 1, 0, 1, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Long aLong) {
                // Acts only on the last tick, and only if no reply or error has answered yet. The
                // boxed Long is unboxed and compared numerically with the int.
                if (aLong == count + 1 && !callback.isAlready()) {
                    //此时 说明没有收到数据
                    /**
                     *  说明socket 已经断开
                     *  需要重新发送,断开之前的socket
                     *  并重新连接
                     **/
                    Ea2pLogUtils.e( aLong + "秒回调失败");
                    // closeSocket removes the key only for an open socket that closes cleanly;
                    // otherwise reConnectSocketV2 resends on the socket still stored.
                    closeSocket(finalSocket, ip_addr, ip_port);
                    // The retry keeps the same msg and count, so reSendV2 waits for the same
                    // number of replies and gets the same deadline.
                    reConnectSocketV2(uuid, ip_addr, ip_port, msg, count, callback);
                    Ea2pLogUtils.e("socket 出现异常 重新连接");

                }

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Wraps host and port in a GateWayConfig, so the map lookup uses the same "host-port" key.
     */
    public void sendV2(final String uuid, final String host, final int port, final String msg, final int count, final Ea2pSdkGwSenderCallback callback) {
        sendV2(uuid, new GateWayConfig(host, port), msg, count, callback);
    }

    /**
     * Same wrapping as the sendV2 overload, and it is the form reConnectSocketV2 calls.
     */
    public void reSendV2(final String uuid, final String host, final int port, final String msg, final int count, final Ea2pSdkGwSenderCallback callback) {
        reSendV2(uuid, new GateWayConfig(host, port), msg, count, callback);
    }

    /**
     * Like sendV2, but passes whole replies on, treats a null or non-zero result as failure, and
     * on timeout reports failure and closes the socket instead of reconnecting.
     */
    public void reSendV2(final String uuid, GateWayConfig gwConfig, final String msg, final int count, final Ea2pSdkGwSenderCallback callback) {
        Ea2pLogUtils.e("reConnectSocket");
        if (gwConfig == null) return;
        final String ip_addr = gwConfig.ip_addr;
        final int ip_port = gwConfig.ip_port;
        final StringBuilder result = new StringBuilder();
        // Read at call time. When reConnectSocketV2 calls this after a connect, the new socket is
        // already stored under this key.
        final Socket finalSocket = socketHashMap.get(ip_addr + "-" + ip_port);
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                if (finalSocket != null) {
                    Ea2pLogUtils.e("socket.isConnected()" + finalSocket.isConnected()
                            + "socket.isClosed()" + finalSocket.isClosed());
                }
                if (finalSocket != null && finalSocket.isConnected() && !finalSocket.isClosed()) {
                    try {
                        OutputStream outputStream = finalSocket.getOutputStream();
                        if (outputStream == null) {
                            Ea2pLogUtils.e("OutputStream null");
                            return;
                        }
                        //发送消息
                        outputStream.write((msg + "\n").getBytes());
                        outputStream.flush();

                        Ea2pLogUtils.e("send" + msg);


                        boolean stop = false;
                        int okCount = 0;
                        while (!stop) {
                            BufferedInputStream inputStream = new BufferedInputStream(finalSocket.getInputStream());
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            int readLength = inputStream.read(buffer, 0, 1024);
                            while (readLength != -1) {
                                byteArrayOutputStream.write(buffer, 0, readLength);
                                if (inputStream.available() <= 0) {
                                    break;
                                }
                                readLength = inputStream.read(buffer, 0, 1024);
                            }
                            String result = new String(byteArrayOutputStream.toByteArray());

                            okCount += 1;
                            // Unlike sendV2, the whole reply is emitted, every line included.
                            // parseReply therefore gets the text exactly as read from the socket.
                            e.onNext(result);
                            Ea2pLogUtils.e("result:" + result);
                            if (okCount == count) {
                                //结束发送
                                Ea2pLogUtils.e("isStop:" + true);
                                e.onComplete();
                                stop = true;
                            }
                        }
                    } catch (Exception e1) {

                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(String value) {
                result.append(value);
                Ea2pLogUtils.e("onNext:" + value);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
                Ea2pLogUtils.e("onComplete" + result.toString());
                if (!callback.isAlready()) {
                    callback.setAlready(true);
                    String alldata = result.toString();
                    if (count == 1) {
                        Ea2pSdkCtlResultV2 ea2pSdkCtlResult = parseReply(alldata);
                        // A null result covers both an empty reply and one that is not JSON. Both
                        // end in the same failure as a non-zero result.
                        if (ea2pSdkCtlResult != null && ea2pSdkCtlResult.getResult() == 0) {
                            String data = ea2pSdkCtlResult.getData();
                            byte[] bytes = AESUtil.hex2bytes(data);
                            if (bytes != null) {
                                Ea2pLogUtils.e("Ea2pLogUtilsbytes", "onSendCtlSuccess " + Arrays.toString(bytes));
                                callback.onSendCtlSuccess(new Ea2pSdkCtlResult(bytes));
                            } else {
                                callback.onSendCtlSuccess(new Ea2pSdkCtlResult(new byte[8]));
                            }
                        } else {
                            NetworkCtlObject networkCtlObject = new NetworkCtlObject(-1, "");
                            networkCtlObject.errmsg = "失败";
                            callback.onSendCtlFailure(new Ea2pSdkCtlResult(new Gson().toJson(networkCtlObject)));
                        }
                    }

                }
            }
        });

        // Same tick schedule as in sendV2: for count 1 the deciding tick, 2, arrives after 1 s.
        Observable.intervalRange(1, count + 1, 0, 1, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Long aLong) {
                if (aLong == count + 1 && !callback.isAlready()) {
                    //此时 说明没有收到数据, 回调失败
                    callback.setAlready(true);
                    NetworkCtlObject networkCtlObject = new NetworkCtlObject(-1, "");
                    networkCtlObject.errmsg = "网络发送数据异常，可能是网络断开了，请重试";
                    callback.onSendCtlFailure(new Ea2pSdkCtlResult(new Gson().toJson(networkCtlObject)));
                    Ea2pLogUtils.e( (count + 1) + "秒回调失败");
                    // no answer on this socket either: closed, so its reader takes no later reply
                    closeSocket(finalSocket, ip_addr, ip_port);

                }

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }


    /**
     * The gateway's reply as a result; null for an empty reply or one that is not JSON.
     */
    private static Ea2pSdkCtlResultV2 parseReply(String alldata) {
        try {
            // Gson maps the JSON fields onto Ea2pSdkCtlResultV2. Only JsonSyntaxException is
            // caught and turned into null.
            return new Gson().fromJson(alldata, Ea2pSdkCtlResultV2.class);
        } catch (JsonSyntaxException e) {
            Ea2pLogUtils.e("JsonSyntaxException" + e.getMessage());
            return null;
        }
    }

    /**
     * 关闭socket 并从map中移除
     *
     * @param socket
     * @param ip
     * @param port
     */
    public void closeSocket(Socket socket, String ip, int port) {
        //检测是否已经关闭
        if (socket != null && !socket.isClosed()) {
            try {
                // The key is removed only after close succeeds, so if close throws, the entry
                // stays. A null or already closed socket leaves the map untouched. Removal is by
                // key, whichever socket is stored under it.
                socket.close();
                socketHashMap.remove(ip + "-" + port);
                Ea2pLogUtils.e("关闭连接 移除: " + ip + "-" + port);
            } catch (Exception e) {
                Ea2pLogUtils.e("Exception"+e.getMessage());
            }
        }
    }

    private class connectService implements Runnable {
        private String ip;
        private int port;
        private String uuid;

        public connectService(String uuid, String ip, int port) {
            this.ip = ip;
            this.port = port;
            this.uuid = uuid;
        }


        @Override
        public void run() {

        }
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        super.unbindService(conn);
    }

    public class LocalBinder extends Binder {

        /**
         * Returns the enclosing service instance.
         */
        public SocketService getService() {
            return SocketService.this;
        }
    }


    /**
     * 生成第一次发送的网关测试
     *
     * @return
     */
    public String makeFirstMsg(String uuid) {
        // Builds the probe sent after a connect when no message is given. It carries the app id
        // from Ea2pSdk.ea2pSdkRandomId, the gateway uuid and a single command entry, and is
        // serialized with Gson.
        NewGwCmdBean newGwCmdBean = new NewGwCmdBean();
        newGwCmdBean.setAppID(Ea2pSdk.ea2pSdkRandomId);
        newGwCmdBean.setGateway(uuid);
        Random random = new Random();
        // nextInt(99) gives a value from 0 to 98, and the same value is used for both requestID
        // and target.
        int nextInt = random.nextInt(99);
        List<NewGwCmdBean.JsonsBean> list = new ArrayList<>();
        NewGwCmdBean.JsonsBean jsonsBean = new NewGwCmdBean.JsonsBean();
        jsonsBean.setCmd("00000000");
        jsonsBean.setP("8");
        jsonsBean.setRequestID(String.valueOf(nextInt));
        jsonsBean.setTarget(String.valueOf(nextInt));
        list.add(jsonsBean);
        newGwCmdBean.setJsons(list);
        return new Gson().toJson(newGwCmdBean);

    }
}
