/*
 * Payment order data, kept as one shared instance that fillFromMap loads from a map of values,
 * plus detached copies made by copy. encode builds the request signature from the order fields and
 * the game union. createHistoryOrder turns the order into a history entry in the processing state.
 * The no-argument constructor sets every field to an empty string, but fillFromMap can then store
 * null for keys missing from its map.
 */
package cn.m4399.recharge.model;

import android.util.Base64;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class Order {

	/**
	 * Shared order, created lazily by both getInstance and fillFromMap.
	 */
	private static Order instance = null;

	private String token;
	private String userName;
	private String userId;
	private String server;
	private String mark;
	private String money;
	private String subject;
	private String body;
	private String channel;
	private String notifyUrl;
	private String payBank;

	public static Order getInstance() {
		if (instance == null) {
			instance = new Order();
		}
		return instance;
	}

	/**
	 * Fills the shared instance rather than this object and returns it, so calling it on a copy
	 * still changes the shared order. channel, notifyUrl and payBank keep whatever values they
	 * already had.
	 */
	public Order fillFromMap(HashMap<String, String> datafromCp) {
		if (instance == null) {
			instance = new Order();
		}
		// A key absent from the map stores null in its field.
		instance.token = datafromCp.get("token");
		instance.userName = datafromCp.get("uname");
		instance.userId = datafromCp.get("uid");
		instance.server = datafromCp.get("server");
		instance.mark = datafromCp.get("mark");
		// The amount is read from the key "je".
		instance.money = datafromCp.get("je");
		instance.subject = datafromCp.get("subject");
		// body always takes the game name from settings, never a value from the map.
		instance.body = RechargeSettings.getSettings().getGameName();
		
		return instance;
	}
	
	public HistoryOrder createHistoryOrder(String payType, String payOrder) {
		String game = RechargeSettings.getSettings().getGameName();
		String union = RechargeSettings.getSettings().getGameUnion();
		
		// State 3 maps to PROCESSING, and the short HistoryOrder constructor stamps the pay time
		// as now.
		return new HistoryOrder(userId,
				userName,
		        game,
		        union,
		        server,
		        payType,
		        mark,
		        money,
		        subject,
		        payOrder,
		        3);
	}

	private Order() {
		token = "";
		userName = "";
		userId = "";
		server = "";
		mark = "";
		money = "";
		subject = "";
		body = "";
		channel = "";
		notifyUrl = "";
		payBank = "";
	}

	/**
	 * Used by copy. It sets fields through the setters, so the copy is a separate Order that holds
	 * the same String values.
	 */
	private Order(String token,
	        String uname,
	        String uid,
	        String server,
	        String mark,
	        String money,
	        String subject,
	        String body,
	        String payChannel,
	        String notify,
	        String payBank) {

		this.setToken(token);
		this.setUserName(uname);
		this.setUserId(uid);
		this.setServer(server);
		this.setMark(mark);
		this.setMoney(money);
		this.setSubject(subject);
		this.setBody(body);
		this.setChannel(payChannel);
		this.setNotifyUrl(notify);
		this.setPayBank(payBank);
	}
	
	/**
	 * Signature: MD5 of the URL-safe Base64 of union+payType+money+mark+userId+encodedName+token,
	 * keeping characters 8 to 23.
	 */
	public String encode(String payType) {

		String name = this.userName;
		try {
			// URL-encoding turns a name such as "a b" into "a+b". If encoding fails, the raw name
			// is kept in the signature.
			name = URLEncoder.encode(this.userName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			SdkLog.e("URLEncode use name failed: %s", e.getMessage());
		}
		
		// Concatenation order matters: union, payType, money, mark, userId, name, token. Changing
		// it changes every signature.
		StringBuffer buffer = new StringBuffer();
		buffer.append(RechargeSettings.getSettings().getGameUnion())
		      .append(payType)
		      .append(this.money)
		      .append(this.mark)
		      .append(this.userId)
		      .append(name)
		      .append(this.token);

		// getBytes uses the platform default charset. The Base64 text is URL-safe and unwrapped
		// before it is hashed.
		String signString = StringUtils.strToMd5(Base64.encodeToString(buffer.toString().getBytes(),
		                                                               Base64.URL_SAFE | Base64.NO_WRAP));
		// Keeps 16 characters. strToMd5 must return at least 24 characters, or substring throws.
		signString = signString.substring(8, 24);

		return signString;

	}

	/**
	 * Returns a new, detached Order, unlike fillFromMap, which works on the shared instance.
	 */
	public Order copy() {
		return new Order(getToken(), getUserName(), getUserId(), getServer(), getMark(), getMoney(),
		        getSubject(), getBody(), getChannel(), getNotifyUrl(), getPayBank());
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	public String getMoney() {
		return money;
	}

	/**
	 * Passes -1 to str2Int as the fallback when the money text cannot be converted.
	 */
	public int getMoneyInt() {
		return StringUtils.str2Int(money, -1);
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getNotifyUrl() {
		return notifyUrl;
	}

	public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}

	public String getPayBank() {
		return payBank;
	}

	public void setPayBank(String payBank) {
		this.payBank = payBank;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Order: [");
		builder.append(token);
		builder.append(", ");
		builder.append(userName);
		builder.append(", ");
		builder.append(userId);
		builder.append(", ");
		builder.append(server);
		builder.append(", ");
		builder.append(mark);
		builder.append(", ");
		builder.append(money);
		builder.append(", ");
		builder.append(subject);
		builder.append(", ");
		builder.append(body);
		builder.append(", ");
		builder.append(channel);
		builder.append(", ");
		builder.append(notifyUrl);
		builder.append(", ");
		builder.append(payBank);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Returns copy() instead of calling Object.clone, so this never throws
		// CloneNotSupportedException.
		return copy();
	}
}
