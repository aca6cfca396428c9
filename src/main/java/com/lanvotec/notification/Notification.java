package com.lanvotec.notification;

/**
 * A named message posted through {@link NotificationCenter}.
 */
public class Notification {

	public String name;
	/** the payload */
	public Object data;
	/** a second payload where one is not enough (e.g. the tasks of a finished task group) */
	public Object userInfo;
	/** a kind, status or result code */
	public int code;
	/** a number (count, result) */
	public int value;

	public Notification(String name) {
		this.name = name;
	}

	public boolean matches(String name) {
		return this.name != null && this.name.equals(name);
	}

	@Override
	public String toString() {
		return "Notification{" + name + ", data=" + data + ", code=" + code + ", value=" + value + "}";
	}
}
