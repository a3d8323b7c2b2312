package cn.m4399.recharge.model;

import cn.m4399.recharge.config.PayChannelIds;
import cn.m4399.recharge.config.PayTypeLoader;
import cn.m4399.recharge.config.RechargeConfig;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Pay icon entry built from one pay channel's JSON, which can absorb further channel ids through
 * merge. The constructor reads the display fields and enables the icon unless its id is excluded
 * while no primary SMS is configured. It pre-selects excluded ids and the globally selected id.
 * isAvailable checks every merged id against the loaded channels.
 */
public class PayIco {

	public String name;
	public int rank;
	public Set<Integer> payTypeIds;
	public boolean enabled;

	// Information Merged.
	public String handMoney;
	public String allowMoney;
	public String icoName;
	public String icoUrl;
	public String startTime;
	public String endTime;
	
	public String shutdown;
	public boolean selected;

	public PayIco(int id, JSONObject jsonObject) {
		name = jsonObject.optString("sdk_name");
		rank = jsonObject.optInt("sdk_rank");

		payTypeIds = new HashSet<Integer>();
		// The set starts with the constructing id. merge adds more ids, and the set ignores
		// duplicates.
		payTypeIds.add(id);
		// Depends on the primary_sms
		enabled = true;
		// An excluded id is disabled only when getPrimarySms returns -1.
		if (PayChannelIds.excludedPayIds.contains(id)
			&& RechargeConfig.getInstance().getPrimarySms() == -1) {
			enabled = false;
		}

		icoUrl = jsonObject.optString("ico_url");
		// icoName is the last path segment of ico_url: "a/b/c.png" gives "c.png". With no '/',
		// lastIndexOf returns -1 and the whole string is kept.
		icoName = icoUrl.substring(icoUrl.lastIndexOf('/') + 1);
		handMoney = jsonObject.optString("sdk_hand_money");
		allowMoney = jsonObject.optString("sdk_allow_money");
		// A missing or JSON-null shutdown falls back to a resource title formatted with the JSON
		// name field.
		if (!jsonObject.isNull("shutdown")) {
			shutdown = jsonObject.optString("shutdown");
		} else {
			shutdown = String.format(FtnnRes.RStringStr("m4399_rec_mt_title"), jsonObject.optString("name"));
		}
		startTime = jsonObject.optString("starttime");
		endTime = jsonObject.optString("endtime");

		// selected is true both for excluded ids and for the id held in
		// PayChannelIds.selectedPayId.
		selected = PayChannelIds.excludedPayIds.contains(id) || PayChannelIds.selectedPayId == id;
	}

	public boolean isAvailable() {
		boolean available = true;
		// Ids without a loaded channel are skipped, so an icon none of whose ids has a channel
		// counts as available.
		for (Integer id : payTypeIds) {
			PayChannel channel = PayTypeLoader.getPayType(id);
			if (null != channel) {
				available = available && channel.isAvailable();
			}
		}
		return available;
	}

	public void merge(int id, String allowMoney, String shutdown) {
		// Appends with a comma: an allowMoney of "10,20" merged with "50" becomes "10,20,50".
		this.allowMoney += "," + allowMoney;
		// Shutdown texts from merged channels are joined by newlines.
		this.shutdown += "\n" + shutdown;
		payTypeIds.add(id);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PayIco: [");
		builder.append(name);
		builder.append(", ");
		builder.append(rank);
		builder.append(", ");
		builder.append(payTypeIds.toString());
		builder.append(", ");
		builder.append(enabled);
		builder.append(", ");
		builder.append(handMoney);
		builder.append(", ");
		builder.append(allowMoney);
		builder.append(", ");
		builder.append(icoName);
		builder.append(", ");
		builder.append(icoUrl);
		builder.append(", ");
		builder.append(startTime);
		builder.append(", ");
		builder.append(endTime);
		builder.append(", ");
		builder.append(shutdown);
		builder.append("]");

		return builder.toString();
	}
}
