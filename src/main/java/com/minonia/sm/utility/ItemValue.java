package com.minonia.sm.utility;

/**
 * One value of a configuration item, with the divid attribute that names its part.
 */
public class ItemValue {
	private String value;
	private String divid;

	public ItemValue(String value, String divid) {
		this.value = value;
		this.divid = divid;
	}

	public String getValue() {
		return value;
	}

	public String getDivid() {
		return divid;
	}
}
