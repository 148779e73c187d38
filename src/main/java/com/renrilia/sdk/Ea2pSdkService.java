/*
 * Runs a bound Android service that sends control commands to nearby devices over Bluetooth LE in
 * two ways. In the advertising path, startCtlCmd stores an Ea2pControlData job and posts a
 * message. The handler then advertises the job's command bytes as service data, and a local GATT
 * server, opened by initialize, waits for the device to connect and either write a reply or
 * request paged data through notifications. In the pairing path, openMatchConnetion scans for a
 * record containing the job's address text, connects as a GATT client and writes a queue of
 * records one after another. Both paths share ctlBindData and report through its ecl listener,
 * while Ea2pHandler on the main looper serializes starts, timeouts and results. initialize must
 * succeed before either path, since the adapter, advertiser and server are set up there.
 */
package com.renrilia.sdk;

import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import com.renrilia.sdk.aes.AESUtil;
import com.renrilia.sdk.data.ChanelConfig;
import com.renrilia.sdk.data.Ea2pConfig;
import com.renrilia.sdk.data.Ea2pControlData;
import com.renrilia.sdk.data.Ea2pObject;
import com.renrilia.sdk.data.NetworkCtlObject;
import com.renrilia.sdk.util.Ea2pLogUtils;
import com.renrilia.sdk.util.MacUtil;
import com.renrilia.sdk.util.NetworkCtlUtil;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Ea2pSdkService extends Service {
    /**
     * 开启蓝牙控制广播
     */
    public static final int EAAP_BLE_CC_ADV_START=0x8001;
    /**
     * 返回
     */
    public static final int EAAP_BLE_CC_ADV_CTL_DONE=0x8004;
    /**
     * 蓝牙控制超时
     */
    public static final int EAAP_BLE_CC_ADV_CTL_TOUT=0x8005;
    public static final int EAAP_LOOP_STATUS_SUCCESS=0x7002;
    public static final int EAAP_LOOP_STATUS_TIMEOUT=0x7003;
    /**
     * 写数据超时
     */
    public static final int EAAP_OPTION_WRITE_TIMEOUT=0x3004;

    /**
     * Queued 30 seconds after each scan result so the scan started with leScanCallback gets
     * stopped.
     */
    public static final int STOP_SCAN=0x9001;
    private static final String TAG = Ea2pSdkService.class.getSimpleName();
    /**
     * Created in onCreate, so it runs on the service's main thread; every timeout and completion
     * for the current job passes through it.
     */
    private Ea2pHandler bleCcHandler;
    /**
     * The single job in flight, shared by the advertiser, the GATT server callbacks, the GATT
     * client callbacks and the handler; startCtlCmd and openMatchConnetion replace it.
     */
    public Ea2pControlData ctlBindData;
    /**
     * Raw bytes of the most recent write to the local GATT server, refilled on every write before
     * any checks; EAAP_BLE_CC_ADV_CTL_DONE turns it into the success payload.
     */
    public ArrayList<Byte> bleCtlBackData=new ArrayList<>();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private BluetoothGattServer mLeGattServer;
    /**
     * Hold the server characteristics built in initialize until onServicesDiscovered reassigns the
     * write and read fields to the remote device's characteristics.
     */
    private BluetoothGattCharacteristic writeCharacteristic, readCharacteristic,notifyCharacteristic;
    private AdvertiseSettings.Builder mLeSettingBuilder;
    private AdvertiseData.Builder mLeAdvBuilder;
    private AdvertiseSettings advertiseSettings;
    private BluetoothLeAdvertiser mLeAdvertiser;//mLeAdvertiser->开启广播关键
    private BluetoothGattService deviceInfoService;

    /**
     * Drops every pending message, including armed timeouts, so no handler callback for the
     * current job fires afterwards; the job itself is left as is.
     */
    public void clearHandler(){
        if(bleCcHandler!=null) {
            Ea2pLogUtils.e("清除handler所有任务");
            bleCcHandler.removeCallbacksAndMessages(null);
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        bleCcHandler=new Ea2pHandler(this);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder whose getService hands the caller this same instance.
        return new LocalBinder();
    }

    public class LocalBinder extends Binder {
        public Ea2pSdkService getService() {
            return Ea2pSdkService.this;
        }
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Clearing here keeps delayed timeouts from reporting to a job whose client has unbound.
        bleCcHandler.removeCallbacksAndMessages(null);
        return super.onUnbind(intent);
    }

    /**
     * Sets up the adapter, advertise settings and local GATT server, returning false on any
     * failure, including any exception. It can be called again: the manager is reused and a
     * previous server is closed before a new one opens.
     */
    public boolean initialize() {
        try {
            if (mBluetoothManager == null) {
                mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (mBluetoothManager == null) {
                    Log.e(TAG, "Unable to initialize BluetoothManager.");
                    return false;
                }
            }
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
                return false;
            }
            // setTimeout(0) advertises with no time limit, and connectable is needed so the remote
            // device can connect back to the GATT server opened below.
            advertiseSettings = new AdvertiseSettings.Builder()
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .setConnectable(true)
                    .setTimeout(0)
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .build();

            mLeAdvBuilder = new AdvertiseData.Builder();
            // The adapter name set here is what setIncludeDeviceName puts into advertising data
            // built from mLeAdvBuilder.
            mBluetoothAdapter.setName("EaapControl");

            mLeAdvBuilder.setIncludeDeviceName(true);
            if (mLeGattServer != null)
                mLeGattServer.close();
            mLeGattServer = mBluetoothManager.openGattServer(getApplicationContext(), gattServerCallback);
            // Removes any service already registered under this UUID before the new one is added
            // below.
            BluetoothGattService service = mLeGattServer.getService(UUID.fromString("00000001-0000-1000-8000-00805f9b34fb"));
            if (service != null)
                mLeGattServer.removeService(service);
            // The field named readCharacteristic (UUID ending 4) is the one remote devices write
            // to, writeCharacteristic (UUID ending 3) is readable, and UUID ending 2 only notifies
            // and carries paged data.
            readCharacteristic = new BluetoothGattCharacteristic(UUID.fromString("00000004-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            writeCharacteristic = new BluetoothGattCharacteristic(UUID.fromString("00000003-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            notifyCharacteristic=new BluetoothGattCharacteristic(UUID.fromString("00000002-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY,BluetoothGattCharacteristic.PERMISSION_WRITE);
            deviceInfoService = new BluetoothGattService(UUID.fromString("00000001-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            deviceInfoService.addCharacteristic(readCharacteristic);
            deviceInfoService.addCharacteristic(writeCharacteristic);
            deviceInfoService.addCharacteristic(notifyCharacteristic);
            mLeGattServer.addService(deviceInfoService);

            // May be null when the adapter cannot advertise; cmd2ble and stopAdv check for that.
            mLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Passes a matching reply from the remote device to in-app receivers registered for this
     * action, under the extra key below.
     */
    private void sendBroadcast(byte[] bdata) {
        Intent intent = new Intent();
        intent.putExtra("com.renrilia.sdk.SocketService.Data_intent_data", bdata);
        intent.setAction("com.renrilia.sdk.SocketService.Data_Ation");
        sendBroadcast(intent);
    }

    /**
     * 通知状态改变
     *
     * @param data
     * @param tar
     */
    public void notifyChange(byte[] data, BluetoothDevice tar) {
        // Sets a fixed value on writeCharacteristic and sends it as a notification without
        // confirmation (false); nothing is sent for a null device.
        if (tar != null) {
            writeCharacteristic.setValue("abcdefghijkl".getBytes());

            mLeGattServer.notifyCharacteristicChanged(tar, writeCharacteristic, false);
        }

    }

    /**
     * Server side of the advertising path: the remote device connects, writes a reply or a page
     * request, and is answered through notifyCharacteristic.
     */
    BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            try {
                // Pauses the binder callback thread for 200 ms before acting on the new state.
                Thread.sleep(200);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                //有控制的数据要发送
                if (ctlBindData != null && ctlBindData.notifyCharacteristicChangedValue != null && ctlBindData.notifyCharacteristicChangedValue.length > 0 ) {
                    Ea2pLogUtils.e(TAG, "有数据需要配置，长度：" + ctlBindData.notifyCharacteristicChangedValue.length);

                } else {

                    Ea2pLogUtils.e(TAG, "什么也不用做222->，坐等结果返回,addr:="+device.getAddress());
                    Ea2pLogUtils.e(TAG, "状态变化->" + status + "-->" + newState);
                    notifyChange("0".getBytes(), device);

                }

            } else {

                // status 0 with newState 0 is a clean disconnect and is left alone; any other
                // non-connected state has its connection cancelled.
                if (status == 0 && newState == 0) {
                } else {
                    Ea2pSdkService.this.mLeGattServer.cancelConnection(device);
                }

            }
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {

        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            // Every read of any characteristic is answered with the same fixed 10-byte value at
            // offset 0, whatever offset was asked for.
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            byte[] bd = new byte[]{0x00, 0x01, 0x02, 0x3, 0x4, 0x5, 0x6, 0x7, 0x08, 0x09};
            characteristic.setValue(bd);
            mLeGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, bd);
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            //直接回执写成功
            mLeGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            // Copied before the null and device checks, so even a rejected write replaces the
            // bytes EAAP_BLE_CC_ADV_CTL_DONE will report.
            bleCtlBackData.clear();
            for (int i = 0; i < value.length; i++) {
                bleCtlBackData.add(value[i]);
            }
            // Without a bound job the write is acknowledged and then ignored.
            if(ctlBindData==null)return;
            // Records which device answered before it is checked against the job's target object.
            ctlBindData.tarDeviceMac = device.getAddress();
            //设备校验
            if(MacUtil.checkDevice(device,ctlBindData.eaapObject)){
            }else{
                Ea2pLogUtils.e(TAG,"设备不符合，返回-->");
                return;
            }
            // At least two bytes are needed for the channel and value comparison; the paged branch
            // below needs four.
            if (value == null || value.length < 2) {
                Ea2pLogUtils.e(TAG, "数据长度不足，返回-->");
                return;
            }
            Ea2pLogUtils.e(TAG, "接收到Write请求-->:" + Arrays.toString(value));
            // 0xFE开头为分页批量数据
            if ((value[0]&0xFF)==ChanelConfig.EA2P_SYNC_DATA_CHANEL) {

                // Paged transfer: byte 3 of each write is the page the device asks for next.
                Ea2pLogUtils.e("批量数据传送");
                if (value.length < 4) {
                    Ea2pLogUtils.e(TAG, "批量数据长度不足，返回-->");
                    return;
                }
                // value[3] is a signed byte, so 0x80 to 0xFF read as negative; for example 0xFF
                // gives -1 and ends the transfer.
                ctlBindData.bdPage=value[3];
                if(ctlBindData.bdPage<0){
                    Log.e(TAG,".................数据传输完成。。");
                    // Completion order: stop advertising, drop the link, report success with the
                    // final write, then cancel the advertising timeout so it cannot fail the
                    // finished job.
                    stopAdv();
                    mLeGattServer.cancelConnection(device);
                    ctlBindData.ecl.ctlSuccess(value);
                    bleCcHandler.removeMessages(EAAP_BLE_CC_ADV_CTL_TOUT);
                    return;
                }

                // A page in range is sent with its page number in front, so its length is the page
                // length plus one; with 3 pages, requests 0, 1 and 2 are served here and 3 gets
                // the end marker.
                if(ctlBindData.bdPage<ctlBindData.notifyCharacteristicChangedValue.length) {
                    byte[] bdpdata;
                    notifyCharacteristic.setValue(bdpdata = Ea2pControlData.concatByteArray(ctlBindData.notifyCharacteristicChangedValue[ctlBindData.bdPage].length + 1,
                            AESUtil.hexToByte(Integer.toHexString(ctlBindData.bdPage)), ctlBindData.notifyCharacteristicChangedValue[ctlBindData.bdPage]));
                    // true asks for an indication, which the device must acknowledge.
                    boolean bop=mLeGattServer.notifyCharacteristicChanged(device, notifyCharacteristic, true);
                    Log.e(TAG,".................通知数据改变："+ ctlBindData.bdPage+"，data="+AESUtil.byteToHex(bdpdata)+",status:"+bop);
                }else{

                    // Past the last page the device gets a two-byte marker: the byte converted
                    // from "fe" followed by the job's dataTag.
                    notifyCharacteristic.setValue(ctlBindData.concatByteArray(2, new byte[]{AESUtil.hexToByte("fe",1)[0], ctlBindData.dataTag}));
                    mLeGattServer.notifyCharacteristicChanged(device, notifyCharacteristic, true);
                    Log.e(TAG,".................通知数据改变：ff,and done");
                }


            }else {
                // Compares the lowest byte of the big-endian channel with value[0]; for thatChanel
                // 0x0102 that byte is 0x02. If value[1] also equals thatChaVal, the reply is
                // broadcast and completed via the handler.
                if (intToByte4(ctlBindData.thatChanel)[3] == value[0] && ctlBindData.thatChaVal == value[1]) {
                    sendBroadcast(value);
                    bleCcHandler.sendEmptyMessage(EAAP_BLE_CC_ADV_CTL_DONE);
                }else {
                    // On the common channel a mismatching write closes the link; on other channels
                    // it is only logged and the timeout decides.
                    if(ctlBindData.thatChanel==ChanelConfig.EA2P_COMM_CHANEL){
                        Ea2pSdkService.this.mLeGattServer.cancelConnection(device);
                        Ea2pLogUtils.e("/获取时间ssi,dfu等等-->:" );
                    }else{
                        Ea2pLogUtils.e("通道数据不符合。。-->:");
                    }

                }
            }
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            // Descriptor reads and writes, such as enabling notifications, are acknowledged with a
            // single byte 1 and nothing is stored.
            mLeGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, new byte[]{1});
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            mLeGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, new byte[]{1});
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {

        }
    };
    AdvertiseCallback mAdvCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            Log.e(TAG, "onStartFailure,errorCode=" + errorCode);
            // An advertising failure is shown to the user; the job stays pending until its timeout
            // fires.
            Toast.makeText(getApplicationContext(), "发送蓝牙广播失败，可能是手机不支持BLE...", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.e(TAG, "onStartSuccess");
        }
    };

    /**
     * Does nothing when the advertiser was never obtained.
     */
    private void stopAdv() {
        Log.e(TAG, "stopAdv...");
        if (mLeAdvertiser != null && mAdvCallback != null) {
            mLeAdvertiser.stopAdvertising(mAdvCallback);
        }
    }

    /**
     * Connects as a GATT client off the main thread once the user confirms pairing; autoConnect
     * false asks for a direct connection, and results arrive in mGattCallback.
     */
    class ConnectThread implements Runnable {
        public String addr;

        public ConnectThread(String addr) {
            this.addr = addr;
        }

        @Override
        public void run() {
            mBluetoothAdapter.getRemoteDevice(addr).connectGatt(getApplicationContext(), false, mGattCallback);
        }
    }

    /**
     * 传递过来的控制data
     *
     * @param ctlBindData
     */
    public void startCtlCmd(Ea2pControlData ctlBindData) {
        //先关闭上次bind
        if (this.ctlBindData!=null&&!this.ctlBindData.isDone) {
            // A previous job still running is failed and its timeout cancelled before the new one
            // takes its place, so the old listener hears about it before it is dropped.
            Ea2pLogUtils.e("startCtlCmd ctlFailed");
            this.ctlBindData.ecl.ctlFailed(this.ctlBindData);
            this.ctlBindData.isDone = true;
            bleCcHandler.removeMessages(Ea2pSdkService.EAAP_BLE_CC_ADV_CTL_TOUT);
        }
        this.ctlBindData = ctlBindData;
        ctlBindData.isDone = false;
        // Advertising starts on the handler's thread rather than the caller's.
        bleCcHandler.sendEmptyMessage(EAAP_BLE_CC_ADV_START);

    }

    public Ea2pControlData getBindEcd() {
        return ctlBindData;
    }

    /**
     * 以广播方式发送蓝牙控制命令
     */
    private void cmd2ble() {

        // Builds fresh advertising data holding only the job's command bytes as service data; the
        // device name is not included here.
        ctlBindData.isDone = false;
        Ea2pLogUtils.e("ctlBindData.bleCtlCmd " + Arrays.toString(ctlBindData.bleCtlCmd));
        AdvertiseData adv = new AdvertiseData.Builder().addServiceData(ParcelUuid.fromString("0000001-0000-1000-8000-00805f9b34fb"), ctlBindData.bleCtlCmd).build();
        if (mLeAdvertiser != null) {
            mLeAdvertiser.startAdvertising(advertiseSettings, adv, mAdvCallback);
            try {
                // Waits 100 ms after starting, blocking the handler thread.
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Calls the hidden refresh method of BluetoothGatt by reflection to drop cached services;
     * returns false for a null gatt or any failure, otherwise the method's own result.
     */
    public boolean refreshDeviceCache(BluetoothGatt gatt) {
        if (gatt != null) {
            try {
                Method refresh = gatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    boolean refreshed = (Boolean) refresh.invoke(gatt);
                    Log.e(TAG, "refreshDeviceCache is success...bool=" + refreshed);
                    return refreshed;
                }
            } catch (Exception e) {
                Log.e(TAG, "An exception occured while refreshing device");
            }
        } else {
            Log.e(TAG, "refreshDeviceCache is null");
        }
        return false;
    }

    /**
     * 停止scan
     */
    public void stopBluetoothScan() {
        // Stops only the scan started with leScanCallback; scans from scanUseLeAdapter use their
        // own callback.
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.stopLeScan(leScanCallback);
    }

    /**
     * connMac is the text searched for in raw scan records; hasWriteData and hasWritePreset are
     * semicolon-separated lists set by openMatchConnetion.
     */
    String connMac;
    private String hasWriteData = "";
    private String hasWritePreset = "";
    /**
     * hwsc counts successful writes in the pairing path; hwtidx comes from where connMac sits in
     * the scan record and is sent in every record.
     */
    public int hwsc = 0;
    public int hwtidx = 0;
    int foundCount = 0;
    BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.e("LE Found", "device:" + device.getAddress() + ",name=" + device.getName() + ",scanrecord:" + Arrays.toString(scanRecord));
            // The scan record is decoded as text so indexOf can find connMac; the position found
            // picks hwtidx.
            String bstr = new String(scanRecord);
            int id = bstr.indexOf(connMac);
            Log.e("idx", "idx" + id);
            // Offsets come in pairs 24 apart and step by 4: 7 or 31 give 0, 11 or 35 give 1, 15 or
            // 39 give 2, 19 or 43 give 3; any other offset keeps the previous hwtidx.
            if (id == 31 || id == 7)
                hwtidx = 0;
            if (id == 35 || id == 11)
                hwtidx = 1;
            if (id == 39 || id == 15)
                hwtidx = 2;
            if (id == 43 || id == 19)
                hwtidx = 3;


            // On a match scanning stops at once and the user is asked to confirm before any
            // connection is made.
            if (id != -1) {
                foundCount++;

                Log.e("LE Found", "device:" + device.getAddress() + ",name=" + device.getName() + ",scanrecord:" + new String(scanRecord));
                Log.e("LE Found", "device idx=" + id + ",addr=" + device.getAddress() + ",bond=" + device.getBondState() + ",hwtidx=" + hwtidx);
                mBluetoothAdapter.stopLeScan(leScanCallback);

                final String address = device.getAddress();
                // Needs the current activity from Ea2pSdk to show the dialog; confirming connects
                // on a new thread, while cancelling just closes it.
                new AlertDialog.Builder(Ea2pSdk.getInstance().getCurrentActivity()).setMessage("发现设备，点击开始配对？").setTitle("提示").setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread(new ConnectThread(address)).start();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();

            }
            // Each callback, matching or not, queues another STOP_SCAN 30 seconds out; none are
            // removed here, so several may be pending.
            bleCcHandler.sendEmptyMessageDelayed(Ea2pSdkService.STOP_SCAN, 30 * 1000);
        }
    };
    /**
     * Write queue for the pairing path: for each entry of hws a record and then its preset,
     * consumed front first.
     */
    public List<byte[]> hwsAll = new ArrayList<>();
    public String[] hws;
    public String[] hwps;
    BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {


        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Services are discovered right after connecting; the writes start in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.e("Bcc", "发现服务.-----:" + newState);
                gatt.discoverServices();
            }
            // A drop before the job is done fails it and cancels the write timeout; a drop after
            // it is done refreshes the cached services and closes the client.
            if (newState == BluetoothProfile.STATE_DISCONNECTED&&!ctlBindData.isDone) {
                Log.e("occ", "还没开始就结束了...重新连接");
                gatt.close();
                gatt.disconnect();
                ctlBindData.ecl.ctlFailed(ctlBindData);
                ctlBindData.isDone=true;
                bleCcHandler.removeMessages(Ea2pSdkService.EAAP_OPTION_WRITE_TIMEOUT);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                refreshDeviceCache(gatt);
                gatt.close();
                Log.e("occ", "未知。。。。" + (newState == BluetoothProfile.STATE_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.e("Bcc", "onServicesDiscovered..........");
            List<BluetoothGattService> services = gatt.getServices();

            // Takes the remote device's characteristics under the same UUIDs the local server
            // uses, replacing the server's references.
            writeCharacteristic = gatt.getService(UUID.fromString("00000001-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("00000003-0000-1000-8000-00805f9b34fb"));
            readCharacteristic = gatt.getService(UUID.fromString("00000001-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("00000004-0000-1000-8000-00805f9b34fb"));
            if (writeCharacteristic == null) {
                Log.i("Bcc", "writeCharacteristic 没有找到，请检查");
            }
            // hasWritePreset must split into at least as many parts as hasWriteData, since each
            // index i reads hwps[i].
            hws = hasWriteData.split(";");
            hwps = hasWritePreset.split(";");
            byte[] temp;
            hwsAll.clear();
            for (int i = 0; i < hws.length; i++) {
                // Each record is packed to 20 bytes: the entry's text, then its index, the total
                // count and hwtidx, each as one byte. With two entries the queue holds record 0,
                // preset 0, record 1, preset 1.
                temp = AESUtil.concatByteArray(20, hws[i].getBytes(), AESUtil.hexToByte(Integer.toHexString(i), 1), AESUtil.hexToByte(Integer.toHexString(hws.length), 1), AESUtil.hexToByte(Integer.toHexString(hwtidx), 1));

                hwsAll.add(temp);

                temp = AESUtil.hex2bytes(hwps[i]);
                hwsAll.add(temp);
                temp = AESUtil.hex2bytes(hwps[i]);
            }
            hwsc = 0;
            Log.d(TAG, "write-->" + hws[hwsc] + hwsc + hws.length);
            // Only the first entry is written here; onCharacteristicWrite sends each following one
            // after the previous write completes, as one GATT operation runs at a time.
            writeCharacteristic.setValue(hwsAll.remove(0));
            gatt.writeCharacteristic(writeCharacteristic);
        }

        // Builds a 28-byte record from the first 17 characters of hws followed by i, length and
        // hwtidx as decimal text, then the rest of hws read as 8 bytes of hex; hws must be at
        // least 17 characters long.
        public byte[] getCharsetByteDataHasPreset(String hws, int i, int length, int hwtidx) {

            String list = hws.substring(0, 17) + i + length + hwtidx;
            return AESUtil.concatByteArray(28, list.getBytes(), AESUtil.hexToByte(hws.substring(17, hws.length()), 8));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            byte[] bc = characteristic.getValue();
            Ea2pLogUtils.e("characteristic.getValue()" + Arrays.toString(bc));
            String str = new String(characteristic.getValue());
            Log.e("gattCallBack", "onCharacteristicRead-->" + str + ",mac:" + gatt.getDevice().getAddress());
            // A value beginning with OK is success and disconnects; anything else fails the job
            // and marks it done.
            if (str.startsWith("OK")) {
                ctlBindData.ecl.ctlSuccess(bc);
                gatt.disconnect();
                bleCcHandler.removeMessages(Ea2pSdkService.EAAP_OPTION_WRITE_TIMEOUT);
            }else{
                ctlBindData.ecl.ctlFailed(ctlBindData);
                ctlBindData.isDone=true;
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.e("gattCallBack", "onCharacteristicWrite  new--> status=" + status);

            // Writes chain only on GATT_SUCCESS; a failed write stops the chain and leaves the
            // 30-second timeout to fail the job.
            if (hwsAll.size() > 0) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    hwsc++;
                    writeCharacteristic.setValue(hwsAll.remove(0));
                    gatt.writeCharacteristic(writeCharacteristic);
                } else {
                    Log.e(TAG, "失败-->");
                }

            } else {
                Log.e(TAG, "数据写完了，读取状态read state -->");
                try {
                    // After the last write, waits one second on the callback thread, then
                    // disconnects, closes and reports success with the last value written.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                gatt.disconnect();
                gatt.close();
                ctlBindData.ecl.ctlSuccess(characteristic.getValue());
                bleCcHandler.removeMessages(Ea2pSdkService.EAAP_OPTION_WRITE_TIMEOUT);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.e("Bcc", "onDescriptorRead:");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.e("Bcc", "onDescriptorWrite:");
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            Log.e("Bcc", "onReliableWriteCompleted:");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.e("Bcc", "onReadRemoteRssi:");
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.e("Bcc", "onMtuChanged:");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.e("Bcc", "onCharacteristicChanged:" + new String(characteristic.getValue()));
        }
    };// mGattcallback

    /**
     * 扫描目标设备并建立匹配连接
     */
    public int openMatchConnetion(Ea2pControlData ctlData,String sbData,String spData) {

        // Stores the pairing data before scanning; onServicesDiscovered reads it once connected.
        this.hasWriteData = sbData;
        this.hasWritePreset = spData;

        this.ctlBindData = ctlData;
        Log.e(TAG, "stop扫描. ...startDiscovery:mLeAdapter.getState=" + mBluetoothAdapter.getState());
        Log.e(TAG, "开始扫描. ...startDiscovery:mLeAdapter.getState=" + mBluetoothAdapter.getState());
        Toast.makeText(Ea2pSdk.getInstance().getCurrentActivity(),"请按一下面板上的SYNC按钮",Toast.LENGTH_LONG).show();
        // Stopping first means a repeated call restarts the scan with the same callback.
        mBluetoothAdapter.stopLeScan(leScanCallback);
        mBluetoothAdapter.startLeScan(leScanCallback);
        // connMac is the text onLeScan looks for; here it comes from the job's eaapObject.U.
        connMac = ctlData.eaapObject.U;
        bleCcHandler.removeMessages(Ea2pSdkService.EAAP_OPTION_WRITE_TIMEOUT);
        // Re-arms a single 30-second write timeout that covers the scan, user confirmation,
        // connection and all writes; the method always returns 1.
        bleCcHandler.sendEmptyMessageDelayed(Ea2pSdkService.EAAP_OPTION_WRITE_TIMEOUT,30*1000);
        return 1;
    }

    /**
     * Scans with a caller-owned callback, independent of the pairing scan and its STOP_SCAN timer.
     */
    public void scanUseLeAdapter(BluetoothAdapter.LeScanCallback leScanCallback) {
        Log.e(TAG, "start scan ota devices...scanUseLeAdapter");
        mBluetoothAdapter.startLeScan(leScanCallback);
    }

    public void stopLeScanAdapter(BluetoothAdapter.LeScanCallback lc) {
        Log.e(TAG, "stop scan ota devices...scanUseLeAdapter");
        mBluetoothAdapter.stopLeScan(lc);
    }

    //int转4字节（大端）
    public byte[] intToByte4(int i) {
        // Big-endian: index 0 holds the highest byte, so 0x01020304 becomes 1, 2, 3, 4.
        byte[] targets = new byte[4];
        targets[3] = (byte) (i & 0xff);
        targets[2] = (byte) (i >> 8 & 0xff);
        targets[1] = (byte) (i >> 16 & 0xff);
        targets[0] = (byte) (i >> 24 & 0xff);
        return targets;
    }

    /**
     * Static with a weak reference so queued messages do not keep the service alive; messages
     * arriving after it is collected are dropped.
     */
    private static class Ea2pHandler extends Handler {

        private WeakReference<Ea2pSdkService> weakReference;

        public Ea2pHandler(Ea2pSdkService service) {
            this.weakReference = new WeakReference<Ea2pSdkService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Ea2pSdkService service = weakReference.get();
            if (service == null) return;
            // Any exception, such as a missing job, is printed and swallowed so the looper keeps
            // running.
            try {
                switch (msg.what) {
                    case EAAP_OPTION_WRITE_TIMEOUT:
                        service.ctlBindData.ecl.ctlFailed(service.ctlBindData);
                        service.ctlBindData.isDone = true;
                        Toast.makeText(Ea2pSdk.getInstance().getCurrentActivity(),"超时，请重试",Toast.LENGTH_LONG).show();
                        break;
                    case STOP_SCAN:
                        service.stopBluetoothScan();
                        break;
                    case NetworkCtlUtil.NETWORK_CTL_SUCCESS:
                        // A network result cancels both the network and the advertising timeouts
                        // for the job.
                        service.bleCcHandler.removeMessages(NetworkCtlUtil.NETWORK_CTL_TIMEOUT);
                        service.bleCcHandler.removeMessages(Ea2pSdkService.EAAP_BLE_CC_ADV_CTL_TOUT);
                        Ea2pObject dev = (Ea2pObject) msg.obj;
                        String returnCtl = msg.getData().getString("back");
                        NetworkCtlObject ctl = (new Gson()).fromJson(returnCtl, NetworkCtlObject.class);//获取控制返回
                        Ea2pControlData ctlData = service.getBindEcd();
                        // errcode 1 or a ctlback of five characters or fewer is ignored without
                        // reporting anything.
                        if (ctl.errcode == 1 || ctl.ctlback.length() <= 5) {
                        } else {
                            ctlData.value = Ea2pConfig.getNewWorkCtlBack(ctl.ctlback);
                            // && binds tighter than ||, so this is success when value[2] is
                            // nonzero, or when both channel and value match the low bytes of the
                            // job.
                            if (ctlData.value[2] != 0 || (byte)ctlData.thatChanel==ctlData.value[0] && (byte)ctlData.thatChaVal == ctlData.value[1]) {
                                ctlData.ecl.ctlSuccess(ctlData.value);
                                ctlData.done();
                            } else {
                                // The first six bytes all zero also count as success.
                                if (ctlData.value[0] == 0 && ctlData.value[1] == 0 && ctlData.value[2] == 0&& ctlData.value[3] == 0&& ctlData.value[4] == 0
                                        && ctlData.value[5] == 0) {
                                    ctlData.ecl.ctlSuccess(ctlData.value);
                                    ctlData.done();
                                }
                            }
                        }
                        break;
                    case NetworkCtlUtil.NETWORK_CTL_TIMEOUT:
                            Ea2pLogUtils.e("控制失败");
                            ctlData = service.getBindEcd();
                            if(ctlData==null)break;
                            // Retries while the count is below 5: counts 0 to 4 each trigger
                            // reInitCtlCmd, so the sixth timeout fails the job.
                            if (ctlData.thatRtryCount< 5) {
                                ctlData.thatRtryCount++;
                                ctlData.reInitCtlCmd();
                            } else {
                                ctlData.ecl.ctlFailed(ctlData);
                                ctlData.done();
                            }
                        break;
                    case EAAP_BLE_CC_ADV_START://开启控制广播
                        // Without a job only the timeout is armed; with one, any running
                        // advertisement is stopped first so the new command replaces it.
                        if (service.ctlBindData != null) {
                            if (service.mLeAdvertiser != null) {
                                service.mLeAdvertiser.stopAdvertising(service.mAdvCallback);
                            }
                            service.cmd2ble();
                        }
                        service.bleCcHandler.sendEmptyMessageDelayed(EAAP_BLE_CC_ADV_CTL_TOUT, Ea2pControlData.BLE_CTL_TIME_OUT);
                        break;
                    case EAAP_BLE_CC_ADV_CTL_DONE:
                        service.mLeAdvertiser.stopAdvertising(service.mAdvCallback);
                        // Copies the boxed bytes of the last server write into a plain array for
                        // the listener.
                        byte[] bs=new byte[service.bleCtlBackData.size()];
                        for (int i = 0; i <service.bleCtlBackData.size() ; i++) {
                            bs[i]=service.bleCtlBackData.get(i);
                        }
                        service.ctlBindData.ecl.ctlSuccess(bs);
                        service.bleCcHandler.removeMessages(EAAP_BLE_CC_ADV_CTL_TOUT);
                        service.bleCcHandler.removeMessages(NetworkCtlUtil.NETWORK_CTL_TIMEOUT);
                        break;
                    case EAAP_BLE_CC_ADV_CTL_TOUT://控制超时
                        Ea2pLogUtils.e("蓝牙控制超时");
                        // Fails only a job still pending, then stops advertising.
                        if(service.ctlBindData!=null&&!service.ctlBindData.isDone){
                            service.ctlBindData.ecl.ctlFailed(service.ctlBindData);
                            service.ctlBindData.isDone=true;
                            if (service.mLeAdvertiser != null) {
                                service.mLeAdvertiser.stopAdvertising(service.mAdvCallback);
                            }
                        }

                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
