package cn.m4399.recharge.utils;

import android.os.Bundle;

import cn.m4399.recharge.utils.common.StringUtils;

import java.util.TreeSet;

/**
 * Signs the purchase bundles sent to the secure-payment module and checks the results it sends
 * back.
 */
public class SdkSecurity {
    private static final String SIGNATURE = "sdk_signature";

    public static void signPurchase(Bundle bundle) {
        bundle.putString(SIGNATURE, sign(bundle));
    }

    public static boolean validateResult(Bundle result) {
        String signature = result.getString(SIGNATURE);
        // A missing signature never validates.
        return signature != null && signature.equals(sign(result));
    }

    /**
     * MD5 of the entries but the signature, as key=value&amp; in sorted key order.
     */
    private static String sign(Bundle bundle) {
        StringBuilder text = new StringBuilder();
        // Sorted so the text does not depend on Bundle order. The signature key is skipped, so a
        // signed bundle recomputes the same text.
        for (String key : new TreeSet<String>(bundle.keySet())) {
            if (!SIGNATURE.equals(key)) {
                // Values are appended through their string form, and null becomes "null". For
                // example, {a=1, b=x} gives "a=1&b=x&", with a trailing &.
                text.append(key).append('=').append(bundle.get(key)).append('&');
            }
        }
        return StringUtils.strToMd5(text.toString());
    }
}
