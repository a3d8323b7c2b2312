/*
 * Payment states with fixed codes 1 to 3. Each state carries a display name looked up from string
 * resources when the enum is initialised. fromCode maps codes back to states and returns null for
 * any other value.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.utils.common.FtnnRes;

public enum PayState {
	SUCCESS(1),
	FAILED(2),
	PROCESSING(3);
	
	private int code;
	private String name;
	
	private PayState(int code) {
		this.code = code;
		
		switch (code) {
		case 1:
			name = FtnnRes.RStringStr("m4399_rec_refresh_pay_state_success");
			break;
		case 2:
			name = FtnnRes.RStringStr("m4399_rec_refresh_pay_state_failed");
			break;
		case 3:
			name = FtnnRes.RStringStr("m4399_rec_refresh_pay_state_processing");
			break;
		}
	}
	
	public static PayState fromCode(int code) {
		PayState state;
		
		switch (code) {
		case 1:
			state = SUCCESS;
			break;
		case 2:
			state = FAILED;
			break;
		case 3:
			state = PROCESSING;
			break;
		default:
			state = null;
			break;
		}
		
		return state;
	}
	
	public int getCode() {
		return this.code;
	}
	
	@Override
	public String toString() {
		// Returns the resource display name rather than the constant's name.
		return name;
	}
}
