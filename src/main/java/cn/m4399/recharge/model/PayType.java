/*
 * Configuration of one payment type, parsed from a JSON object on top of defaults. The JSON
 * constructor calls the default constructor first, so the resource texts for unit and hotline
 * stand unless the JSON overrides them. It then derives the three install names from sdk_name.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.utils.common.FtnnRes;

import org.json.JSONObject;

public class PayType {

	public String label;
	public String desc;
	public String unit;
	public String installName;
	public String installAlias;
	public String installAlias2;
	public String hotline;

	public String sdkName;
	public int rank;
	public int payTypeCode;
	public double tip;
	public String handMoney;
	public String allowMoney;
	public String intro;
	public String helpUrl;
	public int finishTime;
	public String unknownErr;
	public int stat;
	public String shutdown;
	public String startTime;
	public String endTime;

	/**
	 * Unit and hotline come from string resources. The remaining fields start at Java defaults:
	 * null, 0 or 0.0.
	 */
	public PayType() {
		label = "";
		desc = "";
		unit = FtnnRes.RStringStr("m4399_rec_unit_yuan");
		installName = "";
		installAlias = "";
		installAlias2 = "";
		hotline = FtnnRes.RStringStr("m4399_rec_hotline_4399");
	}

	public PayType(JSONObject jsonObject) {
		this();

		sdkName = jsonObject.optString("sdk_name");
		rank = jsonObject.optInt("sdk_rank");
		// A missing sdk_pay_type or tip gives 0.
		payTypeCode = jsonObject.optInt("sdk_pay_type", 0);
		tip = jsonObject.optDouble("tip", 0);
		handMoney = jsonObject.optString("sdk_hand_money");
		allowMoney = jsonObject.optString("sdk_allow_money");
		// A missing or JSON-null sdk_telphone keeps the resource hotline.
		hotline = !jsonObject.isNull("sdk_telphone") ? jsonObject.optString("sdk_telphone") : hotline;
		// Turns each two-character backslash-n sequence in intro into a real line break.
		intro = jsonObject.optString("intro").replace("\\n", "\n");
		helpUrl = jsonObject.optString("helpurl");
		// Completion time defaults to 15 when the key is absent.
		finishTime = jsonObject.optInt("sdk_finish_time", 15);
		unknownErr = jsonObject.optString("sdk_unknow_err");
		stat = jsonObject.optInt("stat");
		// A missing or JSON-null shutdown falls back to a resource title formatted with the JSON
		// name field.
		if (!jsonObject.isNull("shutdown")) {
			shutdown = jsonObject.optString("shutdown");
		} else {
			shutdown = String.format(FtnnRes.RStringStr("m4399_rec_mt_title"), jsonObject.optString("name"));
		}
		// Absent or null start and end times leave these fields null. PayIco differs: it stores
		// optString's result, which is "" for an absent key.
		if (!jsonObject.isNull("starttime")) {
			startTime = jsonObject.optString("starttime");
		}
		if (!jsonObject.isNull("endtime")) {
			endTime = jsonObject.optString("endtime");
		}
		// All three install names are sdk_name plus a resource suffix. A missing sdk_name gives an
		// empty prefix, because optString returns "".
		installName = sdkName + FtnnRes.RStringStr("m4399_rec_ins_suffix");
		installAlias = installName;
		installAlias2 = installName;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PayType: [");
		builder.append(label);
		builder.append(", ");
		builder.append(desc);
		builder.append(", ");
		builder.append(unit);
		builder.append(", ");
		builder.append(installName);
		builder.append(", ");
		builder.append(installAlias);
		builder.append(", ");
		builder.append(installAlias2);
		builder.append(", ");
		builder.append(hotline);
		builder.append(", ");
		builder.append(sdkName);
		builder.append(", ");
		builder.append(rank);
		builder.append(", ");
		builder.append(payTypeCode);
		builder.append(", ");
		builder.append(tip);
		builder.append(", ");
		builder.append(handMoney);
		builder.append(", ");
		builder.append(allowMoney);
		builder.append(", ");
		builder.append(intro);
		builder.append(", ");
		builder.append(helpUrl);
		builder.append(", ");
		builder.append(finishTime);
		builder.append(", ");
		builder.append(unknownErr);
		builder.append(", ");
		builder.append(stat);
		builder.append(", ");
		builder.append(shutdown);
		builder.append(", ");
		builder.append(startTime);
		builder.append(", ");
		builder.append(endTime);
		builder.append(", ");
		builder.append("]");
		return builder.toString();
	}
}
