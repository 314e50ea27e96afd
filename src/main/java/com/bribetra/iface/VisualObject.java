package com.bribetra.iface;

import com.bribetra.commons.EnumUtils;
import com.bribetra.commons.geom.RectangleF;
import com.bribetra.iface.enums.IFaceExceptionCode;
import com.bribetra.iface.enums.LivenessState;
import com.bribetra.iface.enums.TrackedObjectFaceType;
import com.bribetra.iface.enums.TrackedObjectState;
import com.bribetra.iface.enums.TrackedObjectType;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Represents a visual object
 */
public class VisualObject extends IFaceEntity {
    
    /**
     * Default object handler
     */
    private VisualObjectHandler defaultObjectHandler;
    
    /**
     * Creates the object
     * 
     * @param defaultObjectHandler Default object handler that will be used by various methods unless otherwise specified
     * @throws IFaceException 
     */
    public VisualObject(VisualObjectHandler defaultObjectHandler) throws IFaceException {
        // create() runs before super, so the native object exists before any field is set. A
        // failing status ends construction in check.
        super(create());
        
        // This may be null. The overloads without a handler argument then fail when they
        // dereference it.
        this.defaultObjectHandler = defaultObjectHandler;
    }
    
    /**
     * Sets the default object handler
     * 
     * @param objectHandler The default object handler that will be used by various methods unless otherwise specified
     */
    public void setDefaultObjectHandler(VisualObjectHandler objectHandler) {
        this.defaultObjectHandler = objectHandler;
    }
    
    /**
     * Gets the default object handler
     * 
     * @return Default object handler
     */
    public VisualObjectHandler getDefaultObjectHandler() {
        return defaultObjectHandler;
    }

    private static Pointer create() throws IFaceException {
        final PointerByReference objectNative = new PointerByReference();
        check(getIFaceLib().IFACE_CreateObject(objectNative));
        
        return objectNative.getValue();
    }
    
    /**
     * Cleans the resources allocated for the visual object using the default object handler
     * 
     * @throws IFaceException 
     */
    public void clean() throws IFaceException {
        clean(getDefaultObjectHandler());
    }
    
    /**
     * Cleans the resources allocated for the visual object
     * 
     * @param objectHandler Object handler
     * @throws IFaceException 
     */
    public void clean(VisualObjectHandler objectHandler) throws IFaceException {
        check(getIFaceLib().IFACE_CleanObject(entityNative, objectHandler.entityNative));
    }
    
    /**
     * Gets the object tracking ID using the default object handler.
     * 
     * @return Object tracking ID
     * @throws IFaceException 
     */
    public int getId() throws IFaceException {
        return getId(defaultObjectHandler);
    }
    
    /**
     * Gets the object tracking ID
     * 
     * @param objectHandler Object handler
     * @return Object tracking ID
     * @throws IFaceException 
     */
    public int getId(VisualObjectHandler objectHandler) throws IFaceException {
        final IntByReference id = new IntByReference();
        check(getIFaceLib().IFACE_GetObjectId(entityNative, objectHandler.entityNative, id));
        
        return id.getValue();
    }
    
    /**
     * Gets the bounding box of the object using the default object handler
     * 
     * @return Object bounding box
     * @throws IFaceException 
     */
    public RectangleF getBoundingBox() throws IFaceException {
        return getBoundingBox(getDefaultObjectHandler());
    }
    
    /**
     * Gets the bounding box of the object
     * 
     * @param objectHandler Object handler
     * @return Object bounding box
     * @throws IFaceException 
     */
    public RectangleF getBoundingBox(VisualObjectHandler objectHandler) throws IFaceException {
        final FloatByReference x = new FloatByReference();
        final FloatByReference y = new FloatByReference();
        final FloatByReference width = new FloatByReference();
        final FloatByReference height = new FloatByReference();
        
        check(getIFaceLib().IFACE_GetObjectBoundingBox(entityNative, objectHandler.entityNative, x, y, width, height));
        
        return new RectangleF(x.getValue(), y.getValue(), width.getValue(), height.getValue());
    }
    
    /**
     * Gets the object trajectory using the default object handler
     * 
     * @param trajectoryLength Maximum length of trajectory to get
     * @return Array of trajectory elements
     * @throws IFaceException 
     */
    public TrajectoryElement[] getTrajectory(int trajectoryLength) throws IFaceException {
        return getTrajectory(trajectoryLength, getDefaultObjectHandler());
    }
    
    /**
     * Gets the object trajectory.
     * 
     * @param trajectoryLength Maximum length of trajectory to get
     * @param objectHandler Object handler
     * @return Array of trajectory elements
     * @throws IFaceException 
     */
    public TrajectoryElement[] getTrajectory(int trajectoryLength, VisualObjectHandler objectHandler) throws IFaceException {
        // Each array holds trajectoryLength slots, which is the most that native code may fill.
        final float[] x = new float[trajectoryLength];
        final float[] y = new float[trajectoryLength];
        final float[] width = new float[trajectoryLength];
        final float[] height = new float[trajectoryLength];
        final long[] time = new long[trajectoryLength];
        
        // In: the capacity. Out: the number of entries actually written, which may be fewer.
        final IntByReference trajectoryLengthPointer = new IntByReference(trajectoryLength);
        
        check(getIFaceLib().IFACE_GetObjectTrajectory(entityNative, objectHandler.entityNative, trajectoryLengthPointer, x, y, width, height, time));
        
        // The result is sized from the returned count. For example, capacity 10 with 4 returned
        // gives 4 elements, and slots 4 to 9 are ignored.
        final TrajectoryElement[] result = new TrajectoryElement[trajectoryLengthPointer.getValue()];
        
        for (int i = 0; i < result.length; i++) {
            result[i] = new TrajectoryElement(new RectangleF(x[i], y[i], width[i], height[i]), time[i]);
        }
        
        return result;
    }
    
    /**
     * Gets the state of the object using the default object handler
     * 
     * @return Object state
     * @throws IFaceException 
     */
    public TrackedObjectState getState() throws IFaceException {
        return getState(getDefaultObjectHandler());
    }
    
    /**
     * Gets the state of the object
     * 
     * @param objectHandler Object handler
     * @return Object state
     * @throws IFaceException 
     */
    public TrackedObjectState getState(VisualObjectHandler objectHandler) throws IFaceException {
        final IntByReference state = new IntByReference();
        check(getIFaceLib().IFACE_GetObjectState(entityNative, objectHandler.entityNative, state));
        
        // The native int is converted to the enum by its native value.
        return EnumUtils.get(TrackedObjectState.class, state.getValue());
    }
    
    /**
     * Gets the type of the object using the default object handler
     * 
     * @return Object type
     * @throws IFaceException 
     */
    public TrackedObjectType getType() throws IFaceException {
        return getType(getDefaultObjectHandler());
    }
    
    /**
     * Gets the type of the object
     * 
     * @param objectHandler Object handler
     * @return Object type
     * @throws IFaceException 
     */
    public TrackedObjectType getType(VisualObjectHandler objectHandler) throws IFaceException {
        final IntByReference type = new IntByReference();
        check(getIFaceLib().IFACE_GetObjectType(entityNative, objectHandler.entityNative, type));
        
        return EnumUtils.get(TrackedObjectType.class, type.getValue());
    }
    
    /**
     * Gets the score of the object using the default object handler
     * 
     * @return Score (0-100)
     * @throws IFaceException 
     */
    public float getScore() throws IFaceException {
        return getScore(getDefaultObjectHandler());
    }
    
    /**
     * Gets the score of the object
     * 
     * @param objectHandler Object handler
     * @return Score (0-100)
     * @throws IFaceException 
     */
    public float getScore(VisualObjectHandler objectHandler) throws IFaceException {
        final FloatByReference score = new FloatByReference();
        check(getIFaceLib().IFACE_GetObjectScore(entityNative, objectHandler.entityNative, score));
        
        return score.getValue();
    }
    
    /**
     * Gets the specified type of a face associated with the visual object using the default object handler
     * 
     * @param typeOfFace Type of face
     * @return Face or null if the face does not exist
     */
    public Face getFace(TrackedObjectFaceType typeOfFace) {
        return getFace(typeOfFace, getDefaultObjectHandler());
    }
    
    /**
     * Gets the specified type of a face associated with the visual object.
     * 
     * @param typeOfFace Type of face
     * @param objectHandler Object handler
     * @return Face or null if the face does not exist
     */
    public Face getFace(TrackedObjectFaceType typeOfFace, VisualObjectHandler objectHandler) {
        // A new native face bound to the handler's face handler is created first, so that native
        // code can fill it.
        final Face face = new Face(objectHandler.getFaceHandler());
        
        final int errCode = getIFaceLib().IFACE_GetFaceFromObject(entityNative, objectHandler.entityNative, face.entityNative, typeOfFace.getNativeValue());
        
        // Unlike the other getters, this one does not throw on a non-OK status. It returns null.
        if (errCode != IFaceExceptionCode.OK.getNativeValue()) {
            return null;
        }
        
        return face;
    }
    
    /**
     * Gets the timestamp of the first appearance of the object using the default object handler
     * 
     * @return Timestamp
     */
    public long getTimeAppearance() {
        return getTimeAppearance(getDefaultObjectHandler());
    }
    
    /**
     * Gets the timestamp of the first appearance of the object
     * 
     * @param objectHandler Object handler
     * @return Timestamp
     */
    public long getTimeAppearance(VisualObjectHandler objectHandler) {
        final LongByReference timeAppearance = new LongByReference();
        final LongByReference timeLost = new LongByReference();
        
        // The native call yields both timestamps, and this getter keeps only the appearance time.
        // Reading both times therefore takes two calls.
        check(getIFaceLib().IFACE_GetObjectTiming(entityNative, objectHandler.entityNative, timeAppearance, timeLost));
        
        return timeAppearance.getValue();
    }
    
    /**
     * Gets the timestamp of the last appearance of the object using the default object handler
     * 
     * @return Timestamp
     */
    public long getTimeLost() {
        return getTimeLost(getDefaultObjectHandler());
    }
    
    /**
     * Gets the timestamp of the last appearance of the object
     * 
     * @param objectHandler Object handler
     * @return Timestamp
     */
    public long getTimeLost(VisualObjectHandler objectHandler) {
        final LongByReference timeAppearance = new LongByReference();
        final LongByReference timeLost = new LongByReference();
        
        // The same timing call as getTimeAppearance, keeping only the lost time.
        check(getIFaceLib().IFACE_GetObjectTiming(entityNative, objectHandler.entityNative, timeAppearance, timeLost));
        
        return timeLost.getValue();
    }
    
    /**
     * Serializes the object
     * 
     * @return Serialized object
     */
    public byte[] serialize() {
        final IntByReference serializedEntitySize = new IntByReference();

        // The first pass uses a null buffer so that native code reports the required size.
        check(getIFaceLib().IFACE_SerializeEntity(entityNative, null, serializedEntitySize));

        byte[] serializedEntity = new byte[serializedEntitySize.getValue()];

        // The second pass fills a buffer of exactly the reported size.
        check(getIFaceLib().IFACE_SerializeEntity(entityNative, serializedEntity, serializedEntitySize));

        return serializedEntity;
    }
    
    /**
     * Deserializes a previously serialized object
     * 
     * @param serializedEntity Serialized entity
     * @param objectHandler Object handler
     * @return Object
     * @throws IFaceException 
     */
    public static VisualObject deserialize(byte[] serializedEntity, VisualObjectHandler objectHandler) throws IFaceException {
        // A fresh native object is created first and then overwritten with the serialized state.
        // objectHandler becomes its default handler.
        final VisualObject visualObject = new VisualObject(objectHandler);
        
        check(getIFaceLib().IFACE_DeserializeEntity(visualObject.entityNative, serializedEntity, serializedEntity.length));
        
        return visualObject;
    }
    
    /**
     * Gets the estimated liveness score using the default object handler
     * 
     * @return Liveness score between 0 and 100
     */
    public float getLivenessScore() {
        return getLivenessScore(getDefaultObjectHandler());
    }
    
    /**
     * Get the estimated liveness score
     * 
     * @param objectHandler Object handler
     * @return Liveness score between 0 and 100
     */
    public float getLivenessScore(VisualObjectHandler objectHandler) {
        final FloatByReference score = new FloatByReference();
        
        check(getIFaceLib().IFACE_GetLivenessScore(entityNative, objectHandler.entityNative, score));
        
        return score.getValue();
    }
    
    /**
     * Gets the liveness state of the object using the default object handler
     * 
     * @return Liveness state
     */
    public LivenessState getLivenessState() {
        return getLivenessState(getDefaultObjectHandler());
    }
    
    /**
     * Gets the liveness state of the object
     * 
     * @param objectHandler Object handler
     * @return Liveness state
     */
    public LivenessState getLivenessState(VisualObjectHandler objectHandler) {
        final IntByReference state = new IntByReference();
        final IntByReference framesCount = new IntByReference();
        
        // The liveness state and the frames count come from one call, and this getter keeps only
        // the state.
        check(getIFaceLib().IFACE_GetLivenessState(entityNative, objectHandler.entityNative, state, framesCount));
        
        return EnumUtils.get(LivenessState.class, state.getValue());
    }
    
    /**
     * Gets the liveness frames count
     * 
     * @return Frames count
     */
    public int getLivenessFramesCount() {
        return getLivenessFramesCount(getDefaultObjectHandler());
    }
    
    /**
     * Gets the liveness frames count
     * 
     * @param objectHandler Object handler
     * @return Frames count
     */
    public int getLivenessFramesCount(VisualObjectHandler objectHandler) {
        final IntByReference state = new IntByReference();
        final IntByReference framesCount = new IntByReference();
        
        // The same call as getLivenessState, keeping only the frames count.
        check(getIFaceLib().IFACE_GetLivenessState(entityNative, objectHandler.entityNative, state, framesCount));
        
        return framesCount.getValue();
    }
    
}
