// Stand-in for the ad SDK's log writer registry, which no registry serves: a() flushes every Alog.
package com.bytedance.android.alog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class b {
    static final List<Alog> WRITERS = new CopyOnWriteArrayList<>();

    public static void a() {
        for (Alog alog : WRITERS) {
            alog.b();
        }
    }
}
