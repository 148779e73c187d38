/*
 * Drives the Ea2pSdk singleton's Bluetooth commands inside Robolectric. Each test gets a freshly
 * started SDK from the FreshProcess rule through init, powers on an Ea2pDeviceStandIn for OUTLET,
 * issues SDK calls and then checks what the nested Reply, TimerReply, Match and Ota callbacks
 * recorded. Answers arrive asynchronously, so every check first waits with Phone.runUntil or
 * Phone.runFor, or idles the main looper. Tests that call freshProcess.restart() and then init()
 * again check what survives a restart. The static helpers read the counter from the last
 * advertisement and build the expected 20-byte pages for the pairing and Wi-Fi writes.
 */
package com.renrilia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.ParcelUuid;

import com.renrilia.sdk.aes.AESUtil;
import com.renrilia.sdk.aes.AesCCMUtil;
import com.renrilia.sdk.callback.Ea2pSdkCtlCallback;
import com.renrilia.sdk.callback.Ea2pSdkFoundCallback;
import com.renrilia.sdk.callback.Ea2pSdkMatchCallback;
import com.renrilia.sdk.callback.Ea2pSdkOtaCallback;
import com.renrilia.sdk.callback.Ea2pSdkReadTimeingCallback;
import com.renrilia.sdk.data.Ea2pDevice;
import com.renrilia.sdk.data.Ea2pDfuToken;
import com.renrilia.sdk.data.Ea2pSdkCtlResult;
import com.renrilia.sdk.data.Ea2pSdkFoundResult;
import com.renrilia.sdk.data.Ea2pTimeing;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import helpers.FreshProcess;
import no.nordicsemi.android.dfu.DfuBaseService;
import stubs.DfuStandIn;
import stubs.Ea2pDeviceStandIn;
import stubs.Phone;

/** The SDK's Bluetooth calls, from Ea2pSdk.getInstance() after init, against an EA2P device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Ea2pSdkBluetoothTest {
    /**
     * QR code of the outlet these tests control; Ea2pSdkCloudTest reuses it, so changing it
     * changes what both test classes address.
     */
    static final String OUTLET = "https://qr.example/002005OUT1LET1R10";
    /**
     * Supplies startSdk and restart; init depends on it for a running Application before each
     * test.
     */
    @Rule
    public FreshProcess freshProcess = new FreshProcess();
    /**
     * Taken when the test object is built, before init runs; the restart tests keep calling
     * through this same reference after init runs again.
     */
    private final Ea2pSdk sdk = Ea2pSdk.getInstance();
    private Application app;

    @Before
    public void init() {
        // Tests also call this again after freshProcess.restart(), so it must allow a second run
        // within one test.
        app = freshProcess.startSdk();
    }

    /**
     * Creates and powers on the device for OUTLET with firmware major.minor; for example device(1,
     * 7) makes getDeviceVersion end its values with the bytes 1 and 7.
     */
    private Ea2pDeviceStandIn device(int major, int minor) {
        Ea2pDeviceStandIn device = new Ea2pDeviceStandIn(OUTLET, major, minor);
        device.powerOn();
        return device;
    }

    /** The app id and the command counter survive a restart; the service is bound. */
    @Test
    public void initKeepsIdAndCounterAndBindsTheService() throws Exception {
        // Scans every started service intent and ORs the matches, so the check holds wherever
        // Ea2pSdkService appears in the list.
        boolean bound = false;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            bound |= intent.getComponent().getClassName().equals(Ea2pSdkService.class.getName());
        }
        assertTrue(bound);
        String id = Ea2pSdk.ea2pSdkRandomId;
        // The random id must match the value stored under key ea2pSdkRandomId in the Ea2pSdk
        // preferences file.
        SharedPreferences prefs = app.getSharedPreferences("Ea2pSdk", Context.MODE_PRIVATE);
        assertEquals(id, prefs.getString("ea2pSdkRandomId", ""));
        device(1, 0);
        // One answered send is needed before the counter is advertised and stored under
        // ea2pSdkRcode; the -1 default keeps a missing stored value from matching.
        Reply first = new Reply();
        sdk.sendCtlCommand(OUTLET, 0, 1, first);
        first.await();
        long counter = advertisedCounter();
        assertEquals(counter, prefs.getLong("ea2pSdkRcode", -1));

        // After the restart the id must be unchanged and the next command must advertise the
        // stored counter plus one, e.g. stored 5 gives 6. Only 50 ms are run because the
        // advertisement is read, not the device's answer.
        freshProcess.restart();
        init();
        assertEquals(id, Ea2pSdk.ea2pSdkRandomId);
        sdk.sendCtlCommand(OUTLET, 0, 0, new Reply());
        Phone.runFor(50);
        assertEquals(counter + 1, advertisedCounter());
    }

    /**
     * Takes the service data for UUID 00000001-0000-1000-8000-00805f9b34fb from the last
     * advertisement the shadow advertiser recorded, and reads its first 4 bytes as a big-endian
     * unsigned number: bytes 00 00 01 2A give hex 0000012A, i.e. 298. Parsing as long keeps values
     * above 0x7FFFFFFF positive.
     */
    private static long advertisedCounter() {
        byte[] command = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData()
                .getServiceData().get(ParcelUuid.fromString("00000001-0000-1000-8000-00805f9b34fb"));
        return Long.parseLong(AESUtil.byteToHex(Arrays.copyOf(command, 4)), 16);
    }

    /** The command for a charger id decrypts back under the device's key and nonce. */
    @Test
    public void makeCmdEncryptsForTheDevice() {
        // An 18-byte plaintext: 13 zero bytes, then the five ASCII bytes of goDFU at offsets 13 to
        // 17.
        byte[] command = Arrays.copyOf(new byte[13], 18);
        System.arraycopy("goDFU".getBytes(), 0, command, 13, 5);
        byte[] battery = {0x00, 0x00, 0x45};
        // The sealed command must stay as long as the plaintext, 18 bytes.
        byte[] sealed = sdk.makeCmd("001001UUU0PPPPR00:45", battery, command);
        assertEquals(18, sealed.length);
        // Decrypting with this key and this 13-byte nonce must return the plaintext unchanged, so
        // any change to how makeCmd derives its key or nonce from the charger id and battery bytes
        // breaks this check.
        byte[] key = AESUtil.hexToByte("00000004000179E78065965900000055", 16);
        assertArrayEquals(command, AesCCMUtil.decrypt(key, AESUtil.hex2bytes("000000000000000045ffffffff"), sealed));
    }

    /** On and off succeed on the device's answer, and fail when it answers the other state; another value succeeds once. */
    @Test
    public void onAndOffFollowTheDevicesAnswer() {
        Ea2pDeviceStandIn device = device(1, 0);
        Reply on = new Reply();
        // Value 1 turns the device on, which device.state() confirms; the off answer carries the
        // new state at values[3].
        sdk.sendCtlCommand(OUTLET, 0, 1, on);
        assertTrue(on.await());
        assertEquals(1, device.state());
        Reply off = new Reply();
        sdk.sendCtlCommand(OUTLET, 0, 0, off);
        assertTrue(off.await());
        assertEquals(0, off.result.values[3]);
        Reply other = new Reply();
        // Value 2 is neither on nor off, and the call is still expected to succeed.
        sdk.sendCtlCommand(OUTLET, 0, 2, other);
        assertTrue(other.await());

        // After jam the device answers the other state, so an on request must end in failure.
        device.jam();
        Reply jammed = new Reply();
        sdk.sendCtlCommand(OUTLET, 0, 1, jammed);
        assertFalse(jammed.await());
        // The earlier value-2 callback must still read success after the jammed failure, so a
        // later answer must not reach an earlier callback.
        assertTrue(other.success);
    }

    /** Version, clock and the three timer calls reach their callbacks with the device's values. */
    @Test
    public void versionClockAndTimersComeFromTheDevice() {
        Ea2pDeviceStandIn device = device(1, 7);
        Ea2pDevice outlet = new Ea2pDevice(OUTLET);
        Reply version = new Reply();
        sdk.getDeviceVersion(outlet, version);
        assertTrue(version.await());
        // The version 1.7 is expected as the last two bytes of the answer's values.
        byte[] values = version.result.values;
        assertArrayEquals(new byte[]{1, 7}, Arrays.copyOfRange(values, values.length - 2, values.length));

        // Local seconds: UTC millis plus the default zone's current offset, divided by 1000, since
        // the device clock is compared in local time.
        long now = (System.currentTimeMillis() + java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 1000;
        Reply clock = new Reply();
        sdk.getDeviceUtcTime(OUTLET, clock);
        assertTrue(clock.await());
        // Bytes 2 to 5 of the answer are a big-endian seconds count; the 60-second tolerance
        // absorbs the gap between the two readings.
        long seconds = Long.parseLong(AESUtil.byteToHex(Arrays.copyOfRange(clock.result.values, 2, 6)), 16);
        assertTrue(seconds + " vs " + now, Math.abs(seconds - now) < 60);

        // A timer at 7:45 with isam false and w3 0, for four channels.
        Ea2pTimeing timeing = new Ea2pTimeing();
        timeing.hour = 7;
        timeing.minute = 45;
        timeing.isam = false;
        timeing.w3 = 0;
        timeing.chanelValues = new int[]{1, 0, 255, 255};
        Reply push = new Reply();
        sdk.pushTimeing2Device(outlet, 2, timeing, push);
        assertTrue(push.await());
        // The device must hold for slot 2 exactly the bytes outLetTimes2HexString produces.
        assertArrayEquals(timeing.outLetTimes2HexString(), device.timer(2));

        // TimerReply ignores failures, so a failed read only shows as runUntil returning false
        // after 5000.
        TimerReply read = new TimerReply();
        sdk.readTimeing4Device(outlet, 2, read);
        assertTrue(Phone.runUntil(() -> read.timeing != null, 5000));
        assertTrue(read.isSet);
        assertEquals(7, read.timeing.hour);
        assertEquals(45, read.timeing.minute);
        assertFalse(read.timeing.isam);
        assertEquals(0, read.timeing.w3);
        // w4 was never set on the pushed timer, yet it reads back as 1.
        assertEquals(1, read.timeing.w4);
        assertArrayEquals(timeing.chanelValues, read.timeing.chanelValues);

        // Removing slot 2 clears it on the device; reading it again still arrives through
        // onSendCtlSuccess, but with isSet false.
        Reply remove = new Reply();
        sdk.removeTimeing4Device(outlet, 2, remove);
        assertTrue(remove.await());
        assertNull(device.timer(2));
        TimerReply empty = new TimerReply();
        sdk.readTimeing4Device(outlet, 2, empty);
        assertTrue(Phone.runUntil(() -> empty.timeing != null, 5000));
        assertFalse(empty.isSet);
    }

    /** Bluetooth off fails at once, or after the time-out where the call sends anyway; so does a device that does not answer. */
    @Test
    public void bluetoothOffOrNoReplyFails() {
        Ea2pDeviceStandIn device = device(1, 0);
        // With Bluetooth off, getDeviceVersion must report failure.
        Phone.setBluetooth(false);
        Reply unsent = new Reply();
        sdk.getDeviceVersion(new Ea2pDevice(OUTLET), unsent);
        assertFalse(unsent.await());
        Phone.setBluetooth(true);

        // silence makes the device stop answering, so only the time-out can end the call.
        device.silence();
        Reply silent = new Reply();
        sdk.sendCtlCommand(OUTLET, 0, 1, silent);
        // At 500 ms no verdict may exist yet; idling the main looper 2 s more must fire the
        // failure, which places the time-out between 0.5 and 2.5 s.
        Phone.runFor(500);
        assertNull(silent.success);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(silent.success);

        Phone.setBluetooth(false);
        Reply off = new Reply();
        // No wait follows: with Bluetooth off sendCtlCommand must have reported failure before it
        // returns.
        sdk.sendCtlCommand(OUTLET, 0, 1, off);
        assertFalse(off.success);
    }

    /** After the dialog's confirm the device gets every page of the devices, or of the Wi-Fi. */
    @Test
    public void pairingAndWifiWriteTheirPages() {
        // The pairing and Wi-Fi calls show a confirm dialog, which needs a running activity.
        Robolectric.buildActivity(Activity.class).setup();
        Ea2pDevice first = new Ea2pDevice("https://qr.example/002005SWT1AAAAT10");
        Ea2pDevice second = new Ea2pDevice("https://qr.example/002005SWT2BBBBT10");
        // Both devices get the same presets, so each contributes a page of its VDUPCNS with index
        // pages.size() / 2 (0 for the first, 1 for the second) and count 2, then one 16-byte page
        // of the two presets joined.
        first.preset0 = second.preset0 = "0000ffffffffffff";
        first.preset1 = second.preset1 = "0001ffffffffffff";
        List<byte[]> pages = new ArrayList<>();
        for (Ea2pDevice device : Arrays.asList(first, second)) {
            pages.add(page(device.VDUPCNS, pages.size() / 2, 2));
            pages.add(AESUtil.hex2bytes("0000ffffffffffff0001ffffffffffff"));
        }
        Ea2pDeviceStandIn outlet = device(1, 0);
        Match match = new Match();
        sdk.startDeviceMatch(new Ea2pDevice(OUTLET), Arrays.asList(first, second), match);
        confirm(match);
        // The outlet must have received exactly these pages in this order.
        assertPages(pages, outlet.received());

        // Cleared so the Wi-Fi pages are compared on their own.
        outlet.received().clear();
        Match wifi = new Match();
        sdk.startGateWayWifiOption(new Ea2pDevice(OUTLET), "home", "12345678", wifi);
        confirm(wifi);
        // Wi-Fi writes the name page, then 04, the password page, then 08; 04 and 08 match the
        // lengths of home and 12345678.
        assertPages(Arrays.asList(page("home", 0, 2), "04".getBytes(), page("12345678", 1, 2), "08".getBytes()), outlet.received());
    }

    /**
     * A 20-byte page: the text's bytes, then index and count right after them, zero-padded;
     * page("home", 0, 2) is h o m e 0 2 followed by 14 zeros. It works for ASCII text of up to 18
     * characters; longer text throws ArrayIndexOutOfBoundsException.
     */
    private static byte[] page(String text, int index, int count) {
        byte[] page = Arrays.copyOf(text.getBytes(), 20);
        page[text.length()] = (byte) index;
        page[text.length() + 1] = (byte) count;
        return page;
    }

    /**
     * Resets old dialogs first so only the one raised by this call counts, clicks its positive
     * button, waits up to 10000 for an answer, then 200 ms more to catch a second one, and
     * requires exactly one success.
     */
    private static void confirm(Match match) {
        ShadowAlertDialog.reset();
        assertTrue(Phone.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Phone.runUntil(() -> !match.answers.isEmpty(), 10000));
        Phone.runFor(200);
        assertEquals(Arrays.asList(true), match.answers);
    }

    /**
     * Compares page by page and labels a mismatch with its index.
     */
    private static void assertPages(List<byte[]> expected, List<byte[]> received) {
        assertEquals(expected.size(), received.size());
        for (int i = 0; i < expected.size(); i++) {
            assertArrayEquals("page " + i, expected.get(i), received.get(i));
        }
    }

    /** An older device finds the catalogue's firmware, downloads it, enters DFU and is upgraded. */
    @Test
    public void otaUpgradesAnOlderDevice() throws Exception {
        // The activity is later handed to DfuStandIn to find the DFU service start.
        Activity current = Robolectric.buildActivity(Activity.class).setup().get();
        // A second device, restarted as a bootloader and powered on, must not receive the DFU
        // start; only OUTLET's DFU address does.
        Ea2pDeviceStandIn neighbour = new Ea2pDeviceStandIn(Ea2pSdkCloudTest.SECOND_OUTLET, 1, 0) {
            {
                restartAsBootloader();
            }
        };
        neighbour.powerOn();
        Ea2pDeviceStandIn device = device(1, 0);
        Ota ota = new Ota();
        // startDfuOta needs the token this check returns, so the check must run first.
        Ea2pDfuToken token = sdk.startDfuCheck(new Ea2pDevice(OUTLET), ota);
        assertTrue(Phone.runUntil(() -> ota.found != null, 10000));
        // onFoundNewVersion records version 2.1 as the list text [2, 1].
        assertEquals("[2, 1]", ota.found);
        // Progress messages are checked as a set, so their order is free.
        assertTrue(ota.steps.containsAll(Arrays.asList("当前版本：1.0", "正在连接服务器", "发现新版本：2.1")));

        sdk.startDfuOta(token);
        assertTrue(Phone.runUntil(() -> ota.completed, 15000));
        // The firmware saved at /sdcard/eaap/dfu.zip must equal the cloud's outlet_2_1.zip byte
        // for byte, and that path is what the DFU start intent carries.
        assertArrayEquals(Files.readAllBytes(new File("stubs/cloud/outlet_2_1.zip").toPath()),
                Files.readAllBytes(new File("/sdcard/eaap/dfu.zip").toPath()));
        assertTrue(ota.steps.containsAll(Arrays.asList("开始升级", "固件下载完成", "设备已进入升级模式", "正在传输：100%...")));
        assertTrue(device.inDfuMode());
        Intent dfu = new DfuStandIn(current, device.dfuAddress()).started();
        assertEquals("/sdcard/eaap/dfu.zip", dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertNull(new DfuStandIn(current, neighbour.dfuAddress()).started());

        // After a restart, a device already at 2.1 must produce the checked progress message and
        // never call onFoundNewVersion.
        Ota latest = new Ota();
        freshProcess.restart();
        init();
        Ea2pDeviceStandIn upToDate = new Ea2pDeviceStandIn("https://qr.example/002005NEW1LET1R10", 2, 1);
        upToDate.powerOn();
        sdk.startDfuCheck(new Ea2pDevice("https://qr.example/002005NEW1LET1R10"), latest);
        assertTrue(Phone.runUntil(() -> latest.steps.contains("已是最新版本"), 10000));
        assertNull(latest.found);
    }

    /** A device's encrypted state is reported once per new counter. */
    @Test
    public void advertisementIsReportedOncePerCounter() {
        Ea2pDeviceStandIn device = device(1, 0);
        Reply on = new Reply();
        // An on command comes first; the parsed report then shows value 1 on channel 0.
        sdk.sendCtlCommand(OUTLET, 0, 1, on);
        assertTrue(on.await());
        List<Ea2pSdkFoundResult> found = new ArrayList<>();
        Ea2pSdkFoundCallback callback = new Ea2pSdkFoundCallback() {
            @Override
            public void onFoundSuccess(Ea2pSdkFoundResult result) {
                found.add(result);
            }

            @Override
            public void onFoundFailure(Ea2pSdkFoundResult result) {
            }
        };
        // The same counter, 5, parsed twice gives a single report.
        sdk.parserEncryData(OUTLET, device.advertisement(5), OUTLET, callback);
        sdk.parserEncryData(OUTLET, device.advertisement(5), OUTLET, callback);
        assertEquals(1, found.size());
        assertEquals(5, found.get(0).rcode);
        assertEquals(0, found.get(0).chanel);
        assertEquals(1, found.get(0).value);
        // Neither a lower counter, 4, nor an advertisement built for another QR code but passed
        // under OUTLET is reported, so the count stays 1.
        sdk.parserEncryData(OUTLET, device.advertisement(4), OUTLET, callback);
        sdk.parserEncryData(OUTLET, new Ea2pDeviceStandIn("https://qr.example/002005NEW1LET1R10", 1, 0).advertisement(6), OUTLET, callback);
        assertEquals(1, found.size());
    }

    /**
     * Keeps the last control answer; success stays null until a callback fires, which lets await
     * and the time-out test tell no answer from failure.
     */
    static class Reply extends Ea2pSdkCtlCallback {
        Boolean success;
        Ea2pSdkCtlResult result;

        @Override
        public void onSendCtlSuccess(Ea2pSdkCtlResult result) {
            this.result = result;
            success = true;
        }

        @Override
        public void onSendCtlFailure(Ea2pSdkCtlResult result) {
            this.result = result;
            success = false;
        }

        /**
         * Waits up to 5000 for any answer, asserts one came, then returns it; the unboxing is only
         * reached once success is non-null.
         */
        boolean await() {
            assertTrue(Phone.runUntil(() -> success != null, 5000));
            return success;
        }
    }

    /**
     * Keeps the timer and isSet of a successful read; failures are dropped, so callers wait on
     * timeing.
     */
    static class TimerReply extends Ea2pSdkReadTimeingCallback {
        Ea2pTimeing timeing;
        boolean isSet;

        @Override
        public void onSendCtlSuccess(Ea2pTimeing timeing, boolean isSet) {
            this.timeing = timeing;
            this.isSet = isSet;
        }

        @Override
        public void onSendCtlFailure(Ea2pSdkCtlResult result) {
        }
    }

    /**
     * Collects every answer so confirm can require exactly one.
     */
    static class Match extends Ea2pSdkMatchCallback {
        final List<Boolean> answers = new ArrayList<>();

        @Override
        public void onSendCtlSuccess(Ea2pSdkCtlResult result) {
            answers.add(true);
        }

        @Override
        public void onSendCtlFailure(Ea2pSdkCtlResult result) {
            answers.add(false);
        }
    }

    /**
     * Puts progress and error messages in one list, keeps the found version as text and a
     * completion flag; the tests poll these fields.
     */
    static class Ota extends Ea2pSdkOtaCallback {
        final List<String> steps = new ArrayList<>();
        String found;
        boolean completed;

        @Override
        public void onProcessing(int precent, String message) {
            steps.add(message);
        }

        @Override
        public void onFoundNewVersion(int major, int minor) {
            found = Arrays.asList(major, minor).toString();
        }

        @Override
        public void onDfuError(String errMsg) {
            steps.add(errMsg);
        }

        @Override
        public void onDfuCompleted() {
            completed = true;
        }
    }
}
