// Stand-in for the LogReport library (com.wenming.library): saves uncaught exceptions as log files.
package com.wenming.library;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.wenming.library.save.imp.CrashWriter;

import java.io.File;
import java.util.Arrays;

/**
 * init() installs (once) an uncaught-exception handler that writes the stack trace through the
 * CrashWriter into the log folder, trims the folder to the cache size, then hands the exception
 * on to the handler that was installed before.
 */
public final class LogReport {
    private static final String TAG = "LogReport";
    private static final LogReport INSTANCE = new LogReport();

    private long cacheSize = 30L * 1024 * 1024;
    private String logDir;
    private CrashWriter saver;
    private File root;
    private boolean installed;

    private LogReport() {}

    public static LogReport getInstance() {
        return INSTANCE;
    }

    /** Upper bound in bytes for the log folder; the oldest logs are deleted beyond it. */
    public LogReport setCacheSize(long bytes) {
        this.cacheSize = bytes;
        return this;
    }

    public LogReport setLogDir(Context context, String dir) {
        this.logDir = dir;
        return this;
    }

    /** Kept for the upload step of the original library; nothing is uploaded here. */
    public LogReport setWifiOnly(boolean wifiOnly) {
        return this;
    }

    public LogReport setLogSaver(CrashWriter saver) {
        this.saver = saver;
        return this;
    }

    public void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (saver == null) saver = new CrashWriter(app);
        root = resolveDir(app, logDir);
        if (installed) return; // one handler for the process; later calls only update the settings
        installed = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            save(app, thread, ex);
            if (previous != null) previous.uncaughtException(thread, ex);
        });
    }

    private void save(Context app, Thread thread, Throwable ex) {
        File dir = root;
        try {
            saver.writeCrash(dir, thread, ex);
        } catch (Throwable first) {
            dir = new File(app.getFilesDir(), "Log");
            try {
                saver.writeCrash(dir, thread, ex);
            } catch (Throwable second) {
                Log.e(TAG, "could not save crash log", second);
                return;
            }
        }
        trim(dir);
    }

    /** "sdcard/..." means external storage; other relative paths are taken under the files dir. */
    private static File resolveDir(Context app, String dir) {
        if (dir == null || dir.trim().isEmpty()) return new File(app.getFilesDir(), "Log");
        String d = dir.trim();
        for (String prefix : new String[]{"/sdcard/", "sdcard/"}) {
            if (d.startsWith(prefix)) return new File(Environment.getExternalStorageDirectory(), d.substring(prefix.length()));
        }
        File f = new File(d);
        return f.isAbsolute() ? f : new File(app.getFilesDir(), d);
    }

    private void trim(File dir) {
        File[] files = dir.listFiles(File::isFile);
        if (files == null) return;
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        long total = 0;
        for (File f : files) total += f.length();
        for (int i = 0; i < files.length - 1 && total > cacheSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}
