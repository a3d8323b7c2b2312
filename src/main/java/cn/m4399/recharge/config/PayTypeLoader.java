/*
 * Builds a static table of payment channels keyed by integer id, first from the server's JSON and
 * then by decorating those entries from a raw XML resource. loadConfig fills the table. After
 * that, the static helpers mark channels by an entered amount and look them up by id. The table is
 * shared by all instances and the static methods, and each constructor call replaces it with an
 * empty one, so the static helpers rely on a loader having been created first.
 */
package cn.m4399.recharge.config;

import android.util.SparseArray;
import android.util.Xml;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.PayChannel;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PayTypeLoader {
    /**
     * Keyed by numeric pay id; a non-numeric id from the server ends up under -1.
     */
    private static SparseArray<PayChannel> payTypes;

    public PayTypeLoader() {
        payTypes = new SparseArray<>();
    }

    /**
     * Load payment channels config, merge supported channels from server and
     * the channels settings(xml).
     *
     * @return Whether config successfully or not.
     */
    public boolean loadConfig(JSONObject serverPayTypes) {
        // Entries already in the table are kept, and a load only adds or overwrites ids.
        if (payTypes == null) {
            payTypes = new SparseArray<>();
        }

        // Both sources are always parsed; successful only if both succeeded.
        boolean onlineLoaded = parseOnlineTypes(serverPayTypes);
        boolean localLoaded = parseLocalXml();
        if (onlineLoaded && localLoaded) {
            return true;
        }
        return false;
    }

/*
 * Channels from network
 */

    /**
     * Get supported types from online. {@link PayChannelIds}.
     *
     * @return Whether load config successful or not.
     */
    private boolean parseOnlineTypes(JSONObject data) {
        // Any exception, including the one raised for null data, stops the loop and returns false.
        // Channels added before it stay in the table.
        try {
            // Collect supported types from data.
            Iterator<String> it = data.keys();
            while (it.hasNext()) {
                String payIdText = it.next();
                // Keys whose value is JSON null are skipped, so no channel is built without a
                // config.
                if (data.isNull(payIdText)) continue;
                if (payIdText.equals("71")) continue; // Ignore 71

                // Ignore excluded channels, except the primary SMS channel.
                int payId = StringUtils.str2Int(payIdText, -1);
                if (PayChannelIds.excludedPayIds.contains(payId)) {
                    if (payId != RechargeConfig.getInstance().getPrimarySms()) {
                        continue;
                    }
                }

                // optJSONObject gives null when the value is not an object; that null is passed to
                // the PayType constructor as is.
                JSONObject payType = data.optJSONObject(payIdText);
                PayType type = new PayType(payType);
                PayChannel channel = new PayChannel(payIdText, type);
                payTypes.put(payId, channel);
            }
        } catch (Exception e) {
            SdkLog.e("Load recharging online sdk error: " + e.getMessage());
            return false;
        }

        return true;
    }

/*
 * Channels from local
 */

    /**
     * Loads settings of local payment channel, settings are saved in the xml.
     *
     * @return Whether load config successful or not.
     */
    private boolean parseLocalXml() {
        InputStream is = AppContext.getContext().getResources()
                .openRawResource(getXmlResId());
        XmlPullParser parser = Xml.newPullParser();
        // The finally block turns a failed setInput into a false result before any parsing is
        // tried.
        boolean loadSuccess = false;

        try {
            parser.setInput(is, "UTF-8");
            loadSuccess = true;
        } catch (XmlPullParserException e) {
            SdkLog.e("Creat Xml pull paser error: " + e.getMessage());
        } finally {
            if (!loadSuccess) {
                return false;
            }
        }

        PayChannel payChannel = null;

        try {
            int event = parser.getEventType();
            String idSupported = "";

            // Only START_TAG events do work. nextText moves the parser to the matching end tag,
            // and next() then continues after it.
            while (event != XmlPullParser.END_DOCUMENT) {
                String tag = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        // Each paytype tag picks the channel that the following child tags write
                        // into, until the next paytype tag.
                        if (tag.equalsIgnoreCase("paytype")) {
                            String idLocal = parser.getAttributeValue("", "id");
                            // If the value of attribute "id" is "-1", use the selected
                            // pay type (if any).
                            if ("-1".equals(idLocal) && PayChannelIds.selectedPayId != -1) {
                                payChannel = getPayType(PayChannelIds.selectedPayId);
                            } else {
                                payChannel = findPayType(idLocal);
                            }

                            // Default pay channel.
                            if (payChannel == null)
                                payChannel = new PayChannel(idLocal, new PayType());
                        } else if (tag.equalsIgnoreCase("shortname")) {
                            // When no table entry matched, payChannel is a new object that is not
                            // stored in payTypes, so these values stay on it alone. A child tag
                            // before any paytype tag dereferences null, and the catch returns
                            // false.
                            payChannel.payType.desc = FtnnRes.RStringStr(parser.nextText());
                        } else if (tag.equalsIgnoreCase("unit")) {
                            payChannel.payType.unit = FtnnRes.RStringStr(parser.nextText());
                        } else if (tag.equalsIgnoreCase("page")) {
                            String strTitle = parser.getAttributeValue("", "title");
                            payChannel.payType.label = FtnnRes.RStringStr(strTitle);
                        } else if (tag.equalsIgnoreCase("instructiron")) {
                            String insLink = parser.getAttributeValue("", "insLink");
                            String insTitle = parser.getAttributeValue("", "insTitle");
                            payChannel.payType.installName = FtnnRes.RStringStr(insLink);
                            payChannel.payType.installAlias = FtnnRes.RStringStr(insTitle);
                        }
                        break;
                }

                event = parser.next();
            }

        } catch (Exception e) {
            SdkLog.e("Load recharging local config error: " + e.getMessage());
            return false;
        }

        return true;
    }

    private int getXmlResId() {
        return FtnnRes.R("m4399_rec_paytype", "raw");
    }

/*
 * Helpers
 */

    /**
     * Marks each channel by whether the input money can be purchased by it.
     */
    public static void selectByInput(String money) {
        // Needs the table to exist. Every channel's selected flag is overwritten, so a channel
        // chosen for an earlier amount is cleared if it no longer matches.
        boolean isExcessQuantity = RechargeSettings.getSettings().isSupportExcess();
        for (int i = 0; i < payTypes.size(); i++) {
            PayChannel channel = payTypes.valueAt(i);
            if (channel == null) continue;

            boolean selected = false;
            if (StringUtils.match(money, channel.payType.allowMoney)) {
                selected = true;
            } else if (isExcessQuantity) {
                // With excess support, an amount that fails the allowed-money match can still
                // select the channel when it falls within range.
                selected = isExcessMatch(money, channel.payType.allowMoney);
            }
            channel.setSelected(selected);
        }

        logPayTypes();
    }

    /**
     * Splits the allowed-money string on commas and hyphens, takes its largest number and accepts
     * any input from 1 up to it. E.g. "10,50-200" gives max 200, so "150" passes while "0" and
     * "300" fail. Unparseable items count as 1, and an unparseable input reads as 0, which always
     * fails.
     */
    private static boolean isExcessMatch(String input, String payMoney) {
        int inputMoney = StringUtils.str2Int(input, 0);
        String[] payItems = payMoney.split(",|-");
        int maxMoney = 1;
        for (int i = 0; i < payItems.length; i++) {
            int item = StringUtils.str2Int(payItems[i], 1);
            if (item > maxMoney) {
                maxMoney = item;
            }
        }

        return inputMoney <= maxMoney && inputMoney >= 1;
    }

    public static void logPayTypes() {
        for (int i = 0; i < payTypes.size(); i++) {
            SdkLog.v(payTypes.valueAt(i).toString());
        }
    }

    /**
     * Get configured local pay channel. {@link #payTypes}
     */
    public static PayChannel getPayType(int payId) {
        return payTypes.get(payId);
    }

    /**
     * Find useful pay channels ,which contains pay id and pay config-info.
     */
    public static PayChannel findPayType(String payIdText) {
        // A non-numeric id becomes -1, so it finds a channel only if one was stored under -1.
        int payId = StringUtils.str2Int(payIdText, -1);
        return payTypes.get(payId, null);
    }
}
