package utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class DeviceInfoUtils {
    /** A random id of that length, made once and kept, so one install always sends the same. */
    public static String getDeviceId(Context context, int length) {
        SharedPreferences prefs = context.getSharedPreferences("tt_tools", Context.MODE_PRIVATE);
        String did = prefs.getString("did", null);
        if (did == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder builder = new StringBuilder(length);
            for (int i = 0; i < length; i++) {
                builder.append(Character.forDigit(random.nextInt(16), 16));
            }
            did = builder.toString();
            prefs.edit().putString("did", did).commit();
        }
        return did;
    }
}
