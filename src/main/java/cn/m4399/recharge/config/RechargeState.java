/*
 * Keeps process-wide SDK state: a debug flag in memory and a few counters and choices persisted as
 * strings in the "rec_config" preferences. init must run before any property method, because every
 * getter and setter goes through the properties object it creates.
 */
package cn.m4399.recharge.config;

import android.content.Context;

import cn.m4399.recharge.utils.common.SharedPrefUtils;
import cn.m4399.recharge.utils.common.StringUtils;

public class RechargeState {
    private static boolean debugEnabled;
    private static SharedPrefUtils properties;

    public static void init(Context context) {
        properties = new SharedPrefUtils(context, "rec_config");
    }

    public static void setDebugEnabled(boolean isDebug) {
        debugEnabled = isDebug;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /*
     * Properties edit APIs
     */

    public static boolean isFirstLaunch() {
        // True when no count is stored or the stored count is exactly 1, so it still reports a
        // first launch after the first incrementLaunchCount. E.g. a stored "2" gives false, and an
        // unparseable value reads as 0, which also gives false.
        String launches = getProperty("launch", null);
        if (launches == null) return true;

        int launchCount = StringUtils.str2Int(launches, 0);
        if (launchCount == 1) {
            return true;
        }
        return false;
    }

    public static void incrementLaunchCount() {
        // A missing or unparseable count starts from 0, so the first call stores "1".
        int count = StringUtils.str2Int(getProperty("launch", "0"), 0);

        setProperty("launch", String.valueOf(count + 1));
    }

    public static void incrementTimes() {
        setProperty("times", String.valueOf(getTimes() + 1));
    }

    public static int getTimes() {
        String times = getProperty("times", null);
        if (times == null) {
            return 0;
        } else {
            return StringUtils.str2Int(times, 0);
        }
    }

    public static void setType(int payId) {
        setProperty("type", String.valueOf(payId));
    }

    public static int getType() {
        String payId = getProperty("type", null);

        // 68 is the default pay type id
        if (payId == null) {
            return 68;
        } else {
            // An unparseable stored id also falls back to 68.
            return StringUtils.str2Int(payId, 68);
        }
    }

    public static void setPhone(String phone) {
        // String.valueOf stores a null phone as the text "null", which getPhone then returns as
        // is.
        setProperty("phone", String.valueOf(phone));
    }

    public static String getPhone() {
        String phone = getProperty("phone", "");

        if (phone == null) {
            return "";
        }
        return phone;
    }

    private static String getProperty(String key, String valueDef) {
        return properties.getProperty(key, valueDef);
    }

    private static void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }
}
