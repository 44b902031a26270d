package logging;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.bytedance.android.alog.Alog;

import java.io.File;
import java.io.IOException;

/** The log directory's writer and the background log thread that flushes it. */
public class LogManager {
    public static Alog alog;
    public static Handler handler;

    public static void init(File logDir) throws IOException {
        alog = new Alog(logDir);
        HandlerThread thread = new HandlerThread("TT_TOOLS_LOG");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message 2 flushes the writer.
                if (msg.what == 2) {
                    alog.b();
                }
            }
        };
    }
}
