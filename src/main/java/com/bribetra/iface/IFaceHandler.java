package com.bribetra.iface;

import com.bribetra.iface.enums.Parameter;
import com.sun.jna.Pointer;

/**
 * Base for handler entities: parameter access is scoped to this handler's native pointer, while
 * IFace uses null for global parameters.
 */
public abstract class IFaceHandler extends IFaceEntity {

	protected IFaceHandler(Pointer entityNative) {
		super(entityNative);
	}

	/**
	 * Returns value of parameter as string.
	 *
	 * @param parameterName Name of the parameter.
	 * @return string containing value of the specified parameter.
	 */
	public String getParam(String parameterName) {
		// Unlike the enum overload, this declares no exception, but any native failure still
		// throws the unchecked IFaceException.
		return IFace.getParamInternal(super.entityNative, parameterName);
	}

	/**
	 * Returns value of parameter as string.
	 *
	 * @param parameterName Name of the parameter.
	 * @return string containing value of the specified parameter.
	 */
	public String getParam(Parameter parameterName) throws IFaceException {
		return getParam(parameterName.toString());
	}

	/**
	 * Sets value of parameter.
	 *
	 * @param parameterName  Name of the parameter.
	 * @param parameterValue String representation of parameter value.
	 */
	public void setParam(String parameterName, String parameterValue) {
		// Sets the value only on this handler's entity; global parameters stay unchanged.
		IFace.setParamInternal(super.entityNative, parameterName, parameterValue);
	}

	/**
	 * Sets value of parameter.
	 *
	 * @param parameterName  Name of the parameter.
	 * @param parameterValue String representation of parameter value.
	 */
	public void setParam(Parameter parameterName, String parameterValue) throws IFaceException {
		setParam(parameterName.toString(), parameterValue);
	}
}
