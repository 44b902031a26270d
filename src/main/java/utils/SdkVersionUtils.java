package utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bytedance.tools.ToolsProvider;

public class SdkVersionUtils {
    /** The installed package's versionName, or null where it is not installed. */
    public static String getVersion(String packageName) {
        PackageInfo info = getPackageInfo(packageName);
        return info == null ? null : info.versionName;
    }

    /** The versionCode of the live SDK's package, or null where it is not installed. */
    public static Integer getLiveApiVersion() {
        PackageInfo info = getPackageInfo("com.byted.live.lite");
        return info == null ? null : info.versionCode;
    }

    private static PackageInfo getPackageInfo(String packageName) {
        try {
            return ToolsProvider.context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
