package com.bribetra.iface;

import com.bribetra.commons.img.RawBGRImage;
import com.bribetra.commons.img.RawImage;
import com.bribetra.iface.enums.GlobalParameter;
import com.bribetra.iface.enums.ImageSaveType;
import com.bribetra.iface.enums.LoggerSeverityLevel;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

/**
 * Singleton class for common IFace functionality.
 */
public class IFace {

	/**
	 * Lazily created in the synchronized getInstance. Obtaining it does not initialise the SDK;
	 * that happens only through init or initWithLicence.
	 */
	private static IFace instance = null;

	private IFace() {
	}

	/**
	 * Gets singleton instance of <tt>IFace</tt>.
	 * 
	 * @return singleton instance.
	 */
	public static synchronized IFace getInstance() {
		if (instance == null) {
			instance = new IFace();
		}
		return instance;
	}

	/**
	 * Initializes SDK.
	 */
	public void init() throws IFaceException { 
		check(getIFaceLib().IFACE_Init());
	}
	/**
	 * Initializes SDK with given license.
	 *
	 * @param licenseData License.
	 */
	public void initWithLicence(byte[] licenseData) throws IFaceException { 
		// The license length is passed explicitly; a null array throws NullPointerException before
		// the native call.
		check(getIFaceLib().IFACE_InitWithLicence(licenseData, licenseData.length)); 
	}

	/**
	 * Use this method to terminate SDK and free all resources allocated by the SDK.
	 */
	public void terminate() throws IFaceException { 
		check(getIFaceLib().IFACE_Terminate()); 
	}

	/**
	 * Use this method to retrieve version information of the current SDK.
	 *
	 * @return parsed version information.
	 */
	public Version getVersion() throws IFaceException {
		IntByReference major = new IntByReference(0);
		IntByReference minor = new IntByReference(0);
		IntByReference revision = new IntByReference(0);
		check(getIFaceLib().IFACE_GetVersionInfo(major, minor, revision));

		return new Version("IFace", major.getValue(), minor.getValue(), revision.getValue());
	}

	/**
	 * Use this method to retrieve a string identifying the product and version information of the current SDK.
	 *
	 * @return Product and version string.
	 */
	public static String getProductString() { return getIFaceLib().IFACE_GetProductString(); }

	/**
	 * Use this method to retrieve the hardware identification of this device.
	 *
	 * @return Hardware identification.
	 */
	public String getHardwareId() throws IFaceException {
			// Two calls: the null buffer asks only for the required length, then the second call
			// fills a buffer of that size.
			IntByReference length = new IntByReference(0);
			check(getIFaceLib().IFACE_GetHardwareId(null, length));

			byte[] hwid = new byte[length.getValue()];
			check(getIFaceLib().IFACE_GetHardwareId(hwid, length));

			// trim drops leading and trailing characters at or below U+0020, which includes a
			// terminating NUL. Bytes decode with the platform default charset.
			return new String(hwid).trim();
	}

	/**
	 * Use this method to retrieve the license parameter.
	 *
	 * @param key License parameter key.
	 * @return License parameter value associated with the key.
	 */
	public String getLicenseValue(String key) throws IFaceException {
		IntByReference length = new IntByReference(0);
		// Same two-call length query as getHardwareId, keyed by the license parameter name.
		check(getIFaceLib().IFACE_GetLicenseValue(key, null, length));

		byte[] value = new byte[length.getValue()];
		check(getIFaceLib().IFACE_GetLicenseValue(key, value, length));

		return new String(value).trim();
	}

	/**
	 * Sets up logging of trace messages to the chosen path.
	 *
	 * @param severityLevel	Defines maximum severity level of messages to be logged.
	 * @param dstPath		Path where to store the logs.
	 */
	public void setLogger(LoggerSeverityLevel severityLevel, String dstPath) throws IFaceException {
		check(getIFaceLib().IFACE_SetLogger(severityLevel.getNativeValue(), dstPath));
	}

	/**
	 * Returns value of specified parameter as string.
	 *
	 * @param parameterName Name of parameter for which the value should be retrieved.
	 * @return string containing value of the specified parameter.
	 */
	public String getParam(String parameterName) throws IFaceException {
		// A null entity addresses global SDK parameters; handlers pass their own pointer instead.
		return getParamInternal(null, parameterName);
	}

	/**
	 * Sets value of specified parameter.
	 *
	 * @param parameterName Valid parameter name.
	 * @param parameterValue String representation of parameter value.
	 */
	public void setParam(String parameterName, String parameterValue) throws IFaceException {
		setParamInternal(null, parameterName.toString(), parameterValue);
	}

	/**
	 * Returns value of specified parameter as string.
	 *
	 * @param parameterName Name of parameter for which the value should be retrieved.
	 * @return string containing value of the specified parameter.
	 */
	public String getParam(GlobalParameter parameterName) throws IFaceException {
		return getParam(parameterName.toString());
	}

	/**
	 * Sets value of specified parameter.
	 *
	 * @param parameterName Valid parameter name specified by {@link GlobalParameter}.
	 * @param parameterValue String representation of parameter value.
	 */
	public void setParam(GlobalParameter parameterName, String parameterValue) throws IFaceException {
		setParam(parameterName.toString(), parameterValue);
	}

	/**
	 * Shared by IFace and IFaceHandler; entity selects which object's parameter is read, null
	 * being global.
	 */
	static String getParamInternal(Pointer entity, String parameterName) throws IFaceException {
		IntByReference size  = new IntByReference(0);
		check(getIFaceLib().IFACE_GetParamSize(entity, parameterName.toString(), size));

		byte[] parameterValue = new byte[size.getValue()];
		check(getIFaceLib().IFACE_GetParam(entity, parameterName, parameterValue, parameterValue.length));
		// Native.toString stops at the first NUL, so trailing buffer bytes are ignored.
		return Native.toString(parameterValue);
	}

	static void setParamInternal(Pointer entity, String parameterName, String parameterValue) throws IFaceException {
		check(getIFaceLib().IFACE_SetParam(entity, parameterName, parameterValue));
	}

	/**
	 * Loads encoded image (e.g. JPEG, JPEG 2000, PNG etc.) from given path to raw image.
	 *
	 * @param fileName Path to an image in a file system.
	 *
	 * @return Raw BGR image.
	 */
	public RawBGRImage loadImage(String fileName) throws IFaceException {
		IntByReference width = new IntByReference();
		IntByReference height = new IntByReference();
		IntByReference length = new IntByReference();

		// The first call with a null buffer only reports width, height and byte length; the second
		// fills the buffer.
		check(getIFaceLib().IFACE_LoadImage(fileName, width, height, length, null));

		byte[] rawImage = new byte[length.getValue()];
		check(getIFaceLib().IFACE_LoadImage(fileName, width, height, length, rawImage));

		return new RawBGRImage(width.getValue(), height.getValue(), rawImage);
	}

	/**
	 * Loads encoded image (e.g. JPEG, JPEG 2000, PNG etc.) from given byte array to raw image.
	 *
	 * @param image Encoded image (e.g. JPEG, JPEG 2000, PNG or another supported format) in binary form (byte array).
	 *
	 * @return Raw BGR image.
	 */
	public RawBGRImage loadImageFromMemory(byte[] image) throws IFaceException {
		IntByReference width = new IntByReference();
		IntByReference height = new IntByReference();
		IntByReference length = new IntByReference();

		check(getIFaceLib().IFACE_LoadImageFromMemory(image, image.length, width, height, length, null));

		byte[] rawImage = new byte[length.getValue()];
		check(getIFaceLib().IFACE_LoadImageFromMemory(image, image.length, width, height, length, rawImage));

		return new RawBGRImage(width.getValue(), height.getValue(), rawImage);
	}

	/**
	 * Loads encoded image (e.g. JPEG, JPEG 2000, PNG etc.) from given byte array to raw image.
	 *
	 * @param image Encoded image (e.g. JPEG, JPEG 2000, PNG or another supported format) in binary form (byte array).
	 * @param width		Width of the image.
	 * @param height	Height of the image.
	 * @param outLength	Length of the output data.
	 *
	 * @return Raw BGR image.
	 */
	public RawBGRImage loadImageFromMemory(byte[] image, int width, int height, int outLength) throws IFaceException {
		// Skips the size query; the caller must supply dimensions and an outLength large enough
		// for the decoded data.
		byte[] rawImage = new byte[outLength];

		check(getIFaceLib().IFACE_LoadImageFromMemory(image, image.length, new IntByReference(width), new IntByReference(height), new IntByReference(outLength), rawImage));

		return new RawBGRImage(width, height, rawImage);
	}

	/**
	 * Converts raw image to compressed image of the given image type.
	 *
	 * @param rawImage Raw image.
	 * @param imageType Type of resulting compressed image format (JPEG, JPEG2000, PNG etc.).
	 *
	 * @return Encoded image in a byte array.
	 */
	public byte[] saveImageToMemory(RawImage rawImage, ImageSaveType imageType) throws IFaceException {
		IntByReference imageSize = new IntByReference();

		// Channel count is passed, so any RawImage layout can be encoded, not only BGR. The first
		// call sizes the output.
		check(getIFaceLib().IFACE_SaveImageToMemory(rawImage.pixelData, rawImage.width, rawImage.height, rawImage.getChannelCount(), imageType.getNativeValue(), imageSize, null));

		byte[] image = new byte[imageSize.getValue()];
		check(getIFaceLib().IFACE_SaveImageToMemory(rawImage.pixelData, rawImage.width, rawImage.height, rawImage.getChannelCount(), imageType.getNativeValue(), imageSize, image));

		return image;
	}

	private static void check(int err) throws IFaceException {
		IFaceException.check(err);
	}

	/**
	 * The library is fetched from the factory on every call rather than cached in this class.
	 */
	static IFaceLib getIFaceLib() { return IFaceLibFactory.get(); }
}
