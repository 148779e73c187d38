package com.renrilia.chargerupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import helpers.FreshProcess;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public FreshProcess freshProcess = new FreshProcess();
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

    /** A1: the screen, the bound service, the permissions asked, and the log captured once granted. */
    @Test
    public void launchBindsServiceAsksPermissionsAndCapturesLog() throws Exception {
        MainActivity activity = launch();
        assertEquals("连接", activity.mBtnConnect.getText().toString());
        assertFalse(activity.mBtnConnect.isEnabled());
        assertEquals("升级", activity.mBtnUpdate.getText().toString());
        assertEquals("", activity.mTvTip.getText().toString());
        assertTrue(activity.mEtName.isShown());

        Application app = activity.getApplication();
        boolean bound = false;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            bound |= intent.getComponent().getClassName().equals(BluetoothLeService.class.getName());
        }
        assertTrue(bound);
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION)));

        File logDir = app.getExternalFilesDir("log");
        assertEquals(0, logDir.listFiles().length);
        Phone.grantPermissions(activity);
        assertTrue(Phone.runUntil(() -> logText(logDir).contains("beginning of main"), 5000));
    }

    private static String logText(File dir) {
        StringBuilder text = new StringBuilder();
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
