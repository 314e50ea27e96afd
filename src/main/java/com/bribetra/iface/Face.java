package com.bribetra.iface;

import com.bribetra.commons.EnumUtils;
import com.bribetra.commons.geom.PointF;
import com.bribetra.commons.img.RawBGRAImage;
import com.bribetra.commons.img.RawBGRImage;
import com.bribetra.commons.img.RawGrayscaleImage;
import com.bribetra.commons.img.RawImage;
import com.bribetra.iface.enums.FaceAttributeDependenciesStatus;
import com.bribetra.iface.enums.FaceAttributeId;
import com.bribetra.iface.enums.FaceAttributeRangeStatus;
import com.bribetra.iface.enums.FaceCropMethod;
import com.bribetra.iface.enums.FaceFeatureId;
import com.bribetra.iface.enums.IFaceExceptionCode;
import com.bribetra.iface.enums.ImageSaveType;
import com.bribetra.iface.enums.SegmentationImageType;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Class manage IFace_Face object of IFACE library.
 */
public class Face extends IFaceEntity {

    /**
     * Every overload without a FaceHandler argument uses this handler. If it is null, those
     * overloads fail when they read its entityNative.
     */
    private FaceHandler defaultFaceHandler;
    /**
     * Serialization takes the write lock. Basic info, feature, attribute and template reads take
     * the read lock. Those reads can overlap each other but never a serialization.
     */
    private final ReadWriteLock serializeLock = new ReentrantReadWriteLock();
    private final Lock readLock = serializeLock.readLock();
    private final Lock writeLock = serializeLock.writeLock();

    public Face(FaceHandler defaultFaceHandler) {
        // The native face is created before the superclass stores its handle, so the entity is
        // valid from construction.
        super(create());
        this.defaultFaceHandler = defaultFaceHandler;
    }

    public void setDefaultFaceHandler(FaceHandler faceHandler) {
        this.defaultFaceHandler = faceHandler;
    }

    public FaceHandler getDefaultFaceHandler() {
        return this.defaultFaceHandler;
    }

    private static Pointer create() {
        PointerByReference faceNative = new PointerByReference();
        // check throws if the native create reports an error, so a null handle is never stored.
        check(getIFaceLib().IFACE_CreateFace(faceNative));
        return faceNative.getValue();
    }

    /**
     * Serializes face entity to byte stream.
     *
     * @return byte stream
     * @throws IFaceException
     */
    public byte[] serialize() throws IFaceException {
        return serialize(getDefaultFaceHandler());
    }

    /**
     * Serializes self Face entity to byte stream.
     *
     * @param faceHandler face handler object
     * @return byte stream
     * @throws IFaceException
     */
    public byte[] serialize(FaceHandler faceHandler) throws IFaceException {
        IntByReference serializedFaceSize = new IntByReference();
        // The write lock covers both passes. No locked read can interleave between the size query
        // and the fill.
        writeLock.lock();
        try {
            // First pass with a null buffer only reports the required size. The second pass fills a
            // buffer of exactly that size.
            check(getIFaceLib().IFACE_SerializeFace(entityNative, faceHandler.entityNative, null, serializedFaceSize));
            byte[] serializedFace = new byte[serializedFaceSize.getValue()];
            check(getIFaceLib().IFACE_SerializeFace(entityNative, faceHandler.entityNative, serializedFace, serializedFaceSize));
            return serializedFace;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Deserializes face entity from byte stream.
     *
     * @param serializedFace byte stream
     * @param faceHandler    face handler object
     * @return Face object
     * @throws IFaceException
     */
    public static Face deserialize(byte[] serializedFace, FaceHandler faceHandler) throws IFaceException {
        // The new face takes the given handler as its default. The bytes are then loaded into its
        // fresh native entity.
        Face face = new Face(faceHandler);
        check(getIFaceLib().IFACE_DeserializeFace(face.entityNative, faceHandler.entityNative, serializedFace, serializedFace.length));
        return face;
    }

    /**
     * Gets basic info of Face entity.
     *
     * @return FaceBasicInfo object
     * @throws IFaceException
     */
    public FaceBasicInfo getBasicInfo() throws IFaceException {
        return getBasicInfo(getDefaultFaceHandler());

    }

    /**
     * Gets basic info of Face entity using face handler object.
     *
     * @param faceHandler face handler object
     * @return FaceBasicInfo object
     * @throws IFaceException
     */
    public FaceBasicInfo getBasicInfo(FaceHandler faceHandler) throws IFaceException {
        FloatByReference rX = new FloatByReference();
        FloatByReference rY = new FloatByReference();
        FloatByReference lX = new FloatByReference();
        FloatByReference lY = new FloatByReference();
        FloatByReference score = new FloatByReference();
        // The read lock lets several getters run together but keeps serialization out.
        readLock.lock();
        int err = getIFaceLib().IFACE_GetFaceBasicInfo(entityNative, faceHandler.entityNative, rX, rY, lX, lY, score);
        readLock.unlock();
        check(err);
        return new FaceBasicInfo(rX.getValue(), rY.getValue(), lX.getValue(), lY.getValue(), score.getValue());
    }

    /**
     * Gets features of Face entity.
     *
     * @param requestedFeatures requested features
     * @return array of FaceFeature objects
     * @throws IFaceException
     */
    public FaceFeature[] getFeatures(FaceFeatureId... requestedFeatures) throws IFaceException {
        return getFeatures(requestedFeatures, getDefaultFaceHandler());
    }

    /**
     * Gets features of Face entity using face handler object.
     *
     * @param requestedFeatures requested features
     * @param faceHandler       face handler object
     * @return array of FaceFeature objects
     * @throws IFaceException
     */
    public FaceFeature[] getFeatures(FaceFeatureId[] requestedFeatures, FaceHandler faceHandler) throws IFaceException {
        // Parallel output arrays, indexed like requestedFeatures.
        float[] posX = new float[requestedFeatures.length];
        float[] posY = new float[requestedFeatures.length];
        float[] score = new float[requestedFeatures.length];
        int[] requestedFeaturesInt = new int[requestedFeatures.length];

        for (int i = 0; i < requestedFeatures.length; i++) {
            // Each feature is sent to the native call by its native value, in request order.
            requestedFeaturesInt[i] = requestedFeatures[i].getNativeValue();

        }

        readLock.lock();
        int err = getIFaceLib().IFACE_GetFaceFeatures(entityNative, faceHandler.entityNative, requestedFeaturesInt, requestedFeatures.length
                , posX, posY, score);
        readLock.unlock();
        check(err);
        List<FaceFeature> result = new ArrayList<FaceFeature>();
        // remove undetected features
        for (int i = 0; i < requestedFeatures.length; i++) {
            Float scoreNullable = null;
            // A score of -2 marks an undetected feature, which is dropped. The result can
            // therefore be shorter than the request, and indices need not match.
            if (score[i] == -2) { // undetected feature
                continue;
            }
            // Scores above -1 are kept, for example 0.8. Any other score except -2 gives a feature
            // with a null score.
            if (score[i] > -1) {
                scoreNullable = score[i];
            }
            result.add(new FaceFeature(posX[i], posY[i], scoreNullable, requestedFeatures[i]));
        }
        // An empty request returns an empty array.
        return result.toArray(new FaceFeature[result.size()]);
    }

    /**
     * Sets features of Face entity.
     *
     * @param image          representation of image
     * @param features       array of FaceFeatureId
     * @param positions      array of face feature points
     * @param faceConfidence face confidence
     * @throws IFaceException
     */
    public void setFeatures(byte[] image, FaceFeatureId[] features, PointF[] positions, float faceConfidence)
            throws IFaceException {
        setFeatures(image, features, positions, faceConfidence, getDefaultFaceHandler());
    }

    /**
     * Sets features of Face entity with specific face handler object.
     *
     * @param image          representation of image
     * @param features       array of FaceFeatureId
     * @param positions      array of face feature points
     * @param faceConfidence face confidence
     * @param faceHandler    face handler object
     * @throws IFaceException
     */
    public void setFeatures(byte[] image, FaceFeatureId[] features, PointF[] positions, float faceConfidence,
                            FaceHandler faceHandler) throws IFaceException {
        // The encoded bytes are first decoded into a raw BGR image, then handled like the raw
        // overload.
        setFeatures(IFace.getInstance().loadImageFromMemory(image), features, positions, faceConfidence, faceHandler);
    }

    /**
     * Sets features of Face entity.
     *
     * @param rawImage       raw bgr image
     * @param features       array of FaceFeatureId
     * @param positions      array of face feature points
     * @param faceConfidence face confidence
     * @throws IFaceException
     */
    public void setFeatures(RawBGRImage rawImage, FaceFeatureId[] features, PointF[] positions, float faceConfidence)
            throws IFaceException {
        setFeatures(rawImage, features, positions, faceConfidence, getDefaultFaceHandler());

    }

    /**
     * Sets features of Face entity with specific face handler object.
     *
     * @param rawImage       raw bgr image
     * @param features       array of FaceFeatureId
     * @param positions      array of face feature points
     * @param faceConfidence face confidence
     * @param faceHandler    face handler object
     * @throws IFaceException
     */
    public void setFeatures(RawBGRImage rawImage, FaceFeatureId[] features, PointF[] positions, float faceConfidence,
                            FaceHandler faceHandler) throws IFaceException {
        // Features and positions must pair one to one. A length mismatch throws PARAM_GENERIC
        // before anything reaches the native side.
        if (features.length != positions.length) {
            throw new IFaceException(IFaceExceptionCode.PARAM_GENERIC);
        }
        // Points are split into separate x and y arrays, which is the layout the native call
        // takes.
        float[] posX = new float[positions.length];
        float[] posY = new float[positions.length];
        int[] featuresInt = new int[positions.length];
        for (int i = 0; i < positions.length; i++) {
            posX[i] = positions[i].getX();
            posY[i] = positions[i].getY();
            featuresInt[i] = features[i].getNativeValue();
        }
        // No lock is taken here, unlike the read and serialize paths.
        check(getIFaceLib().IFACE_SetFaceFeatures(entityNative, faceHandler.entityNative, rawImage.pixelData, rawImage.width,
                rawImage.height, featuresInt, featuresInt.length, posX, posY, faceConfidence));
    }

    /**
     * Sets features of Face entity with confidence.
     *
     * @param image          image representation
     * @param features       array of FaceFeatureId
     * @param positions      array of face feature points
     * @param confs          array of face feature confidence
     * @param faceConfidence face confidence
     * @param faceHandler    face handler object
     * @throws IFaceException
     */
    public void setFeaturesWithConfidence(byte[] image, FaceFeatureId[] features, PointF[] positions, float[] confs,
                                          float faceConfidence, FaceHandler faceHandler) throws IFaceException {
        setFeaturesWithConfidence(IFace.getInstance().loadImageFromMemory(image), features, positions, confs,
                faceConfidence, faceHandler);
    }

    /**
     * Sets features of Face entity with confidence.
     *
     * @param rawImage       raw bgr image
     * @param features       array of FaceFeatureId
     * @param positions      array of face feature points
     * @param confs          array of face feature confidence
     * @param faceConfidence face confidence
     * @param faceHandler    face handler object
     * @throws IFaceException
     */
    public void setFeaturesWithConfidence(RawBGRImage rawImage, FaceFeatureId[] features, PointF[] positions, float[] confs,
                                          float faceConfidence, FaceHandler faceHandler) throws IFaceException {
        // Same pairing rule as setFeatures. Each position needs exactly one feature id.
        if (features.length != positions.length) {
            throw new IFaceException(IFaceExceptionCode.PARAM_GENERIC);
        }
        float[] posX = new float[positions.length];
        float[] posY = new float[positions.length];
        int[] featuresInt = new int[positions.length];
        for (int i = 0; i < positions.length; i++) {
            posX[i] = positions[i].getX();
            posY[i] = positions[i].getY();
            featuresInt[i] = features[i].getNativeValue();
        }
        // The confidence array is passed through as given, alongside the positions.
        check(getIFaceLib().IFACE_SetFaceFeaturesWithConfidence(entityNative, faceHandler.entityNative, rawImage.pixelData,
                rawImage.width,
                rawImage.height, featuresInt, featuresInt.length, posX, posY, confs, faceConfidence));
    }

    /**
     * Gets face attribute.
     *
     * @param fattrId face attribute id
     * @return attribute value
     * @throws IFaceException
     */
    public float getAttribute(FaceAttributeId fattrId) throws IFaceException {
        return getAttribute(fattrId, getDefaultFaceHandler());
    }

    /**
     * Gets face attribute using face handler object.
     *
     * @param fattrId     face attribute id
     * @param faceHandler face handler object
     * @return attribute value
     * @throws IFaceException
     */
    public float getAttribute(FaceAttributeId fattrId, FaceHandler faceHandler) throws IFaceException {
        FloatByReference fattrValue = new FloatByReference();
        // Read lock, so serialization cannot run during the lookup.
        readLock.lock();
        int err = getIFaceLib().IFACE_GetFaceAttribute(entityNative, faceHandler.entityNative, fattrId.getNativeValue(), fattrValue);
        readLock.unlock();
        check(err);
        return fattrValue.getValue();
    }

    /**
     * Gets face attribute.
     *
     * @param fattrId        face attribute id
     * @param possibleErrors ommit thrown IFaceException by this error codes
     * @return original value or null if exception is ommitted
     * @throws IFaceException
     */
    public Float getAttribute(FaceAttributeId fattrId, IFaceExceptionCode... possibleErrors) throws IFaceException {
        return getAttribute(fattrId, possibleErrors, getDefaultFaceHandler());
    }

    /**
     * Gets face attribute using face handler object.
     *
     * @param fattrId        face attribute id
     * @param possibleErrors ommit thrown IFaceException by this error codes
     * @return original value or null if exception is ommitted
     * @throws IFaceException
     */
    public Float getAttribute(FaceAttributeId fattrId, IFaceExceptionCode[] possibleErrors, FaceHandler faceHandler)
            throws IFaceException {
        FloatByReference fattrValue = new FloatByReference();
        readLock.lock();
        // The error code is kept instead of checked at once, so that listed codes can turn into a
        // null result.
        int err = getIFaceLib().IFACE_GetFaceAttribute(entityNative, faceHandler.entityNative, fattrId.getNativeValue(), fattrValue);
        readLock.unlock();

        // Codes are compared by native value. A match returns null. Any other nonzero code is
        // still thrown by check below.
        for (IFaceExceptionCode possibleError : possibleErrors) {
            if (possibleError.getNativeValue() == err) {
                return null;
            }
        }
        // With an empty possibleErrors list this behaves like the plain float overload, but boxed.
        check(err);
        return fattrValue.getValue();
    }

    /**
     * Gets face raw attribute without normalization.
     *
     * @param fattrId face attribute id
     * @return raw value of face attribute
     * @throws IFaceException
     */
    public float getAttributeRaw(FaceAttributeId fattrId) throws IFaceException {
        return getAttributeRaw(fattrId, getDefaultFaceHandler());
    }

    /**
     * Gets face raw attribute without normalization using face handler object.
     *
     * @param fattrId     face attribute id
     * @param faceHandler face handler object
     * @return raw value of face attribute
     * @throws IFaceException
     */
    public float getAttributeRaw(FaceAttributeId fattrId, FaceHandler faceHandler) throws IFaceException {
        FloatByReference fattrValueRaw = new FloatByReference();
        // Read lock, as for the normalized attribute.
        readLock.lock();
        int err = getIFaceLib().IFACE_GetFaceAttributeRaw(entityNative, faceHandler.entityNative, fattrId.getNativeValue(), fattrValueRaw);
        readLock.unlock();
        check(err);
        return fattrValueRaw.getValue();
    }

    /**
     * Gets face raw attribute without normalization.
     *
     * @param fattrId        face attribute id
     * @param possibleErrors ommit thrown IFaceException by this error codes
     * @return original value or null if exception is ommitted
     * @throws IFaceException
     */
    public Float getAttributeRaw(FaceAttributeId fattrId, IFaceExceptionCode... possibleErrors) throws IFaceException {
        return getAttributeRaw(fattrId, possibleErrors, getDefaultFaceHandler());
    }

    /**
     * Gets face raw attribute without normalization using face handler object.
     *
     * @param fattrId        face attribute id
     * @param possibleErrors ommit thrown IFaceException by this error codes
     * @return original value or null if exception is ommitted
     * @throws IFaceException
     */
    public Float getAttributeRaw(FaceAttributeId fattrId, IFaceExceptionCode[] possibleErrors, FaceHandler faceHandler)
            throws IFaceException {
        FloatByReference fattrValueRaw = new FloatByReference();
        readLock.lock();
        // Same tolerant pattern as getAttribute. Listed codes give null, other errors are thrown.
        int err = getIFaceLib().IFACE_GetFaceAttributeRaw(entityNative, faceHandler.entityNative, fattrId.getNativeValue(),
                fattrValueRaw);
        readLock.unlock();

        for (IFaceExceptionCode possibleError : possibleErrors) {
            if (possibleError.getNativeValue() == err) {
                return null;
            }
        }
        check(err);

        return fattrValueRaw.getValue();
    }

    /**
     * Gets attribute dependencies status.
     *
     * @param fattrId face attribute id
     * @return FaceAttributeDependenciesStatus if all attribute's dependencies are
     * successfull calculated
     * @throws IFaceException
     */
    public FaceAttributeDependenciesStatus getAttributeDependenciesStatus(FaceAttributeId fattrId) throws IFaceException {
        return getAttributeDependenciesStatus(fattrId, getDefaultFaceHandler());
    }

    /**
     * Gets attribute dependencies status using face handler object.
     *
     * @param fattrId     face attribute id
     * @param faceHandler face handler object
     * @return FaceAttributeDependenciesStatus if all attribute's dependencies are
     * successfull calculated
     * @throws IFaceException
     */
    public FaceAttributeDependenciesStatus getAttributeDependenciesStatus(FaceAttributeId fattrId, FaceHandler faceHandler)
            throws IFaceException {
        IntByReference fattrDependenciesStatus = new IntByReference();
        // No lock is taken for this query.
        check(getIFaceLib().IFACE_GetFaceAttributeDependenciesStatus(entityNative, faceHandler.entityNative, fattrId.getNativeValue(),
                fattrDependenciesStatus));
        // The native int is mapped to the matching enum constant.
        return EnumUtils.get(FaceAttributeDependenciesStatus.class, fattrDependenciesStatus.getValue());
    }

    /**
     * Identifies which rejection classes from expr can be caused by the face
     *
     * @param expr expression string to be parsed
     * @return array of ConditionsInfo objects
     * @throws IFaceException
     */
    public ConditionsInfo[] evaluateConditions(String expr) throws IFaceException {
        return evaluateConditions(expr, getDefaultFaceHandler());
    }

    /**
     * Identifies which rejection classes from expr can be caused by the face
     *
     * @param expr expression string to be parsed
     * @param entityHandler          face handler object
     * @return array of ConditionsInfo objects
     * @throws IFaceException
     */
    public ConditionsInfo[] evaluateConditions(String expr, FaceHandler entityHandler) throws IFaceException {
        String conditionString = expr.toString();
        IntByReference numConditions = new IntByReference();
        // First pass with a null array only reports how many conditions the expression yields.
        check(getIFaceLib().IFACE_EvaluateConditions(entityNative, entityHandler.entityNative, conditionString, numConditions, null));

        IFaceLib.IFACE_ConditionsInfo.ByReference refConditions = new IFaceLib.IFACE_ConditionsInfo.ByReference();
        // toArray places all elements in one block that starts at refConditions. Passing
        // refConditions therefore gives the native call room for every condition.
        IFaceLib.IFACE_ConditionsInfo[] conditionsInfo = (IFaceLib.IFACE_ConditionsInfo[]) refConditions.toArray(numConditions.getValue());

        // Second pass fills the array sized by the first pass.
        check(getIFaceLib().IFACE_EvaluateConditions(entityNative, entityHandler.entityNative, conditionString, numConditions, refConditions));

        ConditionsInfo[] outConditionsInfo = new ConditionsInfo[conditionsInfo.length];
        for (int i = 0; i < conditionsInfo.length; i++) {
            // Copies each native struct into a plain Java object, so the result does not depend on
            // the native memory.
            outConditionsInfo[i] = new ConditionsInfo(conditionsInfo[i].isEvaluated, conditionsInfo[i].attributeId, conditionsInfo[i].value, conditionsInfo[i].isRaw, conditionsInfo[i].rangeMin, conditionsInfo[i].rangeMax);
        }

        return outConditionsInfo;
    }

    /**
     * Identifies only the first rejections from expr that can be caused by the face. Quicker then evaluateConditions method 
     *
     * @param expr expression string to be parsed
     * @return array of ConditionsInfo objects
     * @throws IFaceException
     */
    public ConditionsInfo[] evaluateConditionsFailFast(String expr) throws IFaceException {
        return evaluateConditionsFailFast(expr, getDefaultFaceHandler());
    }
    
    /**
     * Identifies only the first rejections from expr that can be caused by the face. Quicker then evaluateConditions method 
     *
     * @param expr expression string to be parsed
     * @param entityHandler          face handler object
     * @return array of ConditionsInfo objects
     * @throws IFaceException
     */
    public ConditionsInfo[] evaluateConditionsFailFast(String expr, FaceHandler entityHandler) throws IFaceException {
        String conditionString = expr.toString();
        IntByReference numConditions = new IntByReference();
        // Same two-pass count-then-fill pattern as evaluateConditions. The count may be smaller
        // because evaluation stops at the first rejections.
        check(getIFaceLib().IFACE_EvaluateConditionsFailFast(entityNative, entityHandler.entityNative, conditionString, numConditions, null));

        IFaceLib.IFACE_ConditionsInfo.ByReference refConditions = new IFaceLib.IFACE_ConditionsInfo.ByReference();
        // Elements share one block starting at refConditions, as in evaluateConditions.
        IFaceLib.IFACE_ConditionsInfo[] conditionsInfo = (IFaceLib.IFACE_ConditionsInfo[]) refConditions.toArray(numConditions.getValue());

        check(getIFaceLib().IFACE_EvaluateConditionsFailFast(entityNative, entityHandler.entityNative, conditionString, numConditions, refConditions));

        ConditionsInfo[] outConditionsInfo = new ConditionsInfo[conditionsInfo.length];
        for (int i = 0; i < conditionsInfo.length; i++) {
            outConditionsInfo[i] = new ConditionsInfo(conditionsInfo[i].isEvaluated, conditionsInfo[i].attributeId, conditionsInfo[i].value, conditionsInfo[i].isRaw, conditionsInfo[i].rangeMin, conditionsInfo[i].rangeMax);
        }

        return outConditionsInfo;
    }

    /**
     * Gets the status of an attribute if it fits in range
     *
     * @param fattrId attribute id
     * @return Returns status of attribute if it fits in range
     * @throws IFaceException
     */
    public FaceAttributeRangeStatus getAttributeRangeStatus(FaceAttributeId fattrId) throws IFaceException {
        return getAttributeRangeStatus(fattrId, getDefaultFaceHandler());
    }

    /**
     * Gets an attribute status within its range
     *
     * @param fattrId     attribute id
     * @param faceHandler face handler object
     * @return Returns status of attribute if it fits in range
     * @throws IFaceException
     */
    public FaceAttributeRangeStatus getAttributeRangeStatus(FaceAttributeId fattrId, FaceHandler faceHandler) throws IFaceException {
        IntByReference attributeRangeStatus = new IntByReference();
        check(getIFaceLib().IFACE_GetFaceAttributeRangeStatus(entityNative, faceHandler.entityNative, fattrId.getNativeValue(),
                attributeRangeStatus));
        // The native int is mapped to the matching enum constant.
        return EnumUtils.get(FaceAttributeRangeStatus.class, attributeRangeStatus.getValue());
    }

    /**
     * Gets segmentation of Face image.
     *
     * @param cropMethod        face crop method
     * @param segImageType      segmented face image type
     * @param requestImageCodec image codec
     * @return byte array image
     * @throws IFaceException
     */
    public byte[] getSegmentation(FaceCropMethod cropMethod, SegmentationImageType segImageType, ImageSaveType requestImageCodec)
            throws IFaceException {
        return getSegmentation(cropMethod, segImageType, requestImageCodec, getDefaultFaceHandler());
    }

    /**
     * Gets segmentation of Face image with specific face handler object.
     *
     * @param cropMethod        face crop method
     * @param segImageType      segmented face image type
     * @param requestImageCodec image codec
     * @param faceHandler       face handler object
     * @return byte array image
     * @throws IFaceException
     */
    public byte[] getSegmentation(FaceCropMethod cropMethod, SegmentationImageType segImageType, ImageSaveType requestImageCodec,
                                  FaceHandler faceHandler) throws IFaceException {
        // The raw segmentation is encoded with the requested codec.
        return IFace.getInstance().saveImageToMemory(getSegmentation(cropMethod, segImageType, faceHandler), requestImageCodec);
    }

    /**
     * Gets raw segmentation of Face image.
     *
     * @param cropMethod   face crop method
     * @param segImageType segmented face image type
     * @return raw face image
     * @throws IFaceException
     */
    public RawImage getSegmentation(FaceCropMethod cropMethod, SegmentationImageType segImageType) throws IFaceException {
        return getSegmentation(cropMethod, segImageType, getDefaultFaceHandler());
    }

    /**
     * Gets raw segmentation of Face image with specific face handler object.
     *
     * @param cropMethod   face crop method
     * @param segImageType segmented face image type
     * @param faceHandler  face handler object
     * @return raw face image
     * @throws IFaceException
     */
    public RawImage getSegmentation(FaceCropMethod cropMethod, SegmentationImageType segImageType, FaceHandler faceHandler)
            throws IFaceException {
        IntByReference segImageWidth = new IntByReference();
        IntByReference segImageHeight = new IntByReference();
        IntByReference segImageChannels = new IntByReference();
        IntByReference segImageLength = new IntByReference();
        // First pass with a null buffer reports the dimensions, channel count and byte length.
        check(getIFaceLib().IFACE_GetFaceSegmentation(entityNative, faceHandler.entityNative, cropMethod.getNativeValue(),
                segImageType.getNativeValue(), segImageWidth,
                segImageHeight, segImageChannels, segImageLength, null));
        // The buffer is sized from the length reported by the first pass.
        byte[] segImageRaw = new byte[segImageLength.getValue()];
        check(getIFaceLib().IFACE_GetFaceSegmentation(entityNative, faceHandler.entityNative, cropMethod.getNativeValue(),
                segImageType.getNativeValue(), segImageWidth,
                segImageHeight, segImageChannels, segImageLength, segImageRaw));
        // The channel count selects the image type. Any count other than 1 or 3 is treated as
        // BGRA.
        if (segImageChannels.getValue() == 1) {// grayscale
            return new RawGrayscaleImage(segImageWidth.getValue(), segImageHeight.getValue(), segImageRaw);
        } else if (segImageChannels.getValue() == 3) {// bgr
            return new RawBGRImage(segImageWidth.getValue(), segImageHeight.getValue(), segImageRaw);
        } else {// bgra
            return new RawBGRAImage(segImageWidth.getValue(), segImageHeight.getValue(), segImageRaw);
        }
    }

    /**
     * Gets cropped rectangle of Face image.
     *
     * @param cropMethod face crop method
     * @return cropped rectangle
     * @throws IFaceException
     */
    public PointF[] getCropRectangle(FaceCropMethod cropMethod) throws IFaceException {
        return getCropRectangle(cropMethod, getDefaultFaceHandler());
    }

    /**
     * Gets cropped rectangle of Face image.
     *
     * @param cropMethod face crop method
     * @param faceHandler face handler object
     * @return cropped rectangle
     * @throws IFaceException
     */
    public PointF[] getCropRectangle(FaceCropMethod cropMethod, FaceHandler faceHandler) throws IFaceException {
        // Eight floats hold four corners as x, y pairs. Indices 0 and 1 are the first corner, 6
        // and 7 the last.
        float[] cropRect = new float[8];
        check(getIFaceLib().IFACE_GetFaceCropRectangle(entityNative, faceHandler.entityNative, cropMethod.getNativeValue(), cropRect));
        return new PointF[] {new PointF(cropRect[0], cropRect[1]), new PointF(cropRect[2], cropRect[3]),
                new PointF(cropRect[4], cropRect[5]), new PointF(cropRect[6], cropRect[7])};
    }

    /**
     * Gets cropped Face image.
     *
     * @param cropMethod face crop method
     * @return cropped image as raw bgr image
     * @throws IFaceException
     */
    public RawBGRImage getCropImage(FaceCropMethod cropMethod) throws IFaceException {
        return getCropImage(cropMethod, getDefaultFaceHandler());
    }

    /**
     * Gets cropped Face image with specific face handler object.
     *
     * @param cropMethod face crop method
     * @param faceHandler face handler object
     * @return cropped image as raw bgr image
     * @throws IFaceException
     */
    public RawBGRImage getCropImage(FaceCropMethod cropMethod, FaceHandler faceHandler) throws IFaceException {
        IntByReference cropWidth = new IntByReference();
        IntByReference cropHeight = new IntByReference();
        IntByReference cropLength = new IntByReference();
        // First pass with a null buffer reports the crop size and byte length.
        check(getIFaceLib().IFACE_GetFaceCropImage(entityNative, faceHandler.entityNative, cropMethod.getNativeValue(), cropWidth,
                cropHeight, cropLength, null));
        // Sized from the length reported by the first pass.
        byte[] rawCroppedImage = new byte[cropLength.getValue()];
        check(getIFaceLib().IFACE_GetFaceCropImage(entityNative, faceHandler.entityNative, cropMethod.getNativeValue(), cropWidth,
                cropHeight, cropLength, rawCroppedImage));
        // The crop is always wrapped as BGR, whatever its byte length.
        return new RawBGRImage(cropWidth.getValue(), cropHeight.getValue(), rawCroppedImage);
    }

    /**
     * Gets cropped Face image in memory.
     *
     * @param cropMethod face crop method
     * @param requestImageCodec image codec
     * @return cropped image as byte array in specific codec
     * @throws IFaceException
     */
    public byte[] getCropImage(FaceCropMethod cropMethod, ImageSaveType requestImageCodec) throws IFaceException {
        return getCropImage(cropMethod, requestImageCodec, getDefaultFaceHandler());
    }

    /**
     * Gets cropped Face image in memory with specific face handler object.
     *
     * @param cropMethod face crop method
     * @param requestImageCodec image codec
     * @param faceHandler face handler object
     * @return cropped image as byte array in specific codec
     * @throws IFaceException
     */
    public byte[] getCropImage(FaceCropMethod cropMethod, ImageSaveType requestImageCodec, FaceHandler faceHandler)
            throws IFaceException {
        // The raw crop is encoded with the requested codec.
        return IFace.getInstance().saveImageToMemory(getCropImage(cropMethod, faceHandler), requestImageCodec);
    }

    /**
     * Creates a face template, which represents a mathematical model of a face.
     *
     * @return template
     * @throws IFaceException
     */
    public byte[] createTemplate() throws IFaceException {
        return createTemplate(getDefaultFaceHandler());
    }

    /**
     * Creates a face template using face handler object, which represents a mathematical model of a face.
     *
     * @param faceHandler face handler object
     * @return template
     * @throws IFaceException
     */
    public byte[] createTemplate(FaceHandler faceHandler) throws IFaceException {
        IntByReference templateSize = new IntByReference();
        // The read lock spans both passes, so serialization cannot run between the size query and
        // the fill.
        readLock.lock();
        try {
            // First pass with a null buffer only reports the template size.
            check(getIFaceLib().IFACE_CreateTemplate(entityNative, faceHandler.entityNative, 0, templateSize, null));
            byte[] template = new byte[templateSize.getValue()];
            check(getIFaceLib().IFACE_CreateTemplate(entityNative, faceHandler.entityNative, 0, templateSize, template));
            return template;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Clones self entity.
     *
     * @return Face object
     * @throws IFaceException
     */
    @Override
    public Face clone() throws IFaceException {
        return clone(getDefaultFaceHandler());
    }

    /**
     * Clones self entity using face handler object.
     *
     * @param faceHandler face handler object
     * @return Face object
     * @throws IFaceException
     */
    public Face clone(FaceHandler faceHandler) throws IFaceException {
        // The clone gets its own new native entity, and the native copy fills it. The given
        // handler becomes the clone's default, not this face's handler.
        Face faceClone = new Face(faceHandler);
        check(getIFaceLib().IFACE_CloneEntity(entityNative, faceClone.entityNative));
        return faceClone;
    }
}
