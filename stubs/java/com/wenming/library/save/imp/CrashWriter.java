// Stand-in for the LogReport library (com.wenming.library): writes a crash's stack trace to a log file.
package com.wenming.library.save.imp;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashWriter {
    private final Context context;

    public CrashWriter(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Writes "CrashLog_yyyyMMdd_HHmmss_SSS.txt" into dir and returns the file. */
    public File writeCrash(File dir, Thread thread, Throwable ex) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        Date now = new Date();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(now);
        File file = new File(dir, "CrashLog_" + stamp + ".txt");
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            out.println("Time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now));
            out.println("Package: " + context.getPackageName());
            out.println("Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                    + " (API " + Build.VERSION.SDK_INT + ")");
            out.println("Thread: " + (thread != null ? thread.getName() : "?"));
            out.println();
            ex.printStackTrace(out);
        }
        return file;
    }
}
