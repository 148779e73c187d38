/*
 * One instance per process, made from the application context, holds the log folder. start spawns
 * a single LogDumper thread that runs logcat filtered to this process and appends each line to a
 * file named after the start time. Further start calls do nothing until stop. stop ends the thread
 * and kills logcat, and a later start opens a new file.
 */
package com.renrilia.chargerupgrade.utils;

import android.content.Context;
import android.os.Process;

import com.obrotor.Library.utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Captures this app's device log (the logcat program) into a file in the app's log folder.
 */
public class LogcatHelper {
    private static LogcatHelper sInstance;
    private final File mLogDir;
    private LogDumper mLogDumper;

    public static synchronized LogcatHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LogcatHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private LogcatHelper(Context context) {
        File dir = context.getExternalFilesDir("log");
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // files folder is used instead.
        mLogDir = dir != null ? dir : new File(context.getFilesDir(), "log");
        mLogDir.mkdirs();
    }

    public synchronized void start() {
        if (mLogDumper == null) {
            // The name has one-second resolution. Two starts within the same second share a file,
            // and since it is opened for appending, their lines join rather than overwrite.
            String name = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
            mLogDumper = new LogDumper(Process.myPid(), new File(mLogDir, "log_" + name + ".txt"));
            mLogDumper.start();
        }
    }

    public synchronized void stop() {
        if (mLogDumper != null) {
            mLogDumper.stopLogs();
            mLogDumper = null;
        }
    }

    private static class LogDumper extends Thread {
        private final int mPid;
        private final File mFile;
        private volatile boolean mRunning = true;
        private java.lang.Process mProcess;

        LogDumper(int pid, File file) {
            mPid = pid;
            mFile = file;
        }

        void stopLogs() {
            // Destroying logcat ends its output, so a readLine blocked on it returns or throws and
            // run leaves its loop.
            mRunning = false;
            // If run has not started logcat yet, the cleared flag ends the loop before any line is
            // read, and finally destroys the process.
            if (mProcess != null) {
                mProcess.destroy();
            }
        }

        @Override
        public void run() {
            try {
                // --pid limits output to this app's process, -v time puts a timestamp on each
                // line, and stderr is merged so that logcat's own errors land in the file too.
                mProcess = new ProcessBuilder("logcat", "-v", "time", "--pid=" + mPid).redirectErrorStream(true).start();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
                     FileOutputStream out = new FileOutputStream(mFile, true)) {
                    String line;
                    while (mRunning && (line = reader.readLine()) != null) {
                        out.write((line + "\n").getBytes());
                        out.flush();
                    }
                }
            } catch (IOException e) {
                LogUtil.e("LogcatHelper", "log capture stopped: " + e.getMessage());
            } finally {
                // This kills logcat however the loop ends, including after an IOException.
                if (mProcess != null) {
                    mProcess.destroy();
                }
            }
        }
    }
}
