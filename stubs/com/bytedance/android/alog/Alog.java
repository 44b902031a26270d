// Stand-in for the ad SDK's log writer, Alog, which no registry serves: a buffered writer of one
// file in the log directory, with only the constructor and the flush that the project calls.
package com.bytedance.android.alog;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Alog {
    private final OutputStream out;

    public Alog(File logDir) throws IOException {
        out = new BufferedOutputStream(new FileOutputStream(new File(logDir, "tools.alog"), true));
        b.WRITERS.add(this);
    }

    /** Flushes what is buffered into the log file. */
    public void b() {
        try {
            out.flush();
        } catch (IOException e) {
            Log.w("TT_TOOLS", e);
        }
    }
}
