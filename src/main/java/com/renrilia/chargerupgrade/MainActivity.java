/*
 * Drives a firmware upgrade of a BLE charger named by a code that is typed in or taken from the
 * clipboard. A connect tap turns the code into a match string and scans for an advertisement
 * carrying it; a match records the device address and connects through BluetoothLeService. When
 * that service broadcasts that its write characteristic was found, the SDK is asked for the update
 * package and a 25-byte command is written to the charger. A second scan then looks for the device
 * in its bootloader and hands it to the DFU service with the package, while MyHandler ends either
 * scan after ten seconds. The steps share state through fields: the match string, padded id,
 * reversed address and package path are each set by one step and read by a later one.
 */
package com.renrilia.chargerupgrade;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;

import com.obrotor.Library.activity.BasePermissionActivity;
import com.obrotor.Library.utils.LogUtil;
import com.obrotor.Library.utils.StatusBarUtil;
import com.obrotor.Library.widget.BGButton;
import com.renrilia.chargerupgrade.utils.ConvertUtils;
import com.renrilia.chargerupgrade.utils.DataUtil;
import com.renrilia.chargerupgrade.utils.LogcatHelper;
import com.renrilia.sdk.Ea2pSdk;
import com.renrilia.sdk.callback.Ea2pSdkCallback;
import com.renrilia.sdk.data.Ea2pControlData;
import com.renrilia.sdk.data.Ea2pDevice;
import com.renrilia.sdk.util.DfuService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class MainActivity extends BasePermissionActivity {

    @BindView(R.id.et_name)
    EditText mEtName;
    @BindView(R.id.btn_connect)
    BGButton mBtnConnect;
    @BindView(R.id.tv_tip)
    TextView mTvTip;
    @BindView(R.id.btn_update)
    BGButton mBtnUpdate;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Result of the last BluetoothLeService.connect call made by scanCallback; update() sends the
     * command only when it is true and otherwise reports a failed connection.
     */
    private boolean connect;
    /**
     * 品类id
     */
    private String vid;
    /**
     * 电池id
     */
    private String mId;
    /**
     * 编号
     */
    private String mCurrentDeviceId;
    /**
     * 要匹配的内容
     */
    private String mMatchContent;
    /**
     * Holds the bound BluetoothLeService. If initialize() fails the screen closes, since
     * connecting and writing the command both go through the service.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                LogUtil.e("Unable to initialize Bluetooth");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared when the service connection is lost; onDestroy and the connect click check
            // for null before using it.
            mBluetoothLeService = null;
        }
    };

    @Override
    protected boolean isUseBaseTitleBar() {
        return false;
    }

    @Override
    protected int getViewId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onGetBundle(Bundle bundle) {

    }

    @Override
    protected void init(Bundle savedInstanceState) {
        StatusBarUtil.setTranslucent(mContext);
        // The SDK is initialised with the application here, before any later updateBattery or
        // makeCmd call uses it.
        Ea2pSdk.getInstance().init(getApplication());
        // The button stays disabled until the TextWatcher below sees non-blank text.
        mBtnConnect.setEnabled(false);
        // Storage and location permissions are asked up front; once they are granted,
        // permissionsGranted starts the log capture that onDestroy stops.
        requiresPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, "请开启权限");
        // Created before the receiver is registered, because a received broadcast leads to
        // update(), which posts the DFU scan timeout to this handler.
        mHandler = new MyHandler(this);
        // Registered for the life of the screen and unregistered in onDestroy; its broadcast is
        // what moves the flow from connecting to sending the command.
        registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if needed; mBluetoothLeService stays null until
        // onServiceConnected runs.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        initListener();
        mEtName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed, so a field holding only spaces keeps the button disabled;
                // setText from onResume triggers this check too.
                if (!TextUtils.isEmpty(mEtName.getText().toString().trim())) {
                    mBtnConnect.setEnabled(true);
                } else {
                    mBtnConnect.setEnabled(false);
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        // Unbinds only while mBluetoothLeService is still set.
        if (mBluetoothLeService != null) {
            unbindService(mServiceConnection);
        }
        // A scan still running stops with the screen; its time-out would find it finishing. With
        // Bluetooth off there is none (and the scanner refuses the call).
        if (mBluetoothLeScanner != null && mBluetoothAdapter.isEnabled()) {
            stopScan(scanCallback);
            stopScan(dfuScanCallback);
        }
        // The listener registered in update() is removed here so DFU callbacks no longer write to
        // the views of a destroyed screen.
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
        unregisterReceiver(mGattUpdateReceiver);
        // Stops the log capture started in permissionsGranted.
        LogcatHelper.getInstance(mContext).stop();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void initListener() {
        mBtnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the DFU listener left from an earlier attempt so an old upgrade no longer
                // writes to the tip; update() registers it again before the next DFU scan.
                if (mBluetoothLeService != null) {
                    DfuServiceListenerHelper.unregisterProgressListener(MainActivity.this, mDfuProgressListener);
                }
                connent();
            }
        });

    }

    /**
     * Derives the advertisement match string from the field and starts the scan. The first six
     * characters are vid, converted by ConvertUtils; the text after the last colon is the id,
     * left-padded with zeros to six characters. For example, input "ABC123-x:45" gives vid
     * "ABC123" and id "000045", and mMatchContent is the converted vid followed by "000045". Input
     * shorter than six characters, an empty id, or an id over six characters shows an error toast
     * and scans nothing.
     */
    private void connent() {
        mTvTip.setText("");
        // Storage is asked again before each attempt, as the downloaded package is later opened as
        // a local file for the DFU step.
        requiresPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, "请允许内存空间权限");
        mCurrentDeviceId = mEtName.getText().toString().trim();
        if (TextUtils.isEmpty(mCurrentDeviceId)) {
            showToast("剪切板内容为空，请重新复制!");
            return;
        }
        if (mCurrentDeviceId.length() >= 6) {
            //region 更换品类vid
            vid = mCurrentDeviceId.substring(0, 6);
            String asciiVid = ConvertUtils.convertToASCII(vid);
            //endregion
            String[] split = mCurrentDeviceId.split(":", -1);
            if (split != null) {
                //region 电池id
                mId = split[split.length - 1];
                if (TextUtils.isEmpty(mId) || mId.length() > 6) {
                    showToast("编号出错！！！");
                    return;
                }
                // Padding makes the id six characters, e.g. "7" becomes "000007", so mMatchContent
                // always ends in six id characters.
                if (mId.length() < 6) {
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < 6 - mId.length(); i++) {
                        builder.append("0");
                    }
                    mId = builder.toString() + mId;
                }
                //endregion

                mMatchContent = asciiVid + mId;
                LogUtil.e("convertToASCII vid " + vid + " mId " + mId + " mMatchContent " + mMatchContent);
                // scanBleDevice only scans when mMatchContent is set, so it must be assigned
                // first.
                scanBleDevice();
            }
        } else {
            showToast("编号出错！！！");
        }
    }

    /**
     * Runs each time the write-characteristic broadcast arrives. If the last connect succeeded it
     * builds the command, asks the SDK for the update package for the code's prefix, and on
     * success writes the command and starts the DFU scan. Both SDK callbacks move their work onto
     * the UI thread because they touch views and start scans.
     */
    private void update() {
        //region 发送命令
        if (connect) {
            // Built before the SDK request so the success callback writes these same bytes.
            byte[] cmd = makeCmd(mId, mCurrentDeviceId);
            // Only the part before the first colon goes into the code; input without a colon uses
            // all of it.
            String qcode = "https://qr.example/" + mCurrentDeviceId.split(":")[0];
            LogUtil.e("qcode" + qcode + "cmd" + Arrays.toString(cmd));
            Ea2pDevice ea2pDevice = new Ea2pDevice(qcode);
            Ea2pSdk.getInstance().updateBattery(ea2pDevice, new Ea2pSdkCallback(mContext) {
                @Override
                public void onSuccess(String content, int statusCode, int i) {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(content)) {
                                LogUtil.e("content" + content);
                                // The 25-byte command is longer than the 20-byte payload of a
                                // default BLE write, so it goes out as two writes: bytes 0 to 19,
                                // then bytes 20 to 24.
                                if (cmd.length <= 20) {
                                    LogUtil.e("cmd.length <= 20");
                                    return;
                                }
                                byte[] bytes1 = new byte[20];
                                System.arraycopy(cmd, 0, bytes1, 0, 20);
                                byte[] bytes2 = new byte[5];
                                System.arraycopy(cmd, 20, bytes2, 0, 5);
                                boolean isSendCmdSuccess = false;
                                // Two passes: the first writes the 20-byte part and pauses 100 ms
                                // on the UI thread, the second writes the 5-byte part. A failed
                                // write toasts, hides the loading dialog and returns, so
                                // isSendCmdSuccess is true after the loop only when both writes
                                // returned true.
                                for (int j = 0; j < 2; j++) {
                                    if (j == 0) {
                                        isSendCmdSuccess = mBluetoothLeService.sendCmd(bytes1);
                                        if (!isSendCmdSuccess) {
                                            showToast("发送命令失败请重试");
                                            LogUtil.e("发送命令失败请重试");
                                            dismissLoading();
                                            return;
                                        }
                                        try {
                                            Thread.sleep(100);
                                            LogUtil.e("休眠100毫秒");
                                        } catch (Exception e) {
                                            LogUtil.e("休眠Exception e" + e.getMessage());
                                            e.printStackTrace();
                                        }
                                    } else if (j == 1) {
                                        isSendCmdSuccess = mBluetoothLeService.sendCmd(bytes2);
                                        if (!isSendCmdSuccess) {
                                            showToast("发送命令失败请重试");
                                            LogUtil.e("发送命令失败请重试");
                                            dismissLoading();
                                            return;
                                        }
                                    }
                                }

                                if (isSendCmdSuccess) {
                                    // The SDK's content is kept as the package location;
                                    // dfuScanCallback turns it into a file URI for the DFU
                                    // service, so it must be set before the scan starts.
                                    mDfuDownloadUrl = content;
                                    //地址为固件包url
                                    DfuServiceListenerHelper.registerProgressListener(MainActivity.this, mDfuProgressListener);
                                    // Reset before the second scan so the name-prefix branch of
                                    // dfuScanCallback can start DFU once per attempt.
                                    isDFUSuccessMatch.set(false);
                                    startScan(dfuScanCallback);
                                    // Ten-second limit on the DFU scan. dfuScanCallback removes this
                                    // message when it finds a device. If the message fires,
                                    // MyHandler stops the scan and shows the timeout toast.
                                    mHandler.sendEmptyMessageDelayed(MSG_STOP_DFU_LESCAN, 10000);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onFailure(String content) {
                    // A failed package request shows the error text and ends the attempt; no
                    // command is written and no DFU scan starts.
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTvTip.setText("错误:" + content);
                            dismissLoading();
                            showToast("下载更新包失败!");
                        }
                    });
                }
            });
        } else {
            // Reached when connect is false: the last scan match did not connect, or no match has
            // happened yet on this screen.
            dismissLoading();
            showToast("连接失败");
        }
        //endregion
    }

    /**
     * Fetches the adapter, makes sure Bluetooth is on, and starts the first scan with a ten-second
     * timeout. With Bluetooth off it only opens the system enable request and returns, so the user
     * must tap connect again once it is on.
     */
    private void scanBleDevice() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter != null) {
                //检测是否打开蓝牙
                if (!mBluetoothAdapter.isEnabled()) {
                    showToast("请开启蓝牙");
                    Intent enableBleIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    enableBleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(enableBleIntent);
                    return;
                }
                LogUtil.e("蓝牙已打开");
                if (mMatchContent != null) {
                    showLoading();
                    LogUtil.e("开始扫描");
                    // The scanner is fetched again for each attempt, as the adapter hands one out
                    // only while Bluetooth is on.
                    mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    // Reset so this attempt's scanCallback acts on a match once.
                    isSuccessMatch.set(false);
                    startScan(scanCallback);
                    // MSG_STOP_LESCAN fires after 10000 ms unless scanCallback removes it on a
                    // match; MyHandler then stops the scan and shows a timeout toast.
                    mHandler.sendEmptyMessageDelayed(MSG_STOP_LESCAN, 10000);
                }
            }
        } else {
            LogUtil.i("tag", "设备不支持蓝牙");
            showToast("手机设备不支持蓝牙");
        }
    }

    /**
     * Stops the scan delivering to the given callback, fetching the scanner from the adapter first
     * if none is held; with no adapter it does nothing but log.
     */
    private void stopScan(ScanCallback scanCallback) {
        if (mBluetoothLeScanner != null) {
            LogUtil.e("mBluetoothLeScanner.stopScan");
            mBluetoothLeScanner.stopScan(scanCallback);
        } else {
            if (mBluetoothAdapter != null) {
                mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                LogUtil.e("mBluetoothLeScanner.stopScan");
                mBluetoothLeScanner.stopScan(scanCallback);
            }
            LogUtil.e("mBluetoothLeScanner.为空");
        }
    }

    /**
     * Starts a scan delivering to the given callback, fetching the scanner from the adapter when
     * none is held; with no adapter it only logs. No filters or settings are passed, so every
     * advertisement reaches the callback, which does all the matching.
     */
    private void startScan(ScanCallback scanCallback) {
        if (mBluetoothLeScanner != null) {
            LogUtil.e("mBluetoothLeScanner.startScan");
            mBluetoothLeScanner.startScan(scanCallback);
        } else {
            LogUtil.e("mBluetoothLeScanner.为空");
            if (mBluetoothAdapter != null) {
                mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                LogUtil.e("mBluetoothLeScanner.startScan");
                mBluetoothLeScanner.startScan(scanCallback);
            }

        }
    }

    /**
     * Address of the charger matched by scanCallback, octets reversed; empty until the first match
     * and kept across later attempts.
     */
    private String tarMac = "";
    /**
     * Lets the name-only branch of dfuScanCallback start DFU once per attempt; update() resets it
     * before each DFU scan.
     */
    private AtomicBoolean isDFUSuccessMatch = new AtomicBoolean(false);
    /**
     * Looks for the charger in its bootloader after the command is written. When tarMac holds an
     * address, a device needs both the name prefix and the address check; when it does not, the
     * name prefix alone decides. A hit cancels the timeout, stops this scan and starts DFU with
     * the package path kept by update().
     */
    ScanCallback dfuScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            //Android 5.0之后才提供的扫描功能
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (result != null) {
                    BluetoothDevice device = result.getDevice();
                    result.getScanRecord().getBytes();//原始广播数据
                    int rssi = result.getRssi();
                    LogUtil.e("DFU蓝牙扫描 " + "蓝牙名称=" + device.getName() + ",蓝牙mac地址=" + device.getAddress() + ",信号强度=" + rssi);
                    if (device != null) {
                        // Split into six octets for the comparison against tarMac below.
                        String[] macs = device.getAddress().split(":");
                        // When tarMac holds an address, the device matches if its name starts with
                        // ABCDEFG and its octets 0–4 equal tarMac octets 5–1 in reverse, uppercased.
                        // The device's last octet is not compared. For example, tarMac
                        // "11:22:33:44:55:66" matches "66:55:44:33:22:xx".
                        if (tarMac != null && tarMac.length() >= 10) {
                            // Because tarMac holds the charger's address reversed, comparing
                            // reversed positions means the bootloader must share the charger's
                            // first five octets: charger "AA:BB:CC:DD:EE:01" gives tarMac
                            // "01:EE:DD:CC:BB:AA", which matches a device at "AA:BB:CC:DD:EE:07".
                            String[] tarMacs = tarMac.split(":");
                            // by the bootloader's name too: the charger itself matches these octets
                            if (device.getName() != null && device.getName().startsWith("ABCDEFG")
                                    && macs[0].equals(tarMacs[5].toUpperCase())) {
                                if (macs[1].equals(tarMacs[4].toUpperCase())) {
                                    if (macs[2].equals(tarMacs[3].toUpperCase())) {
                                        if (macs[3].equals(tarMacs[2].toUpperCase())) {
                                            if (macs[4].equals(tarMacs[1].toUpperCase())) {
                                                LogUtil.e("找到dfu蓝牙设备");
                                                // The timeout is removed before DFU starts so
                                                // MyHandler cannot report a scan timeout once the
                                                // upgrade is under way.
                                                mHandler.removeMessages(MSG_STOP_DFU_LESCAN);
                                                stopScan(dfuScanCallback);
                                                String address = device.getAddress();
                                                //地址为固件包url
                                                Uri mFileStreamUri = Uri.fromFile(new File(mDfuDownloadUrl));
                                                // The initiator targets the found address and name
                                                // with keepBond off, buttonless secure DFU allowed
                                                // and the DFU service notification off; the package
                                                // is given both as a file URI built from
                                                // mDfuDownloadUrl and as that path.
                                                DfuServiceInitiator starter = new DfuServiceInitiator(address)
                                                        .setDeviceName(device.getName())
                                                        .setKeepBond(false);
                                                starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
                                                starter.setDisableNotification(true);
                                                starter.setZip(mFileStreamUri, mDfuDownloadUrl);
                                                LogUtil.e("DfuServiceInitiator  start");
                                                // DfuService runs the upgrade; its stages come back
                                                // through mDfuProgressListener, registered in
                                                // update() before this scan began.
                                                starter.start(MainActivity.this, DfuService.class);
                                            }
                                        }
                                    }
                                }
                            }

                        } else if (device.getName() != null && device.getName().startsWith("ABCDEFG")) {
                            // Results can keep arriving until the stop takes effect; the flag lets
                            // only the first one start DFU.
                            if (isDFUSuccessMatch.get()) {
                                return;
                            }
                            isDFUSuccessMatch.set(true);
                            stopScan(dfuScanCallback);
                            mHandler.removeMessages(MSG_STOP_DFU_LESCAN);
                            LogUtil.e("找到dfu蓝牙设备");
                            LogUtil.e("dfu Found", "device:" + device.getAddress() + ",name=" + device.getName());
                            String address = device.getAddress();
                            //地址为固件包url
                            Uri mFileStreamUri = Uri.fromFile(new File(mDfuDownloadUrl));
                            DfuServiceInitiator starter = new DfuServiceInitiator(address)
                                    .setDeviceName(device.getName())
                                    .setKeepBond(false);
                            starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
                            starter.setDisableNotification(true);
                            starter.setZip(mFileStreamUri, mDfuDownloadUrl);
                            LogUtil.e("DfuServiceInitiator  start");
                            starter.start(MainActivity.this, DfuService.class);
                        }
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan is only logged; the pending ten-second message still ends the attempt
            // with a timeout toast.
            super.onScanFailed(errorCode);
            LogUtil.e("搜索失败 errorCode" + errorCode);
        }
    };
    private AtomicBoolean isSuccessMatch = new AtomicBoolean(false);
    /**
     * Finds the charger named by the input: advertisement bytes 7 to 15 are made into a string by
     * DataUtil.bytes2HexString and compared, ignoring case, with mMatchContent. On the first match
     * it stops scanning, cancels the timeout, stores the reversed address in tarMac and connects
     * through BluetoothLeService, leaving the result in connect for update().
     */
    ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            //Android 5.0之后才提供的扫描功能
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (result != null) {
                    BluetoothDevice device = result.getDevice();
                    byte[] scanData = result.getScanRecord().getBytes();//原始广播数据
                    int rssi = result.getRssi();
                    LogUtil.e("蓝牙名称=" + device.getName() + ",蓝牙mac地址=" + device.getAddress() + ",信号强度=" + rssi);
                    // Records shorter than 15 bytes are ignored.
                    if (scanData != null && scanData.length >= 15) {
                        byte[] targerByte = new byte[9];
                        System.arraycopy(scanData, 7, targerByte, 0, 9);
                        LogUtil.e("targerByte" + Arrays.toString(targerByte));
                        String str = DataUtil.bytes2HexString(targerByte);
                        LogUtil.e("scan " + str + " mMatchContent " + mMatchContent);
                        if (mMatchContent.equalsIgnoreCase(str)) {
                            // Results can still arrive after a match until the stop takes effect;
                            // the flag makes only the first one connect.
                            if (isSuccessMatch.get()) {
                                return;
                            }
                            isSuccessMatch.set(true);

                            mBluetoothLeScanner.stopScan(scanCallback);
                            mHandler.removeMessages(MSG_STOP_LESCAN);
                            LogUtil.e("匹配到广播包！！");
                            // The DFU scan looks for this charger's bootloader by its address,
                            // kept with its octets reversed.
                            String[] octets = device.getAddress().split(":");
                            // Arrays.asList is a view onto the array, so reversing it reverses
                            // octets itself; e.g. "AA:BB:CC:DD:EE:01" is stored as
                            // "01:EE:DD:CC:BB:AA".
                            Collections.reverse(Arrays.asList(octets));
                            tarMac = TextUtils.join(":", octets);
                            // The flow continues when mGattUpdateReceiver gets the
                            // write-characteristic broadcast and calls update(); a false result
                            // ends the attempt here.
                            connect = mBluetoothLeService.connect(device.getAddress());
                            LogUtil.e("connect " + connect);
                            if (!connect) {
                                dismissLoading();
                                showToast("连接失败");
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan is only logged; the pending timeout message still ends the attempt.
            super.onScanFailed(errorCode);
            LogUtil.e("搜索失败 errorCode" + errorCode);
        }
    };

    /**
     * Set by scanBleDevice; startScan and stopScan fall back to it to obtain a scanner.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * MyHandler created in init; carries the two scan timeout messages.
     */
    private Handler mHandler;
    /**
     * Message codes for the connect scan and DFU scan timeouts; each is removed by its callback on
     * a match.
     */
    private static final int MSG_STOP_LESCAN = 10011;
    private static final int MSG_STOP_DFU_LESCAN = 10012;
    /**
     * Package location returned by the SDK in update(); read as a file path when DFU starts.
     */
    private String mDfuDownloadUrl;

    /**
     * Holds the screen weakly so a pending timeout does not keep a closed screen alive; once the
     * screen is gone or finishing, the message is dropped. Each timeout hides the loading dialog,
     * stops its own scan and shows a retry toast.
     */
    private static class MyHandler extends Handler {
        private WeakReference<MainActivity> activityWeakReference;

        public MyHandler(MainActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MainActivity activity = activityWeakReference.get();
            if (activity == null || activity.isFinishing()) {
                LogUtil.e("activity == null || activity.isFinishing() return");
                return;
            }
            switch (msg.what) {
                case MSG_STOP_LESCAN:
                    activity.dismissLoading();
                    if (activity.mBluetoothAdapter != null) {
                        LogUtil.e("停止扫描");
                        activity.stopScan(activity.scanCallback);
                    }
                    activity.showToast("扫描超时,请重试!");
                    break;
                case MSG_STOP_DFU_LESCAN:
                    activity.dismissLoading();
                    if (activity.mBluetoothAdapter != null) {
                        LogUtil.e("停止扫描");
                        activity.stopScan(activity.dfuScanCallback);
                    }
                    activity.showToast("扫描超时,请重试!");
                    break;
            }
        }
    }

    /**
     * Acts only on the write-characteristic action; every such broadcast calls update() again,
     * which repeats the package request and command when connect is true.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.e("收到广播！！！");
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_WRITE_CHARACTERISTIC_DISCOVERED".equals(action)) {
                LogUtil.e("收到广播action :WRITE_CHARACTERISTIC_DISCOVERED");
                update();
            }
        }
    };

    //region 自定义命令
    private byte[] makeCmd(String mId, String qid) {
        // Builds the 25-byte command: the id bytes, four 0xFF bytes and the SDK's output for an
        // 18-byte payload, joined by concatByteArray into 25 bytes. A null mId returns this array
        // of 25 zeros unchanged.
        byte[] needTotalBytes = new byte[25];
        if (mId != null) {
            // Repeats connent's padding so any id passed in is six characters before it is
            // converted to bytes.
            if (mId.length() < 6) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < 6 - mId.length(); i++) {
                    builder.append("0");
                }
                mId = builder.toString() + mId;
            }

            byte[] idBytes = DataUtil.hexStr2Byte(mId);
            LogUtil.e("idBytes " + Arrays.toString(idBytes) + " mId " + mId);
            //自定义命令 13个0字节后接"goDFU"，共18字节
            byte[] tempDatas1 = new byte[13];
            byte[] tempDatas = new byte[]{'g', 'o', 'D', 'F', 'U'};
            byte[] cmdBytes1 = Ea2pControlData.concatByteArray(18, new byte[][]{tempDatas1, tempDatas});
            LogUtil.e("加密前 " + Arrays.toString(cmdBytes1));
            // The SDK makes the charger command from the full input code, the id bytes and the
            // 18-byte payload; update() splits the joined result into writes of 20 and 5 bytes.
            byte[] cmd = Ea2pSdk.getInstance().makeCmd(qid, idBytes, cmdBytes1);
            LogUtil.e("加密后 " + Arrays.toString(cmd));

            byte[] tempDatas2 = new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
            needTotalBytes = Ea2pControlData.concatByteArray(25, new byte[][]{idBytes, tempDatas2, cmd});
            LogUtil.e("total " + Arrays.toString(needTotalBytes));
        }
        return needTotalBytes;
    }
    //endregion

    //region dfu升级
    private DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        // Registered in update() just before the DFU scan and removed on the next connect tap and
        // in onDestroy. Each callback writes its stage to the tip; disconnect, completion and
        // error also hide the loading dialog, which ends the attempt on screen.
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            LogUtil.e("ELogUtil", "----dfu-----onDeviceConnecting----");
            mTvTip.setText("正在连接");

        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            LogUtil.e("ELogUtil", "----dfu-----onDeviceConnected----");
            mTvTip.setText("连接成功");
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            LogUtil.e("ELogUtil", "----dfu-----onDeviceDisconnecting----");
            mTvTip.setText("连接断开");
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            LogUtil.e("ELogUtil", "----dfu-----onDeviceDisconnected----");
            mTvTip.setText("连接断开");
            // Hiding the loading dialog here ends the progress display even when no completion or
            // error callback arrives.
            dismissLoading();
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            LogUtil.e("ELogUtil", "----dfu-----onDfuProcessStarting----");
            mTvTip.setText("开始升级");
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            LogUtil.e("ELogUtil", "----dfu-----onDfuProcessStarted----");
            mTvTip.setText("开始升级");
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            LogUtil.e("ELogUtil", "----dfu-----onProgressChanged----" + percent);
            // The percentage is appended as a plain number after the prefix, so 42 percent shows
            // the prefix followed by 42.
            mTvTip.setText("升级中: " + percent);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            LogUtil.e("ELogUtil", "----dfu-----onFirmwareValidating----" + deviceAddress);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            LogUtil.e("ELogUtil", "----dfu-----onDfuCompleted----" + deviceAddress);
            mTvTip.setText("升级完成!");
            dismissLoading();
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            LogUtil.e("ELogUtil", "----dfu-----onError----" + "type=" + errorType + ",message=" + message + " deviceAddress " + deviceAddress);
            mTvTip.setText("升级错误请重试!");
            dismissLoading();
        }
    };
    //endregion
    @Override
    public void onResume() {
        //检测剪切板数据
        if (TextUtils.isEmpty(mEtName.getText().toString().trim())) {
            // Only an empty field is filled from the clipboard, so earlier text is kept across
            // resumes; setting the text fires the TextWatcher, which enables the connect button.
            ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cmb != null) {
                ClipData clipData = cmb.getPrimaryClip();
                if (clipData!=null&&clipData.getItemCount() > 0) {
                    ClipData.Item item = clipData.getItemAt(0);
                    if (item!=null && item.getText() != null) {
                        String name = item.getText().toString().trim();
                        if (!TextUtils.isEmpty(name)) {
                            // connent reads the field again on each tap, so this value is replaced
                            // then.
                            mCurrentDeviceId = name;
                            mEtName.setText(name);
                        } else {
                            // Clip text that is only whitespace clears the field and shows that no
                            // device information was found.
                            mTvTip.setText("没有设备信息");
                            mEtName.setText("");
                        }
                    }
                }
            }
        }
        super.onResume();
    }

    @Override
    protected void permissionsGranted(String[] permissions) {
        // Starts the log capture once the requested permissions are granted; onDestroy stops it.
        LogcatHelper.getInstance(mContext.getApplication()).start();
    }
}
