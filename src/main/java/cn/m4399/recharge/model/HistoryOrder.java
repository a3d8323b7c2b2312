/*
 * Record of one payment for the history list, built from order fields plus a pay time and a state.
 * The shorter constructor stamps the current time, while the longer one takes a stored time
 * instead. toArray gives the values back in a fixed order, ending with the numeric state code.
 */
package cn.m4399.recharge.model;

public final class HistoryOrder {

	private String uid;
	private String uname;
	private String gameName;
	private String gameUnion;
	private String server;
	private String payType;
	private String mark;
	private String money;
	private String subject;
	private String payTime;
	private String payOrder;
	private PayState state;
	
	public HistoryOrder() {
	}
	
	public HistoryOrder(String uid,
			String uname,
			String gameName,
			String gameUnion,
			String server,
			String payType,
			String mark,
			String money,
			String subject,
			String payOrder,
			int state) {
		this.uid = uid;
		this.uname = uname;
		this.gameName = gameName;
		this.gameUnion = gameUnion;
		this.server = server;
		this.payType = payType;
		this.mark = mark;
		this.money = money;
		this.subject = subject;
		// Pay time is the current epoch time in milliseconds, stored as a decimal string.
		this.payTime = String.valueOf(System.currentTimeMillis());
		this.payOrder = payOrder;
		// fromCode returns null for any code other than 1, 2 or 3, so state can be null here.
		this.state = PayState.fromCode(state);
	}

	public HistoryOrder(String uid,
			String uname,
			String gameName,
			String gameUnion,
			String server,
			String payType,
			String mark,
			String money,
			String subject,
			String payTime,
			String payOrder,
			int state) {
		this(uid, uname, gameName, gameUnion, server, payType, mark, money, subject, payOrder, state);
		// This runs after the delegated constructor, so the given time overwrites the one it
		// stamped.
		this.payTime = payTime;
	}
	
	public String getPayTime() {
		return this.payTime;
	}
	
	public String getPayOrder() {
		return this.payOrder;
	}
	
	public PayState getState() {
		return this.state;
	}

	/**
	 * Pay time comes before pay order in the array. Calling state.getCode() requires state to be
	 * non-null.
	 */
	public Object[] toArray() {
		return new Object[] {uid, uname, gameName, gameUnion, server, payType, mark, money, subject, payTime,
		        payOrder, state.getCode()};
	}
	
	@Override
	public String toString() {
		return "HistoryOrder" + " [uid=" + uid + ", uname=" + uname + ", gname=" + gameName + ", gunion="
		        + gameUnion + ", server=" + server + ", ctype=" + payType + ", mark=" + mark + ", money="
		        + money + ", subject=" + subject + ", ptime=" + payTime + ", porder=" + payOrder + ", state="
		        + state + "]";
	}
}
