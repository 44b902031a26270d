package config;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import logging.LogManager;

/** Log collection's set-up state, its directory, and the identity values the upload sends. */
public class LogConfig {
    public static boolean initialized;
    public static String logDirPath;
    // Indexed as the upload reads them: 2 app id, 3 device model, 6 IMEI, 7 OAID, 9 Android ID.
    private static final String[] INFO = new String[10];

    /** Makes the log directory and its writer, then collects the identity values. */
    public static void init(Context context) {
        File logDir = new File(context.getFilesDir(), "alog");
        try {
            if (!logDir.isDirectory() && !logDir.mkdirs()) {
                throw new IOException("cannot make " + logDir);
            }
            LogManager.init(logDir);
        } catch (IOException e) {
            Log.w("TT_TOOLS", e);
            return;
        }
        logDirPath = logDir.getAbsolutePath();
        // The application ID, which Android keeps as the package name.
        INFO[2] = context.getPackageName();
        INFO[3] = Build.MODEL;
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            INFO[6] = Build.VERSION.SDK_INT >= 26 ? telephony.getImei() : telephony.getDeviceId();
        } catch (RuntimeException e) {
            // Without the phone permission, or without a phone, there is no IMEI to read.
        }
        // INFO[7] stays null: an OAID comes only from a vendor's identifier service, not from Android.
        INFO[9] = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        initialized = true;
    }

    public static String getInfo(int index) {
        return INFO[index];
    }
}
