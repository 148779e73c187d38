/*
 * Tests MainActivity end to end. launch keeps the controller so close can pause, stop and destroy
 * the screen after each test; tests that tear it down themselves set controller to null. connect
 * types an id and taps Connect. ChargerStandIn objects powered on beside the app answer the scan,
 * record what is written to them and expose a DFU address. DfuStandIn looks up the DFU start
 * intent for that address.
 */
package com.renrilia.chargerupgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.renrilia.sdk.aes.AESUtil;
import com.renrilia.sdk.aes.AesCCMUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import helpers.FreshProcess;
import no.nordicsemi.android.dfu.DfuBaseService;
import stubs.ChargerStandIn;
import stubs.DfuStandIn;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The upgrade tests expect the cloud to have firmware for this id.
     */
    private static final String CHARGER = "001001UUU0PPPPR00:45";
    @Rule
    public FreshProcess freshProcess = new FreshProcess();
    /**
     * Set by launch and cleared by tests that destroy the screen themselves, so close never
     * destroys twice.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** The screen, the bound service, the permissions asked, and the log captured once granted. */
    @Test
    public void launchBindsServiceAsksPermissionsAndCapturesLog() throws Exception {
        MainActivity activity = launch();
        assertEquals("连接", activity.mBtnConnect.getText().toString());
        // Connect starts disabled because the field is empty.
        assertFalse(activity.mBtnConnect.isEnabled());
        assertEquals("升级", activity.mBtnUpdate.getText().toString());
        assertEquals("", activity.mTvTip.getText().toString());
        assertTrue(activity.mEtName.isShown());

        Application app = activity.getApplication();
        boolean bound = false;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            // Any of the started services may be BluetoothLeService, so matches are OR-ed
            // together.
            bound |= intent.getComponent().getClassName().equals(BluetoothLeService.class.getName());
        }
        assertTrue(bound);
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION)));

        File logDir = app.getExternalFilesDir("log");
        // No log file exists before the permissions are granted.
        assertEquals(0, logDir.listFiles().length);
        Phone.grantPermissions(activity);
        // The log file fills only after the grant; this text is logcat's header for its main
        // buffer.
        assertTrue(Phone.runUntil(() -> logText(logDir).contains("beginning of main"), 5000));
    }

    /** An empty field takes the clipboard's text on resume; a blank clip shows the tip. */
    @Test
    public void clipboardFillsTheField() {
        // The spaces around the clip are trimmed before the id fills the field, and Connect is
        // enabled.
        clip(" 001001UUU0PPPPR00:45 ");
        MainActivity activity = launch();
        assertEquals("001001UUU0PPPPR00:45", activity.mEtName.getText().toString());
        assertTrue(activity.mBtnConnect.isEnabled());
        // The first screen is destroyed here; the next launch replaces controller, so close only
        // handles the second.
        controller.pause().stop().destroy();

        clip("   ");
        activity = launch();
        assertEquals("", activity.mEtName.getText().toString());
        assertEquals("没有设备信息", activity.mTvTip.getText().toString());
    }

    /** Connect follows the field's trimmed text. */
    @Test
    public void connectIsEnabledOnlyForNonBlankText() {
        MainActivity activity = launch();
        activity.mEtName.setText("0");
        assertTrue(activity.mBtnConnect.isEnabled());
        activity.mEtName.setText("  ");
        assertFalse(activity.mBtnConnect.isEnabled());
    }

    /** Ids that break the rule never scan. */
    @Test
    public void wrongIdsToastAndDoNotScan() {
        Phone.setBluetooth(true);
        MainActivity activity = launch();
        // Each of these ids must toast the wrong-id message.
        for (String id : new String[]{"00100", "001001:", "001001UUU0PPPPR00:", "001001UUU0PPPPR00:1234567"}) {
            ShadowToast.reset();
            connect(activity, id);
            assertEquals(id, "编号出错！！！", ShadowToast.getTextOfLatestToast());
            // No scan callback may be registered for a rejected id.
            assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        }
    }

    /** With Bluetooth off the app asks to turn it on. */
    @Test
    public void bluetoothOffAsksToTurnItOn() {
        MainActivity activity = launch();
        connect(activity, CHARGER);
        assertEquals("请开启蓝牙", ShadowToast.getTextOfLatestToast());
        // The enable request is started as an activity.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** The scan connects the charger whose advertisement carries the id, not its neighbour's. */
    @Test
    public void goodIdConnectsTheMatchingCharger() {
        Phone.setBluetooth(true);
        // A neighbour with a different id is also on air, to show that only the matching charger
        // is connected.
        ChargerStandIn neighbour = new ChargerStandIn("001002UUU1PPPPR00:45");
        neighbour.powerOn();
        ChargerStandIn charger = new ChargerStandIn(CHARGER);
        charger.powerOn();
        connect(launch(), CHARGER);
        assertTrue(Phone.runUntil(charger::isConnected, 5000));
        assertFalse(neighbour.isConnected());
    }

    /** No charger answers within 10 s; a screen left while scanning stops its scan. */
    @Test
    public void scanTimesOut() {
        Phone.setBluetooth(true);
        MainActivity activity = launch();
        connect(activity, CHARGER);
        // Ten seconds of main-looper time pass with no charger, which reaches the scan timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("扫描超时,请重试!", ShadowToast.getTextOfLatestToast());

        // A second scan is started and the screen destroyed mid-scan; its callback must be gone
        // afterwards.
        connect(activity, CHARGER);
        controller.pause().stop().destroy();
        controller = null;
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    /** Firmware saved, the goDFU packet in two writes, DfuService started for its bootloader, not a neighbour's. */
    @Test
    public void upgradeSendsGoDfuAndStartsDfu() throws Exception {
        ChargerStandIn neighbour = new ChargerStandIn("001002UUU1PPPPR00:45") {
            {
                // The neighbour is already a bootloader, so a DFU started for the wrong charger
                // would show up at its address.
                restartAsBootloader();
            }
        };
        neighbour.powerOn();
        ChargerStandIn charger = startUpgrade(CHARGER);
        assertTrue(Phone.runUntil(charger::inDfuMode, 10000));

        File zip = new File(Environment.getExternalStorageDirectory(), "ea2p_charger_upgrade/dfu.zip");
        // The saved zip must equal stubs/cloud/charger_1_3.zip byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/cloud/charger_1_3.zip").toPath()), Files.readAllBytes(zip.toPath()));

        List<byte[]> writes = charger.received();
        // 20 bytes is the largest write with the default ATT MTU of 23, so the 25-byte packet
        // arrives as 20 + 5.
        assertEquals(2, writes.size());
        assertEquals(20, writes.get(0).length);
        assertEquals(5, writes.get(1).length);
        byte[] packet = Arrays.copyOf(writes.get(0), 25);
        System.arraycopy(writes.get(1), 0, packet, 20, 5);
        byte[] nonce = AESUtil.hex2bytes("000000000000000045ffffffff");
        byte[] key = AESUtil.hexToByte("00000004000179E78065965900000055", 16);
        // The packet's first 7 bytes are bytes 6 to 12 of the 13-byte nonce.
        assertArrayEquals(Arrays.copyOfRange(nonce, 6, 13), Arrays.copyOf(packet, 7));
        // The remaining 18 bytes decrypt with the key and nonce, and 5 bytes of plaintext at
        // offset 13 read goDFU.
        assertEquals("goDFU", new String(AesCCMUtil.decrypt(key, nonce, Arrays.copyOfRange(packet, 7, 25)), 13, 5));

        // The DFU start intent is polled for at the charger's DFU address.
        assertTrue(Phone.runUntil(() -> new DfuStandIn(controller.get(), charger.dfuAddress()).started() != null, 5000));
        Intent dfu = new DfuStandIn(controller.get(), charger.dfuAddress()).started();
        assertEquals(zip.getAbsolutePath(), dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        // No DFU may be started for the neighbour's bootloader.
        assertNull(new DfuStandIn(controller.get(), neighbour.dfuAddress()).started());
    }

    /** A charger the cloud has no firmware for. */
    @Test
    public void cloudFailureShowsTheError() {
        // The cloud has no firmware for this id.
        ChargerStandIn charger = startUpgrade("009009UUU0PPPPR00:45");
        MainActivity activity = controller.get();
        assertTrue(Phone.runUntil(() -> activity.mTvTip.getText().toString().startsWith("错误:"), 10000));
        assertEquals("下载更新包失败!", ShadowToast.getTextOfLatestToast());
        // Without firmware, nothing is written to the charger.
        assertTrue(charger.received().isEmpty());
    }

    /** DfuService's progress, then its completion or its error, in the tip. */
    @Test
    public void dfuProgressShowsInTheTip() {
        // Two rounds run, success then failure, each with its own charger and screen.
        for (boolean fails : new boolean[]{false, true}) {
            ChargerStandIn charger = startUpgrade(CHARGER);
            if (fails) {
                charger.failTransfer();
            }
            MainActivity activity = controller.get();
            // LinkedHashSet keeps each distinct tip once, in the order it appeared.
            Set<String> tips = new LinkedHashSet<>();
            String last = fails ? "升级错误请重试!" : "升级完成!";
            assertTrue(Phone.runUntil(() -> {
                tips.add(activity.mTvTip.getText().toString());
                return tips.contains(last);
            }, 15000));
            assertTrue(tips.toString(), tips.containsAll(Arrays.asList("正在连接", "升级中: 40")));
            // 100 is reached only when the transfer succeeds.
            assertEquals(!fails, tips.contains("升级中: 100"));
            // Powered off so this charger does not answer the next round's scan for the same id.
            charger.powerOff();
            // Destroyed here so the next round launches a fresh screen; null keeps close from
            // destroying it again.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private ChargerStandIn startUpgrade(String id) {
        Phone.setBluetooth(true);
        ChargerStandIn charger = new ChargerStandIn(id);
        charger.powerOn();
        connect(launch(), id);
        return charger;
    }

    private static void connect(MainActivity activity, String id) {
        activity.mEtName.setText(id);
        activity.mBtnConnect.performClick();
    }

    private static void clip(String text) {
        // The clip is set before launch because the field is filled on resume.
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("id", text));
    }

    private static String logText(File dir) {
        StringBuilder text = new StringBuilder();
        // All log files are joined into one text, and any read error fails the test.
        for (File file : dir.listFiles()) {
            try {
                text.append(new String(Files.readAllBytes(file.toPath())));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return text.toString();
    }
}
