/*
 * Result of a payment attempt: channel id, numeric code, message, order id and extra text,
 * passable between Android components as a Parcelable. MESSAGE_KEYS maps each code to a string
 * resource name, and messageOf resolves that name into text. Two shared constants cover a user
 * cancel and a duplicate mark. The Parcel constructor must read fields in the same order that
 * writeToParcel writes them.
 */
package cn.m4399.recharge.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import cn.m4399.recharge.utils.common.FtnnRes;

public class PayResult implements Parcelable {

	private int id;
	private int code;
	private String msg;
	private String order;
	private String extra;
	
	/**
	 * Shared cancel result with id 68 and code 6001. Its text is resolved once, when the class
	 * loads.
	 */
	public static final PayResult CANCELED = new PayResult(68,
	                                                       6001,
	                                                       FtnnRes.RStringStr("m4399_rec_result_user_canclled"),
	                                                       null,
	                                                       null);
	/**
	 * Duplicate-mark result with code 4002. Its extra field holds a hint prefix followed by a tip
	 * text.
	 */
	public static final PayResult REPEAT_MARK = new PayResult(68,
	        4002,
	        FtnnRes.RStringStr("m4399_rec_result_mark_repeat"),
	        null,
	        FtnnRes.RStringStr("m4399_rec_sms_hint_prefix")
	        + FtnnRes.RStringStr("m4399_rec_result_mark_repeat_warmtips"));
	
	/**
	 * Code-to-resource-name table read by messageOf. isSuccessful treats only 9000, 9001 and 9002
	 * as success.
	 */
	public static final SparseArray<String> MESSAGE_KEYS = new SparseArray<String>();
	
	static {
		MESSAGE_KEYS.put(3002, "m4399_rec_result_no_network");
		MESSAGE_KEYS.put(3003, "m4399_rec_result_faile_fetch_online_date");
		MESSAGE_KEYS.put(9000, "m4399_rec_result_success");
		MESSAGE_KEYS.put(9001, "m4399_rec_result_on_process");
		MESSAGE_KEYS.put(9002, "m4399_rec_result_order_submitted_tips");
		MESSAGE_KEYS.put(4009, "m4399_rec_result_order_error");
		MESSAGE_KEYS.put(4000, "m4399_rec_result_system_abnormal");
		MESSAGE_KEYS.put(4001, "m4399_rec_result_error_data");
		MESSAGE_KEYS.put(4002, "m4399_rec_result_mark_repeat");
		MESSAGE_KEYS.put(6001, "m4399_rec_result_user_canclled");
		MESSAGE_KEYS.put(6002, "m4399_rec_result_failed_pay");
		MESSAGE_KEYS.put(7001, "m4399_rec_result_failed_pay_online");
		MESSAGE_KEYS.put(7002, "m4399_rec_result_failed_exchange_youbi");
		MESSAGE_KEYS.put(7003, "m4399_rec_result_miss_result");
		MESSAGE_KEYS.put(7004, "m4399_rec_result_send_sms_failed");
		MESSAGE_KEYS.put(7020, "m4399_rec_result_failed_unknown");
	}

	public static String messageOf(int resultCode) {
		String message = "";
		try {
			// Any exception from the lookup falls back to the text for code 7020.
			message = FtnnRes.RStringStr(MESSAGE_KEYS.get(resultCode));
		} catch (Exception e) {
			message = FtnnRes.RStringStr("m4399_rec_result_failed_unknown");
		}
		return message;
	}

	/**
	 * Default result: id 68, code -1 (which isSuccessful reports as not successful) and empty
	 * strings.
	 */
	public PayResult() {
		this.id = 68;
		this.code = -1;
		this.msg = "";
		this.order = "";
		this.extra = "";
	}

	public PayResult(int id, int code, String msg, String order, String extra) {
		this.id = id;
		this.code = code;
		this.msg = msg;
		this.order = order;
		this.extra = extra;
	}

	/**
	 * Reads in exactly the order writeToParcel writes: id, code, msg, order, extra.
	 */
	public PayResult(Parcel parcel) {
		this.id = parcel.readInt();
		this.code = parcel.readInt();
		this.msg = parcel.readString();
		this.order = parcel.readString();
		this.extra = parcel.readString();
	}

	/**
	 * Codes 9001 and 9002 count as success alongside 9000.
	 */
	public boolean isSuccessful() {
		return 9002 == code || 9001 == code || 9000 == code;
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getId() {
		return id;
	}
	
	public String getOrder() {
		return order;
	}
	
	public String getExtra() {
		return extra;
	}
	
	public void setExtra(String extra) {
		this.extra = extra;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Result: [");
		builder.append(code);
		builder.append(", ");
		builder.append(msg);
		builder.append(", ");
		builder.append(id);
		builder.append(", ");
		builder.append(order);
		builder.append(", ");
		builder.append(extra);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel target, int flags) {
		target.writeInt(this.id);
		target.writeInt(this.code);
		target.writeString(this.msg);
		target.writeString(this.order);
		target.writeString(this.extra);
	}

	public static final Creator<PayResult> CREATOR = new Creator<PayResult>() {

		@Override
		public PayResult createFromParcel(Parcel source) {
			return new PayResult(source);
		}

		@Override
		public PayResult[] newArray(int size) {
			return new PayResult[size];
		}
	};
}
