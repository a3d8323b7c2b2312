/*
 * Holds the server's start-up configuration in one shared instance, filled by load from the JSON
 * that RechargeCenter.init receives. load first sets the plain fields, using defaults for missing
 * keys. It then passes the pay_types object to PayTypeLoader and returns that loader's result.
 */
package cn.m4399.recharge.config;

import cn.m4399.recharge.model.PayCurrency;

import org.json.JSONObject;

/**
 * The configuration the payment server sends at start.
 */
public class RechargeConfig {
    private static final RechargeConfig instance = new RechargeConfig();

    /**
     * Stays -1 until a configuration loads, and again when the key is missing.
     */
    private int primarySms = -1;
    private int iabAvailableVersion;
    private String iabDownloadUrl;
    private PayCurrency currency;
    private int payOrderLifetime;

    public static RechargeConfig getInstance() {
        return instance;
    }

    /**
     * Reads the configuration, then loads its pay types.
     *
     * @return Whether the pay types loaded.
     */
    public boolean load(JSONObject config) {
        // Defaults for missing keys: primary_sms becomes -1, iab_version and order_lifetime become
        // 0, and iab_url becomes an empty string.
        primarySms = config.optInt("primary_sms", -1);
        iabAvailableVersion = config.optInt("iab_version");
        iabDownloadUrl = config.optString("iab_url");
        JSONObject currencyJson = config.optJSONObject("currency");
        // Without a currency object, the earlier currency is kept; on the first load that means
        // null.
        if (currencyJson != null) {
            // A missing scale counts as 1.
            currency = new PayCurrency(currencyJson.optString("name"), currencyJson.optInt("scale", 1));
        }
        payOrderLifetime = config.optInt("order_lifetime");

        JSONObject payTypes = config.optJSONObject("pay_types");
        // Missing pay_types returns false, yet the fields above have already been overwritten.
        return payTypes != null && new PayTypeLoader().loadConfig(payTypes);
    }

    public int getPrimarySms() {
        return primarySms;
    }

    public int getIabAvailableVersion() {
        return iabAvailableVersion;
    }

    public String getIabDownloadUrl() {
        return iabDownloadUrl;
    }

    public PayCurrency getCurrency() {
        return currency;
    }

    /**
     * Hours a saved order is kept.
     */
    public int getPayOrderLifetime() {
        return payOrderLifetime;
    }
}
