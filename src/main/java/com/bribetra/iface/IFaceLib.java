/*
 * Declares the JNA binding to the native iface library. Each method maps by name to an exported C
 * function, and IFaceLibFactory loads the library once through Native.loadLibrary and caches it.
 * Native faces, handlers and tracked objects travel as opaque Pointer handles: PointerByReference
 * out-parameters create them, and later calls take them back, usually with a handler handle. Every
 * function except IFACE_GetProductString returns an int status, which VisualObject and
 * VisualObjectHandler pass to check. Other results come back through ByReference holders and
 * caller-allocated arrays, which JNA copies back into Java after the call.
 */
package com.bribetra.iface;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Arrays;
import java.util.List;

/**
 * Interface between java and the native iface library
 */
interface IFaceLib extends Library {

        /**
         * Mirrors a native struct of six 4-byte members in declared order. JNA computes offsets
         * from getFieldOrder, so the field names, their types and that list must agree with the
         * native layout, or later fields are read at the wrong offset.
         */
        public class IFACE_ConditionsInfo extends Structure {
	        /**
	         * When a parameter has this type, JNA passes the struct's address. It writes the Java
	         * fields to native memory before the call and reads them back after it.
	         */
	        public static class ByReference extends IFACE_ConditionsInfo implements Structure.ByReference {};

	        public int isEvaluated;
	        public int attributeId;
	        public float value;
	        public int isRaw;
	        public float rangeMin;
	        public float rangeMax;

	        /**
	         * Allocates fresh native memory sized for the six fields.
	         */
	        public IFACE_ConditionsInfo(){}
	        /**
	         * Overlays the struct on existing native memory at p; the Java fields only reflect
	         * that memory after read() is called.
	         */
	        public IFACE_ConditionsInfo(Pointer p) {
	                super(p);
	        }
	        /**
	         * Names must match the declared fields exactly; a missing or misspelled name makes JNA
	         * fail when the structure is first sized.
	         */
	        protected List getFieldOrder() {
	                return Arrays.asList(new String[]{
	                        "isEvaluated",
	                        "attributeId",
	                        "value",
	                        "isRaw",
	                        "rangeMin",
	                        "rangeMax"});
	        }
	}



        public int IFACE_GetVersionInfo(IntByReference major, IntByReference minor, IntByReference build);
        public java.lang.String IFACE_GetProductString();
        /**
         * Writes into a caller-allocated buffer whose length is passed as bufferSize; JNA copies
         * the array contents back to Java after the call.
         */
        public int IFACE_GetErrorMessage(int errorCode, int bufferSize, byte[] outBuffer);
        public int IFACE_GetHardwareId(byte[] pOutBuffer, IntByReference bufferSize);
        public int IFACE_GetLicenseValue(java.lang.String item, byte[] pItemValue, IntByReference pBufferSize);
        public int IFACE_Init();
        public int IFACE_Terminate();

        /**
         * Passes the path as raw bytes with an explicit length rather than a String, so the caller
         * chooses the character encoding instead of JNA's default String conversion.
         */
        public int IFACE_InitWithLicence(byte[] licensePath, int licensePathSize);
        public int IFACE_SetLogger(int mode, java.lang.String filename);
        /**
         * The new native handle is written into ppEntity and read with getValue, the same way
         * VisualObject.create reads the handle from IFACE_CreateObject.
         */
        public int IFACE_CreateEntity(int entityType, PointerByReference ppEntity);
        public int IFACE_CreateFaceHandler(PointerByReference ppHandler);
        public int IFACE_CreateFace(PointerByReference ppFace);
        public int IFACE_SerializeFace(Pointer hFace, Pointer hFaceHandler, byte[] pSerializedFace, IntByReference pSerializedFaceSize);
        public int IFACE_DeserializeFace(Pointer hFace, Pointer hFaceHandler, byte[] pSerializedFace, int serializedFaceSize);

        /**
         * JNA converts the String arguments to NUL-terminated native strings that exist only for
         * the duration of the call.
         */
        public int IFACE_SetParam(Pointer hEntity, java.lang.String paramName, java.lang.String paramValue);
        public int IFACE_GetParamSize(Pointer hEntity, java.lang.String paramName, IntByReference pParamValueSize);
        public int IFACE_GetParam(Pointer hEntity, java.lang.String paramName, byte[] pParamValue, int paramValueSize);

        public int IFACE_Detect(byte[] pImage, int imageWidth, int imageHeight, float unused1, float unused2, Pointer hFaceHandler, IntByReference pCount, Pointer[] hFaces);
        public int IFACE_DetectFaces(byte[] pImage, int imageWidth, int imageHeight, float absoluteMinFaceSize, float absoluteMaxFaceSize, Pointer hFaceHandler, IntByReference pCount, Pointer[] hFaces);
        public int IFACE_DetectFacesBatch(int imageCount, Pointer[] ppImage, int imageWidth, int imageHeight, float absoluteMinFaceSize, float absoluteMaxFaceSize, Pointer[] hFaceHandler, int[] pCount, Pointer[] ppFaces);
        public int IFACE_DetectFacesOfArea(byte[] pImage, int imageWidth, int imageHeight, float minFaceArea, Pointer hFaceHandler, IntByReference pCount, Pointer[] hFaces);
        public int IFACE_DetectFacesOfAreaBatch(int imageCount, Pointer[] ppImage, int imageWidth, int imageHeight, float absoluteMinFaceSize, Pointer pArea, int[] pCount, Pointer[] ppFaces);
        public int IFACE_DetectFacesAtPositions(byte[] pImage, int imageWidth, int imageHeight, int positionCount, float[] pRightEyeX, float[] pRightEyeY, float[] pLeftEyeX, float[] pLeftEyeY, Pointer hFaceHandler, Pointer[] hFaces);
        public int IFACE_DetectFaceForced(byte[] pImage, int imageWidth, int imageHeight, float absoluteMinFaceSize, float absoluteMaxFaceSize, Pointer hFaceHandler, IntByReference pCount, Pointer hFace);
        public int IFACE_GetFaceBasicInfo(Pointer hFace, Pointer hFaceHandler, FloatByReference pRightEyeX, FloatByReference pRightEyeY, FloatByReference pLeftEyeX, FloatByReference pLeftEyeY, FloatByReference pScore);
        public int IFACE_GetPedestrianBasicInfo(Pointer hFaceHandler, Pointer hFace, FloatByReference pX, FloatByReference pY, FloatByReference pFaceWidth, FloatByReference pFaceHeight, FloatByReference pFaceAngle);
        public int IFACE_GetFaceFeatures(Pointer hFace, Pointer hFaceHandler, int[] featureIds, int featureCount, float[] pX, float[] pY, float[] pScore);
        public int IFACE_GetFaceAttribute(Pointer hFace, Pointer hFaceHandler, int attributeId, FloatByReference pPrediction);
        public int IFACE_GetFaceAttributeRaw(Pointer hFace, Pointer hFaceHandler, int attributeId, FloatByReference pPrediction);
        public int IFACE_GetFaceAttributeDependenciesStatus(Pointer hFace, Pointer hFaceHandler, int attributeId, IntByReference pDependenciesStatus);
        public int IFACE_EvaluateConditions(Pointer hFace, Pointer hFaceHandler, java.lang.String conditions, IntByReference pConditionCount, IFACE_ConditionsInfo.ByReference conditionsInfo);
        public int IFACE_EvaluateConditionsFailFast(Pointer hFace, Pointer hFaceHandler, java.lang.String conditions, IntByReference pConditionCount, IFACE_ConditionsInfo.ByReference conditionsInfo);
        public int IFACE_GetFaceAttributeRangeStatus(Pointer hFace, Pointer hFaceHandler, int attributeId, IntByReference pStatus);
        public int IFACE_GetFaceSegmentation(Pointer hFace, Pointer hFaceHandler, int cropMethod, int imageType, IntByReference width, IntByReference height, IntByReference channels, IntByReference length, byte[] pImage);

        public int IFACE_GetCropRectangle(Pointer hFaceHandler, Pointer hFace, float[] pCropRectangle);
        public int IFACE_GetFaceCropRectangle(Pointer hFace, Pointer hFaceHandler, int cropType, float[] pCropRectangle);
        public int IFACE_GetCropImage(Pointer hFaceHandler, Pointer hFace, IntByReference pImageWidth, IntByReference pImageHeight, IntByReference pImageColorSpace, byte[] pImage);
        public int IFACE_GetFaceCropImage(Pointer hFace, Pointer hFaceHandler, int cropType, IntByReference pImageWidth, IntByReference pImageHeight, IntByReference pImageLength, byte[] pImage);

        public int IFACE_CreateTemplate(Pointer hFace, Pointer hFaceHandler, int templateVersion, IntByReference pTemplateSize, byte[] pTemplate);
        public int IFACE_GetTemplateInfo(Pointer hFaceHandler, byte[] pTemplate, IntByReference pMajorVersion, IntByReference pMinorVersion, IntByReference pTemplateQuality);
        public int IFACE_CreateTemplateBatch(Pointer hFaceHandler, int faceCount, Pointer[] hFaces, IntByReference pTemplateSize, Pointer[] templates);
        public int IFACE_AverageTemplates(Pointer hFaceHandler, Pointer[] hTemplates, int templateCount, IntByReference pResultTemplateSize, byte[] pResultTemplate);
        public int IFACE_MatchTemplate(Pointer hFaceHandler, byte[] template1, byte[] template2, FloatByReference pSimilarity);

        public int IFACE_LoadImageFromMemory(byte[] pFileBuffer, int fileBufferSize, IntByReference pWidth, IntByReference pHeight, IntByReference pLength, byte[] pRawImage);
        public int IFACE_LoadImage(java.lang.String filename, IntByReference pWidth, IntByReference pHeight, IntByReference pLength, byte[] pRawImage);

        public int IFACE_SaveImageToMemory(byte[] pRawImage, int width, int height, int channelCount, int imageFormat, IntByReference pOutBufferSize, byte[] pOutBuffer);
        public int IFACE_SaveImage(java.lang.String filename, int width, int height, int colorSpace, byte[] pRawImage);

        public int IFACE_SetFaceFeatures(Pointer hFace, Pointer hFaceHandler, byte[] pImage, int imageWidth, int imageHeight, int[] featureIds, int featureCount, float[] pX, float[] pY, float faceConfidence);
        public int IFACE_SetFaceFeaturesWithConfidence(Pointer hFace, Pointer hFaceHandler, byte[] pImage, int imageWidth, int imageHeight, int[] featureIds, int featureCount, float[] pX, float[] pY, float[] pConfidence, float faceConfidence);

        /**
         * Takes the face handler's handle. VisualObjectHandler also keeps the FaceHandler Java
         * object, so that VisualObject.getFace can build a Face on it.
         */
        public int IFACE_CreateObjectHandler(PointerByReference ppHandler, Pointer hFaceHandler);
        /**
         * Only allocates an object handle; VisualObject passes it with a handler handle in most
         * later object calls.
         */
        public int IFACE_CreateObject(PointerByReference ppObject);
        /**
         * VisualObjectHandler passes the image as raw BGR pixels with its width and height.
         * objectCount is objects.length, and hObject is the pointer array built from those same
         * objects.
         */
        public int IFACE_TrackObjects(Pointer hObjectHandler, byte[] pImage, int imageWidth, int imageHeight, long timeStampMs, int objectCount, Pointer[] hObject);
        public int IFACE_SetFacesToTrackingObjects(Pointer hObjectHandler, int imageCount, Pointer[] ppImage, int objectCount, Pointer[] hObjects);
        /**
         * Object and box counts are passed separately. setTrackingObjects fills the four parallel
         * int arrays from each Rectangle's top-left x and y, width and height, so index i of each
         * array describes box i.
         */
        public int IFACE_SetTrackingObjects(Pointer hObjectHandler, int objectCount, Pointer[] hObjects, int boxesCount, int[] pX, int[] pY, int[] pWidth, int[] pHeight);
        /**
         * setTrackingAreaMask supplies only a RawBGRImage's pixelData, width and height.
         */
        public int IFACE_SetTrackingAreaMask(Pointer hObjectHandler, byte[] pImage, int imageWidth, int imageHeight);
        public int IFACE_CleanObject(Pointer hObject, Pointer hObjectHandler);
        public int IFACE_GetObjectId(Pointer hObject, Pointer hObjectHandler, IntByReference pId);
        public int IFACE_GetObjectBoundingBox(Pointer hObject, Pointer hObjectHandler, FloatByReference pX, FloatByReference pY, FloatByReference pWidth, FloatByReference pHeight);
        /**
         * pCount is in/out. VisualObject.getTrajectory sets it to the capacity of the five
         * parallel arrays and reads it back as the number of entries to build. For example,
         * capacity 10 with a returned count of 4 yields four TrajectoryElements from indices 0 to
         * 3.
         */
        public int IFACE_GetObjectTrajectory(Pointer hObject, Pointer hObjectHandler, IntByReference pCount, float[] x, float[] y, float[] width, float[] height, long[] timeMs);
        /**
         * VisualObject.getState converts the int written to pState into a TrackedObjectState with
         * EnumUtils.get.
         */
        public int IFACE_GetObjectState(Pointer hObject, Pointer hObjectHandler, IntByReference pState);
        public int IFACE_GetObjectType(Pointer hObject, Pointer hObjectHandler, IntByReference pType);
        public int IFACE_GetObjectScore(Pointer hObject, Pointer hObjectHandler, FloatByReference pScore);
        public int IFACE_DetectInObject(Pointer hObject, Pointer hObjectHandler, IntByReference pFaceCount, Pointer[] hFaces);
        /**
         * face must be an already created face handle for the call to fill. VisualObject.getFace
         * treats any status other than OK as "no face" and returns null instead of throwing.
         */
        public int IFACE_GetFaceFromObject(Pointer hObject, Pointer hObjectHandler, Pointer face, int type);


        public int IFACE_CloneEntity(Pointer hEntity, Pointer hClonedEntity);
        public int IFACE_ReleaseEntity(Pointer hEntity);

        public int IFACE_ConvertYUV2BGR_NV21(byte[] yuvImageBuffer, int imageWidth, int imageHeight, int orientation, int mirror, byte[] bgrImageBuffer, IntByReference pOutImageWidth, IntByReference pOutImageHeight);
        /**
         * Fills both timestamps in one call; getTimeAppearance and getTimeLost each make the call
         * and keep one of the two values.
         */
        public int IFACE_GetObjectTiming(Pointer hObject, Pointer hObjectHandler, LongByReference pTimeAppearance, LongByReference pTimeLost);
        /**
         * objectCount is in/out. estimateUniqueObjects sets it to the input length, preallocates
         * that many output objects, keeps the first returned count and closes the rest. For 5 seen
         * objects and a returned count of 3, output objects 3 and 4 are closed.
         */
        public int IFACE_EstimateUniqueObjects(Pointer hObjectHandler, Pointer[] seenObjects, Pointer[] uniqueObjects, IntByReference objectCount);

        //Liveness
        public int IFACE_SetLivenessDotPosition(Pointer hObjectHandler, int dotPositionX, int dotPositionY, long timeStampMs);
        /**
         * Returns the state and the live-frame count together; getLivenessState and
         * getLivenessFramesCount each make the call and read one output.
         */
        public int IFACE_GetLivenessState(Pointer hObject, Pointer hObjectHandler, IntByReference state, IntByReference pLiveFramesCount);
        public int IFACE_GetLivenessScore(Pointer hObject, Pointer hObjectHandler, FloatByReference pLivenessScore);

        /**
         * VisualObject.serialize calls this twice: first with a null buffer, then with an array
         * allocated from the size read after the first call.
         */
        public int IFACE_SerializeEntity(Pointer entity, byte[] pSerializedEntity, IntByReference pSerializedEntitySize);
		/**
		 * Fills an entity that already exists; VisualObject.deserialize creates a fresh
		 * VisualObject first and passes the whole array length.
		 */
		public int IFACE_DeserializeEntity(Pointer entity, byte[] pSerializedEntity, int serializedEntitySize);

		public int IFACE_GetPassiveLiveness(Pointer hFaceHandler, byte[] pImage, int imageWidth, int imageHeight, FloatByReference pConfidence);

        public int IFACE_SetDetector(Pointer hFaceHandler, Pointer hCallback);

}
