/*
 * Static queries against the Android system services and package manager for a Context. They cover
 * telephony identifiers, network type, display metrics, a device identifier, the app's own
 * package, application and manifest meta-data, a requested permission, and whether a given package
 * is installed. The package-manager lookups catch NameNotFoundException and return null or false,
 * and the two telephony string getters replace null with an empty string.
 */
package cn.m4399.recharge.utils.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class SystemUtils {

    protected static final double LEAST_CAPACITY = 1;

    /**
     * 获取手机IMSI号码
     */
    public static final String getImsi(Context context) {
        String imsi = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .getSubscriberId();
        // A null subscriber ID becomes an empty string. Exceptions from the call are not caught
        // here, unlike in getTelNum.
        if (imsi == null) {
            imsi = "";
        }
        return imsi;
    }

    /**
     * 获取手机手机号
     */
    public static final String getTelNum(Context context) {
        String tel = "";
        // Any exception from the lookup is swallowed, and both that case and a null number return
        // an empty string.
        try {
            tel = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        } catch (Exception e) {
        }

        if (tel == null) {
            tel = "";
        }
        return tel;
    }

    public static String getActiveNetworkType(Context ctx) {
        ConnectivityManager mgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == mgr) {
            return "NO NETWORK";
        }

        NetworkInfo info = mgr.getActiveNetworkInfo();
        if (info == null) {
            return "NO NETWORK";
        }
        int type = info.getType();
        // Apart from "WIFI", only "3G" is reported: mobile and every other connection type map to
        // "3G".
        if (type == ConnectivityManager.TYPE_MOBILE) {
            return "3G";
        } else if (type == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        } else {
            return "3G";
        }
    }

    public static DisplayMetrics getResolution(Context context) {
        // Fills a fresh DisplayMetrics from the default display of the window service.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        return dm;
    }

    /**
     * 获取手机唯一标识码
     */
    public static final String getUniqueID(Context context) {
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String mac = wifiManager.getConnectionInfo().getMacAddress();
        // Concatenating with "" turns a null ANDROID_ID into the text "null".
        String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + "";
        String uniqueID = "";
        // The preference order is the telephony device ID, then the Wi-Fi MAC address, then
        // ANDROID_ID; a source counts as missing when it is null or empty.
        if (TextUtils.isEmpty(telManager.getDeviceId())) {
            if (TextUtils.isEmpty(mac)) {
                uniqueID = androidID;
            } else {
                uniqueID = mac;
            }
        } else {
            uniqueID = telManager.getDeviceId();
        }
        return uniqueID;
    }

    /**
     * 获取APK版本信息,
     */
    public static final PackageInfo getPkgInfo(Context context) {
        PackageInfo info = null;
        try {
            // Flags 0 fetches only the basic package info, and null is returned if the app's own
            // package is not found.
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * 应用信息
     */
    public static final ApplicationInfo getAppInfo(Context context) {
        ApplicationInfo info = null;
        try {
            info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return info;
    }

    public static Object getMetadata(Context context, String key) {
        ApplicationInfo appInfo;
        Object val = null;
        try {
            // Meta-data is loaded only with GET_META_DATA. The value is returned as stored in the
            // Bundle, so its type depends on the manifest entry, and null covers a missing
            // package, bundle or key.
            appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null) {
                Bundle metaData = appInfo.metaData;
                if (metaData != null) {
                    val = metaData.get(key);
                }
            }
        } catch (NameNotFoundException e) {
        }
        return val;
    }

    /**
     * 判断Sdk是否得到读取短信权限
     */
    public static boolean hasReadSmsPermition(Context context) {
        try {
            String pkg = context.getPackageName();
            // Checks the permissions that the manifest requests, fetched via GET_PERMISSIONS, not
            // whether they are currently granted.
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
            String[] pers = info.requestedPermissions;
            String per = Manifest.permission.READ_SMS;
            for (int i = 0; i < pers.length; i++) {
                String p = pers[i];
                if (per.equals(p)) {
                    SdkLog.v("SDK has the permission: " + p);
                    return true;
                }
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean hasWeixin(Context context) {
        // Delegates to checkApkInstalled with one fixed package name.
        final String wx = "com.tencent.mm";
        return checkApkInstalled(context, wx);
    }

    private static boolean checkApkInstalled(Context context, String appPkg) {

        if (appPkg == null || "".equals(appPkg)) {
            return false;
        }
        try {
            // The package counts as installed only when the lookup succeeds with non-null info.
            // NameNotFoundException, null info, or a null or empty name all give false.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(appPkg,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            if (appInfo == null) {
                return false;
            }
        } catch (NameNotFoundException e) {
            return false;
        }
        return true;
    }
}
