package com.welvavex.mobile.util;

/** Flag n is bit n (1 << n) of an int. */
public class Flags {
	private int value;

	public Flags(int value) {
		this.value = value;
	}

	public boolean getFlag(int n) {
		return (value & (1 << n)) != 0;
	}

	public void setFlag(int n, boolean on) {
		if (on) {
			value |= 1 << n;
		} else {
			value &= ~(1 << n);
		}
	}

	public int getValue() {
		return value;
	}
}
