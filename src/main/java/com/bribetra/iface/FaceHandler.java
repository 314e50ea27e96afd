package com.bribetra.iface;

import com.bribetra.commons.geom.PointF;
import com.bribetra.commons.img.RawBGRImage;
import com.bribetra.iface.enums.IFaceExceptionCode;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Main object of this library. This class handles all aspects of face recognition (detection, template generation and template matching)
 */

public class FaceHandler extends IFaceHandler {
	
	/**
	 * Creates a new instance of this class.
	 */
	public FaceHandler() { super(create()); }
	/**
	 * A failed native creation throws from check before getValue is read, so the superclass
	 * constructor never receives a pointer from a failed call.
	 */
	private static Pointer create() throws IFaceException {
		PointerByReference faceHandlerNative = new PointerByReference();
		check(getIFaceLib().IFACE_CreateFaceHandler(faceHandlerNative));
		return faceHandlerNative.getValue();
	}
	
	
	/**
	 * Detects face(s) on the given image with the specified maximum face count.
	 * @param image 			Encoded image (e.g. JPEG, JPEG 2000, PNG) in a byte array.
	 * @param minFaceSize 		Minimum size of the face relative to the smallest image dimension.
	 * @param maxFaceSize 		Maximum size of the face relative to the smallest image dimension.
	 * @param maxFaceCount 		Maximum number of detected faces.
	 * @return an array of detected faces.
	 */
	public Face[] detectFaces(byte[] image, float minFaceSize, float maxFaceSize, int maxFaceCount) throws IFaceException {
		RawBGRImage rawImage = IFace.getInstance().loadImageFromMemory(image);
		return detectFaces(rawImage, minFaceSize, maxFaceSize, maxFaceCount);
	}

	/**
	 * Detects face(s) on the given image with the specified maximum face count.
	 * @param filePath 			Location of image on the file system.
	 * @param minFaceSize 		Minimum size of the face relative to the smallest image dimension.
	 * @param maxFaceSize 		Maximum size of the face relative to the smallest image dimension.
	 * @param maxFaceCount 		Maximum number of detected faces.
	 * @return an array of detected faces.
	 */
	public Face[] detectFaces(String filePath, float minFaceSize, float maxFaceSize, int maxFaceCount) throws IFaceException {
		RawBGRImage rawImage = IFace.getInstance().loadImage(filePath);
		return detectFaces(rawImage, minFaceSize, maxFaceSize, maxFaceCount);
	}

	/**
	 * Detects face(s) on the given image with the specified maximum face count.
	 * @param rawImage 			Raw BGR image.
	 * @param minFaceSize 		Minimum size of the face relative to the smallest image dimension.
	 * @param maxFaceSize 		Maximum size of the face relative to the smallest image dimension.
	 * @param maxFaceCount 		Maximum number of detected faces.
	 * @return an array of detected faces.
	 */
	public Face[] detectFaces(RawBGRImage rawImage, float minFaceSize, float maxFaceSize, int maxFaceCount) throws IFaceException {
		// faceCount carries the capacity into the native call and the detected count out of it. A
		// negative maxFaceCount fails at the array allocation on the next line.
		IntByReference faceCount = new IntByReference(maxFaceCount);
		// Face entities are created up front because the native detector writes into existing
		// entities through their pointers. maxFaceCount 0 yields an empty result.
		Face[] faces = new Face[maxFaceCount];
		for (int i = 0; i < faces.length; ++i)
			faces[i] = new Face(this);

		check(getIFaceLib().IFACE_DetectFaces(rawImage.pixelData, rawImage.width, rawImage.height, minFaceSize, maxFaceSize, super.entityNative, faceCount, IFaceEntity.getPointers(faces)), faces);

		// Keep the detected faces, release the unused ones
		Face[] detectedFaces = new Face[faceCount.getValue()];
		// This relies on the detected faces filling slots from index 0 and on the count never
		// exceeding the capacity. Example: capacity 5, count 2 returns faces[0..1] and closes
		// faces[2..4].
		for (int i = 0; i < detectedFaces.length; ++i)
			detectedFaces[i] = faces[i];
		// Only the surplus entities are closed; the returned faces now belong to the caller.
		for (int i = detectedFaces.length; i < faces.length; ++i)
			faces[i].close();

		return detectedFaces;
	}

	/**
	 * Detects face(s) of a given area with the specified maximum face count.
	 * @param image 			Encoded image (e.g. JPEG, JPEG 2000, PNG) in a byte array.
	 * @param minFaceArea 		Minimum area of the faces.
	 * @param maxFaceCount 		Maximum number of detected faces.
	 * @return an array of detected faces.
	 */
	public Face[] detectFacesOfArea(byte[] image, float minFaceArea, int maxFaceCount) throws IFaceException {
        RawBGRImage rawImage = IFace.getInstance().loadImageFromMemory(image);
        return detectFacesOfArea(rawImage, minFaceArea, maxFaceCount);
    }

	/**
	 * Detects face(s) of a given area with the specified maximum face count.
	 * @param filePath 			Location of image on the file system.
	 * @param minFaceArea 		Minimum area of the faces.
	 * @param maxFaceCount 		Maximum number of detected faces.
	 * @return an array of detected faces.
	 */
    public Face[] detectFacesOfArea(String filePath, float minFaceArea, int maxFaceCount) throws IFaceException {
		RawBGRImage rawImage = IFace.getInstance().loadImage(filePath);
		return detectFacesOfArea(rawImage, minFaceArea, maxFaceCount);
    }

	/**
	 * Detects face(s) of a given area with the specified maximum face count.
	 * @param rawImage 			Raw BGR image.
	 * @param minFaceArea 		Minimum area of the faces.
	 * @param maxFaceCount 		Maximum number of detected faces.
	 * @return an array of detected faces.
	 */
    public Face[] detectFacesOfArea(RawBGRImage rawImage, float minFaceArea, int maxFaceCount) throws IFaceException {
    	IntByReference faceCount = new IntByReference(maxFaceCount);
		// Same pre-allocation scheme as detectFaces: the capacity goes in through faceCount and
		// the native call fills these entities.
		Face[] faces = new Face[maxFaceCount];
		for (int i = 0; i < faces.length; ++i)
			faces[i] = new Face(this);

		check(getIFaceLib().IFACE_DetectFacesOfArea(rawImage.pixelData, rawImage.width, rawImage.height, minFaceArea, super.entityNative, faceCount, IFaceEntity.getPointers(faces)), faces);

		// Keep the detected faces, release the unused ones
		Face[] detectedFaces = new Face[faceCount.getValue()];
		// Detected faces occupy the leading slots; every slot past faceCount is closed below.
		for (int i = 0; i < detectedFaces.length; ++i)
			detectedFaces[i] = faces[i];
		for (int i = detectedFaces.length; i < faces.length; ++i)
			faces[i].close();

		return detectedFaces;
    }

    /**
     * Detects face on the given image with specified minimum and maximum face size.
	 * @param filePath			Location of image on the file system.
	 * @param minFaceSize 		Minimum size of the face relative to the smallest image dimension.
	 * @param maxFaceSize 		Maximum size of the face relative to the smallest image dimension.
	 * @return handle to detected face, or null if no face was found.
	 */
	public Face detectFaceForced(String filePath, float minFaceSize, float maxFaceSize) {
		RawBGRImage rawImage = IFace.getInstance().loadImage(filePath);
		return detectFaceForced(rawImage, minFaceSize, maxFaceSize);
	}

	/**
	 * Detects face on the given image with specified minimum and maximum face size.
	 * @param image 			Encoded image (e.g. JPEG, JPEG 2000, PNG) in a byte array.
	 * @param minFaceSize 		Minimum size of the face relative to the smallest image dimension.
	 * @param maxFaceSize 		Maximum size of the face relative to the smallest image dimension.
	 * @return handle to detected face, or null if no face was found
	 */
	public Face detectFaceForced(byte[] image, float minFaceSize, float maxFaceSize) {
		RawBGRImage rawImage = IFace.getInstance().loadImageFromMemory(image);
		return detectFaceForced(rawImage, minFaceSize, maxFaceSize);
	}

	/**
	 * Detects face on the given image with specified minimum and maximum face size.
	 * @param rawImage 			Raw BGR image.
	 * @param minFaceSize 		Minimum size of the face relative to the smallest image dimension.
	 * @param maxFaceSize 		Maximum size of the face relative to the smallest image dimension.
	 * @return handle to detected face, or null if no face was found
	 */
	public Face detectFaceForced(RawBGRImage rawImage, float minFaceSize, float maxFaceSize) {
		// A single entity is pre-allocated and the count is 1, so at most one face comes back.
		Face face = new Face(this);
		IntByReference faceCount = new IntByReference(1);
		check(getIFaceLib().IFACE_DetectFaceForced(rawImage.pixelData, rawImage.width, rawImage.height, minFaceSize, maxFaceSize,	super.entityNative,faceCount, face.entityNative), face);
		// A count of 0 means the entity was not filled. It is closed here so the caller never
		// holds an empty face.
		if(faceCount.getValue() == 0){
			face.close();
			return null;
		}else{
			return face;
		}
	}
	
	/**
	 * Creates face entities at given eye coordinates.
	 * @param image 		Encoded image (e.g. JPEG, JPEG 2000, PNG) in a byte array.
	 * @param rightEyes 	An array of right eye-positions.
	 * @param leftEyes 		An array of left eye-positions.
	 * 
	 * @return an array of faces with given eye coordinates.
	 */
	public Face[] detectFacesAtPositions(byte[] image, PointF[] rightEyes, PointF[] leftEyes) throws IFaceException {
        RawBGRImage rawImage = IFace.getInstance().loadImageFromMemory(image);
        return detectFacesAtPositions(rawImage, rightEyes, leftEyes);
    }
	
	/**
	 * Creates face entities at given eye coordinates.
	 * @param filePath 		Location of image on the file system.
	 * @param rightEyes 	An array of right eye-positions.
	 * @param leftEyes 		An array of left eye-positions.
	 * @return an array of faces with given eye coordinates.
	 */
    public Face[] detectFacesAtPositions(String filePath, PointF[] rightEyes, PointF[] leftEyes) throws IFaceException {
		RawBGRImage rawImage = IFace.getInstance().loadImage(filePath);
		return detectFacesAtPositions(rawImage, rightEyes, leftEyes);
    }

	/**
	 * Creates face entities at given eye coordinates.
	 * @param rawImage 		Raw BGR image.
	 * @param rightEyes 	An array of right eye-positions.
	 * @param leftEyes 		An array of left eye-positions.
	 * 
	 * @return an array of faces with given eye coordinates.
	 */
    public Face[] detectFacesAtPositions(RawBGRImage rawImage, PointF[] rightEyes, PointF[] leftEyes) throws IFaceException {
    	// Eye arrays are paired by index, so their lengths must match. This is checked before any
    	// Face entity is created, so a mismatch allocates nothing native.
    	if(rightEyes.length != leftEyes.length) {
			throw new IFaceException(IFaceExceptionCode.PARAM_GENERIC);
		}
        int facesCount = rightEyes.length;
        float[] rightEyesX = new float[facesCount];
        float[] rightEyesY = new float[facesCount];
        float[] leftEyesX = new float[facesCount];
        float[] leftEyesY = new float[facesCount];
        // The native call takes separate X and Y arrays. Index i pairs rightEyes[i] with
        // leftEyes[i] as one face.
        for(int i = 0; i < facesCount; i++){
        	rightEyesX[i] = rightEyes[i].getX();
        	rightEyesY[i] = rightEyes[i].getY();
        	leftEyesX[i] = leftEyes[i].getX();
        	leftEyesY[i] = leftEyes[i].getY();
        }
        Face[] faces = new Face[facesCount];
        Pointer[] facePointers = new Pointer[facesCount]; 
        // faces[i] and facePointers[i] share an index. Unlike detection, every created face is
        // returned, with no trimming by count.
        for(int i = 0; i < faces.length; i++){
        	faces[i] = new Face(this);
        	facePointers[i] = faces[i].entityNative;
        }
        // facesCount is passed explicitly; it equals the length of every coordinate and pointer
        // array built above.
        check(getIFaceLib().IFACE_DetectFacesAtPositions(rawImage.pixelData, rawImage.width, rawImage.height, facesCount, rightEyesX, rightEyesY, leftEyesX, leftEyesY, super.entityNative, facePointers), faces);
        return faces;
    }

    /**
     * Creates templates from given array of faces.
	 * @param faces 	Array of faces from which the templates should be generated. 
	 * @return array of byte arrays representing the created templates.
     */
    public byte[][] createTemplateBatch(Face[] faces) throws IFaceException {
		// Pointer order follows the input order, so template i belongs to faces[i].
		Pointer[] facePointers = new Pointer[faces.length];
		for(int i = 0; i < faces.length; i++){
			facePointers[i] = faces[i].entityNative;
		}
		
    	IntByReference templateSize = new IntByReference();
        
        // Query the template size
        check(getIFaceLib().IFACE_CreateTemplateBatch(super.entityNative, facePointers.length, facePointers, templateSize, null));
        
        // One native block of the queried size per face. The single size value means every
        // template in the batch has the same length.
        Pointer[] faceTemplatePointers = new Pointer[facePointers.length];
        for(int i = 0; i < faceTemplatePointers.length; i++)
        	faceTemplatePointers[i] = new Memory(templateSize.getValue());
        
        // Generate the templates
        check(getIFaceLib().IFACE_CreateTemplateBatch(super.entityNative, facePointers.length, facePointers, templateSize, faceTemplatePointers));

        // Templates are copied into Java arrays so the result does not depend on the native Memory
        // blocks.
        byte[][] faceTemplates = new byte[faceTemplatePointers.length][];
        for(int i = 0; i < faceTemplates.length; i++)
        	faceTemplates[i] = faceTemplatePointers[i].getByteArray(0, templateSize.getValue());
        
        return faceTemplates;
    }

    /**
     * Creates one template from single or multiple templates.
	 * @param faceTemplates 	Array of templates from which the averaged template should be generated. 
	 * @return byte array representing the averaged template.
     */
    public byte[] averageTemplates(byte[][] faceTemplates) throws IFaceException {
    	IntByReference templateSize = new IntByReference();
    	// Each template is copied into its own native block, because the native call takes an
    	// array of pointers. The input templates may differ in length.
    	Pointer[] tmpls = new Pointer[faceTemplates.length];
    	for(int i = 0; i < faceTemplates.length; i++) {    		
    		tmpls[i] = new Memory(faceTemplates[i].length);
    		tmpls[i].write(0, faceTemplates[i], 0, faceTemplates[i].length);
    	}
        
        // Query the template size
        check(getIFaceLib().IFACE_AverageTemplates(super.entityNative, tmpls, tmpls.length, templateSize, null));
        
        // Generate the averaged template
    	byte[] template = new byte[templateSize.getValue()];
        // The output buffer is sized from the first call; the second call fills it in place.
        check(getIFaceLib().IFACE_AverageTemplates(super.entityNative, tmpls, tmpls.length, templateSize, template));

        return template;
    }
    
    /**
     * Compares one template with another and get the face match score.
	 * @param faceTemplate1 A byte array of first template. 
	 * @param faceTemplate2 A byte array of second template. 
	 * @return Face match score
     */
    public float matchTemplate(byte[] faceTemplate1, byte[] faceTemplate2) throws IFaceException{
    	FloatByReference score = new FloatByReference();
		// The score is read only after check passes; on failure an exception is thrown instead.
		check(getIFaceLib().IFACE_MatchTemplate(super.entityNative, faceTemplate1, faceTemplate2, score));
		return score.getValue();
    }

    /**
     * Returns a passive liveness score.
     * @param image 	Encoded image (e.g. JPEG, JPEG 2000, PNG) in a byte array.
	 * @return Passive liveness score
     */
    public float getPassiveLiveness(byte[] image) {
        RawBGRImage rawImage = IFace.getInstance().loadImageFromMemory(image);
        return getPassiveLiveness(rawImage);
    }
    
    /**
     * Returns a passive liveness score.
     * @param filePath 		Location of image on the file system.
	 * @return Passive liveness score
     */
    public float getPassiveLiveness(String filePath) {
        RawBGRImage rawImage = IFace.getInstance().loadImage(filePath);
        return getPassiveLiveness(rawImage);
    }

    /**
     * Returns a passive liveness score.
     * @param rawImage 		Raw BGR image.
	 * @return Passive liveness score
     */
    public float getPassiveLiveness(RawBGRImage rawImage) {
    	FloatByReference score = new FloatByReference();
        // The score comes back through an out-parameter and is read only after check passes.
        check(getIFaceLib().IFACE_GetPassiveLiveness(super.entityNative, rawImage.pixelData, rawImage.width, rawImage.height, score));
        return score.getValue();
    }
    
    /**
	 * Returns a template information (template version, template quality).
	 * @param faceTemplate Template of the face.
	 * @return Template information
	 */
    public TemplateInfo getTemplateInfo(byte[] faceTemplate) throws IFaceException {
    	IntByReference majorVersion = new IntByReference();
    	IntByReference minorVersion = new IntByReference();
    	IntByReference quality = new IntByReference();
        // Version and quality are out-parameters, read only if the native call succeeds.
        check(getIFaceLib().IFACE_GetTemplateInfo(super.entityNative, faceTemplate, majorVersion, minorVersion, quality));
        return new TemplateInfo(new Version(majorVersion.getValue(), minorVersion.getValue()), quality.getValue());
    }
}
