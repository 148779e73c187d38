/*
 * Gives one shared entry point for controlling devices that are identified by qrcode strings,
 * either over Bluetooth through a bound Ea2pSdkService or through gateways over the network. init
 * must run first: it stores the Application, restores the app id and the command sequence counter
 * from SharedPreferences, and binds the Bluetooth service. bind attaches SocketService separately.
 * regGateWay fills protocolMap and the two gateway address caches, and sendCtlCommand2Gw reads
 * them to pick a raw TCP socket (protocol 1) or SocketService (protocol 2). Results arrive through
 * callback objects, where RxJava streams race interval timers and the callback's flags let only
 * the first outcome through.
 */
package com.renrilia.sdk;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.renrilia.sdk.aes.AESUtil;
import com.renrilia.sdk.aes.AesCCMUtil;
import com.renrilia.sdk.callback.Ea2pSdkCallback;
import com.renrilia.sdk.callback.Ea2pSdkCtlCallback;
import com.renrilia.sdk.callback.Ea2pSdkFoundCallback;
import com.renrilia.sdk.callback.Ea2pSdkGwSenderCallback;
import com.renrilia.sdk.callback.Ea2pSdkMatchCallback;
import com.renrilia.sdk.callback.Ea2pSdkOtaCallback;
import com.renrilia.sdk.callback.Ea2pSdkReadTimeingCallback;
import com.renrilia.sdk.callback.Ea2pSdkRegGwCallback;
import com.renrilia.sdk.data.ChanelConfig;
import com.renrilia.sdk.data.DfuVersionConfig;
import com.renrilia.sdk.data.Ea2pConfig;
import com.renrilia.sdk.data.Ea2pControlData;
import com.renrilia.sdk.data.Ea2pControlEntity;
import com.renrilia.sdk.data.Ea2pDevice;
import com.renrilia.sdk.data.Ea2pDfuToken;
import com.renrilia.sdk.data.Ea2pObject;
import com.renrilia.sdk.data.Ea2pRegisterV1Entity;
import com.renrilia.sdk.data.Ea2pRegisterV2Entity;
import com.renrilia.sdk.data.Ea2pSdkCtlResult;
import com.renrilia.sdk.data.Ea2pSdkFoundResult;
import com.renrilia.sdk.data.Ea2pTimeing;
import com.renrilia.sdk.data.GateWayConfig;
import com.renrilia.sdk.data.NetworkCtlObject;
import com.renrilia.sdk.data.NewGwCmdBean;
import com.renrilia.sdk.http.HttpUtils;
import com.renrilia.sdk.http.ReqDfuVersion;
import com.renrilia.sdk.rxjava.MyObserver;
import com.renrilia.sdk.socket.GateWaySender;
import com.renrilia.sdk.util.CmdUtil;
import com.renrilia.sdk.util.Ea2pLogUtils;
import com.renrilia.sdk.util.EaapDfuUtil;
import com.renrilia.sdk.util.MacUtil;
import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class Ea2pSdk {
    private static final String TAG = Ea2pSdk.class.getSimpleName();
    public static final String VERSION ="1.0.5";

    /**
     * Static, so every caller sees the same value. init loads it from SharedPreferences, or makes
     * a fresh random UUID on first run, and writes it back. Protocol-2 gateway commands send it as
     * their appID. It stays empty until init has run.
     */
    public static String ea2pSdkRandomId = "";//sdk 用唯一标识
    /**
     * Command sequence number. init restores it and getRcode advances it. Every command built in
     * this class takes the next value, so values keep rising across app restarts.
     */
    private long ea2pSdkRcode = 0;//指令序号
    private Application context;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private Ea2pSdkService ea2pSdkService;
    /**
     * Holds the app id, the sequence counter, and the last accepted advertisement counter per
     * qrcode (from parserEncryData). It is null until init, so getRcode and those lookups need
     * init to run first.
     */
    private SharedPreferences ea2pSdkSpf;
    /**
     * True from SocketService's onServiceConnected until unSocketbind or a disconnect. It is one
     * of the conditions sendCtlCommand2Gw checks before taking the protocol-2 path.
     */
    private boolean isSocketBind;

    /**
     * Holder idiom: the JVM creates the single instance the first time getInstance touches this
     * nested class, and class loading guarantees it is created once.
     */
    private static class Ea2pSdkHolder {
        private static final Ea2pSdk ea2pSdk = new Ea2pSdk();
    }

    public static Ea2pSdk getInstance() {
        return Ea2pSdkHolder.ea2pSdk;
    }

    /**
     * Private, so getInstance is the only way to get the object. All state is filled in later by
     * init.
     */
    private Ea2pSdk() {

    }

    /**
     * 手动停止蓝牙扫描
     */
    public void stopBluetoothScan() {
        // Does nothing while the Bluetooth service has not connected yet.
        if (ea2pSdkService != null) {
            ea2pSdkService.stopBluetoothScan();
        }
    }

    /**
     * Unbinds SocketService first, only if it is bound, then the Bluetooth service. context is
     * left set, so a later init call returns without binding again.
     */
    public void unbindService() {
        if (context != null) {
            unSocketbind(context);
            context.unbindService(mServiceConnection);
        }
    }

    /**
     * The body runs only while no Application is stored and the argument is non-null. Every call
     * after the first successful one does nothing.
     */
    public void init(Application context) {
        if (this.context == null && context != null) {
            this.context = context;
            Ea2pLogUtils.e("sdk init--->");
            ea2pSdkSpf = this.context.getSharedPreferences("Ea2pSdk", Context.MODE_PRIVATE);
            // Reads the stored id and falls back to a new random UUID. The value is then written
            // back so later launches reuse the same id.
            ea2pSdkRandomId = ea2pSdkSpf.getString("ea2pSdkRandomId", UUID.randomUUID().toString());
            ea2pSdkRcode = ea2pSdkSpf.getLong("ea2pSdkRcode", 0);
            SharedPreferences.Editor editor = ea2pSdkSpf.edit();
            editor.putString("ea2pSdkRandomId", ea2pSdkRandomId);
            // commit writes synchronously, so the id is persisted before the service binding
            // starts.
            editor.commit();
            // BIND_AUTO_CREATE starts the service if needed. ea2pSdkService stays null until
            // mServiceConnection.onServiceConnected runs, so Bluetooth calls made right after init
            // can find it null.
            context.bindService(new Intent(context, Ea2pSdkService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
            Ea2pLogUtils.e("sdk init done--->");
        }
    }

    public Application getContext() {
        return context;
    }

    /**
     * 获取当前的Activity
     */
    public Activity getCurrentActivity() {
        // Reads framework internals by reflection. It fetches the ActivityThread singleton and its
        // private mActivities map, then checks each record's private paused and activity fields.
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");

            Object activityThread = activityThreadClass

                    .getMethod("currentActivityThread").invoke(null);

            Field activitiesField = activityThreadClass

                    .getDeclaredField("mActivities");

            activitiesField.setAccessible(true);



            // Records are visited in the map's iteration order, and the first one whose paused
            // field is false supplies the returned Activity.
            Map activities = (Map) activitiesField.get(activityThread);

            for (Object activityRecord : activities.values()) {

                Class activityRecordClass = activityRecord.getClass();

                Field pausedField = activityRecordClass

                        .getDeclaredField("paused");

                pausedField.setAccessible(true);

                if (!pausedField.getBoolean(activityRecord)) {

                    Field activityField = activityRecordClass

                            .getDeclaredField("activity");

                    activityField.setAccessible(true);

                    Activity activity = (Activity) activityField

                            .get(activityRecord);

                    return activity;

                }

            }

        } catch (ClassNotFoundException e) {

            e.printStackTrace();

        } catch (InvocationTargetException e) {

            e.printStackTrace();

        } catch (NoSuchMethodException e) {

            e.printStackTrace();

        } catch (NoSuchFieldException e) {

            e.printStackTrace();

        } catch (IllegalAccessException e) {

            e.printStackTrace();

        }

        // Reached when no record is unpaused or when any reflection step throws. Callers such as
        // loopGW pass this null straight into Ea2pSdkCallback.
        return null;

    }

    /**
     * Synchronized, so concurrent callers get distinct numbers. It pre-increments and commits
     * before returning: a restored counter of 41 hands out 42, and 42 is what survives a restart.
     */
    private synchronized long getRcode() {
        SharedPreferences.Editor editor = ea2pSdkSpf.edit();
        editor.putLong("ea2pSdkRcode", ++ea2pSdkRcode);
        editor.commit();
        return ea2pSdkRcode;
    }

    /**
     * Stores, under the qrcode string as key, the advertisement counter most recently accepted by
     * parserEncryData. The int is widened to long.
     */
    private void saveFoundRcode(String qrcode, int rcode){
        SharedPreferences.Editor editor = ea2pSdkSpf.edit();
        editor.putLong(qrcode, rcode);
        editor.commit();
    }


    /**
     * Returns 0 for a qrcode never seen, so the first advertisement with any positive counter is
     * accepted.
     */
    private long getFoundRcode(String qrcode) {
        return ea2pSdkSpf.getLong(qrcode, 0);
    }

    /**
     * Needs API level 18 or higher and the FEATURE_BLUETOOTH_LE system feature. It reads context,
     * so init must have run.
     */
    private boolean isSupportBle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (context.getApplicationContext().getPackageManager().
                    hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 取消当前所有未实现回调s
     */
    public void cancelAllCallback() {
        // Uses the same clearHandler call that the control listeners below make once a command
        // finishes or fails.
        if (ea2pSdkService != null) {
            ea2pSdkService.clearHandler();
        }
    }

    /**
     * 发送控制指令
     *
     * @param qrcode  qrcode
     * @param channel 插座或开关channel
     * @param value 指令值
     * @param callback 回调
     */
    public void sendCtlCommand(final String qrcode, final int channel, final int value, final Ea2pSdkCtlCallback callback) {
        // Parses the qrcode into the device fields used below (name, mac, key). The command is
        // stamped with the next persisted sequence number.
        Ea2pObject eaapObject = MacUtil.parserQrcode(qrcode);
        final Ea2pControlData ecd = new Ea2pControlData(eaapObject, getRcode());
        // isDone marks a command as finished. The listener checks it, so a late or repeated
        // response arriving after success or failure is dropped.
        ecd.isDone = false;
        ecd.initCtlCmd(eaapObject,channel,value);
        ecd.setEcl(new Ea2pControlData.Ea2pCtlListener() {

            @Override
            public void ctlSuccess(byte[] response) {
                Ea2pLogUtils.e("ctlSuccess");
                // Stops a second delivery after done() or a failure branch has already set isDone.
                if (ecd.isDone)
                    return;
                // A null response is reported as a failure with the fixed p = -1 JSON result that
                // this class uses for every failure.
                if (response == null) {
                    Ea2pLogUtils.e("失败..." + ecd.eaapObject.name);
                    callback.onSendCtlFailure(new Ea2pSdkCtlResult("{\"p\":\"-1\"}"));
                    return;
                }
                Ea2pLogUtils.e("成功..." + "---------------->" + ecd.eaapObject.name);
                Ea2pLogUtils.e("成功..." + "---------------->" + Arrays.toString(response));
                // cleared before the callback, which may queue the next command (loopBT)
                if (ea2pSdkService != null) {
                    ea2pSdkService.clearHandler();
                }
                // For the open channel, byte 3 of the reply must echo the requested state: 1 after
                // an open request, 0 after a close request. Otherwise the call fails even though
                // the device answered. For example, a close request answered with response[3] == 1
                // goes to onSendCtlFailure.
                if (channel == ChanelConfig.EA2P_OPEN_CHANEL && value == ChanelConfig.EA2P_OPEN_CHANEL_VALUE_OPEN) {
                    if (response[3] == 1) {
                        ecd.done();
                        callback.onSendCtlSuccess(new Ea2pSdkCtlResult(response));
                    } else {
                        Ea2pLogUtils.e("失败..." + "22" + ecd.eaapObject.name);
                        ecd.isDone = true;
                        callback.onSendCtlFailure(new Ea2pSdkCtlResult("{\"p\":\"-1\"}"));
                    }
                } else if (channel == ChanelConfig.EA2P_OPEN_CHANEL && value == ChanelConfig.EA2P_OPEN_CHANEL_VALUE_CLOSE) {
                    if (response[3] == 0) {
                        ecd.done();
                        callback.onSendCtlSuccess(new Ea2pSdkCtlResult(response));
                    } else {
                        Ea2pLogUtils.e("失败..." + "22" + ecd.eaapObject.name);
                        ecd.isDone = true;
                        callback.onSendCtlFailure(new Ea2pSdkCtlResult("{\"p\":\"-1\"}"));
                    }
                } else if (channel == ChanelConfig.EA2P_COMM_CHANEL && value == ChanelConfig.EA2P_COMM_CHANEL_VALUE_GET_UTC) {
                    Ea2pLogUtils.e("获取时间成功");
                    ecd.done();
                    callback.onSendCtlSuccess(new Ea2pSdkCtlResult(response));
                } else {
                    ecd.done();
                    callback.onSendCtlSuccess(new Ea2pSdkCtlResult(response));
                }
            }

            // Failure raised by the service. Pending handlers are cleared first, and the caller
            // hears about it only when the service passes the command object back non-null.
            @Override
            public void ctlFailed(Ea2pControlData ecd) {
                Ea2pLogUtils.e("ctlFailed");
                if (ea2pSdkService != null) {
                    ea2pSdkService.clearHandler();
                }
                if(ecd!=null){
                    Ea2pLogUtils.e("失败..." + "22" + ecd.eaapObject.name);
                    ecd.isDone = true;
                    callback.onSendCtlFailure(new Ea2pSdkCtlResult("{\"p\":\"-1\"}"));
                }
            }
        });
        // Bluetooth must be switched on. In that case ea2pSdkService is used without a null check,
        // so the service connection must already have arrived.
        if (CmdUtil.judgeBlue()) {
            ea2pSdkService.startCtlCmd(ecd);
        } else {
            // With Bluetooth off, the failure callback fires synchronously, before this method
            // returns.
            Ea2pLogUtils.e("蓝牙关闭！" + ecd.eaapObject.name);
            ecd.isDone = true;
            callback.onSendCtlFailure(new Ea2pSdkCtlResult("{\"p\":\"-1\"}"));
            if (ea2pSdkService != null) {
                ea2pSdkService.clearHandler();
            }
        }
    }

    /**
     * Builds an encrypted payload without sending it. The device is found from the part of address
     * before the first colon, appended to a fixed qrcode URL prefix. Building ecd still takes a
     * new sequence number from getRcode, even though the caller supplies its own rcode for the
     * cipher.
     */
    public byte[] makeCmd(String address, byte[] eaapEn, byte[] rcode) {
        Ea2pObject eaapObject = MacUtil.parserQrcode("https://qr.example/"+address.split(":")[0]);
        Ea2pControlData ecd = new Ea2pControlData(eaapObject, getRcode());
        ecd.initCtlCmd(eaapObject,0x00,0x00);
        final byte[] sflx = {0, 0, 0, 0, 0, 0};
        final byte[] sxyz = {-1, -1, -1, -1};
        // Joins a 6-byte zero block, the caller's eaapEn and a 4-byte block of 0xFF into a 13-byte
        // buffer through Ea2pControlData.concatByteArray. A 13-byte total leaves room for exactly
        // 3 bytes of eaapEn.
        byte[] zhengwen = Ea2pControlData.concatByteArray(13, sflx,eaapEn, sxyz);
        // The key string parsed from the qrcode becomes the 16-byte key, and rcode is handed to
        // AesCCMUtil.encrypt alongside the plaintext.
        byte[] realKey = AESUtil.hexToByte(eaapObject.aeskey,16);
        return AesCCMUtil.encrypt(realKey, zhengwen, rcode);
    }

    /**
     * 逐个通过蓝牙发送控制指令
     */
    private void loopBT(final List<Ea2pControlEntity> entityList, final int position,final ObservableEmitter<Boolean> e) {
        // Sends entities one at a time: each step waits for the previous command's callback, then
        // recurses with position + 1. ctlResultList collects one Boolean per entity, and position
        // 0 clears it so each run starts empty.
        if (position == 0) {
            ctlResultList.clear();
        }
        if (position < entityList.size()) {
            final Ea2pControlEntity entity = entityList.get(position);
            Observable.create(new ObservableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(final ObservableEmitter<Boolean> emitter) throws Exception {
                    sendCtlCommand(entity.getQrcode(), entity.getChannel(), entity.getValue(), new Ea2pSdkCtlCallback() {
                        @Override
                        public void onSendCtlSuccess(Ea2pSdkCtlResult ctlResult) {
                            Ea2pLogUtils.e("sendCtlCommand onSendCtlSuccess");
                            // The result goes straight to the observer below, which records it and
                            // starts the next step. No scheduler is set, so that happens on
                            // whatever thread delivers the Bluetooth callback.
                            emitter.onNext(true);
                        }
                        @Override
                        public void onSendCtlFailure(Ea2pSdkCtlResult ctlResult) {
                            Ea2pLogUtils.e("sendCtlCommand onSendCtlFailure");
                            emitter.onNext(false);
                        }
                    });
                }
            }).subscribe(new MyObserver<Boolean>() {

                @Override
                public void onSubscribe(Disposable d) {
                    isSuccess = true;
                }

                @Override
                public void onNext(Boolean booleanValue) {
                    Ea2pLogUtils.e("loopBT onNext()");
                    ctlResultList.add(booleanValue);
                    // Calls its own onComplete to advance to the next entity. The inner emitter is
                    // never completed, so each step relies on this direct call.
                    onComplete();
                }

                @Override
                public void onComplete() {
                    Ea2pLogUtils.e("loopBT onComplete()");
                    loopBT(entityList, position + 1,e);
                }

                @Override
                public void onError(Throwable e) {

                }
            });
        } else {
            // After the last entity, emits true only if every recorded result is true; for
            // example, [true, false, true] emits false. An empty record emits false.
            boolean result = true;
            if(ctlResultList!=null&&ctlResultList.size()>0) {
                for (Boolean booleanValue : ctlResultList) {
                    if (!booleanValue) {
                        result = false;
                    }
                }
                e.onNext(result);
            }else{
                e.onNext(false);
            }
        }

    }

    /**
     * 通过网关发送控制指令
     */
    private boolean loopGW(final List<Ea2pControlEntity> entityList,final List<String> gwQrcodeList) {
        // Starts sendCtlCommandGWList for every entity inside one subscription. Each per-entity
        // callback pushes a Boolean into this stream, and any false clears observer.isSuccess.
        final Observable<Boolean> booleanObservable = Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> e) throws Exception {
                if (entityList != null && entityList.size() > 0) {
                    for (Ea2pControlEntity entity :entityList) {
                        // Ea2pSdkCallback is given the foreground activity found by reflection,
                        // which can be null.
                        sendCtlCommandGWList(entity, gwQrcodeList,new Ea2pSdkCallback(getCurrentActivity()) {
                            @Override
                            public void onSuccess() {
                                e.onNext(true);
                            }

                            @Override
                            public void onFailure() {
                                e.onNext(false);
                            }
                        });
                    }
                }

            }
        });
        MyObserver observer = new MyObserver<Boolean>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                isSuccess = true;
            }
            @Override
            public void onNext(Boolean booleanValue) {
                if(!booleanValue){
                    isSuccess = false;
                }
                onComplete();
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
        // No scheduler is applied here, so subscribe runs the sends on the calling thread and
        // returns once they have all been started. The returned flag is read at that moment.
        booleanObservable.subscribe(observer);
        return observer.isSuccess;
    }

    /**
     * loop发送网关列表
     * @param entity
     * @param gwQrcodeList
     */
    private void sendCtlCommandGWList(final Ea2pControlEntity entity, final List<String> gwQrcodeList, final Ea2pSdkCallback callback) {
        // Sends one entity to every gateway in the list on an io thread, with results observed on
        // the main thread. Only a true result acts: it reports success once. False results are
        // ignored, leaving the timer below to report failure.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> e) throws Exception {
                if(gwQrcodeList!=null&&gwQrcodeList.size()>0){
                    for (String gwQrcode :gwQrcodeList) {
                        sendCtlCommand2Gw(gwQrcode,entity.getQrcode(), entity.getChannel(), entity.getValue(), new Ea2pSdkGwSenderCallback() {
                            @Override
                            public void onSendCtlSuccess(Ea2pSdkCtlResult ctlResult) {
                                e.onNext(true);
                            }
                            @Override
                            public void onSendCtlFailure(Ea2pSdkCtlResult ctlResult) {
                                e.onNext(false);
                            }
                        });
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Boolean value) {
                if(value){
                    isSuccess = value;
                    onComplete();
                }
            }

            @Override
            public void onComplete() {
                Ea2pLogUtils.e("onComplete");
                if(isSuccess) {
                    Ea2pLogUtils.e("isSuccess");
                    // The callback's alreadyBack flag makes success and timeout exclusive:
                    // whichever runs first on the main thread sets it, and the other then sees it
                    // set and does nothing.
                    if(callback!=null&&!callback.isAlreadyBack()) {
                        callback.setAlreadyBack(true);
                        callback.onSuccess();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {

            }

        });
        // Timeout timer: values 1, 2 and 3 are emitted one second apart starting immediately, so 3
        // arrives about 2 seconds after the call. At that point failure is reported unless success
        // came first.
        Observable.intervalRange(1,3,0,1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Long value) {
                        if(value==3){
                            if(!callback.isAlreadyBack()) {
                                callback.setAlreadyBack(true);
                                Ea2pLogUtils.e( value+"秒回调失败");
                                callback.onFailure();
                            }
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
     * Result record used by loopBT. It is cleared at position 0 and read after the last entity,
     * and it belongs to the SDK instance rather than to a single call.
     */
    private List<Boolean> ctlResultList = new ArrayList<>();
    /**
     * 遍历entity列表发送 指令
     *
     * @param entityList 控制实体列表
     * @param gwQrcodeList 网关qrcode列表
     * @param callback
     *            返回参数
     */
    public void sendCtlCommandT(final List<Ea2pControlEntity> entityList, final List<String> gwQrcodeList, final Ea2pSdkCallback callback) {
        // Resets the flag so a callback object can be reused across calls. The success path and
        // the timer below each set it back to true when they report.
        callback.setAlreadyBack(false);
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> e) throws Exception {
                Ea2pLogUtils.e("subscribesubscribesubscribesubscribesubscribe");
                //1蓝牙
                if (entityList != null && entityList.size() > 0) {
                    // Bluetooth path. With Bluetooth off, a single false is emitted, which the
                    // observer ignores, so the timer decides the outcome.
                    if (CmdUtil.judgeBlue()) {
                        loopBT(entityList, 0,e);
                    } else {//蓝牙未打开
                        e.onNext(false);
                    }
                }


                //2 网关
                if (entityList != null && entityList.size() > 0) {
                    // The gateway results go to loopGW's own observer, not to this emitter. Only
                    // the Bluetooth outcome or the timeout reaches callback through this method,
                    // and loopGW's return value is not used.
                    loopGW(entityList, gwQrcodeList);
                }

            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean value) {
                        Ea2pLogUtils.e( "sendCtlCommandT onNext "+value);
                        // Only a true value acts; a false from the Bluetooth path leaves the
                        // decision to the timer.
                        if(value){
                            isSuccess = true;
                            onComplete();
                        }
                    }

                    @Override
                    public void onComplete() {
                        Ea2pLogUtils.e( "sendCtlCommandT onComplete");
                        if(isSuccess) {
                            Ea2pLogUtils.e("sendCtlCommandT isSuccess");
                            if(callback!=null&&!callback.isAlreadyBack()) {
                                callback.setAlreadyBack(true);
                                callback.onSuccess();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                });
        // Values 1 to 5 arrive one second apart starting at once, so 5 comes about 4 seconds after
        // the call. Failure is then reported if nothing succeeded.
        Observable.intervalRange(1,5,0,1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Long value) {
                        if (value == 5 && !callback.isAlreadyBack()) {
                            callback.setAlreadyBack(true);
                            Ea2pLogUtils.e(value + "秒回调失败");
                            callback.onFailure();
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
     * 遍历entity列表发送 指令
     *
     * @param entity 控制实体
     * @param gwQrcodeList 网关qrcode列表
     * @param callback
     *            返回参数
     */
    public void sendCtlCommandT(final Ea2pControlEntity entity, final List<String> gwQrcodeList, final Ea2pSdkCallback callback) {
        // Sends one entity over Bluetooth and to each listed gateway at the same time. The first
        // true result reports success. Otherwise the timer reports failure about 2 seconds in,
        // because values 1, 2 and 3 arrive at 0, 1 and 2 seconds.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> e) throws Exception {
                //1蓝牙
                sendCtlCommand(entity.getQrcode(), entity.getChannel(), entity.getValue(), new Ea2pSdkCtlCallback() {
                    @Override
                    public void onSendCtlSuccess(Ea2pSdkCtlResult ctlResult) {
                        Ea2pLogUtils.e( "sendCtlCommand onSendCtlSuccess");
                        e.onNext(true);
                    }
                    @Override
                    public void onSendCtlFailure(Ea2pSdkCtlResult ctlResult) {
                        Ea2pLogUtils.e( "sendCtlCommand onSendCtlFailure");
                        e.onNext(false);
                    }
                });
                //2网关
                if (gwQrcodeList != null && gwQrcodeList.size() > 0) {
                    for (String gwQrcode :gwQrcodeList) {
                        sendCtlCommand2Gw(gwQrcode,entity.getQrcode(), entity.getChannel(), entity.getValue(), new Ea2pSdkGwSenderCallback() {
                            @Override
                            public void onSendCtlSuccess(Ea2pSdkCtlResult ctlResult) {
                                e.onNext(true);
                            }
                            @Override
                            public void onSendCtlFailure(Ea2pSdkCtlResult ctlResult) {
                                e.onNext(false);
                            }
                        });
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Keeps this subscription's handle so that onComplete can dispose it after
                        // the first success, which drops any later results.
                        mDisposable = d;
                    }
                    @Override
                    public void onNext(Boolean value) {
                        if(value) {
                            isSuccess = value;
                            onComplete();
                        }
                    }

                    @Override
                    public void onComplete() {
                        Ea2pLogUtils.e("onComplete");
                        if(isSuccess) {
                            Ea2pLogUtils.e("isSuccess");
                            if(callback!=null&&!callback.isAlreadyBack()) {
                                callback.setAlreadyBack(true);
                                callback.onSuccess();
                            }
                        }
                        // Disposing here stops the other paths' results from reaching this
                        // observer once the outcome has been reported.
                        if(mDisposable!=null) {
                            Ea2pLogUtils.e( "取消");
                            mDisposable.dispose();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                });
        Observable.intervalRange(1, 3, 0, 1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The timer observer keeps its own handle; onComplete disposes it after
                        // value 3, ending the timer.
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(Long value) {
                        if (value == 3) {
                            if (!callback.isAlreadyBack()) {
                                callback.setAlreadyBack(true);
                                Ea2pLogUtils.e(value + "秒回调失败");
                                callback.onFailure();
                            }
                            onComplete();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        if(mDisposable!=null) {
                            Ea2pLogUtils.e("取消");
                            mDisposable.dispose();
                        }
                    }
                });
    }

    /**
     * 同时通过蓝牙和指定网关发送指令
     *
     * @param entity 控制实体
     * @param gwQrcode 网关qrcode
     * @param callback
     *            返回参数
     */
    public void sendCtlCommandT(final Ea2pControlEntity entity, final String gwQrcode, final Ea2pSdkCallback callback) {
        // Counts failures from the two paths. The stream completes on the first success or once
        // both paths have failed, so any success reports onSuccess and two failures report
        // onFailure. There is no timer here, so callback is called only once both paths have
        // answered or one has succeeded.
        final AtomicInteger failures = new AtomicInteger();
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> e) throws Exception {
                //1蓝牙
                sendCtlCommand(entity.getQrcode(), entity.getChannel(), entity.getValue(), new Ea2pSdkCtlCallback() {
                    @Override
                    public void onSendCtlSuccess(Ea2pSdkCtlResult ctlResult) {
                        e.onNext(true);
                        e.onComplete();
                    }
                    @Override
                    public void onSendCtlFailure(Ea2pSdkCtlResult ctlResult) {
                        e.onNext(false);
                        // Example: Bluetooth fails (count 1), then the gateway fails (count 2), so
                        // the stream completes with isSuccess false and onFailure runs.
                        if (failures.incrementAndGet() == 2) e.onComplete();
                    }
                });
                //2网关
                sendCtlCommand2Gw(gwQrcode,entity.getQrcode(), entity.getChannel(), entity.getValue(), new Ea2pSdkGwSenderCallback() {
                    @Override
                    public void onSendCtlSuccess(Ea2pSdkCtlResult ctlResult) {
                        e.onNext(true);
                        e.onComplete();
                    }
                    @Override
                    public void onSendCtlFailure(Ea2pSdkCtlResult ctlResult) {
                        e.onNext(false);
                        if (failures.incrementAndGet() == 2) e.onComplete();
                    }
                });
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean value) {
                        // Keeps the latest value. Completion follows right after a true or after
                        // the second false, and the emitter drops anything sent after completion,
                        // so the last value seen decides the result.
                        isSuccess = value;
                    }

                    @Override
                    public void onComplete() {
                        Ea2pLogUtils.e("onComplete");
                        if(isSuccess) {
                            Ea2pLogUtils.e("isSuccess");
                            if(callback!=null&&!callback.isAlreadyBack()) {
                                callback.setAlreadyBack(true);
                                callback.onSuccess();
                            }
                        } else if(callback!=null&&!callback.isAlreadyBack()) {
                            callback.setAlreadyBack(true);
                            callback.onFailure();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                });
    }


    /**
     * 通过mac qrcode 发送控制指令给网关
     * @param device    网关设备
     * @param targetQrcode    指定设备qrcode
     * @param channel   指定设备channel
     * @param value   指定设备值
     * @param callback 返回
     */
    public void sendCtlCommand2Gw(Ea2pDevice device,final String targetQrcode, final int channel, final int value, final Ea2pSdkGwSenderCallback callback) {
        // Picks the transport from the protocol regGateWay recorded. Protocol 2 with a bound
        // SocketService sends JSON through that service to the gateway id after the last slash of
        // the gateway qrcode. Any other case sends protocol-1 JSON over a new TCP socket to the
        // cached v1 address.
        Integer protocol = protocolMap.get(device.qrcode);
        if (protocol!=null&&protocol==2&&isSocketBind&&socketService!=null) {
            String[] split = device.qrcode.split("/");
            if(split==null){
                return;
            }
            final String targetUUID;
            targetUUID = split[split.length-1];
            //组包
            Ea2pObject newdeviceObject = MacUtil.parserQrcode(targetQrcode);
            long rcode = getRcode();
            // Builds the device command with the next sequence number, the target device's parsed
            // fields and the "02" argument, then hex-encodes it for the JSON body.
            String newcmd = AESUtil.byteToHex(new Ea2pControlData(newdeviceObject, rcode).getGwsCtlCmd(newdeviceObject, channel, value, "02"));
            NewGwCmdBean gwCmdBean = new NewGwCmdBean();
            gwCmdBean.setAppID(ea2pSdkRandomId);
            gwCmdBean.setGateway(targetUUID);
            // A random number from 0 to 98 is used as both requestID and target of the single
            // message.
            int nextInt = new Random().nextInt(99);
            List<NewGwCmdBean.JsonsBean> list = new ArrayList<>();
            NewGwCmdBean.JsonsBean msg = new NewGwCmdBean.JsonsBean();
            msg.setCmd(newcmd);
            msg.setP("8");
            msg.setRequestID(String.valueOf(nextInt));
            msg.setTarget(String.valueOf(nextInt));
            list.add(msg);
            gwCmdBean.setJsons(list);
            String cmdHex = new Gson().toJson(gwCmdBean);
            GateWayConfig gateWayConfig = gateWayConfigCacheV2.get(device.qrcode);
            // Without a cached v2 address, the method returns without calling callback.
            if(gateWayConfig==null){
                return;
            }
            socketService.sendV2(targetUUID,gateWayConfig,cmdHex,1,callback);
        } else {
            Ea2pObject newdeviceObject = MacUtil.parserQrcode(device.qrcode);
            // The gateway's mac is lowercased and prefixed with "0"; for example, "A1B2" would
            // become "0a1b2".
            String targetMac = "0"+newdeviceObject.mac.toLowerCase();

            //组包
            Ea2pObject deviceObject = MacUtil.parserQrcode(targetQrcode);
            long rcode = getRcode();
            Ea2pLogUtils.e("rcode-->..." + rcode);
            String cmdHex = AESUtil.byteToHex(new Ea2pControlData(deviceObject, rcode).getGwsCtlCmd(deviceObject, channel, value, "02"));
            // Wraps the hex command, the numeric type 8 and the gateway mac into the JSON object
            // that is sent.
            NetworkCtlObject sendCmdJsonBean = new NetworkCtlObject(8,targetMac, cmdHex);
            GateWayConfig gateWayConfig = gateWayConfigCache.get(newdeviceObject.qrcode);
            // A gateway that is not in the v1 cache fails at once with an error JSON telling the
            // caller to run regGateWay first.
            if(gateWayConfig==null){
                NetworkCtlObject object = new NetworkCtlObject(-1, "");
                object.errmsg = "网关没有初始化，调用regGateWay初始化网关";
                callback.onSendCtlFailure(new Ea2pSdkCtlResult(new Gson().toJson(object)));
                return;
            }
            sendGwV1(gateWayConfig, new Gson().toJson(sendCmdJsonBean), callback);
        }

    }

    /**
     * Opens a new TCP connection per message on an io thread (3-second connect timeout), writes
     * the message plus a newline, reads one reply and emits it. A separate timer reports a timeout
     * about 2 seconds after the call. The callback's already flag lets only the first of the two
     * through on the main thread.
     */
    private void sendGwV1(final GateWayConfig config,final String msg, final Ea2pSdkGwSenderCallback callback) {
        if(config==null)
            return;
        final Socket socket = new Socket();
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> e) throws Exception {
                socket.connect(new InetSocketAddress(InetAddress.getByName(config.ip_addr), config.ip_port),3000);
                // Sends one urgent byte 0xFF before the message. This and connect sit outside the
                // try, so their exceptions reach onError, which closes the socket through
                // onComplete.
                socket.sendUrgentData(0xFF);
                try {
                    OutputStream out = socket.getOutputStream();
                    if (out == null) {
                        Ea2pLogUtils.e("OutputStream null");
                        return;
                    }
                    out.write((msg + "\n").getBytes());
                    out.flush();
                    Ea2pLogUtils.e("send"+msg);
                    boolean flag = false;
                    while (!flag) {
                        // 以下循环接收数据
                        BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();


                        byte[] temp = new byte[1024]; // 用于缓存每次读取的字符
                        int size = 0; // 每次读取的长度
                        // Blocks for the first chunk, then keeps reading only while available()
                        // reports buffered bytes. The reply is taken as complete once nothing more
                        // is immediately available, and the inner loop ends the outer one after a
                        // single pass.
                        size = in.read(temp, 0, temp.length);
                        // 直到读取不需字符
                        while (size != -1) {
                            baos.write(temp, 0, size); // 将每次读的结果都放入内存里
                            if (in.available() <= 0) { // 不能再读取了, 则表示数据已经读取完毕
                                break;
                            }
                            size = in.read(temp, 0, temp.length);
                        }
                        // Decoded with the platform default charset.
                        String result = new String(baos.toByteArray());
                        e.onNext(result);
                        e.onComplete();
                        Ea2pLogUtils.e("result:"+result);
                        flag = true;
                    }

                } catch (Exception ex) {
                    Ea2pLogUtils.e("exception:"+ex.getMessage());
                    socket.close();
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String value) {
                        if (!callback.isAlready()) {
                            callback.setAlready(true);
                            callback.onSendCtlSuccess(new Ea2pSdkCtlResult(value));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        onComplete();
                    }

                    @Override
                    public void onComplete() {
                        // Shared by the success and error paths, so the socket is closed whichever
                        // way the stream ends, unless it is already closed.
                        if (socket != null && !socket.isClosed()) {
                            try {
                                socket.close();
                                Ea2pLogUtils.e("socket关闭");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        Observable.intervalRange(1,3,0,1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Long value) {
                        // Value 3 arrives about 2 seconds in. Failure is reported only if no reply
                        // has set the already flag.
                        if(value==3&&callback!=null&&!callback.isAlready()) {
                            callback.setAlready(true);
                            NetworkCtlObject object = new NetworkCtlObject(-1, "");
                            object.errmsg = "超时，请重试";
                            callback.onSendCtlFailure(new Ea2pSdkCtlResult(new Gson().toJson(object)));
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
     * 通过mac qrcode 发送控制指令给网关
     * @param qrcode    网关Macqrcode
     * @param targetQrcode    指定设备qrcode
     * @param channel   指定设备channel
     * @param value   指定设备值
     * @param callback 返回
     */
    public void sendCtlCommand2Gw(String qrcode,final String targetQrcode, final int channel, final int value, final Ea2pSdkGwSenderCallback callback) {
        // Same flow as the Ea2pDevice overload, but takes the gateway qrcode string directly.
        // protocolMap and the v2 cache are keyed by this string, while the v1 cache is keyed by
        // the parsed object's qrcode.
        Integer protocol = protocolMap.get(qrcode);
        if (protocol!=null&&protocol==2&&isSocketBind&&socketService!=null) {
            String[] split = qrcode.split("/");
            if(split==null){
                return;
            }
            final String targetUUID;
            targetUUID = split[split.length-1];
            //组包
            Ea2pObject newdeviceObject = MacUtil.parserQrcode(targetQrcode);
            long rcode = getRcode();
            Log.e("Ctl", "rcode-->..." + rcode);
            // Encrypts the command for the target device with the next sequence number, so every
            // gateway send advances the persisted counter.
            String cmdHex = AESUtil.byteToHex(new Ea2pControlData(newdeviceObject, rcode).getGwsCtlCmd(newdeviceObject, channel, value, "02"));
            NewGwCmdBean gwCmdBean = new NewGwCmdBean();
            gwCmdBean.setAppID(ea2pSdkRandomId);
            gwCmdBean.setGateway(targetUUID);
            int nextInt = new Random().nextInt(99);
            List<NewGwCmdBean.JsonsBean> list = new ArrayList<>();
            NewGwCmdBean.JsonsBean msg = new NewGwCmdBean.JsonsBean();
            msg.setCmd(cmdHex);
            msg.setP("8");
            msg.setRequestID(String.valueOf(nextInt));
            msg.setTarget(String.valueOf(nextInt));
            list.add(msg);
            gwCmdBean.setJsons(list);
            String cmdHex2 = new Gson().toJson(gwCmdBean);
            GateWayConfig gateWayConfig = gateWayConfigCacheV2.get(qrcode);
            if(gateWayConfig==null){
                return;
            }
            socketService.sendV2(targetUUID,gateWayConfig,cmdHex2,1,callback);
        } else {
            Ea2pObject deviceObject = MacUtil.parserQrcode(qrcode);
            // Lowercased gateway mac with a "0" prefix, in the same form as the other overload.
            final String targetMac = "0"+deviceObject.mac.toLowerCase();

            //组包
            Ea2pObject newdeviceObject = MacUtil.parserQrcode(targetQrcode);
            long rcode = getRcode();
            Ea2pLogUtils.e("rcode-->..." + rcode);
            String cmdHex = AESUtil.byteToHex(new Ea2pControlData(newdeviceObject, rcode).getGwsCtlCmd(newdeviceObject, channel, value, "02"));
            NetworkCtlObject sendCmdJsonBean = new NetworkCtlObject(8,targetMac, cmdHex);
            GateWayConfig gateWayConfig = gateWayConfigCache.get(deviceObject.qrcode);
            if(gateWayConfig==null){
                NetworkCtlObject object = new NetworkCtlObject(-1, "");
                object.errmsg = "网关没有初始化，调用regGateWay初始化网关";
                callback.onSendCtlFailure(new Ea2pSdkCtlResult(new Gson().toJson(object)));
                return;
            }
            sendGwV1(gateWayConfig, new Gson().toJson(sendCmdJsonBean), callback);
        }
    }

    private SocketService socketService;
    /**
     * Tracks the SocketService binding made by bind. isSocketBind and socketService are set
     * together on connect and cleared together on disconnect.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            isSocketBind = true;
            socketService = ((SocketService.LocalBinder)binder).getService();
            Ea2pLogUtils.e("Socket onServiceConnected");

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            isSocketBind = false;
            socketService = null;
            Ea2pLogUtils.e("Socket onServiceDisconnected");
        }
    };

    /**
     * Connection used by init for the Bluetooth service. The service reference is kept even when
     * initialize() returns false, so later calls still reach that service.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ea2pSdkService = ((Ea2pSdkService.LocalBinder)binder).getService();
            if (!ea2pSdkService.initialize()) {
                Ea2pLogUtils.e("Unable to initialize Bluetooth service");
                Ea2pLogUtils.e("蓝牙服务器初始化失败，蓝牙控制不可用");
                return;
            }
            Ea2pLogUtils.e("onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            ea2pSdkService = null;
            Ea2pLogUtils.e("onServiceDisconnected");
        }
    };
    /**
     * 绑定socket service
     *      需要发送 云端指令时 可以绑定service 服务
     *      使用完需要接触绑定
     */
    public void bind(Context context) {
        // Binds only when not already bound. isSocketBind turns true in
        // mConnection.onServiceConnected, not here.
        Ea2pLogUtils.e("绑定socket服务");
        if(isSocketBind){
            Ea2pLogUtils.e("已经绑定过服务 请取消解绑再进行操作");
        }else{
            context.bindService(new Intent(context,
                    SocketService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * 解除绑定free socket service
     *      需要发送 云端指令时 可以绑定service 服务
     *      使用完需要接触绑定
     */
    private void unSocketbind(Context context){
        // Clears the flag before unbinding. onServiceDisconnected does not run for a normal
        // unbind, so socketService keeps its value, but the false flag keeps sends off the
        // protocol-2 path.
        if(isSocketBind){
            Ea2pLogUtils.e("解绑socket服务");
            isSocketBind = false;
            context.unbindService(mConnection);
        }
    }


    /**
     * 获取设备UTC时间
     * @param qrcode
     */
    public void getDeviceUtcTime(String qrcode,final Ea2pSdkCtlCallback callback) {
        // sendCtlCommand accepts any non-null reply for this channel/value pair as success.
        sendCtlCommand(qrcode,ChanelConfig.EA2P_COMM_CHANEL,ChanelConfig.EA2P_COMM_CHANEL_VALUE_GET_UTC,callback);
    }
    /**
     * 通过网关获取设备UTC时间
     * @param gwQrcode
     * @param qrcode
     */
    public void getDeviceUtcTimeGw(String gwQrcode,String qrcode,final Ea2pSdkGwSenderCallback callback) {
        // Wraps the gateway qrcode in an Ea2pDevice to reach the device overload, which reads the
        // v1 cache by the parsed qrcode.
        Ea2pDevice device = new Ea2pDevice(gwQrcode);
        sendCtlCommand2Gw(device,qrcode,ChanelConfig.EA2P_COMM_CHANEL,ChanelConfig.EA2P_COMM_CHANEL_VALUE_GET_UTC,callback);
    }
    /**
     * 设备扫网络
     * @param device
     */
    public void startDeviceMatch(Ea2pDevice device,List<Ea2pDevice> devices,final Ea2pSdkMatchCallback callback) {
        // Builds two semicolon-terminated lists from devices: each VDUPCNS, and each preset0
        // followed by preset1. For example, two devices give "a;b;" and "p0p1;q0q1;". An empty
        // list gives two empty strings.
        String qrcode = "";
        String preset = "";
        for (Ea2pDevice d:devices) {
             qrcode += d.VDUPCNS+";";
             preset += d.preset0+d.preset1+";";
        }
        Ea2pObject object = MacUtil.parserQrcode(device.qrcode);
        final Ea2pControlData ecd = new Ea2pControlData(object, getRcode());
        ecd.ecl = new Ea2pControlData.Ea2pCtlListener() {
            @Override
            public void ctlSuccess(byte[] response) {
                Ea2pLogUtils.e("startDeviceMatch" + "-------------->");
                for (int i = 0; i < response.length; i++) {
                    Ea2pLogUtils.e("成功..." + "---------------->" + response[i]);
                }
                callback.onSendCtlSuccess(new Ea2pSdkCtlResult(response));
                // Unlike sendCtlCommand, there is no isDone check, and the callback runs before
                // done().
                ecd.done();
            }

            @Override
            public void ctlFailed(Ea2pControlData ecd) {
                Ea2pLogUtils.e("startDeviceMatch" + "----fail....---------->" );
                callback.onSendCtlFailure(new Ea2pSdkCtlResult("{\"p\":\"-1\"}"));
            }
        };
        System.out.println("qrcode="+qrcode);
        System.out.println("preset="+preset);
        // ecd never gets initCtlCmd here; the two lists travel as separate arguments to
        // openMatchConnetion.
        ea2pSdkService.openMatchConnetion(ecd,qrcode,preset);
    }

    /**
     * 设备扫网络
     * @param device
     * @param ssid
     * @param password
     */
    public void startGateWayWifiOption(Ea2pDevice device, String ssid, String password, final Ea2pSdkMatchCallback callback) {
        // Sends ssid and password joined by ";". The preset carries each length as two hex digits
        // whose ASCII bytes are hex-encoded again. Example: ssid "home" has length 4, which
        // becomes "04", whose bytes 0x30 0x34 give "3034".
        Ea2pObject object = MacUtil.parserQrcode(device.qrcode);
        String qrcode = ssid+";"+password;
        String ssidLengthHex = Integer.toHexString(ssid.length());
        String pwdLengthHex = Integer.toHexString(password.length());
        // Left-pads to two digits: "00".substring(1, 2) adds one "0" to "4". A length of 256 or
        // more gives three digits, and substring(3, 2) then throws
        // StringIndexOutOfBoundsException.
        ssidLengthHex = "00".substring(ssidLengthHex.length(),2)+ssidLengthHex;
        pwdLengthHex = "00".substring(pwdLengthHex.length(),2)+pwdLengthHex;
        System.out.println(ssidLengthHex+"-->"+pwdLengthHex);
        String preset = AESUtil.byteToHex(ssidLengthHex.getBytes())+";"+AESUtil.byteToHex(pwdLengthHex.getBytes());
        System.out.println(preset);
        final Ea2pControlData ecd = new Ea2pControlData(object, getRcode());
        ecd.ecl = new Ea2pControlData.Ea2pCtlListener() {
            @Override
            public void ctlSuccess(byte[] response) {
                Ea2pLogUtils.e("advSuccess");
                callback.onSendCtlSuccess(new Ea2pSdkCtlResult(response));
                ecd.done();
            }

            @Override
            public void ctlFailed(Ea2pControlData ecd) {
                Ea2pLogUtils.e("advFailed");
                callback.onSendCtlFailure(new Ea2pSdkCtlResult("{\"p\":\"-1\"}"));
            }
        };
        ea2pSdkService.openMatchConnetion(ecd,qrcode,preset);
    }

    /**
     * Sends the table produced by timeing.outLetTimes2HexString on the timing channel, with chanel
     * as the value. Success is reported once, guarded by isDone as in sendCtlCommand.
     */
    public void pushTimeing2Device(Ea2pDevice device,int chanel,Ea2pTimeing timeing,final Ea2pSdkCtlCallback callback) {
        Ea2pObject object = MacUtil.parserQrcode(device.qrcode);
        final Ea2pControlData ecd = new Ea2pControlData(object, getRcode());
        ecd.initCtlCmd(object, ChanelConfig.EA2P_TIMING_CHANEL,chanel,timeing.outLetTimes2HexString());
        ecd.ecl = new Ea2pControlData.Ea2pCtlListener() {

            @Override
            public void ctlSuccess(byte[] response) {
                if(ecd.isDone)
                    return;
                Ea2pLogUtils.e("成功..." + "---------------->" + ecd.eaapObject.name);
                ecd.done();
                callback.onSendCtlSuccess(new Ea2pSdkCtlResult(response));
            }

            @Override
            public void ctlFailed(Ea2pControlData ecd) {
                if(ecd!=null){
                    Ea2pLogUtils.e("失败..." + "22" + ecd.eaapObject.name);
                    callback.onSendCtlFailure(new Ea2pSdkCtlResult("{\"p\":\"-1\"}"));
                }
            }
        };
        ea2pSdkService.startCtlCmd(ecd);
    }

    /**
     * Reads timing slot index, sent as a one-byte argument. A reply that fails
     * MacUtil.verifyTimeing yields an Ea2pTimeing carrying only the device qrcode, with valid
     * false. A valid reply is replaced by the parsed object, so the qrcode set above is not
     * carried over to it.
     */
    public void readTimeing4Device(final Ea2pDevice device,int index,final Ea2pSdkReadTimeingCallback callback) {
        Ea2pObject object = MacUtil.parserQrcode(device.qrcode);
        final Ea2pControlData ecd = new Ea2pControlData(object, getRcode());
        ecd.initCtlCmd(object, ChanelConfig.EA2P_COMM_CHANEL,ChanelConfig.EA2P_COMM_CHANEL_VALUE_GET_TIMING,AESUtil.hexToByte(index,1));
        ecd.ecl = new Ea2pControlData.Ea2pCtlListener() {

            @Override
            public void ctlSuccess(byte[] response) {
                if(ecd.isDone)
                    return;
                Ea2pLogUtils.e("成功..." + "----readTimeing4Device------------>" + ecd.eaapObject.name);
                ecd.done();
                boolean valid = MacUtil.verifyTimeing(response);
                Ea2pTimeing ret = new Ea2pTimeing();
                ret.qrcode = device.qrcode;
                if(valid){
                    ret = MacUtil.parseOutLetTime(response);
                }
                Ea2pLogUtils.e("start onSendCtlSuccess" + "------------>" + ecd.eaapObject.name);
                callback.onSendCtlSuccess(ret,valid);
            }

            @Override
            public void ctlFailed(Ea2pControlData ecd) {
                if(ecd!=null){
                    Ea2pLogUtils.e("失败..." + "22" + ecd.eaapObject.name);
                    callback.onSendCtlFailure(new Ea2pSdkCtlResult("{\"p\":\"-1\"}"));
                }
            }
        };
        ea2pSdkService.startCtlCmd(ecd);
    }

    /**
     * chanel is sent as the one-byte argument of the remove-timing command on the common channel.
     */
    public void removeTimeing4Device(Ea2pDevice device,final int chanel, final Ea2pSdkCtlCallback callback) {
        Ea2pObject object = MacUtil.parserQrcode(device.qrcode);
        final Ea2pControlData ecd = new Ea2pControlData(object, getRcode());
        ecd.initCtlCmd(object, ChanelConfig.EA2P_COMM_CHANEL,ChanelConfig.EA2P_COMM_CHANEL_VALUE_REMOVE_TIMING,AESUtil.hexToByte(chanel,1));
        ecd.ecl = new Ea2pControlData.Ea2pCtlListener() {

            @Override
            public void ctlSuccess(byte[] response) {
                if(ecd.isDone)
                    return;
                Ea2pLogUtils.e("成功..." + "---------------->" + ecd.eaapObject.name);
                ecd.done();
                callback.onSendCtlSuccess(new Ea2pSdkCtlResult(response));
            }

            @Override
            public void ctlFailed(Ea2pControlData ecd) {
                if(ecd!=null){
                    Ea2pLogUtils.e("失败..." + "22" + ecd.eaapObject.name);
                    callback.onSendCtlFailure(new Ea2pSdkCtlResult("{\"p\":\"-1\"}"));
                }
            }
        };
        ea2pSdkService.startCtlCmd(ecd);
    }

    /**
     * 开始发现需要DFU设备
     * @param leScanCallback
     */
    public void startScanDfuDevice(android.bluetooth.BluetoothAdapter.LeScanCallback leScanCallback) {
        // Passes the LE scan callback straight to the service; the service connection must already
        // have arrived.
        ea2pSdkService.scanUseLeAdapter(leScanCallback);
    }

    /**
     * 停止发现需要DFU设备
     * @param leScanCallback
     */
    public void stopScanDfuDevice(android.bluetooth.BluetoothAdapter.LeScanCallback leScanCallback) {
        ea2pSdkService.stopLeScanAdapter(leScanCallback);
    }
    /**
     * check扫描到Qrcode需要更新
     * @param device
     * @param callback
     */
    public void checkDeviceFlashVersion(Ea2pDevice device, final Ea2pSdkCtlCallback callback) {
        // Runs ReqDfuVersion on a new plain thread with the qrcode's parsed V, D and qrcode values
        // and the caller's callback.
        Ea2pObject object = MacUtil.parserQrcode(device.qrcode);
        ReqDfuVersion reqDfuVersion = new ReqDfuVersion(object.V,object.D,object.qrcode,callback);
        new Thread(reqDfuVersion).start();
    }


    /**
     * 获取设备版本
     * @param device
     * @param callback
     */
    public void getDeviceVersion(Ea2pDevice device, final Ea2pSdkCtlCallback callback) {
        // Asks the device over Bluetooth through the common channel. The reply bytes are passed to
        // the caller unchanged.
        Ea2pObject object = MacUtil.parserQrcode(device.qrcode);
        final Ea2pControlData ecd = new Ea2pControlData(object, getRcode());
        ecd.initCtlCmd(object, ChanelConfig.EA2P_COMM_CHANEL,ChanelConfig.EA2P_COMM_CHANEL_VALUE_GET_SSI);
        ecd.ecl = new Ea2pControlData.Ea2pCtlListener() {

            @Override
            public void ctlSuccess(byte[] response) {
                if(ecd.isDone)
                    return;
                Ea2pLogUtils.e("成功..." + "---------------->" + ecd.eaapObject.name);
                ecd.done();
                callback.onSendCtlSuccess(new Ea2pSdkCtlResult(response));
            }

            @Override
            public void ctlFailed(Ea2pControlData ecd) {
                if(ecd!=null){
                    Ea2pLogUtils.e("失败..." + "22" + ecd.eaapObject.name);
                    callback.onSendCtlFailure(new Ea2pSdkCtlResult("{\"p\":\"-1\"}"));
                }
            }
        };
        ea2pSdkService.startCtlCmd(ecd);
    }

    /**
     * 通过网关获取设备版本
     * @param gwQrcode
     * @param callback
     */
    public void getDeviceVersionGw(String gwQrcode, Ea2pDevice device, final Ea2pSdkGwSenderCallback callback) {
        // Same request routed through a gateway. It goes through the Ea2pDevice overload of
        // sendCtlCommand2Gw and so follows its protocol choice.
        Ea2pDevice gwDevice = new Ea2pDevice(gwQrcode);
        sendCtlCommand2Gw(gwDevice,device.qrcode,ChanelConfig.EA2P_COMM_CHANEL,ChanelConfig.EA2P_COMM_CHANEL_VALUE_GET_SSI,callback);
    }

    /**
     * 进入蓝牙下载模式
     * @param device
     * @param callback
     */
    public void enterBleDfu(Ea2pDevice device, final Ea2pSdkCtlCallback callback) {
        // Sends the GO_DFU value on the common channel. Success is reported once, guarded by
        // isDone.
        Ea2pObject object = MacUtil.parserQrcode(device.qrcode);
        final Ea2pControlData ecd = new Ea2pControlData(object, getRcode());
        ecd.initCtlCmd(object, ChanelConfig.EA2P_COMM_CHANEL,ChanelConfig.EA2P_COMM_CHANEL_VALUE_GO_DFU);
        ecd.ecl = new Ea2pControlData.Ea2pCtlListener() {
            @Override
            public void ctlSuccess(byte[] response) {
                if(ecd.isDone)
                    return;
                Ea2pLogUtils.e("成功..." + "---------------->" + ecd.eaapObject.name);
                ecd.done();
                callback.onSendCtlSuccess(new Ea2pSdkCtlResult(response));
            }

            @Override
            public void ctlFailed(Ea2pControlData ecd) {
                if(ecd!=null){
                    Ea2pLogUtils.e("失败..." + "22" + ecd.eaapObject.name);
                    callback.onSendCtlFailure(new Ea2pSdkCtlResult("{\"p\":\"-1\"}"));
                }
            }
        };
        ea2pSdkService.startCtlCmd(ecd);
    }


    /**
     * dfu 检查开始
     * @param device
     */
    public Ea2pDfuToken startDfuCheck(Ea2pDevice device,Ea2pSdkOtaCallback callback) {
        // Wraps a new EaapDfuUtil for the device in a token. startDfuOta needs that token later,
        // so the caller must keep it.
        EaapDfuUtil dfuUtil = new EaapDfuUtil(device,callback,context);
        return new Ea2pDfuToken(dfuUtil);
    }


    /**
     * dfu 升级开始
     * @param ea2pDfuToken
     */
    public void startDfuOta(Ea2pDfuToken ea2pDfuToken) {
        // Runs the update held by the token from startDfuCheck; a null token throws.
        ea2pDfuToken.getToken().startDfuOta();
    }

    /**
     * Copies the arrays back to back into a new array of lenth bytes. A shorter total leaves
     * trailing zeros; a longer one throws ArrayIndexOutOfBoundsException.
     */
    private static byte[] concatByteArray(int lenth,byte[]...bytes) {
        int pos = 0;
        byte[] bytes1 = new byte[lenth];
        for (byte[] bs : bytes) {
            for (int i = 0; i < bs.length; i++) {
                bytes1[pos] = bs[i];
                pos++;
            }
        }
        return bytes1;
    }

    /**
     * 解析广播加密数据
     * @param advData the bluetooth ble Data
     */
    public void parserEncryData(String localQrcode,byte[] advData,String deviceQrcode,Ea2pSdkFoundCallback callback) {
        // Works on the hex form of the advertisement, taking its first 31 bytes (62 hex
        // characters); shorter data throws from substring. Only frames starting with the fixed
        // 7-byte hex prefix are handled. A frame is accepted only if its counter is greater than
        // the one stored for localQrcode, so older or repeated frames are skipped.
        String borHexString = bytesToHex(advData);
        String base8Data = borHexString.substring(0, 62);
        if(base8Data.startsWith("1EFF0411071BC5")){
            // Hex characters 14 to 22 (4 bytes) are parsed as an int; for example, "0000002A"
            // gives 42. Values of 80000000 and above do not fit parseInt and throw
            // NumberFormatException.
            int rcode = Integer.parseInt(base8Data.substring(14, 22), 16);
            // The counter's hex form, without leading zeros, becomes the source of the 13-byte
            // nonce.
            String nonceStr = Long.toHexString(rcode);
            long frcode = getFoundRcode(localQrcode);

            if(rcode>frcode){//rcode 大于上次数据逻辑
                // The counter is saved before decryption or the mac check, so a frame that later
                // fails the check still raises the stored minimum.
                saveFoundRcode(localQrcode,rcode);
                // The remaining 20 bytes, hex characters 22 to 62, are the ciphertext.
                String base40Data = base8Data.substring(22, 62);
                String aes128Ccm = base40Data;
                byte[] aes128CcmBytes = AESUtil.hexToByteFixed(aes128Ccm,20);
                Ea2pObject parserQrcode = MacUtil.parserQrcode(deviceQrcode);
                byte[] realKey = AESUtil.hexToByte(parserQrcode.aeskey,16);
                byte[] nonce = AESUtil.hexToByte(nonceStr,13);
                byte[] decrypt = AesCCMUtil.decrypt(realKey, nonce, aes128CcmBytes);
                String desc = bytesToHex(decrypt);
                // Takes the characters at positions 18, 19 and 20 of the device mac, turns each
                // into its ASCII byte, and hex-encodes the 3 bytes. The result is compared with
                // hex characters 12 to 18 of the plaintext.
                byte[] concatByteArray = concatByteArray(3, parserQrcode.mac.substring(18, 19).getBytes(), parserQrcode.mac.substring(19, 20).getBytes(), parserQrcode.mac.substring(20, 21).getBytes());
                String macHexString = bytesToHex(concatByteArray);
                String subMacString = desc.substring(12, 18);
                // On a match, plaintext bytes 10 and 11 are reported as x and y; a mismatch calls
                // nothing.
                if(macHexString.equals(subMacString)){
                    int x = Integer.parseInt(desc.substring(20, 22), 16);
                    int y = Integer.parseInt(desc.substring(22, 24), 16);
                    Ea2pSdkFoundResult result = new Ea2pSdkFoundResult(deviceQrcode, rcode, x, y);
                    callback.onFoundSuccess(result);
                }
            }
        }
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Writes two uppercase hex digits per byte, high nibble first. Masking with 0xFF turns
     * negative bytes into 0 to 255, so -1 becomes "FF".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reads until the end of the stream into memory. The caller keeps ownership of inputStream and
     * closes it.
     */
    public static byte[] readInputStream(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while((len = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        bos.close();
        return bos.toByteArray();
    }


    //网关 v2 线上地址缓存
    private Map<String, GateWayConfig> gateWayConfigCacheV2 = new HashMap<>();
    //网关 v1 线上地址缓存
    private Map<String, GateWayConfig> gateWayConfigCache = new HashMap<>();
    /**
     * Keyed by qrcode and filled by pushDfuVersionCache.
     */
    private Map<String, DfuVersionConfig> dfuVersionCache = new HashMap<>();

    /**
     * Maps a gateway qrcode to its protocol number, written by regGateWay (1 or 2) or by
     * pushProtocolValue. sendCtlCommand2Gw takes the v2 path only for 2.
     */
    private Map<String,Integer> protocolMap = new HashMap<>();


    public void pushProtocolValue(String qrcode, int v) {
        if(protocolMap!=null)
            protocolMap.put(qrcode,v);
    }

    /**
     * 保存socket网关连接配置
     * @param qrcode
     */
    public void pushGateWayConfigCacheV2(String qrcode,String ip,int port) {
        // A later put replaces the entry for the same qrcode.
        gateWayConfigCacheV2.put(qrcode,new GateWayConfig(ip,port));
    }

    /**
     * 保存socket网关连接配置
     * @param qrcode
     */
    public void pushGateWayConfigCache(String qrcode,String ip,int port) {
        gateWayConfigCache.put(qrcode,new GateWayConfig(ip,port));
    }

    public void pushDfuVersionCache(String qrcode,int flash_bv,int flash_mv,String  dfuurl) {
        dfuVersionCache.put(qrcode,new DfuVersionConfig(flash_bv,flash_mv,dfuurl));
    }

    /**
     * 注册网关
     * @param device 注册网关
     */
    public void regGateWay(Ea2pDevice device,final Ea2pSdkRegGwCallback callback) {
        // Returns without calling callback when the gateway is already cached under either
        // protocol, v2 being checked first.
        if(gateWayConfigCacheV2!=null&&gateWayConfigCacheV2.get(device.qrcode)!=null){
            Ea2pLogUtils.e("V2已经存在不需要注册");
            return;
        }
        if(gateWayConfigCache!=null&&gateWayConfigCache.get(device.qrcode)!=null){
            Ea2pLogUtils.e("V1已经存在不需要注册");
            return;
        }
        final Ea2pObject ea2pObject = MacUtil.parserQrcode(device.qrcode);
        String[] split = device.qrcode.split("/");
        // The gateway id is the text after the last slash of the qrcode; a qrcode without a slash
        // yields the whole string.
        final String uuid = split[split.length-1];
        // Posts the device's VDUPCNS to the gatewayServer endpoint. Any exception becomes an empty
        // string, so zip always gets a v1 value.
        Observable<String> v1 = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> e) throws Exception {
                    try {
                        JSONObject jsonObject = Ea2pConfig.getHttpReqBaseParas("gatewayServer");
                        jsonObject.put("id", ea2pObject.VDUPCNS);
                        String result = HttpUtils.submitPostData("app", jsonObject);
                        Ea2pLogUtils.e("请求结果v1：" + result);
                        e.onNext(result);
                    } catch (Exception ex) {
                        Ea2pLogUtils.e("exception：" + ex.getMessage());
                        e.onNext("");
                    }
                }
        });

        // GETs the find endpoint for uuid with a 10-second connect timeout. A non-200 status
        // yields an empty string, while an exception such as a network failure reaches onError
        // instead.
        Observable<String> v2 = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> e) throws Exception {
                URL url = new URL(Ea2pConfig.GATEWAY_ROOT + "find?" + "UUID=" + uuid+"&appKey=000000");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);
                int code = connection.getResponseCode();
                if (code == 200) {
                    String result = HttpUtils.dealResponseResult(connection.getInputStream()); //处理返回的响应结果
                    Ea2pLogUtils.e("请求结果v2：" + result);
                    e.onNext(result);
                }else{
                    Ea2pLogUtils.e("网络错误 code"+code);
                    e.onNext("");
                }
            }
        });

        // zip pairs the single value of each request. v2 wins when its reply has no error and
        // protocol 2; otherwise v1 is used when its protocol is "1". Each branch records the
        // protocol and address before returning.
        Observable.zip(v1, v2, new BiFunction<String, String, String>() {
            @Override
            public String apply(String result1, String result2) throws Exception {
                //协议判断
                if (!TextUtils.isEmpty(result2)) {
                    Ea2pRegisterV2Entity ea2pRegisterV2Entity = new Gson().fromJson(result2, Ea2pRegisterV2Entity.class);
                    if (ea2pRegisterV2Entity != null) {
                        int protocol = ea2pRegisterV2Entity.getProtocol();
                        if (TextUtils.isEmpty(ea2pRegisterV2Entity.getError()) && protocol == 2) {
                            Ea2pLogUtils.e("使用v2版本协议");
                            if (socketService != null) {
                                // The v2 socket is opened right away only if SocketService is
                                // already bound; the cache entry is written either way.
                                socketService.connectSocketV2(uuid, ea2pRegisterV2Entity.getServerIP(), ea2pRegisterV2Entity.getPort(),"");
                            }
                            pushProtocolValue(ea2pObject.qrcode,2);
                            pushGateWayConfigCacheV2(ea2pObject.qrcode,ea2pRegisterV2Entity.getServerIP(),ea2pRegisterV2Entity.getPort());
                            return result2;
                        }
                    }
                }
                if (!TextUtils.isEmpty(result1)) {
                    Ea2pRegisterV1Entity ea2pRegisterV1Entity = new Gson().fromJson(result1, Ea2pRegisterV1Entity.class);
                    if (ea2pRegisterV1Entity != null&&ea2pRegisterV1Entity.getProtocol().equals("1")) {
                        Ea2pLogUtils.e("使用v1版本协议");
                        pushProtocolValue(ea2pObject.qrcode,1);
                        pushGateWayConfigCache(ea2pObject.qrcode,ea2pRegisterV1Entity.getIp_addr(),ea2pRegisterV1Entity.getIp_port());
                        return result1;
                    }
                }
                // A null result from the zip function makes RxJava signal an error, so onError
                // reports registration failure.
                return null;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String value) {
                        // A non-empty value means one protocol was cached. The success JSON reuses
                        // the error-message field to carry the text.
                        if(!TextUtils.isEmpty(value)){
                            NetworkCtlObject object1 = new NetworkCtlObject(-1, "");
                            object1.errmsg = "注册成功";
                            callback.onSendCtlSuccess(new Ea2pSdkCtlResult(new Gson().toJson(object1)));
                        }else{
                            onError(new Exception("注册失败"));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        NetworkCtlObject object1 = new NetworkCtlObject(-1, "");
                        object1.errmsg = "注册失败";
                        callback.onSendCtlFailure(new Ea2pSdkCtlResult(new Gson().toJson(object1)));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    /**
     * 获取网关状态
     */
    public void getGateWayStatus(Ea2pDevice device,final Ea2pSdkGwSenderCallback callback) {
        // Checks only the v1 cache, so a gateway registered only under protocol 2 fails with the
        // register-first error.
        Ea2pObject newdeviceObject = MacUtil.parserQrcode(device.qrcode);
        String targetMac = "0"+newdeviceObject.mac.toLowerCase();
        //组包
        NetworkCtlObject sendCmdJsonBean = new NetworkCtlObject(7, targetMac, "");
        GateWayConfig gateWayConfig = gateWayConfigCache.get(newdeviceObject.qrcode);
        if(gateWayConfig==null){
            NetworkCtlObject object = new NetworkCtlObject(-1, "");
            object.errmsg = "请先注册！ ";
            callback.onSendCtlFailure(new Ea2pSdkCtlResult(new Gson().toJson(object)));
        }else {
            // GateWaySender sends the type-7 message with an empty payload on a new thread, so
            // callback runs off the main thread unless GateWaySender switches threads.
            Thread thread = new Thread(new GateWaySender(sendCmdJsonBean,gateWayConfig, callback));
            thread.start();
        }
    }

    /**
     * 获取电池电量
     */
    public void updateBattery(Ea2pDevice device,final Ea2pSdkCallback callback) {
        // Does its network and file work on a new thread, so the callback methods run off the main
        // thread.
        MyupdateBatteryRunnable myupdateBatteryRunnable = new MyupdateBatteryRunnable(device,callback);
        Thread updateBatteryThread = new Thread(myupdateBatteryRunnable);
        updateBatteryThread.start();
    }

    /**
     * Inner, non-static class, so it holds the SDK instance. run posts the device's V, D and
     * qrcode, downloads dfuurl from the reply into memory, writes it to dfu.zip under external
     * storage, and reports the file path and both flash numbers.
     */
    class MyupdateBatteryRunnable implements Runnable {

        private Ea2pDevice device;
        private Ea2pSdkCallback callback;
        public MyupdateBatteryRunnable(Ea2pDevice device, Ea2pSdkCallback callback) {
            this.device =device;
            this.callback = callback;
        }

        @Override
        public void run() {
            Ea2pObject ea2pObject = MacUtil.parserQrcode(device.qrcode);
            try {
                JSONObject jsonObject = Ea2pConfig.getHttpReqBaseParas("dfuversion");
                jsonObject.put("v", ea2pObject.V);
                jsonObject.put("d", ea2pObject.D);
                jsonObject.put("qrcode", ea2pObject.qrcode);
                Log.e("请求结果：","v  "+ea2pObject.V+" D  "+ea2pObject.D+"  qrcode "+ea2pObject.qrcode);
                String result = HttpUtils.submitPostData("app", jsonObject);
                // An empty reply reports failure and stops before any download.
                if(TextUtils.isEmpty(result)){
                    if (callback!= null) {
                        Ea2pLogUtils.e("callback 不为空 onFailure");
                        callback.onFailure("请求结果为空");
                    }
                    return;
                }
                Log.e("请求结果：",result);
                JSONObject object = new JSONObject(result);
                // A missing key throws JSONException, which the catch below reports through
                // onFailure.
                int flash_bv = object.getInt("flash_bv");
                int flash_mv = object.getInt("flash_mv");
                String dfuurl = object.getString("dfuurl");

                URL url = new URL(dfuurl);
                System.out.println("dfuurl:" + dfuurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                InputStream inputStream = conn.getInputStream();
                // The whole package is held in memory before it is written out.
                byte[] getData = readInputStream(inputStream);
                String dirPath = Environment.getExternalStorageDirectory().getPath() + "/ea2p_charger_upgrade";
                File sdcardFile = new File(dirPath);
                Ea2pLogUtils.e( "开始创建文件");
                if (!sdcardFile.exists()){
                    sdcardFile.mkdirs();
                }
                File sdcardNoteFile = new File(dirPath, "dfu.zip");
                if (!sdcardNoteFile.exists()) {
                    sdcardFile.createNewFile();
                }
                Ea2pLogUtils.e("创建文件成功" + sdcardNoteFile.getAbsolutePath()+" "+sdcardNoteFile.getName());
                // FileOutputStream creates dfu.zip or truncates an existing one.
                FileOutputStream fileOutputStream = new FileOutputStream(sdcardNoteFile);
                Ea2pLogUtils.e("获取输出流成功");
                Ea2pLogUtils.e("开始写入");
                fileOutputStream.write((getData));//文件写入
                Ea2pLogUtils.e("写入成功");
                if (callback != null) {
                    // Success is reported before the streams are closed. An exception thrown from
                    // the callback itself lands in the catch and also calls onFailure.
                    callback.onSuccess(sdcardNoteFile.getAbsolutePath(),flash_bv,flash_mv);
                }
                fileOutputStream.close();
                if (inputStream != null) {
                    inputStream.close();
                }
                Ea2pLogUtils.e("关闭流");
            } catch (Exception e) {//异常处理
                Ea2pLogUtils.e("Exception msg"+e.getMessage());
                if (callback != null) {
                    Ea2pLogUtils.e("callback 不为空 onFailure");
                    callback.onFailure(e.getMessage());
                }
                e.printStackTrace();
            }
        }
    }
}
