/*
 * Two face-verification modes, each printing as its lowercase string and matched against strings
 * ignoring case.
 */
package com.bribetra.iface.enums;

import com.bribetra.commons.EnumUtils;

public enum FaceVerificationSpeedAccuracyMode implements EnumUtils.StringComparable {
	ACCURATE("accurate"),
	FAST("fast");

	private final String value;

	FaceVerificationSpeedAccuracyMode(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	/**
	 * A null id throws NullPointerException; "Fast" matches FAST.
	 */
	public boolean equalsStr(String id) {
		return id.equalsIgnoreCase(this.value);
	}
}
