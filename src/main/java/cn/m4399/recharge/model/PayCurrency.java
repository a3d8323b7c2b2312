/*
 * Pairs a currency name with an integer scale. Both are set once in the constructor and only read
 * afterwards.
 */
package cn.m4399.recharge.model;

public class PayCurrency {

	private String name;
	private int scale;
	
	public PayCurrency(String name, int scale) {
		this.name = name;
		this.scale = scale;
	}
	
	public String getName() {
		return name;
	}

	public int getScale() {
		return scale;
	}

	@Override
	public String toString() {
		return "PayCurrency: [" + name + ", " + scale + "]";
	}
}
