/*
 * Unchecked exception that turns native status codes into Java errors. check throws for any code
 * that does not map to OK, the message text comes from the native library, and getCode maps the
 * stored number back to an enum.
 */
package com.bribetra.iface;

import com.bribetra.iface.enums.IFaceExceptionCode;
import com.sun.jna.Native;

public class IFaceException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	private int errCode;

	IFaceException(int errorCode) {
		super(getErrorMessage(errorCode));
		// Codes 50000 through 50100 are stored as the generic license code, so 50042 reports that
		// code while its message still describes 50042.
		this.errCode = (errorCode >= 50000 && errorCode <= 50100) ? IFaceExceptionCode.LICENSE_INTEGRATION_GENERIC.getNativeValue() : errorCode;
	}

	IFaceException(IFaceExceptionCode errorCode) {
		super(getErrorMessage(errorCode.getNativeValue()));
		this.errCode = errorCode.getNativeValue();
	}

	public IFaceExceptionCode getCode() {
		return getByErrorCode(errCode);
	}

	public static void check(int err) throws IFaceException {
		if (IFaceExceptionCode.OK != getByErrorCode(err)) {
			throw new IFaceException(err);
		}
	}

	private static String getErrorMessage(int errorCode) {
		byte[] result = new byte[512];
		// Native.toString cuts the 512-byte buffer at the first zero byte.
		IFaceLibFactory.get().IFACE_GetErrorMessage(errorCode, result.length, result);
		return Native.toString(result);
	}

	private static IFaceExceptionCode getByErrorCode(int errorCode) {
		for (IFaceExceptionCode s : IFaceExceptionCode.values()) {
			if (s.getNativeValue() == errorCode) {
				return s;
			}
		}
		// Unmatched codes, including those never defined in the enum, fall back to UNKNOWN.
		return IFaceExceptionCode.UNKNOWN;
	}
}
