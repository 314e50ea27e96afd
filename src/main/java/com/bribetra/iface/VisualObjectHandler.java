package com.bribetra.iface;

import com.bribetra.commons.geom.Rectangle;
import com.bribetra.commons.img.RawBGRImage;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Represents a visual object handler
 */
public class VisualObjectHandler extends IFaceHandler {
    
    /**
     * Face handler
     */
    private FaceHandler faceHandler;
    
    /**
     * Creates the object handler
     * 
     * @param faceHandler Face handler
     * @throws IFaceException 
     */
    public VisualObjectHandler(FaceHandler faceHandler) throws IFaceException {
        // The native handler is built on the face handler's native handle. The Java reference is
        // kept so getFace can create faces against it.
        super(create(faceHandler));
        
        this.faceHandler = faceHandler;
    }
    
    private static Pointer create(FaceHandler faceHandler) throws IFaceException {
        final PointerByReference objectHandlerNative = new PointerByReference();
        check(getIFaceLib().IFACE_CreateObjectHandler(objectHandlerNative, faceHandler.entityNative));
        
        return objectHandlerNative.getValue();
    }
    
    /**
     * Gets the face handler
     * 
     * @return Face handler
     */
    public FaceHandler getFaceHandler() {
        return faceHandler;
    }
    
    /**
     * Tracks objects in the specified image
     * 
     * @param image Encoded image file data
     * @param timeStampMs Timestamp of the image in milliseconds
     * @param objects Output array of tracked objects
     * @throws IFaceException 
     */
    public void trackObjects(byte[] image, long timeStampMs, VisualObject[] objects) throws IFaceException {
        // Decodes the encoded file bytes into a raw BGR image before tracking.
        final RawBGRImage rawImage = IFace.getInstance().loadImageFromMemory(image);
        
        trackObjects(rawImage, timeStampMs, objects);
    }
    
    /**
     * Tracks objects in the specified image
     * 
     * @param rawImage Image (BGR format)
     * @param timeStampMs Timestamp of the image in milliseconds
     * @param objects Output array of tracked objects
     * @throws IFaceException 
     */
    public void trackObjects(RawBGRImage rawImage, long timeStampMs, VisualObject[] objects) throws IFaceException {
        // The objects must already exist, since native code updates their handles in place. Their
        // count is always the array length.
        check(getIFaceLib().IFACE_TrackObjects(entityNative, rawImage.pixelData, rawImage.width, rawImage.height, timeStampMs, objects.length, getPointers(objects)));
    }
    
    /**
     * Sets detection/tracking overrides to already existing visual objects. 
     * These overrides are set to the objects when IFACE_TrackObjects(...) is called 
     * for the first time and will be removed after the next call of IFACE_TrackObjects(...).
     * 
     * @param objects Array of objects
     * @param objectBoundingBoxes Bounding box for each visual object
     * @throws IFaceException 
     */
    public void setTrackingObjects(VisualObject[] objects, Rectangle[] objectBoundingBoxes) throws IFaceException {
        // The native call takes parallel int arrays, so each rectangle is split by index into
        // xs[i], ys[i], widths[i] and heights[i].
        final int[] xs = new int[objectBoundingBoxes.length];
        final int[] ys = new int[objectBoundingBoxes.length];
        final int[] widths = new int[objectBoundingBoxes.length];
        final int[] heights= new int[objectBoundingBoxes.length];
        
        for (int i = 0; i < objectBoundingBoxes.length; i++) {
            xs[i] = objectBoundingBoxes[i].getTopLeft().getX();
            ys[i] = objectBoundingBoxes[i].getTopLeft().getY();
            widths[i] = objectBoundingBoxes[i].getWidth();
            heights[i] = objectBoundingBoxes[i].getHeight();
        }
        
        check(getIFaceLib().IFACE_SetTrackingObjects(entityNative, objects.length, getPointers(objects), objectBoundingBoxes.length, xs, ys, widths, heights));
    }
    
    /**
     * Sets a black and white mask image to restrict new visual objects appearance export for the next 
     * frame being processed. This impacts the next call of IFACE_TrackObjects(...) if the parameter 
     * maskedNewFacesExport of ITrackingParameters is set to true. The image has to be of the same 
     * dimensions as the image, which will be processed by IFACE_TrackObjects(...) method in the 
     * next call.
     * 
     * @param rawImage Mask image (0 - not allowed to enter, 255 - allowed to enter)
     * @throws IFaceException 
     */
    public void setTrackingAreaMask(RawBGRImage rawImage) throws IFaceException {
        check(getIFaceLib().IFACE_SetTrackingAreaMask(entityNative, rawImage.pixelData, rawImage.width, rawImage.height));
    }
    
    /**
     * Creates a list of objects without duplicates except one representative
     * 
     * @param objects Known list of seen objects
     * @return New objects
     */
    public VisualObject[] estimateUniqueObjects(VisualObject[] objects) {
        // One output object is pre-created per input, because objCount below tells native code it
        // may write up to objects.length entries.
        final VisualObject[] uniqueObjects = new VisualObject[objects.length];
        
        for (int i = 0; i < uniqueObjects.length; i++) {
            uniqueObjects[i] = new VisualObject(this);
        }
        
        // In: the number of seen objects. Out: the number of unique objects actually written.
        final IntByReference objCount = new IntByReference(objects.length);
        check(getIFaceLib().IFACE_EstimateUniqueObjects(entityNative, getPointers(objects), getPointers(uniqueObjects), objCount), uniqueObjects);
        
        final VisualObject[] result = new VisualObject[objCount.getValue()];
        
        // Only the first objCount outputs are returned, and the surplus are closed to release
        // their native handles. For example, 5 seen with 3 unique gives 3 returned and 2 closed.
        for (int i = 0; i < uniqueObjects.length; i++) {
            if (i < result.length) {
                result[i] = uniqueObjects[i];
            }
            else {
                uniqueObjects[i].close();
            }
        }
        
        return result;
    }
    
    /**
     * Encodes random dot position to a simulated image that has to be further passed in the 
     * next call of IFACE_TrackObjects(...). Note, that another API call of method 
     * IFACE_SetLivenessDotPosition(...) with another random dot position is indicating 
     * new Liveness tracking session start. The application behavior is undefined if the time of 
     * simulated image acquisition and the timestamp set by this call is not in accordance.
     * 
     * @param dotPositionX X position of displayed dot
     * @param dotPositionY Y position of displayed dot
     * @param timeStampMs Timestamp of this simulated image in milliseconds
     */
    public void setLivenessDotPosition(int dotPositionX, int dotPositionY, long timeStampMs) {
        // Per the description above, each new dot position starts a new liveness session.
        check(getIFaceLib().IFACE_SetLivenessDotPosition(entityNative, dotPositionX, dotPositionY, timeStampMs));
    }
    
}
