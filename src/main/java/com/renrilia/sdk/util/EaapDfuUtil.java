/*
 * Runs a device firmware update as a chain of steps, each ending in a message to dfuHandler, which
 * reports through the OTA callback and starts the next step. startDfuCheck reads the device
 * version; the handler then fetches the server's flash version and, if it is newer, reports it and
 * keeps its download URL. startDfuOta downloads the zip on a background thread. After that the
 * handler asks the device to enter DFU mode, scans for its bootloader and hands the zip to the DFU
 * library, whose listener reports the rest. startDfuOta relies on that earlier server reply, the
 * only place the URL is set.
 */
package com.renrilia.sdk.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.renrilia.sdk.Ea2pSdk;
import com.renrilia.sdk.R;
import com.renrilia.sdk.callback.Ea2pSdkCtlCallback;
import com.renrilia.sdk.callback.Ea2pSdkOtaCallback;
import com.renrilia.sdk.data.Ea2pDevice;
import com.renrilia.sdk.data.Ea2pSdkCtlResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONObject;

public class EaapDfuUtil {
    /**
     * Message codes for dfuHandler. The BLE pairs answer device commands and the HTTP pair answers
     * the server version check. The download pair comes from the download thread, which also posts
     * the HTTP failure code when it throws.
     */
    public static final int BLE_GET_STATUS_SUCESS = 1;
    public static final int BLE_GET_STATUS_FAILED = 2;
    public static final int BLE_GO_DFU_SUCESS = 3;
    public static final int BLE_GO_DFU_FAILED = 4;


    public static final int HTTP_GET_DFU_VERSION_SUCESS = 10;
    public static final int HTTP_GET_DFU_VERSION_FAILED = 11;

    public static final int DFU_DOWN_LOAD_ING = 20;
    public static final int DFU_DOWN_LOAD_DONE = 21;
    /**
     * Both map to the enter-OTA failure text.
     */
    public static final int DFU_DONE = 31;
    public static final int DFU_ERROR = 32;

    /**
     * The firmware is saved to, and later read from, this directory plus dfuSaveFileName.
     */
    private static final String dfuSavePath = "/sdcard/eaap/";
    private static final String dfuSaveFileName = "dfu.zip";
    private String dfuurl;
    /**
     * Static and shared by all instances; while it holds fewer than 10 characters, the scan
     * callback matches by name prefix alone.
     */
    private static String tarMac = "";

    /**
     * Current (device) and newest (server) major and minor versions; static, so instances share
     * them.
     */
    private  static int dfuVersionb,dfuVersionbNew;
    private static int dfuVersions,dfuVersionsNew;

    /**
     * Written by the download thread and read when the handler processes a progress message, so it
     * shows the latest value at that moment.
     */
    private int dfuDownloadProgress;
    /**
     * When true, the download loop stops after the current chunk without posting the done code.
     */
    private boolean dfuDownloadinterceptFlag = false;
    private Ea2pSdkOtaCallback otaCallback = null;
    private Context context;
    private Ea2pDevice device;

    /**
     * dfuHandler is built during construction, so the constructing thread needs a Looper, and
     * every step is handled on it.
     */
    public EaapDfuUtil(Ea2pDevice device,Ea2pSdkOtaCallback otaCallback, Context context) {
        this.otaCallback = otaCallback;
        this.device = device;
        this.context = context;
    }

    /**
     * Step one: the version reply bytes go to the handler, which continues with the server check;
     * failure reports away_tip with code 1.
     */
    public void startDfuCheck()
    {
        Ea2pSdkCtlCallback callback = new Ea2pSdkCtlCallback() {
            @Override
            public void onSendCtlSuccess(Ea2pSdkCtlResult result) {
               Message sucMsg = Message.obtain();
               sucMsg.what = BLE_GET_STATUS_SUCESS;
               sucMsg.obj = result.values;
               dfuHandler.sendMessage(sucMsg);
            }

            @Override
            public void onSendCtlFailure(Ea2pSdkCtlResult result) {
                Message failMsg = Message.obtain();
                failMsg.what = BLE_GET_STATUS_FAILED;
                dfuHandler.sendMessage(failMsg);
            }
        };
        Ea2pDevice in_device = new Ea2pDevice(device.qrcode);
        Ea2pSdk.getInstance().getDeviceVersion(in_device,callback);
    }

    /**
     * The download runs on its own thread to keep network reads off the handler's thread. A null
     * dfuurl makes the URL constructor throw, which posts the server-failure code.
     */
    public void startDfuOta()
    {
        otaCallback.onProcessing(0,context.getString(R.string.Start_updating));
        new Thread(dfuZipDownloadRunnable).start();
    }


    /**
     * Overwrites dfu.zip with 1024-byte reads. Progress is bytes so far over Content-Length, e.g.
     * 1024 of 2048 gives 50. Any exception posts the server-failure code.
     */
    private Runnable dfuZipDownloadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                int length = 0;
                InputStream is = null;
                URL myURL = new URL(EaapDfuUtil.this.dfuurl);
                FileOutputStream fos = null;
                int len = 0; //每次读取的字节长度
                byte[] buf = new byte[1024]; //用来存储每次读取到的字节数组
                System.out.println("dfuurl:" + dfuurl);
                HttpURLConnection conn = (HttpURLConnection) myURL.openConnection();
                length =  conn.getContentLength();
                is = conn.getInputStream();
                File dfuFileDir = new File(dfuSavePath);
                // mkdir creates only the last directory, so /sdcard must exist; a failed mkdir
                // surfaces when the file is opened.
                if (!dfuFileDir.exists()) {
                    dfuFileDir.mkdir();
                    Log.e("EAAPSDK","dfu file path=" + dfuFileDir.getAbsolutePath());
                }
                File file = new File(dfuSavePath + dfuSaveFileName);
                fos = new FileOutputStream(file);

                Log.e("EAAPSDK","dfu file path=" + dfuFileDir.getAbsolutePath());
                int total = 0;
                // Progress is posted before the end check, so the last read posts one too. A read
                // of 0 or -1 ends the loop and posts the done code, which starts the enter-DFU
                // step.
                do {
                    len = is.read(buf);
                    total += len;
                    dfuDownloadProgress = (int) (((float) total / length) * 100);
                    dfuHandler.sendEmptyMessage(DFU_DOWN_LOAD_ING);
                    if (len<=0)
                    {
                        dfuHandler.sendEmptyMessage(DFU_DOWN_LOAD_DONE);
                        break;
                    }
                    fos.write(buf, 0,len);
                    // One 100 ms pause per chunk caps the pace at about ten 1 KB chunks a second
                    // and limits progress messages.
                    Thread.sleep(100);
                }while (!dfuDownloadinterceptFlag);
                fos.close();
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
                Message hmsg = Message.obtain();
                hmsg.what = HTTP_GET_DFU_VERSION_FAILED;
                dfuHandler.sendMessage(hmsg);
            }
        }
    };

    /**
     * Step three: success makes the handler start the bootloader scan; failure reports
     * enter_ota_fail with code 1.
     */
    private void enterDfuOtaModel()
    {
        Ea2pSdkCtlCallback callback = new Ea2pSdkCtlCallback() {
            @Override
            public void onSendCtlSuccess(Ea2pSdkCtlResult result) {
                Message sucMsg = Message.obtain();
                sucMsg.what = BLE_GO_DFU_SUCESS;
                sucMsg.obj = result.values;
                dfuHandler.sendMessage(sucMsg);
            }

            @Override
            public void onSendCtlFailure(Ea2pSdkCtlResult result) {
                Message failMsg = Message.obtain();
                failMsg.what = BLE_GO_DFU_FAILED;
                dfuHandler.sendMessage(failMsg);
            }
        };
        Ea2pDevice in_device = new Ea2pDevice(device.qrcode);
        Ea2pSdk.getInstance().enterBleDfu(in_device,callback);
    }

    /**
     * the OTA Communication .
     */
    public void startScanDfuDevice()
    {
        // Registered before scanning so it is in place when the DFU service starts. It unregisters
        // itself on completion or error, so each DFU must pass here again.
        DfuServiceListenerHelper.registerProgressListener(Ea2pSdk.getInstance().getCurrentActivity(), mDfuProgressListener);
        // the device's bootloader is looked for by the device's address, octets reversed
        String mac = MacUtil.getDeviceMac(MacUtil.parserQrcode(device.qrcode));
        // Example: the 12-digit mac a1b2c3d4e5f6 becomes f6:e5:d4:c3:b2:a1; with fewer than 10
        // characters, substring throws.
        tarMac = mac.substring(10) + ":" + mac.substring(8, 10) + ":" + mac.substring(6, 8) + ":"
                + mac.substring(4, 6) + ":" + mac.substring(2, 4) + ":" + mac.substring(0, 2);
        Ea2pSdk.getInstance().startScanDfuDevice(leScanCallback);
    }

    /**
     * the BluetoothAdapter.LeScanCallback.
     */
    BluetoothAdapter.LeScanCallback leScanCallback =  new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String mac = device.getAddress();
            String[] macs = mac.split(":");
            if (tarMac!= null && tarMac.length() >= 10)
            {
                // tarMacs is read back to front, undoing the reversal. For f6:e5:d4:c3:b2:a1 the
                // scanned address must start A1:B2:C3:D4:E5, upper-cased, and its last octet is
                // not compared.
                String[] tarMacs = tarMac.split(":");
                // the bootloader's name too: the device itself matches these octets until it restarts
                if (device.getName() != null && device.getName().startsWith("ABCDEFG")
                        && macs[0].equals(tarMacs[5].toUpperCase()) && macs[1].equals(tarMacs[4].toUpperCase()) && macs[2].equals(tarMacs[3].toUpperCase()) && macs[3].equals(tarMacs[2].toUpperCase()) && macs[4].equals(tarMacs[1].toUpperCase()))
                {
                    // On a match, the zip is handed to dfuStart as both Uri and path, and then the
                    // scan stops.
                    Uri zipUri = Uri.fromFile(new File(dfuSavePath,dfuSaveFileName));
                    dfuStart(device,zipUri,dfuSavePath + dfuSaveFileName);
                    Ea2pSdk.getInstance().stopScanDfuDevice(leScanCallback);
                }
            }
            else
            {
                // Without a target address, the first device seen with the name prefix is taken.
                if (device.getName() != null && device.getName().startsWith("ABCDEFG")) {
                    Log.e("dfu Found", "device:" + device.getAddress() + ",name=" + device.getName());
                    Uri zipUri = Uri.fromFile(new File(dfuSavePath,dfuSaveFileName));
                    Log.e("dfu Found", "uri file :" + zipUri.getPath());
                    Log.e("dfu Found", "path file :" + dfuSavePath + dfuSaveFileName);
                    dfuStart(device,zipUri,dfuSavePath + dfuSaveFileName);
                    Ea2pSdk.getInstance().stopScanDfuDevice(leScanCallback);
                }
            }
        }
    };

    /**
     * Every DFU event becomes an onProcessing call with code 0 and a localized text; completion
     * and errors go to their own callbacks.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            Log.e("ELOG", "----dfu-----onDeviceConnecting----");
            otaCallback.onProcessing(0,context.getString(R.string.connect));
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            Log.e("ELOG", "----dfu-----onDeviceConnected----");
            otaCallback.onProcessing(0,context.getString(R.string.connect_already));
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            Log.e("ELOG", "----dfu-----onDfuProcessStarting----");
            otaCallback.onProcessing(0,context.getString(R.string.start_tranafer));
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            Log.e("ELOG", "----dfu-----onDfuProcessStarted----");
            otaCallback.onProcessing(0,context.getString(R.string.start_tranafer));
        }

        @Override
        public void onProgressChanged(String deviceAddress,
                                      int percent,
                                      float speed,
                                      float avgSpeed,
                                      int currentPart,
                                      int partsTotal) {
            Log.e("ELOG", "----dfu-----onProgressChanged----" + percent);
            // Example: percent 42 gives the transmitting text plus 42%...; speeds and part counts
            // are not reported.
            otaCallback.onProcessing(0,context.getString(R.string.transmitting) + percent +"%...");
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            Log.e("ELOG", "----dfu-----onFirmwareValidating----");
            otaCallback.onProcessing(0,context.getString(R.string.verifying_firmware));
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            Log.e("ELOG", "----dfu-----onDfuCompleted----");
            otaCallback.onDfuCompleted();
            DfuServiceListenerHelper.unregisterProgressListener(context, this);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            Log.e("ELOG", "----dfu-----onError----type=" + errorType + ",message=" + message);
            otaCallback.onDfuError(message);
            DfuServiceListenerHelper.unregisterProgressListener(context, this);
        }
    };

    /*
    Drives the OTA steps: version check, download and entering DFU mode.
     */
    private Handler dfuHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg)
        {
            Bundle bd = msg.getData();
            HashMap<String,String> dfuData = (HashMap<String, String>) bd.getSerializable("dfuData");
            // Any exception, such as a JSON key missing from the server reply, is printed and
            // swallowed, so no callback follows.
            try {
                switch (msg.what) {
                    case BLE_GET_STATUS_SUCESS:
                        // Bytes are signed, so a part above 127 reads negative; a reply ending
                        // 0x01 0x05 gives version 1.5.
                        byte [] values = (byte[]) msg.obj;
                        //for dfu ver is first ver plus second ver;
                        dfuVersionb = values[values.length - 2];
                        dfuVersions = values[values.length - 1];
                        otaCallback.onProcessing(0, context.getString(R.string.current_version)+ dfuVersionb+"."+dfuVersions);
                        // On success the reply JSON travels in the Bundle under back to the HTTP
                        // success case.
                        Ea2pSdkCtlCallback callback = new Ea2pSdkCtlCallback() {
                            @Override
                            public void onSendCtlSuccess(Ea2pSdkCtlResult result) {
                                otaCallback.onProcessing(0,context.getString(R.string.connect_server));
                                Message hmsg = Message.obtain();
                                hmsg.what = HTTP_GET_DFU_VERSION_SUCESS;
                                hmsg.obj = result.values;
                                Bundle bd = new Bundle();
                                bd.putString("back",result.json);
                                hmsg.setData(bd);
                                dfuHandler.sendMessage(hmsg);
                            }

                            @Override
                            public void onSendCtlFailure(Ea2pSdkCtlResult result) {
                                Message hmsg = Message.obtain();
                                hmsg.what = HTTP_GET_DFU_VERSION_FAILED;
                                dfuHandler.sendMessage(hmsg);
                            }
                        };
                        Ea2pDevice in_device = new Ea2pDevice(device.qrcode);
                        Ea2pSdk.getInstance().checkDeviceFlashVersion(in_device,callback);
                        break;

                    // Code 1 marks where the flow stops; steps in progress pass 0, and the
                    // download passes its percentage.
                    case BLE_GET_STATUS_FAILED:
                        otaCallback.onProcessing(1, context.getString(R.string.away_tip));
                        break;

                    case BLE_GO_DFU_SUCESS:
                        otaCallback.onProcessing(0, context.getString(R.string.enter_ota));
                        startScanDfuDevice();
                        break;
                    case BLE_GO_DFU_FAILED:
                        otaCallback.onProcessing(1, context.getString(R.string.enter_ota_fail));
                        break;

                    case HTTP_GET_DFU_VERSION_SUCESS:
                        JSONObject jsonObject = new JSONObject(msg.getData().getString("back"));
                        dfuVersionbNew = jsonObject.getInt("flash_bv");
                        dfuVersionsNew = jsonObject.getInt("flash_mv");
                        dfuurl =  jsonObject.getString("dfuurl");
                        // Major first, minor only on a tie: against 1.5, a server 1.7 or 2.0 is
                        // newer, while 1.5 or 1.3 reports latest_version.
                        if(dfuVersionbNew > dfuVersionb || (dfuVersionbNew == dfuVersionb && dfuVersionsNew > dfuVersions))
                        {
                            otaCallback.onProcessing(0,context.getString(R.string.new_version) + dfuVersionbNew + "."+ dfuVersionsNew);
                            // Only reports; the update waits for the caller's startDfuOta.
                            otaCallback.onFoundNewVersion(dfuVersionbNew,dfuVersionsNew);
                        }else {
                            otaCallback.onProcessing(1,context.getString(R.string.latest_version));
                        }
                        break;
                    case HTTP_GET_DFU_VERSION_FAILED:
                        otaCallback.onProcessing(1,context.getString(R.string.connect_fail_tip));
                        break;

                    case DFU_DOWN_LOAD_ING:
                        otaCallback.onProcessing(dfuDownloadProgress,context.getString(R.string.download_file) + dfuDownloadProgress +"%");
                        break;

                    case DFU_DOWN_LOAD_DONE:
                        // Completion is reported before enterDfuOtaModel, whose answer arrives
                        // later as a BLE_GO_DFU code.
                        otaCallback.onProcessing(dfuDownloadProgress,context.getString(R.string.download_finish));
                        otaCallback.onProcessing(dfuDownloadProgress,context.getString(R.string.restart_device));
                        enterDfuOtaModel();
                        break;

                    case DFU_DONE:
                        otaCallback.onProcessing(1,context.getString(R.string.enter_ota_fail));
                        break;

                    case DFU_ERROR:
                        otaCallback.onProcessing(1,context.getString(R.string.enter_ota_fail));
                        break;
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    /**
     * Targets the scanned bootloader by address and name, keeps no bond afterwards, allows the
     * buttonless Secure DFU service and shows no notification. It starts DfuService from the
     * current activity, and the service's events reach mDfuProgressListener.
     */
    public void dfuStart(BluetoothDevice mBluetoothDevice,Uri zipUri,String zipPath)
    {
        DfuServiceInitiator starter = new DfuServiceInitiator(mBluetoothDevice.getAddress())
                .setDeviceName(mBluetoothDevice.getName())
                .setKeepBond(false);

        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        starter.setDisableNotification(true);

        starter.setZip(zipUri, zipPath);
        starter.start(Ea2pSdk.getInstance().getCurrentActivity(), DfuService.class);
        Log.e("ELOG", "----dfu-----dfuStart...----");
    }

}
